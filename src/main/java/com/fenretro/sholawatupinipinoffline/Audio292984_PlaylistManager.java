/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences, which the static getStatus helpers read from any context. The
 * working playlist lives in the static currentPlaylist: a load or setCurrentPlaylist must fill it
 * before an expand, and an expand replaces it and may then save it. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the live loader or expander
 * that the worker checks after each stage.
 */
package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles loading and expanding playlists, as well as
 * saving them <br/>
 * <br/>
 * Activities and services can interact with this IntentService using the
 * following actions:
 * 
 * <ul>
 * <li>ACTION_LOAD</li>
 * <li>ACTION_EXPAND</li>
 * <li>ACTION_SAVE</li>
 * <li>ACTION_CANCEL</li>
 * </ul>
 * 
 * <p>
 * This is done by sending an Intent with one of these actions. The call should
 * include any extra data necessary to perform the action (i.e. EXTRA_FILENAME,
 * etc.). <br/>
 * <br/>
 * Activities and services can also interact by registering as BroadcastReceivers
 * for the following actions:
 * 
 * <ul>
 * <li>BROADCAST_PLAYLIST_EXPANDED</li>
 * <li>BROADCAST_PLAYLIST_LOADED</li>
 * <li>BROADCAST_PLAYLIST_NOT_LOADED</li>
 * <li>BROADCAST_PLAYLIST_SAVED</li>
 * <li>BROADCAST_ERROR</li>
 * </ul>
 * 
 * <p/>
 * When one of these broadcasts is received, the callback should call
 * getCurrentPlaylist() to retrieve the updated playlist.
 */
public class Audio292984_PlaylistManager extends IntentService {
  /**
   * Last value passed to setStatus, read by broadcastError and by onDestroy; volatile because
   * onDestroy runs on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so it outlives each service instance, since an IntentService stops itself once its
   * queue is empty; getCurrentPlaylist and setCurrentPlaylist share it.
   */
  static private Playlist currentPlaylist;

  // Actions this IntentService Handles
  private static final String ACTION_PREFIX =
      "com.fenretro.sholawatupinipinoffline.Audio292984.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Extra data to be included in the ACTION_* Intents
  public static final String EXTRA_FILENAME =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";
  /**
   * Milliseconds; zero or less turns off the age check in loadPlaylist. onHandleIntent defaults it
   * to one day when absent, while createLoadIntent sends 0.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * ACTION_EXPAND needs all four resource-id extras: each defaults to 0 and goes straight to
   * Resources.getStringArray, which throws Resources.NotFoundException for an id that does not
   * exist.
   */
  public static final String EXTRA_TITLES_RES_ID =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_FILES_RES_ID =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";

