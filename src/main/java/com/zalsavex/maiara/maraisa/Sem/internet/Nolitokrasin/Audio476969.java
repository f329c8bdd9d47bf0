/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloaded copies, and keeps both in step with a
 * Playlist object that Audio476969_PlaylistManager also holds. The playlist is either built at
 * once from string-array resources or requested from the manager service, whose load, expand and
 * save broadcasts arrive in PlaylistManagerReceiver and replace the playlist field. Player
 * broadcasts reach AudioServiceReceiver, which updates the seek bar, times, title and rows only
 * while the service plays this screen's playlist. CacheSyncTask checks cache entries against files
 * on external storage and against the player's current track on a worker thread. Services are
 * bound and receivers registered in onStart and released in onStop, so the service fields and
 * cached views may be null or out of date at many points, and most methods check them first.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener for the player buttons and the two TrackListAdapter listener
 * interfaces; refreshPlaylistView hands this activity to the adapter it creates, so row taps
 * arrive in onTrackClick and context-menu creation in onCreateTrackContextMenu.
 */
public class Audio476969 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Registered in onStart with a filter holding only the cache service's LOADED action and
     * unregistered in onStop, so it hears nothing while the screen is stopped and each delivery
     * restarts the cache sync from scratch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache service has read a cache file (LOADED): reconcile it with the playlist.
            startCacheSync();
        }
    }

    /**
     * Receives the player broadcasts in the filter built in onStart: state change, now-playing
     * text, position, track change and error. LocalBroadcastManager delivers them on the main
     * thread, so the handler can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context ,
         * android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AudioService.State playerState;
            String action;
            String stateName;
            RecyclerView.Adapter adapter;
            action = intent.getAction();
            // isPlayingThisPlaylist is false whenever audioService or playlist is null, so
            // broadcasts that arrive before the player connection completes are also dropped here,
            // not only those for other playlists.
            if (isPlayingThisPlaylist() == false) {
                // If this playlist isn't being played by the service, then
                // don't update any views.
                return;
            }
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.STATE_CHANGED".equals(action)) // State
                // changed
            {
                stateName = intent
                        .getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.STATE");
                // valueOf throws IllegalArgumentException when the extra names no State constant
                // and NullPointerException when the extra is missing, so the sender must always
                // supply a valid state name.
                playerState = AudioService.State.valueOf(stateName);
                switch (playerState) {
                    case Paused: {
                        // A paused player shows the play button and starts blinking the current
                        // time; the blink keeps running until a Stopped, Playing or Preparing
                        // broadcast calls stopProgressUpdates.
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    }

                    case Stopped: {
                        // Stopping zeroes the seek bar and the time text, then ends any blink and
                        // forces the time view visible again.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // There is no now-playing text after stopping if
                        // there is a current track
                        if ((currentTrackTitle != null)
                                && (currentTrackTitle
                                .equals(getString(R.string.no_track)) == false)) {
                            // Clearing to an empty string matters later: a
                            // NOW_PLAYING_TEXT_CHANGED with text, arriving while the service stays
                            // Stopped, sees a non-null title that is not the no_track text and
                            // therefore also clears its text.
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlayerViews sets the bar's maximum, position and total time and
                        // schedules progressUpdater; stopProgressUpdates afterwards ends the
                        // paused blink and makes sure the time is visible.
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            // While preparing a track the pause button already shows and the
                            // position is reset to zero, because the new track has no position
                            // yet; the title comes from the service's now-playing text.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws all rows so per-track play indicators follow the
                // player.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.POSITION_CHANGED"
                    .equals(action)) // Position changed
            {
                // Position updates are dropped while seekBar is null; onStop clears it, and
                // updatePlayerViews or resetSeekBar look it up again.
                if (seekBar != null) {
                    int seekPosition;

                    // A missing extra counts as position 0, which also puts 0:00 in the time text.
                    seekPosition = intent
                            .getIntExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) // Now playing text updated
            {
                String text;
                text = intent
                        .getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the player is stopped while a real title is on
                // screen; empty or missing text falls back to the no_track string.
                if ((text != null) && (text.length() != 0)) {
                    // If the service is stopped but we still have a track
                    // title, then clear the text
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)
                            && (currentTrackTitle != null)
                            && (currentTrackTitle.equals(getString(R.string.no_track)) == false)) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.TRACK_CHANGED".equals(action)) // Current
            // track
            // changed
            {
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.ERROR".equals(action)) // Error
            // occurred
            {
                // Only a non-null message replaces the title; the seek bar, buttons and times keep
                // their current state.
                String message;
                message = intent
                        .getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Handles the outcome of the load, expand and save requests that startPlaylistLoad,
     * expandPlaylist and savePlaylist send to Audio476969_PlaylistManager. A failed load falls
     * through to expandPlaylist, so a missing or too old saved playlist is rebuilt from the assets
     * and resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context ,
         * android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean restartPlayer;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String status;
            String action;
            action = intent.getAction();
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) // Playlist
            // loaded
            {
                // Check if the service is currently playing this playlist
                restartPlayer = true;
                // restartPlayer stays true when the service has no playlist or its playlist
                // matches the current one, and becomes false with no service or another playlist
                // playing. The test runs against the old playlist, before the field is replaced
                // below, so it must stay ahead of that assignment.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (audioService.getPlaylist().matches(playlist) == false))) {
                    restartPlayer = false;
                }

                // Keep the stored repeat/shuffle modes in case they
                // change in the updated playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // Get new playlist
                newPlaylist = Audio476969_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new object replaces the field first and then receives the stored modes,
                    // so the user's shuffle and repeat choices survive a reload even if the saved
                    // file held different ones.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist tries to keep the service's current track inside the new
                    // object; the order that follows is view refresh, mode indicators, save, then
                    // the explicit handover when restartPlayer is true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // This branch writes the loaded playlist back through the manager; the
                    // PLAYLIST_EXPANDED branch below does not, since expandPlaylist already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The track list has changed, so a fresh cache sync runs and any pass still
                    // walking the old list is cancelled.
                    startCacheSync();
                    updatePlayerViews();
                    // updatePlayerViews stops nothing itself, so a player paused on this playlist
                    // gets its time blink started again here.
                    if ((audioService != null)
                            && (isPlayingThisPlaylist() == true)
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startProgressBlink();
                    }
                }
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) // Playlist not loaded
            {
                // No saved playlist could be used, so the playlist is rebuilt from the asset path
                // and resource arrays; PLAYLIST_EXPANDED or an ERROR broadcast follows.
                expandPlaylist();
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) // Playlist expanded
            {
                // Check if the service is currently playing this playlist
                restartPlayer = true;
                // Same restart test as for PLAYLIST_LOADED, again taken before the playlist field
                // is replaced.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (audioService.getPlaylist().matches(playlist) == false))) {
                    restartPlayer = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // Get new playlist
                newPlaylist = Audio476969_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }
                // The refresh spinner started by expandPlaylist is collapsed whether or not a
                // playlist came back.
                hideRefreshAction();
                return;
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) // Playlist saved
            {
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.ERROR"
                    .equals(action)) // Error
            {
                // The status extra is a PlaylistStatus constant name; valueOf throws for any other
                // string.
                status = intent
                        .getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error changes the screen, by stopping the refresh
                        // spinner; loading and saving errors leave it as it is.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Worker-thread pass that reconciles the cache entry of each playlist track with the files on
     * external storage and with the track the player is on. It reads activity fields and calls the
     * cache service from the worker thread; its boolean result tells onPostExecute whether any
     * entry changed so rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync right after construction and before execute; doInBackground
         * dereferences it without a check, so it must never be left null.
         */
        Audio476969 activity;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changedCache;
            boolean currentSelected;
            int trackIndex;
            int trackCount;
            AudioItem currentItem;
            AudioItem trackItem;
            boolean readableExternal;
            boolean networkAvailable;
            boolean sameTrack;
            CacheItem.Status itemStatus;

            // Stays false when the playlist or the cache service is missing, and onPostExecute
            // then redraws nothing.
            changedCache = false;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                String mounted;
                mounted = Environment.getExternalStorageState();
                // Read-only media still counts as readable, because this pass only checks that
                // cached files exist and never writes them.
                readableExternal = Environment.MEDIA_MOUNTED
                        .equals(mounted)
                        || Environment.MEDIA_MOUNTED_READ_ONLY
                        .equals(mounted);
                // Network state only matters for QUEUED items, which are handed to queueDownload
                // again while a connection is up.
                networkAvailable = NetworkChecker.isConnected(activity);
                if (activity.audioService != null) {
                    // Only show the playing state of a track if the
                    // foreground playlist is the one the service plays.
                    currentSelected = activity.playlist
                            .matches(activity.audioService
                                    .getPlaylist());
                    if (currentSelected) {
                        currentItem = activity.audioService
                                .getCurrentItem();
                    } else {
                        // When another playlist plays, currentSelected is false, so the
                        // player-state block at the end of the loop is skipped for every row and
                        // PLAYING or STREAMING entries are reset to STOPPED.
                        currentItem = AudioItem.empty();
                    }
                    trackCount = activity.playlist.size();
                    changedCache = false;
                    // The loop tests isCancelled before each track, so a newer startCacheSync or
                    // onStop ends it between tracks rather than in the middle of one.
                    for (trackIndex = 0; (trackIndex < trackCount)
                            && (isCancelled() == false); trackIndex++) {
                        trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            final String uri = trackItem.uri;
                            // Check if current item matches track.
                            if ((currentItem != null) && (trackItem.uri != null)
                                    && (currentItem.uri != null)) {
                                // Both URIs pass through normalizeUri and are compared ignoring
                                // case, so two spellings of one address still mark the row as the
                                // track the player is on.
                                sameTrack = AudioItem.normalizeUri(trackItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                sameTrack = false;
                            }
                            // If the file does not exist in the
                            // cache, then no more processing is
                            // necessary.
                            if (activity.audioCacheService
                                    .hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                // An item flagged external must still have its file; when storage
                                // is unreadable or the file is gone, setItemFlag(false) clears the
                                // flag and the row is marked changed.
                                if (cacheItem.external) {
                                    // The item is saved to
                                    // external storage. Ensure
                                    // that the file exists.
                                    if ((readableExternal
                                            && activity.cachedFileExists(cacheItem.fileName)) == false) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (readableExternal
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.Status.NONE);
                                    }
                                    changedCache = true;
                                }
                                // QUEUED items are queued again only when they are remote and not
                                // live streams; live streams are never downloaded by this pass.
                                itemStatus = cacheItem.status;
                                if (networkAvailable
                                        && (itemStatus == CacheItem.Status.QUEUED)) {
                                    if (trackItem.isRemote()
                                            && (trackItem.type.isLiveStream() == false)) {
                                        // Add the download to the queue.
                                        activity.audioCacheService
                                                .queueDownload(trackItem.uri);
                                    }
                                } else if (((itemStatus == CacheItem.Status.PLAYING)
                                        || (itemStatus == CacheItem.Status.STREAMING))
                                        && ((currentSelected == false)
                                        || (sameTrack == false))) {
                                    // If item is marked as playing when it is
                                    // not, then mark it as STOPPED.
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.Status.STOPPED);
                                    changedCache = true;
                                }
                            }
                            // Only the player's current track, in the playlist it plays, takes its
                            // status from the player: STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if ((currentSelected == true) && (sameTrack == true)) {
                                // Indicate the state of the track the
                                // service is playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves this
                                    // row's status as set earlier in the loop and does not mark
                                    // the cache changed for it.
                                    if (activity.audioService.isPaused() == false) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.Status.PAUSED);
                                }
                                changedCache = true;
                            }
                        }
                    }
                } else {
                    // There is no service, so only verify that
                    // files in external storage still exist.
                    trackCount = activity.playlist.size();
                    changedCache = false;
                    // Without a player only the storage checks run: no download queuing and no
                    // play-state updates.
                    for (trackIndex = 0; (trackIndex < trackCount)
                            && (isCancelled() == false); trackIndex++) {
                        trackItem = activity.playlist
                                .getItem(trackIndex);
                        if (trackItem != null) {
                            final String uri = trackItem.uri;
                            // If the file does not exist in the
                            // cache, then no more processing is
                            // necessary.
                            if (activity.audioCacheService
                                    .hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.external) {
                                    if (readableExternal
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        // An external item whose file is readable needs no change,
                                        // so changedCache is left as it is for it.
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemFlag(uri,
                                                    false);
                                } else {
                                    // Items that are not flagged external are touched only when
                                    // DOWNLOADED; any other status is left alone.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readableExternal
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.Status.NONE);
                                    }
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean; onPostExecute casts the Object back, so the result must
            // never be anything else.
            return changedCache;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected final void onCancelled() {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(final Object result) {
            RecyclerView.Adapter adapter;
            Boolean changedCache;
            changedCache = (Boolean) result;
            // Rows redraw only for a pass that ran to completion and changed at least one cache
            // entry.
            if (isCancelled() == false) {
                if (changedCache.booleanValue() == true) {
                    if (activity.recyclerView != null) {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the outcome of a SetRingtoneService request into a long toast naming the sound type
     * carried in RINGTONE_TYPE.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context ,
         * android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            String typeName;
            action = intent.getAction();
            // RINGTONE_TYPE defaults to TYPE_RINGTONE when missing. The label is computed before
            // the action is checked, so an unknown type throws from getRingtoneTypeLabel whatever
            // the action.
            typeName = getRingtoneTypeLabel(intent.getIntExtra(
                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE));
            if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.RINGTONE_SET".equals(action)) // Ringtone
            // set
            {
                Toast.makeText(context, getString(R.string.sound_set, typeName), Toast.LENGTH_LONG).show();
            } else if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.ERROR".equals(action)) // Error
            {
                Toast.makeText(context, getString(R.string.unable_to_set_sound, typeName,
                        intent.getStringExtra(
                        "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.ERROR_MESSAGE")), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper;

    static {
        navigationHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Used for seek-bar progress and player positions, which share units because updatePlayerViews
     * sets the bar maximum to the player duration.
     */
    private static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Position of this class name in the activity_000_classes array, or -1 when absent; found once
     * in onCreate and used to title share text when a track gives none.
     */
    int activityIndex = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 meaning none. Whichever of
     * refreshPlaylistView and the player connection first finds both a service and a playlist
     * consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink tick applies; the tick flips it afterwards, so successive ticks
     * alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onCreate; onStart registers all four receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Binding to AudioCacheService. On connect it makes audio_cache.dat the open cache, starts a
     * merge of this activity's own cache file when that file is neither missing nor already open,
     * and then runs a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content. ComponentName,
         * android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            AudioCacheService cacheService;
            Intent intent;
            // The binder exposes the service through serviceReference; the cast assumes it yields
            // an AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference
                    .get();
            cacheServiceBound = true;

            // Open the cache data file used by this activity, saving the
            // currently opened cache first if it is another one.
            cacheService = audioCacheService;
            // Three cases: the shared file is already open, so nothing changes; another map is
            // open under a name, so it is stored and saved before switching with false; a map with
            // no name is open, so the switch passes true. With no map at all the switch passes
            // false.
            if (cacheService.currentMap != null) {
                if ("audio_cache.dat"
                        .equals(cacheService.currentFilename) == false) {
                    if ((cacheService.currentFilename == null)
                            || (cacheService.currentFilename.length() <= 0)) {
                        cacheService.switchToCache(
                                "audio_cache.dat",
                                true);
                    } else {
                        // putMap and startSaving run before switchToCache so the other cache's
                        // entries are handed off before the service moves to the shared file.
                        AudioCacheService.putMap(
                                cacheService.currentFilename,
                                cacheService.currentMap);
                        cacheService
                                .startSaving(cacheService.currentFilename);
                        cacheService.switchToCache(
                                "audio_cache.dat",
                                false);
                    }
                }
            } else {
                cacheService.switchToCache(
                        "audio_cache.dat",
                        false);
            }

            // Merge this activity's cache file into the open cache.
            // The merge is skipped when the service reports this activity's file as not found, or
            // when that file is already the open cache.
            if ((AudioCacheService.isNotFound(cacheService, "Audio476969_cache.dat") == false)
                    && ("Audio476969_cache.dat"
                    .equals(cacheService.currentFilename) == false)) {
                // Start cache loader to merge our map
                intent = new Intent(cacheService,
                        AudioCacheLoader.class);
                intent.putExtra(
                        "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FILENAME",
                        "Audio476969_cache.dat");
                intent.putExtra(
                        "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.MERGE_AND_DELETE",
                        true);
                // Started from the cache service's context; the merge runs apart from this
                // callback, which goes straight on to the sync below without waiting for it.
                cacheService.startService(intent);
            }
            // Reconcile the cache with the playlist and the player now that both can be read.
            startCacheSync();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content. ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has
            // been unexpectedly disconnected -- that is, its process
            // crashed.
            cacheServiceBound = false;
            playlistAdapter = null;
        }
    };

    /**
     * The sync pass in flight, if any; each startCacheSync replaces it, and onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Runs CacheSyncTask, dropping a pass still running: once the cache service is connected,
     * whenever it has read a cache file, and whenever the screen takes a new playlist.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old worker; its loop also stops at its next isCancelled
        // check, so two passes do not write to the cache at once for long.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // An AsyncTask instance can run only once, which is why every sync builds a new task.
        cacheSyncTask.execute();
    }
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Set when the cache service connects; onStop unbinds but leaves this field set.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text put in the title view, kept even when the view is missing; several branches
     * compare it with the no_track string to tell a real title or message from the no-track text.
     */
    private String currentTrackTitle;
    /**
     * Both time views are looked up lazily by setCurrentTimeText and setTotalTimeText. Until
     * setCurrentTimeText has run once, currentTimeView is null and both the blink task and
     * stopProgressUpdates do nothing.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code waiting on a permission dialog or the write-settings screen: 1 ringtone, 2
     * notification sound, 3 alarm sound. It and pendingPermissionItem, the track index, go back to
     * -1 when the flow runs, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;

    private int pendingPermissionItem = -1;

    /**
     * Binding to AudioService. On connect it refreshes the player views, reconciles this screen's
     * playlist with the one the service holds, and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content. ComponentName,
         * android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            Playlist newPlaylist;
            // This is called when the connection with the service has
            // been established, giving us the service object we can
            // use to interact with the service.  Because we have
            // bound to an explicit service that is running in our own
            // process, we can cast its IBinder to a concrete class
            // and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference
                    .get();
            serviceBound = true;
            // The views are refreshed before the playlist handoff below, so they show what the
            // service held at connect time.
            updatePlayerViews();
            if ((audioService != null)
                    && (isPlayingThisPlaylist() == true)
                    && (audioService.getState() == AudioService.State.Paused)) {
                startProgressBlink();
            }
            // The service might have loaded a playlist before this activity
            // started. If it holds the same playlist, then the activity uses
            // the service version.
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that matches replaces the screen's object, so both
                // share one instance and its current index. A non-empty one that does not match is
                // left playing untouched; only an empty or missing one is overwritten with this
                // screen's playlist.
                newPlaylist = audioService
                        .getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        // Now force update of list view.
                        TrackListAdapter adapter;
                        // The cast assumes the adapter is the TrackListAdapter that
                        // refreshPlaylistView installs.
                        adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Otherwise, just load the current playlist of this
                    // activity into the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                // autoPlayTrack takes priority over restoreAutoPlay; both are cleared after use so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    restoreAutoPlay = false;
                } else {
                    if (restoreAutoPlay == true) {
                        playTrackAt(0);
                        restoreAutoPlay = false;
                    }
                }
            }
            // Runs even without a playlist, so the indicators always reflect the stored
            // preferences.
            updateModeIndicators();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content. ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has
            // been unexpectedly disconnected -- that is, its process
            // crashed.
            serviceBound = false;
        }
    };

    // Blinks the current time while the player is paused.
    private BlinkTimer progressHider = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the current time alternates
            // between shown and hidden while the player is paused.
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so none is
     * registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the player connects and cleared only in onDestroy; unbinding in onStop leaves it
     * set.
     */
    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and written to the saved state so
     * a recreated activity can show the same dialog; onPrepareDialog hides each section whose text
     * is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set when the info menu entry is chosen, cleared by
     * showTrackInfo or by cancelling the progress dialog, and saved under GettingTrackInfo while
     * set.
     */
    AudioItem pendingInfoItem;

    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URI that differsFromLastBadHtml compares against so a live stream with that URI skips the
     * lookup and shows empty info. volatile so writes from other threads are seen; saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog should be visible; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist this screen shows. Manager broadcasts and the player connection can replace the
     * object, so code holding an older reference may see a stale list.
     */
    private Playlist playlist;
    private TrackListAdapter playlistAdapter;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; refreshInProgress
     * remembers a spinner that was requested before that item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean restoreAutoPlay;
    private boolean playlistExpandable;
    /**
     * serviceBindRequested prevents a second bind from onStart before the connection callback has
     * set serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Polls the player once a second while it plays. Each run schedules the next through
     * seekBar.postDelayed only while isPlaying is true, so the chain ends when playback stops or
     * the seek bar field is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position; the bar receives -1, which ProgressBar
                    // clamps to its minimum, and the time reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating the time while playing.
                    if (audioService.isPlaying() == true) {
                        // Call updater method after a delay. This will cause it to
                        // update itself every second.
                        seekBar.postDelayed(
                                progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Both colors start equal and are set by applyThemeColors; the active color marks enabled
     * controls and modes, the inactive one a mode that is off.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    private int toolbarColor;

    /**
     * Switches for the context-menu entries; each starts true, and onContextItemSelected tests the
     * same switch again before acting on an entry.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the info lookup results and error notices reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time; stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one track: the title, then the non-empty artist, album and year in
     * parentheses, then the URI when shareable, all wrapped in the listening_to string. Example:
     * title Song, artist A, no album, year 1999, not shareable, gives Song (A, 1999) inside
     * listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String format;

        format = "";
        if (item != null) {
            String title;

            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist;
                String album;
                String year;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = false;
                hasAlbum = false;
                hasYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // The parentheses appear only when at least one of artist, album or year is set,
                // and commas only separate fields present: album Best and year 1999 without an
                // artist give Song (Best, 1999).
                if ((hasArtist == true) || ((hasAlbum == true) || (hasYear == true))) {
                    format = title + " (";
                    if (hasArtist == true) {
                        format = format + artist;
                        if (hasAlbum == true) {
                            format = format + ", " + album;
                        }
                        if (hasYear == true) {
                            format = format + ", " + year;
                        }

                    } else {
                        if (hasAlbum == true) {
                            format = format + album;
                            if (hasYear == true) {
                                format = format + ", " + year;
                            }
                        } else {
                            if (hasYear == true) {
                                format = format + year;
                            }
                        }
                    }
                    format = format + ")";
                } else {
                    format = title;
                }
                // The URI is appended after a space whenever hasShareableUri is true, even when a
                // title is present.
                if (item.hasShareableUri() == true) {
                    if (format.length() > 0) {
                        format = format + " ";
                    }
                    format = format + item.uri;
                }
            } else {
                // Without a title the URI alone is used; an item with neither title nor URI yields
                // empty text.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    format = item.uri;
                }
            }
        }
        // Empty stays empty, so callers can fall back to the activity title.
        if (format.length() > 0) {
            format = getString(R.string.listening_to, format);
        }
        return format;
    }

    /**
     * Stores the request code and track so the dialog and permission callbacks can finish the job
     * later. When WRITE_EXTERNAL_STORAGE is already granted, the action runs at once. Request
     * codes 1, 2 and 3 become RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * getRingtoneTypeLabel labels these ringtone, notification sound and alarm sound.
     */
    private void requestRingtonePermission(final int requestCode, final int contextIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = contextIndex;
        // WRITE_EXTERNAL_STORAGE is checked on each call; the fields were stored first so the
        // dialog, the permission callback and onActivityResult can all read them.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports an earlier refusal; its OK
            // button asks again using the stored request code.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission. The result will be
                                        // received in a callback to
                                        // onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(
                                                Audio476969.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    // Cancel, like any other button, drops the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in a
                // callback to onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneOrSound(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneOrSound(contextIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            // Cleared after running so a later permission result or onActivityResult finds nothing
            // pending.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * expireTime is the maximum age in milliseconds; the callers pass 0 or DateUtils.DAY_IN_MILLIS.
     */
    private void startPlaylistLoad(final long expireTime) {
        Intent intent;

        // The manager works apart from this call; its answer comes back as one of the
        // PlaylistManager broadcasts that PlaylistManagerReceiver handles.
        intent = new Intent(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.LOAD",
                null, this, Audio476969_PlaylistManager.class);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME",
                "Audio476969_playlist.json");
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireTime);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to handler, so views
     * change on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        pendingInfoItem = null;
        // If UI is not available, then don't do anything.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String lineSeparator;

                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    removeDialog(3);
                    lineSeparator = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by identity. With no info only the item's
                    // title shows and the stream section is emptied; otherwise the stream's song
                    // title is added below the item title after a blank line, and status,
                    // listeners and bitrate fill the stream section.
                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // Artist, album and year are cleared on every lookup, so onPrepareDialog hides
                    // those three sections each time.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active color; SEQUENTIAL and any other
     * value reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        int color;
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Change the color to indicate that shuffling is off/on
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE in getPrefs and toasts a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist activePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The foreground list is shuffled first so its order can be handed to the
                // service's playlist below.
                playlist.shuffle();
            }
        }
        activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService
                    .getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If in shuffle mode, either use the shuffled list of the
                // foreground playlist or create a shuffled list now.
                boolean shuffleReused;
                shuffleReused = false;
                if (playlist != null) {
                    if (playlist.shuffledItems != null) {
                        // The foreground order is copied only when it fits: the service list is
                        // missing or empty, or the sizes match. Example: 12 shuffled foreground
                        // items against 12 service items are copied; against 10 the service
                        // playlist shuffles on its own.
                        if ((activePlaylist.items == null)
                                || (activePlaylist.items.size() == 0)
                                || (playlist.shuffledItems.size() == activePlaylist
                                .items.size())) {
                            // Transfer the foreground shuffled list
                            activePlaylist.shuffledItems = new ArrayList<>(
                                    playlist.shuffledItems);
                            shuffleReused = true;
                        }
                    }
                }
                if (shuffleReused == false) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning, so a following getShuffleMode already
                // reads the new mode.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ALL_TRACKS shows the plain icon and
     * ONE_TRACK the repeat-one icon, both ending in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView button;
        int color;
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            // Change the icon and color to indicate the repeat mode
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeHelper.getColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                case ONE_TRACK: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                default: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat reaches the service through its setRepeatMode rather than by editing the service's
     * playlist, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * whenever both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause;
        showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the name through the cache service's external path; false when the service is
     * missing or the name is null or empty.
     */
    private boolean cachedFileExists(final String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getExternalPath(fileName)).exists();
    }

    /**
     * True only for a non-null URI other than lastBadHtml; a null URI counts as not different,
     * which sends onPrepareDialog straight to empty info.
     */
    private boolean differsFromLastBadHtml(final String uri) {
        boolean differs;

        differs = false;
        if (uri != null) {
            if (uri.equals(lastBadHtml) == false) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * On Android 6.0 and later Settings.System.canWrite can be false. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int contextIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = contextIndex;
        // Permission required to write ringtone/notification sound/alarm
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;
                                intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri
                                        .parse("package:com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Hands the playlist to the service, keeping the service's current
    // track and player state when the service plays another version of it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                final Playlist currentPlaylist = playlist;
                boolean sameAttributes = true;
                // The comparison uses the screen's playlist field, not the argument;
                // sameAttributes stays true when it is the service's own object or when every
                // listed field is equal.
                if (currentPlaylist != servicePlaylist) {
                    // instanceof is false only for a null field, which counts as different.
                    if (currentPlaylist instanceof Playlist) {
                        if ((ObjectUtils.areEqual(servicePlaylist.title, currentPlaylist.title) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.id, currentPlaylist.id) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.sourcePath, currentPlaylist.sourcePath) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.folder, currentPlaylist.folder) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.playbackMode, currentPlaylist.playbackMode) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.timestamp, currentPlaylist.timestamp) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.items, currentPlaylist.items) == false)
                                || (ObjectUtils.areEqual(servicePlaylist.shuffledItems, currentPlaylist.shuffledItems) == false)) {
                            sameAttributes = false;
                        }
                    } else {
                        sameAttributes = false;
                    }
                }
                if (sameAttributes == false) {
                    // When the fields differ and the service plays a different playlist, the
                    // method returns without handing anything to the service.
                    if (servicePlaylist.matches(newPlaylist) == false) {
                        return;
                    }
                    // Find the track the service is on in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || (AudioItem.same(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false)) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (currentItem.equals(newPlaylist.items.get(index))) {
                                        currentIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                // Try to match the track on its URI only.
                                final String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    final int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            currentIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ensure that the current index still exists.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied so the new playlist object reports the same play
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; each handover here resets
            // startPosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means no explicit color: the active color then comes from the toolbar theme's text color,
     * or stays unchanged without such a theme. The inactive color is derived from the active one
     * when a toolbar theme exists and equals it otherwise.
     */
    private void applyThemeColors(int themeColor) {
        int theme;
        ImageView button;
        TextView textView;
        if (themeColor == -1) {
            theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeHelper.getTextColor(ThemeHelper.getThemedContext(this, theme));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemedContext(this, theme),
                    activeColor);
        }
        // Buttons and times take the active color; the two mode indicators are tinted with the
        // inactive color here.
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Needs read-write external storage, so MEDIA_MOUNTED_READ_ONLY fails. ringtoneType must be a
     * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, since getRingtoneTypeLabel
     * throws for any other value on the error paths.
     */
    private void setAsRingtoneOrSound(final int contextIndex, final int ringtoneType) {
        String mounted;
        AudioItem selectedItem;
        String typeName;
        Intent intent;
        mounted = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mounted) == true) {
            if (playlist != null) {
                selectedItem = null;
                if (playlist
                        .isValidIndex(contextIndex)) {
                    selectedItem = playlist.getItem(contextIndex);
                }
                if (selectedItem != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (selectedItem.type.isLiveStream()) {
                        typeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with telephony.
                        if ((hasTelephony() == false)
                                && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Only TYPE_RINGTONE requires telephony; notification and
                            // alarm sounds work on any device.
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type travel as extras; the
                            // result is not awaited here.
                            intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up once and caches it; while the layout lacks the view, the text is dropped.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes the index current in the screen's playlist, hands the playlist to the service and
     * starts it at that index. Nothing is sent when the adapter yields no item for the index or
     * the player is not connected.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not run earlier.
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // When the connection is gone the play intent is reused to bind again; once connected,
            // onServiceConnected refreshes the views.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    private void setTrackTitleText(final String trackTitle) {
        // The text is remembered even when the view cannot be found, so later comparisons with
        // no_track still see it.
        currentTrackTitle = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
            }
        }
        return label;
    }

    /**
     * Builds a playlist from the asset path and the stored modes without calling setTracks, sets
     * it as the manager's current playlist, and asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander builder;
        intent = new Intent(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio476969_PlaylistManager.class);
        builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Audio476969/playlist_907201_408968_476969";
        builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist is set on the manager before its EXPAND intent is started.
        Audio476969_PlaylistManager.setCurrentPlaylist(builder
                .build());
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476969_track_files);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476969_track_titles);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476969_track_descriptions);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476969_track_types);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME",
                "Audio476969_playlist.json");
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshAction();
    }

    /**
     * Gives the adapter the current playlist, restores the saved scroll row, and with a connected
     * player starts any pending auto-play unless the player is busy.
     */
    private void refreshPlaylistView() {
        int savedIndex;
        SharedPreferences prefs;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist so the
            // RecyclerView keeps the same adapter.
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the one returned by
        // getPrefs.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState in onPause and before a refresh; 0 when none
            // was saved.
            savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean serviceMatch;
                    serviceMatch = playlist
                            .matches(audioService
                                    .getPlaylist());
                    // Playback starts when the player is stopped, or paused on another playlist; a
                    // player that is playing, or paused on this playlist, is left alone. The
                    // pending request is cleared in every case.
                    if ((audioService.isStopped())
                            || ((audioService
                            .isPaused()) && (serviceMatch == false))) {
                        // Start playing track if service is stopped or
                        // paused on a different playlist.
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    restoreAutoPlay = false;
                } else {
                    if (restoreAutoPlay == true) {
                        boolean serviceMatch;
                        serviceMatch = playlist
                                .matches(audioService
                                        .getPlaylist());
                        if ((audioService.isStopped())
                                || ((audioService
                                .isPaused()) && (serviceMatch == false))) {
                            // Start playing track if service is stopped or
                            // paused on a different playlist.
                            playTrackAt(0);
                        }
                        restoreAutoPlay = false;
                    }
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named file. The list position lives in the separate
     * file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        String name;
        repeatMode = null;
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService
                            .getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws if the stored name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        String name;
        shuffleMode = null;
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService
                            .getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences file.
     */
    private void saveListState() {
        int topIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // name() is called on playlist.playerState, so it must be non-null here.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the screen's playlist exist and the screen's playlist
     * matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying;
        isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.matches(audioService
                        .getPlaylist());
            }
        }
        return isPlaying;
    }

    /**
     * Before Android 6.0 this permission is granted at install, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        hasTelephony = false;
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            // If we couldn't get a reference, assume that device has telephony.
            hasTelephony = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress; with no item yet,
     * onCreateOptionsMenu starts it later from refreshInProgress.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshInProgress = false;
        } else {
            // If refresh item is null, remember that it needs to start
            // refreshing when it becomes visible.
            refreshInProgress = true;
        }
    }

    /**
     * Also looks the seek bar up again after onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * refreshInProgress is cleared even without an item, so a later menu build does not restart
     * the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the player bar from the service. With this playlist playing and the player ready,
     * the seek bar gets the duration as maximum and the current position, and the poll starts
     * while playing; otherwise the bar is disabled and zeroed and the rows redraw.
     */
    private void updatePlayerViews() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && (isPlayingThisPlaylist() == true)) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no view yet, no
                    // title, or the no_track text, so a message already shown is kept.
                    if ((trackTitleView == null) || (currentTrackTitle == null)
                            || (currentTrackTitle.equals(getString(R.string.no_track)) == true)) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime;
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Start updating time if playing.
                    if (audioService.isPlaying() == true) {
                        // The first poll runs one second later and then reposts itself while the
                        // player keeps playing.
                        seekBar.postDelayed(
                                progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time text follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist() == true) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // A status text restored in onCreate stays until the player is connected.
                if ((audioService != null) || (currentTrackTitle == null)) {
                    setTrackTitleText(getString(R.string.no_track));
                }
                stopProgressUpdates();
                // We need to update playing items
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager takes the playlist from setCurrentPlaylist, so it is set before the SAVE intent
     * is started.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.SAVE", null,
                this, Audio476969_PlaylistManager.class);
        intent.putExtra(
                "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME",
                "Audio476969_playlist.json");
        Audio476969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * running prevents a second post; the first tick comes after intervalMillis.
     */
    private void startProgressBlink() {
        if (progressHider != null) {
            if (progressHider.running == false) {
                progressHider.handler.postDelayed(progressHider.task, progressHider.intervalMillis);
                progressHider.running = true;
            }
        }
    }

    /**
     * Removes the pending blink and forces the time visible; does nothing until currentTimeView
     * has been found.
     */
    private void stopProgressUpdates() {
        if (progressHider != null) {
            if (currentTimeView != null) {
                progressHider.handler.removeCallbacks(progressHider.task);
                progressHider.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Group ids carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to 19
     * player and cache actions) and the item id carries the row index, which onContextItemSelected
     * reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int contextIndex) {
        if ((playlist != null)
                && (playlist.isValidIndex(contextIndex))) {
            final AudioItem playlistItem = playlist.getItem(contextIndex);
            if (playlistItem != null) {
                contextMenu.setHeaderTitle(playlistItem.title);
                contextMenu.add(6, contextIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm entries are offered on
            // any device.
            if (ringtoneMenuEnabled == true) {
                // If mobile device, then add "Set as ringtone"
                if (hasTelephony() == true) {
                    contextMenu.add(1, contextIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled == true) {
                contextMenu
                        .add(2,
                                contextIndex,
                                0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled == true) {
                contextMenu.add(3, contextIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled == true) {
                contextMenu.add(4, contextIndex, 0,
                        R.string.audio_context_menu_share);
            }
            if (playlistItem != null) {
                addPlayerAndCacheItems(contextMenu, contextIndex, playlistItem);
            }
        }
    }

    /**
     * Offers each player and cache action where its handler in onContextItemSelected would act.
     */
    private void addPlayerAndCacheItems(final ContextMenu contextMenu, final int contextIndex,
                                        final AudioItem playlistItem) {
        // current is true when the player holds this playlist and the row is its current track;
        // pause and stop are offered only then.
        final boolean current = (audioService != null)
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextIndex);
        contextMenu.add(14, contextIndex, 0, R.string.audio_context_menu_play);
        if (current && audioService.isPlaying()) {
            contextMenu.add(16, contextIndex, 0, R.string.audio_context_menu_pause);
        }
        if (current && (audioService.isStopped() == false)) {
            contextMenu.add(17, contextIndex, 0, R.string.audio_context_menu_stop);
        }
        // Without a cache service CacheItem.empty() is used, so its status and progress decide the
        // entries.
        final CacheItem cacheItem = (audioCacheService != null)
                ? audioCacheService.getItem(playlistItem.uri) : CacheItem.empty();
        // Download entries appear only for remote, non-live tracks: cancel while queued or
        // downloading, delete when cached, otherwise download and download-and-play.
        if (playlistItem.isRemote() && (playlistItem.type.isLiveStream() == false)) {
            if ((cacheItem.status == CacheItem.Status.QUEUED)
                    || (cacheItem.status == CacheItem.Status.DOWNLOADING)) {
                contextMenu.add(13, contextIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if ((audioCacheService != null) && audioCacheService.isInCache(playlistItem.uri)) {
                contextMenu.add(19, contextIndex, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(12, contextIndex, 0, R.string.audio_context_menu_download);
                contextMenu.add(11, contextIndex, 0, R.string.audio_context_menu_download_and_play);
            }
        }
        // Reset position needs a connected player and a row that is current or has saved progress.
        if ((audioService != null) && (current || (cacheItem.progress > 0))) {
            contextMenu.add(18, contextIndex, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to compute activityIndex.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper
                .isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // 50 is the code used when opening the write-settings screen. On return the ringtone flow
        // continues only if writing settings is now allowed and a request is still pending;
        // otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    requestRingtonePermission(pendingPermissionRequest,
                            pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view. View)
     */
    @Override
    public void onClick(final View view) {
        int viewId;
        Intent i;
        if (view != null) {
            viewId = view.getId();
            // Play hands the screen's playlist to the service and plays from its current index, or
            // 0 without a playlist; before the player connects the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra(
                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra(
                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYER_TYPE",
                            0);
                    startService(i);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move the screen's own current index and redraw rows without starting
                // playback.
                if (isPlayingThisPlaylist() == true) {
                    i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
                    i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Switch between turning shuffling off/on
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Switch between off/single/all for repeat mode
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
                // mode.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        AudioItem playlistItem;
        Intent intent;
        Intent i;
        boolean handled;
        // The item id is the row index set in onCreateTrackContextMenu; the group id selects the
        // action.
        final int contextIndex = menuItem.getItemId();
        if (contextIndex != -1) {
            final int groupId = menuItem.getGroupId();
            // Info is handled before the switch: showDialog(3) opens the progress dialog, and
            // onPrepareDialog starts the lookup for pendingInfoItem.
            if (groupId == 6) {
                // Show track info
                if (playlist != null) {
                    playlistItem = playlist.getItem(contextIndex);
                    if (playlistItem != null) {
                        pendingInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1: {
                    // Set track as ringtone
                    if (ringtoneMenuEnabled == true) {
                        // Ringtone actions first need WRITE_SETTINGS where Android asks for it,
                        // then storage permission; each step keeps request code 1, 2 or 3 so the
                        // flow can resume later.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, contextIndex);
                        } else {
                            requestWriteSettingsPermission(1, contextIndex);
                        }
                        return true;
                    }
                    break;
                }

                case 2: {
                    // Set track as notification sound
                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, contextIndex);
                        } else {
                            requestWriteSettingsPermission(2, contextIndex);
                        }
                        return true;
                    }
                    break;
                }

                case 3: {
                    // Set track as alarm sound
                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, contextIndex);
                        } else {
                            requestWriteSettingsPermission(3, contextIndex);
                        }
                        return true;
                    }
                    break;
                }

                case 4: {
                    // Share the track
                    if (shareMenuEnabled == true) {
                        intent = null;
                        String description;
                        if (playlist != null) {
                            playlistItem = playlist.getItem(contextIndex);
                            if (playlistItem != null) {
                                description = buildNowPlayingText(playlistItem);
                                // Falls back to the activity title when the track gives no text.
                                if (description.length() == 0) {
                                    description = getString(
                                            R.string.listening_to,
                                            ActivityTitles.getTitle(
                                                    this,
                                                    activityIndex));
                                }
                                intent = new Intent(
                                        "android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT",
                                        description);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 11: {
                    // Download the track and play it
                    if (playlist != null) {
                        playlistItem = playlist.getItem(contextIndex);
                        if ((playlistItem != null) && (playlistItem.isRemote() == true)
                                && (playlistItem.type.isLiveStream() == false)) {
                            // Builds a PendingIntent that starts AudioService at this track, with
                            // playlist id, manager prefix, title and a second PendingIntent that
                            // reloads the playlist, and hands it to the download. Two
                            // RequestCodes.next values keep the two PendingIntents distinct.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = playlistItem.title;
                            i = new Intent(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.audio.action.PLAY",
                                    null, this, AudioService.class);
                            i.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TRACK_INDEX",
                                    contextIndex);
                            i.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                i.putExtra(
                                        "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            i.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio476969_PlaylistManager.getPrefix());
                            if ((title != null) && (title.isEmpty() == false)) {
                                i.putExtra(
                                        "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TITLE",
                                        title);
                            }
                            final Intent loadIntent = Audio476969_PlaylistManager
                                    .newLoadIntent(this, "Audio476969_playlist.json");
                            i.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    requestCode, i, 0);
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            playlistItem.uri,
                                            false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI",
                                            playlistItem.uri);
                                    downloadIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Download the track without playing it
                    if (playlist != null) {
                        playlistItem = playlist.getItem(contextIndex);
                        if ((playlistItem != null) && (playlistItem.isRemote() == true)
                                && (playlistItem.type.isLiveStream() == false)) {
                            // Queued directly when bound; otherwise a DOWNLOAD intent with
                            // AUTOPLAY false is sent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(playlistItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI",
                                    playlistItem.uri);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel the download of a queued or downloading item
                    if ((playlist != null) && (audioCacheService != null)) {
                        playlistItem = playlist.getItem(contextIndex);
                        if (playlistItem != null) {
                            final AudioCacheService cacheService = audioCacheService;
                            final String uri = playlistItem.uri;
                            // The status is read again from the open cache map, since it may have
                            // changed after the menu was built; the cancel intent names the open
                            // cache file and the current time.
                            if ((cacheService.currentMap != null) && (uri != null) && (uri.length() > 0)) {
                                final CacheItem.Status status = cacheService.currentMap.getStatus(uri);
                                if ((status == CacheItem.Status.QUEUED)
                                        || (status == CacheItem.Status.DOWNLOADING)) {
                                    final Intent cancelIntent = new Intent(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI",
                                            uri);
                                    cancelIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrackAt(contextIndex);
                    break;
                }

                case 16: {
                    // If the item at contextIndex is playing, then pause it.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(contextIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                }

                case 17: {
                    // If the item at contextIndex is playing, then stop it.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(contextIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                }

                case 18: {
                    // Reset the item at contextIndex so that it starts
                    // from the beginning.
                    if ((audioService != null) && (playlist != null)) {
                        handled = false;
                        // For the current row the player seeks to 0 and the saved progress is
                        // cleared; for another row only the saved progress is cleared, which needs
                        // the cache service.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(contextIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(contextIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(contextIndex), 0);
                            handled = true;
                        }
                        if (handled == true) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete the downloaded track
                    if (playlist != null) {
                        playlistItem = playlist.getItem(contextIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Every known group that breaks out of the switch, whether it acted or not, still
            // reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up views and listeners, finds this activity's index, restores saved UI state, then
     * obtains the playlist from the manager, by loading the saved file, or by building it from
     * resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoringTrackInfo;
        ImageButton button;
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476969_activity_title);
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The music controls are inflated into the stub. Passing View.NO_ID keeps the inflated
            // root's own id instead of giving it the stub's.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Find the index of this activity in the activity list
        if (activityIndex == -1) {
            String[] classArray;
            String currentClassName;
            String packageName;
            int i;
            int classCount;
            classArray = getResources()
                    .getStringArray(R.array.activity_000_classes);
            currentClassName = getClass().getName();
            packageName = getPackageName()
                    + ".";
            i = 0;
            classCount = classArray.length;
            while (i < classCount) {
                if (currentClassName.equals(packageName + classArray[i])) {
                    break;
                }
                i = i + 1;
            }
            if (i >= classCount) {
                i = -1;
            }
            activityIndex = i;
        }
        // If we are getting recreated after having been killed in the
        // background, we need to restore the state.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way, which counts as restoring track
            // info for the load decision below.
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            // The restored title stays until a service connects, as updatePlayerViews only
            // overwrites it then.
            if (currentTrackTitle != null) {
                setTrackTitleText(currentTrackTitle);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Get the auto play track index if it exists.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        restoreAutoPlay = false;
        // When the manager already holds a playlist, nothing is loaded again: the screen shows
        // the manager's playlist. A fresh start only recomputes the expandable flags, and a
        // running expansion gets its refresh indicator back.
        if (Audio476969_PlaylistManager.hasPlaylist(this)) {
            playlist = Audio476969_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio476969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // isExpandable chooses between a playlist loaded or expanded by the manager service
            // and one built here from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Playlist is expandable, so start loading the saved playlist.
                needRefreshAction = true;
                if ((showingTrackInfo == false) && (restoringTrackInfo == false)) {
                    // The maximum age is one day. While track info is showing or being restored,
                    // 0 is passed instead.
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                } else {
                    startPlaylistLoad(0L);
                }
            } else {
                // Playlist is not expandable, so build it directly from
                // the resources.
                Playlist.PlaylistExpander builder;
                Resources resources;
                String[] filesArray;
                String[] titlesArray;
                String[] descriptionsArray;
                String[] typesArray;
                builder = new Playlist.PlaylistExpander(
                        this);
                builder.assetPath = "Audio476969/playlist_907201_408968_476969";
                builder.source = Playlist.PlaylistExpander.Source.RESOURCES;
                resources = getResources();
                filesArray = resources
                        .getStringArray(R.array.Audio476969_track_files);
                titlesArray = resources
                        .getStringArray(R.array.Audio476969_track_titles);
                descriptionsArray = resources
                        .getStringArray(R.array.Audio476969_track_descriptions);
                typesArray = resources
                        .getStringArray(R.array.Audio476969_track_types);
                builder.setTracks(filesArray, titlesArray, descriptionsArray, typesArray);
                builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // Built synchronously, so the list shows at once without waiting for a broadcast.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // Make sure the volume control is set to media volume so that the user
        // can use the volume buttons while the station is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog for a lookup; onPrepareDialog
     * and showTrackInfo move between them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                infoBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = infoBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            // Progress dialog shown while the track info is loaded
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                // Dropping the pending item keeps onSaveInstanceState from storing
                                // it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu
                    .findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction == true) {
            // If we have a refresh action, then reference it so we can
            // start and stop the refresh icon dynamically while updating
            // the playlist.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            // If the playlist has no expansion, then do not show the
            // refresh action item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        int menuId;
        Intent i;
        String nowPlayingText;
        String serviceText;
        AudioItem currentItem;
        Intent intent;
        handled = false;
        menuId = item.getItemId();
        // The row of the player's current track goes to the top while it is not stopped.
        if (menuId == R.id.goto_current_track) {
            // Only a non-stopped player on this playlist has a current row; its index comes from
            // the service's playlist.
            if ((isPlayingThisPlaylist() == true) && (audioService.isStopped() == false)) {
                layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            }
            handled = true;
        } else if (menuId == R.id.repeat_mode_off) {
            // Disable repeating
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (menuId == R.id.repeat_mode_all) {
            // Repeat all tracks
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (menuId == R.id.repeat_mode_single) {
            // Repeat the current track
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (menuId == R.id.shuffle_mode_off) {
            // Disable shuffling (play sequentially)
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (menuId == R.id.shuffle_mode_on) {
            // Enable shuffling
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (menuId == R.id.share) {
            // Share the current item
            nowPlayingText = "";
            // With a ready player the text comes from its now-playing text plus a shareable URI;
            // otherwise from the screen's current track; failing both, from the activity title.
            if ((audioService != null) && (audioService.isReady() == true)) {
                serviceText = audioService.getNowPlayingText();
                if ((serviceText != null)
                        && (serviceText.length() > 0)
                        && (serviceText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = getString(R.string.listening_to,
                            serviceText);
                }
                currentItem = audioService
                        .getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        } else if (menuId == R.id.stop) {
            // Stop the player
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (menuId == R.id.refresh) {
            // Reload the playlist
            saveListState();
            expandPlaylist();
            handled = true;
        }
        if (handled == false) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Saves the list position whenever the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        TextView textView;
        View layoutView;
        View imageView;
        super.onPrepareDialog(id, dialog);
        // Initialize dialogs
        if (id == 2) {
            // Runs only while the info should show and the view from onCreateDialog exists; each
            // section and its heading and line views are hidden when its text is empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the title text
                textView = trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                layoutView = trackInfoView
                        .findViewById(R.id.artist_heading);
                imageView = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                layoutView = trackInfoView
                        .findViewById(R.id.album_heading);
                imageView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                layoutView = trackInfoView
                        .findViewById(R.id.year_heading);
                imageView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                layoutView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                imageView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                layoutView = trackInfoView
                        .findViewById(R.id.description_heading);
                imageView = trackInfoView
                        .findViewById(R.id.description_line);
                textView = trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (layoutView != null) {
                        layoutView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for pendingInfoItem: live streams use TrackInfoLoader unless the
            // URI matches lastBadHtml, assets use AssetTrackInfoTask on an opened file descriptor,
            // and any other item uses UrlTrackInfoTask on its URI.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // If we have an item, then start a task to load its info.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        final StreamInfoListener taskListener = new StreamInfoListener(this, item);
                        final TrackInfoLoader task = new TrackInfoLoader(taskListener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    final TrackDetailsDialogListener taskListener = new TrackDetailsDialogListener(this, item);
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(
                                taskListener);
                        infoTask = task;
                        try {
                            String path;
                            String audioFolder;
                            path = item.uri;
                            audioFolder = playlist.folder;
                            // Assets sit under the playlist's folder when it is non-empty.
                            // Example: folder music and URI a.mp3 open music/a.mp3.
                            if ((audioFolder != null) && ("".equals(audioFolder) == false)) {
                                path = audioFolder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException exception) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // basic info is posted instead.
                            exception.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            // Tell the user that we can't load the file.
                            if (handler != null) {
                                handler.post(new ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        final UrlTrackInfoTask task = new UrlTrackInfoTask(
                                taskListener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Tell the user that there is no item to load.
                if (handler != null) {
                    handler.post(new ShowTrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem checkedItem;
        SubMenu submenu;
        Playlist.RepeatMode repeatMode;
        MenuItem repeatItem;
        int repeatMenuId;
        // Checks the entry for the stored shuffle mode; the repeat submenu below falls back to the
        // off entry for any mode other than all or single.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                checkedItem = submenu.findItem(repeatMenuId);
                if (checkedItem != null) {
                    // Select only one of the repeat modes in the list.
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[] , int[])
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // The cases mirror requestRingtonePermission: request code 3 is carried out as
        // TYPE_ALARM.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // The pending values are cleared whatever the result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED
        // one reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable == true) {
            AdHelper.reset();
            PlaylistStatus status;
            status = Audio476969_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        View view;
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            // A task is currently loading the info for this item.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                view = trackInfoView
                        .findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service if not bound yet
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            Intent serviceIntent;
            // Set before binding; playTrackAt also sets it when it binds after a lost connection.
            serviceBindRequested = true;
            serviceIntent = new Intent(
                    "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent
                    .putExtra(
                            "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.extra.PLAYER_TYPE",
                            0);
            // The bind intent carries the START action and PLAYER_TYPE; BIND_AUTO_CREATE creates
            // the service if needed.
            bindService(serviceIntent, playerConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection then picks the cache file and
        // runs a sync.
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.STATE_CHANGED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register receiver. This is what actually triggers the calls to
                // onReceive.
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Update the player state whenever we start.
        updatePlayerViews();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if ((playlistExpandable == true)
                && (Audio476969_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        // The sync pass is cancelled before unbinding because it calls into the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect service
        if (serviceBound == true) {
            // Unbinding here pairs with binding in onStart; serviceBindRequested is reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        LinearLayout bar;
        // -1 means no swatch: the controls bar keeps its color, while the title color still goes
        // to applyThemeColors, where -1 again means theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            bar = findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, since onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }
}
