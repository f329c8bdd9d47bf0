/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through Playlist.Storage and checks its age; EXPAND builds a new playlist from the current one
 * plus tracks named in four resource string arrays; SAVE writes the current playlist to a private
 * file. The static currentPlaylist is shared with callers, and each status is kept in a field and
 * also committed to SharedPreferences so the static helpers can query it. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander while queued work
 * waits.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476969_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared across the process; LOAD, EXPAND
   * and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; the shown code only ever sets it to true.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.Expander expander;
  private volatile Playlist.Storage loader;
  /**
   * Latest value passed to setStatus; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio476969_PlaylistManager()
  {
    super("Audio476969_PlaylistManager");
  }

  /**
   * A max age of 0 means loadPlaylist accepts the file however old it is. Intents lacking this
   * extra get one day (DateUtils.DAY_IN_MILLIS) instead.
   */
  static Intent newLoadIntent(Context context, String fileName)
  {
    // The intent names this class explicitly, so startService delivers it to this service whatever
    // other components listen for the action.
    Intent intent = new Intent("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.LOAD", null, context, Audio476969_PlaylistManager.class);
    intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Each load replaces the previous loader, so onDestroy and CANCEL act only on the most recent
    // job.
    this.loader = new Playlist.Storage();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is read before loading so that reading the file does not add to the playlist's
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled or failed load falls through with playlist still null and no status change.
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.Storage.State.FAILED))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts playlists of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent publishes it or sends any
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant. Because the value is committed to preferences, it outlives this service
      // instance.
      savedStatus = PlaylistStatus.valueOf(name);
    }
    return savedStatus;
  }

  public static String getPrefix()
  {
    // Shared by the action and broadcast strings; the extra keys use a shorter prefix without the
    // Audio476969 part.
    return "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty playlist or file name skips the write and ends in ERROR_SAVING below.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.Storage(playlist);
      if (this.loader == null)
        return;
      try
      {
        Playlist.Storage storage = this.loader;
        // Marking the storage RUNNING makes it visible to cancellation, but onDestroy leaves it
        // alone while the status is SAVING.
        storage.state = Playlist.Storage.State.RUNNING;
        DataOutputStream stream = null;
        try
        {
          // MODE_PRIVATE replaces any existing file.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          storage.write(stream);
          storage.state = Playlist.Storage.State.DONE;
        }
        catch (IOException ioException)
        {
          storage.state = Playlist.Storage.State.FAILED;
          // Rethrown so the outer catch reports the failure after the finally block has closed the
          // stream.
          throw ioException;
        }
        finally
        {
          if (stream != null)
          {
            // close runs even if flush throws; an exception from either also reaches the outer
            // catch and yields ERROR_SAVING.
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // SAVED is set and broadcast only after the file has been flushed and closed.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached on invalid arguments or on any IOException from writing, flushing or closing.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Sends the status field, so each caller runs setStatus first and the broadcast names the
    // exact failure.
    intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * True when the manager already holds a playlist, so a screen takes it instead of loading.
   */
  static boolean hasPlaylist(Context context)
  {
    return currentPlaylist != null;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    // EXPANDING also counts as loading, so callers wait for an expansion as well.
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, because every broadcast in this class goes through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while SAVING so that a write in progress is not marked CANCELLED when the service
    // stops.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.Storage.State.NEW) || (this.loader.state == Playlist.Storage.State.RUNNING)))
    {
      this.loader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.Expander.State.NEW) || (this.expander.state == Playlist.Expander.State.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the arguments are checked; each failure below then overwrites
      // it.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME");
      // A missing extra means a one-day limit; newLoadIntent always sends 0, which accepts any
      // age.
      long maxAge = intent.getLongExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation outranks the load result: even a playlist that loaded is not published, and
      // CANCELLED_LOADING is reported.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The status sent says why, for example STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
      // when the storage failed without an exception.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory("android.intent.category.DEFAULT");
      // Set before broadcasting so that receivers calling getCurrentPlaylist get the new playlist.
      currentPlaylist = playlist;
      loadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME", fileName);
      loadedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.localBroadcastManager.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Taken once so the whole expansion uses one playlist even if currentPlaylist is replaced
      // meanwhile.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      int filesResId = intent.getIntExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this test; savePlaylist then reports ERROR_SAVING after the
      // expansion succeeds.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        // Reported once: the checks below would add ERROR_EXPANDING.
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.Expander playlistExpander = this.expander;
            // The expanded playlist keeps the source playlist's settings, options, source and
            // extras.
            playlistExpander.settings = sourcePlaylist.settings;
            playlistExpander.options = sourcePlaylist.options;
            playlistExpander.source = sourcePlaylist.source;
            playlistExpander.extras = sourcePlaylist.extras;
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A CANCEL that arrives while tracks are added shows up here and is reported instead of the
      // result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService gets the expanded playlist before it replaces currentPlaylist and before the
      // broadcast.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      expandedIntent.putExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.localBroadcastManager.sendBroadcast(expandedIntent);
      // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING and then
      // SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, fileName);
      return;
    }
    if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is recorded here and again inside savePlaylist once the arguments pass.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String fileName = intent.getStringExtra("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, fileName);
      return;
    }
    if ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
    // for queued work, so it can reach a job already running. Unlike onDestroy, it marks the
    // loader CANCELLED even during a save.
    if ((intent != null) && ("com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.Audio476969.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.Storage.State.CANCELLED;
      }
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