  /**
   * Latest loader and expander, kept in fields so onStartCommand and onDestroy can cancel work on
   * the worker thread; savePlaylist also replaces loader.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  // Broadcasts that this IntentService can send to indicate its
  // status-change.
  static private final String BROADCAST_PREFIX =
      ACTION_PREFIX + "broadcast.";
  static public final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static public final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static public final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static public final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  static public final String EXTRA_PLAYLIST_ID =
      "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Set only by an ACTION_CANCEL intent and never cleared in this class, so once it is set every
   * later load or expand handled by this instance reports as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Creates an IntentService. The "name" will be used to name the thread that
   * the service runs.
   */
  public Audio292984_PlaylistManager() {
    super("Audio292984_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here because a Service has no attached Context before onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Load the Playlist specified by filename. If maxAgeBeforeExpiringMilliSecs
   * is positive and the saved playlist is older than that, the playlist will
   * not be loaded and this function will return null. This function is called
   * by the intentService thread
   * 
   * @param filename
   * @param maxAgeBeforeExpiringMilliSecs
   * @return the loaded playlist, or null
   */
  private Playlist loadPlaylist(String filename,
      long maxAgeBeforeExpiringMilliSecs) {

    Playlist playlist = null;

    try {
      loader = new Playlist.PlaylistFile();

      if (loader != null) {
        long now = System.currentTimeMillis();
        loader.open(this, filename);

        // Returns null without setting a status, leaving LOADING. onHandleIntent then reports
        // CANCELLED_LOADING for a cancel, or sends a NOT_LOADED broadcast still carrying LOADING
        // for a failure.
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        } else {
          // With a one-day limit of 86,400,000 ms, a file written 90,000,000 ms ago is STALE. A
          // timestamp later than now gives a negative age, which is also STALE. A limit of 0 or
          // less skips both tests.
          long age = now - loader.timestamp;
          if (maxAgeBeforeExpiringMilliSecs > 0
              && (age < 0 || age > maxAgeBeforeExpiringMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus stored in the preferences file named by ACTION_PREFIX minus
   * its trailing dot; returns UNKNOWN until a status has been written.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    SharedPreferences sp = context.getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
        Context.MODE_PRIVATE);
    
    PlaylistStatus rv = PlaylistStatus.UNKNOWN;
    
    if(sp != null && sp.contains("STATUS")) {
      rv = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return rv;
  }

  static public String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
   * without writing. Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
   * broadcast carrying the filename, or to ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so a getStatus call from another component sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences sp = getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if(sp != null) {
      editor = sp.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Each error broadcast carries the current status name, which tells receivers which stage failed
   * or was cancelled; the filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the main thread, possibly while the worker is mid-step. It flags a running or pending
   * loader as cancelled unless a save is under way, and it cancels a running or pending expander.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null) {
      if(loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();

  }

  /**
   * Runs on the worker thread, one queued intent at a time in arrival order.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the intent has no max-age
        // extra.
        long maxAge =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);

        // Checked after the load, so a cancel during the load reports CANCELLED_LOADING even when
        // a playlist was read. The expander may be left from an earlier expand on this instance,
        // and its cancellation also counts here.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          /*
           * playlist was null so broadcast that it was not loaded
           */
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is, for example, STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
          // loader reported failure without throwing.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        Playlist destination = null;
        int filesResourceId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename is null, which passes the empty-string test, so saveAfter may be true
        // and savePlaylist then ends in ERROR_SAVING.
        boolean saveAfter =
            (!"".equals(filename))
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
        // Cancellation is checked once before expanding; a cancel during expansion is caught
        // through expander.isCancelled() below.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if (source != null) {

          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(source.id,
                source.folder);

            if (expander != null) {

              String[] files =
                  res.getStringArray(filesResourceId);
              String[] titles =
                  res.getStringArray(titlesResourceId);
              String[] descriptions =
                  res.getStringArray(descriptionsResourceId);
              String[] trackTypes =
                  res.getStringArray(trackTypesResourceId);
              /*
               * Expand the files, titles, descriptions and track types into
               * the playlist
               */

              expander.description = source.description;
              expander.creator = source.creator;
              expander.genre = source.genre;
              expander.genre = source.genre;

              destination =
                  expander.expand(files, titles, descriptions,
                      trackTypes).build();
            }
          }
        }
        // A cancel during expansion wins even if a destination was built, and currentPlaylist
        // keeps the source.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (destination != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(source);
          if (destination != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes currentPlaylist, so a later ACTION_SAVE writes the
            // expanded form.
            currentPlaylist = destination;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                destination.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // Saving follows the EXPANDED broadcast, so the stored status moves on to SAVING and
          // then to SAVED or ERROR_SAVING; receivers that read it after the broadcast may see
          // those values.
          if (saveAfter) {
            savePlaylist(destination, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent joins the worker queue, so a cancel acts at once
   * instead of waiting behind the intent in progress; the intent is still passed to super and
   * queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int rv = 0;
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() requests that the service stop, which leads to onDestroy and its cancellation
        // of any live loader or expander.
        stopSelf();
      }
    }
    rv = super.onStartCommand(intent, flags, startId);
    return rv;
  }

  /**
   * Builds an explicit load intent with max age 0, so the saved playlist is read whatever its age;
   * it sets no resource or save-after extras.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent rv = new Intent(ACTION_LOAD, null, context,
        Audio292984_PlaylistManager.class);
    rv.putExtra(EXTRA_FILENAME, filename);
    rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return rv;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This helper and the two below read the stored status, so they report the last written value
   * even when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus ps = getStatus(context);
    return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus ps = getStatus(context);
    return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
  }
}
