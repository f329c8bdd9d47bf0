/*
 * Plays one playlist from a started and bound service. onStartCommand turns PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents into play, pause, stop and move calls, and startTrack builds a fresh
 * MediaPlayer for each track and prepares it asynchronously, after which the player callbacks
 * start, advance or fail. Every state change is mirrored into playlist.playerState and announced
 * by local broadcast, and track and text changes get their own broadcasts. A PLAY for a playlist
 * the service does not hold is parked in pendingPlaylistId and pendingIndex until the playlist
 * manager calls onPlaylistLoaded.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer and broadcasts every change locally.
 * Intents: START, PLAY (TRACK_INDEX, optional PLAYLIST_ID / PLAYLIST_LOAD_INTENT), PAUSE, STOP,
 * PREVIOUS, NEXT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Common prefix of the action, extra and broadcast names.
     */
    static final String PKG = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin";
    static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    static final String ACTION_STOP = PKG + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * Name of the cache map looked up in AudioCacheService to play downloaded copies.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the static callbacks of the playlist manager. */
    private static AudioService instance;

    /**
     * Position in milliseconds that onPrepared seeks to, only when resume is set and the value is
     * positive; it applies to every prepared track because neither field is cleared.
     */
    public int startPosition;
    private boolean resume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True when the track's URI is handed straight to the player, rather than a cached file or an
     * asset.
     */
    private boolean streaming;
    /**
     * The playlist id awaiting onPlaylistLoaded, or null when nothing is pending.
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives; a negative value means the playlist's
     * current index.
     */
    private int pendingIndex = -1;
    /**
     * Main-looper handler that moves playlist callbacks from the manager's worker thread onto the
     * main thread, where the player and state are handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static onPlaylistLoaded; onDestroy clears it only while it still
        // points to this instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without an id, or with the id of the held playlist, plays at once; an index
            // of -1 plays the current index.
            if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
                // Not our playlist: have it loaded, play once onPlaylistLoaded brings it.
                pendingPlaylistId = id;
                pendingIndex = index;
                // Without a load intent the request stays pending until some other load delivers
                // the same id.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request, so a later load of
                        // that id does not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // move treats a negative index, including the -1 used when no playlist is held, as the
            // end and stops.
            move(playlist != null ? playlist.next(Playlist.Trigger.MANUAL) : -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(playlist != null ? playlist.previous() : -1);
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /** Called from the playlist manager's worker thread. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local so a concurrent onDestroy cannot clear it between the
        // check and the post; a load that arrives while no service exists is dropped.
        final AudioService service = instance;
        if ((service != null) && (loaded != null)) {
            // playlistArrived then runs on the main thread and ignores any playlist whose id is
            // not pending, so unrelated loads never replace the current playlist.
            service.handler.post(() -> service.playlistArrived(loaded));
        }
    }

    public static void onPlaylistExpanded(final Playlist expanded) {
        // Handled the same way as a load, so it is taken up only when its id is pending.
        onPlaylistLoaded(expanded);
    }

    private void playlistArrived(Playlist loaded) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Any negative index plays the playlist's current track.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // A null item returns without changing the index or the state.
        if (item == null) {
            return;
        }
        // The index is recorded before the same-track check, so the playlist's position follows
        // the request even when the track just keeps playing.
        playlist.setCurrentIndex(index);
        // The check uses AudioItem.equals, so an equal item from a reloaded playlist counts as the
        // same track and is not restarted.
        if ((player != null) && (state != State.Stopped) && AudioItem.same(item, currentItem)) {
            // Same track: resume a pause, leave a playing or preparing one alone.
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void move(int index) {
        if (index < 0) {
            stop();
        } else if (state == State.Stopped) {
            sendBroadcast("TRACK_CHANGED", null, null);
        } else {
            startTrack(playlist.getItem(index));
        }
    }

    private void startTrack(AudioItem item) {
        // Each track gets a new MediaPlayer, and the old one is released first so two players
        // never exist at once.
        releasePlayer();
        currentItem = item;
        sendBroadcast("TRACK_CHANGED", null, null);
        // Sent before preparing, so listeners can show the new title while the player is in
        // Preparing.
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in order: a downloaded copy in the audio_cache.dat map, then a
            // bundled asset under the playlist's folder, and otherwise the URI itself, which marks
            // the track as streaming.
            AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
            streaming = false;
            if ((cache != null) && cache.isInCache(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference inside setDataSource, so closing the
                // descriptor here does not stop playback.
                fd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // The outcome arrives later through onPrepared or onError on the player's callbacks.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source, including a missing asset, ends in fail, which
            // stops playback and reports the error.
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a pause while Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /** Stopped goes out first: the activity blanks the title on Stopped, then shows the error. */
    private void fail() {
        stop();
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play,
                getNowPlayingText()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so playback begins at startPosition instead of at zero.
        if (resume && (startPosition > 0)) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Asks the playlist for the next index with the COMPLETION trigger, which is distinct from
        // the MANUAL trigger used by NEXT; a negative answer stops playback.
        int next = playlist != null ? playlist.next(Playlist.Trigger.COMPLETION) : -1;
        if (next < 0) {
            stop();
        } else {
            startTrack(playlist.getItem(next));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so code holding only the playlist can read the player
            // state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PKG + ".extra.STATE", newState.name());
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extra, String value) {
        Intent intent = newBroadcast(name);
        if (extra != null) {
            // The name is prefixed, so for example ERROR_MESSAGE becomes PKG.extra.ERROR_MESSAGE.
            intent.putExtra(PKG + ".extra." + extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        // For example, STATE_CHANGED becomes PKG.broadcast.STATE_CHANGED; CATEGORY_DEFAULT is
        // added so intent filters that declare that category match.
        Intent intent = new Intent(PKG + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes the current state right away, so its playerState matches
            // the service before the next setState.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isReady() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns -1 while stopped or preparing, when the player is null or not yet prepared.
        return isReady() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isReady()) {
            // Ignored unless playing or paused; the POSITION_CHANGED broadcast carries the
            // requested position, not a value read back from the player.
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(PKG + ".extra.SEEK_POSITION", ms);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return (item.title != null) && !item.title.isEmpty() ? item.title : item.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and the getters below answer OFF and
            // SEQUENTIAL.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters let callers build intents for this service without knowing the
        // prefix.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
