/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file through
 * Playlist.PlaylistFile and optionally rejects it by age. An expand builds a new playlist from
 * four string-array resources via Playlist.PlaylistExpander, seeded from the current playlist. A
 * save writes the current or just-expanded playlist to a file. Every step records a PlaylistStatus
 * both in memory and in shared preferences, so other components can poll it through the static is*
 * helpers. The resulting playlist is kept in a static field that acts as the app-wide current
 * playlist.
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

// A service that asynchronously loads, parses, expands,
// and saves playlists.

public class Audio325028_PlaylistManager extends IntentService {

    // playlist management actions
    private static final String ACTION_LOAD
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.CANCEL";

    // playlist lifecycle broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.ERROR";

    // params that can be included on Intents sent to this service
    // to control playlist management
    private static final String EXTRA_FILENAME
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";
    /**
     * Age limit in milliseconds for a loaded file; a value of 0 or below switches the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // persistent preferences holding the service status
    private static final String PREFS_NAME
            = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager";
    /**
     * Stores a PlaylistStatus constant's name(), which readStatus turns back into the enum with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // the current app-wide playlist
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the load handler or the save handler, whichever ran last, since loadPlaylist and
     * savePlaylist both assign it.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses the name given to super to name its worker thread.
     */
    public Audio325028_PlaylistManager() {
        super("Audio325028_PlaylistManager");
    }

    // factory methods for creating intents

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Sets the max age to 0, so a load started from this intent accepts the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325028_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored yet;
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREF_STATUS))
            stat = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return stat;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand request can end by saving when its intent asks for
     * it.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is flagged cancelled only when the status is not SAVING, because during a save
     * fileHandler refers to the save handler rather than a load.
     */
    @Override
    public void onDestroy() {
        // if load still running, ask it to cancel
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
            fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        // if expand still running, ask it to cancel
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to super and so gets queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action returns after its own branch, and the four branches are mutually exclusive,
        // so only one action is handled per intent.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // ACTION_LOAD calls loadPlaylist to load and parse the file named
            // in the EXTRA_FILENAME extra parameter
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default of 86400000 ms is used as the age limit.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist returns null when the file is stale, missing or unreadable;
            // it updates the status but broadcasts nothing
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result, so a load cancelled partway through
            // reports CANCELLED_LOADING through BROADCAST_ERROR rather than
            // BROADCAST_PLAYLIST_NOT_LOADED.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING when the handler reported cancelled or failed
            // without throwing.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            // not cancelled and new playlist loaded okay
            if (playlist != null) {
                // broadcast loaded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast is sent, so receivers that call
                // getCurrentPlaylist see the new playlist together with its id.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename = null;
            String playlistId = null;
            Playlist playlist = null;
            // An expand needs a current playlist, which supplies the id, folder and header fields
            // of the new one.
            Playlist currPlaylist = getCurrentPlaylist();
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = currPlaylist.id;
            // Each absent extra reads as 0, and Resources.getStringArray throws NotFoundException
            // for an id it cannot find, so callers must pass all four array ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save only follows when the flag is true and the filename is not empty; a null
            // filename still passes this test, and savePlaylist then turns it into ERROR_SAVING.
            boolean saveIt = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            } else {
                // need resources just to access filesResId, titlesResId, descResId and typesResId
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.folder);
                    if (expander != null) {
                        String[] resFiles = resources.getStringArray(filesResId);
                        String[] resTitles = resources.getStringArray(titlesResId);
                        String[] resDescriptions = resources.getStringArray(descResId);
                        String[] resTypes = resources.getStringArray(typesResId);
                        // carry over the current playlist's header fields
                        expander.description = currPlaylist.description;
                        expander.location = currPlaylist.location;
                        expander.creator = currPlaylist.creator;
                        expander.description = currPlaylist.description;
                        playlist = expander.expand(resFiles, resTitles, resDescriptions, resTypes)
                                .build();
                    }
                }
            }
            // A cancel that arrives during expand() is detected here, after the build has
            // returned, and takes priority over a successful result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currPlaylist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later ACTION_SAVE
                    // writes the expanded version.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // if user also wants to save the expanded playlist, then do so
                if (saveIt)
                    savePlaylist(playlist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            // When saveIt was set, the final persisted status is SAVED or ERROR_SAVING rather than
            // EXPANDED.
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the moment this intent is handled; if there is
            // none, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns the parsed playlist, or null with a status set; a successful read also notifies
     * AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                fileHandler.open(this, filename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed())
                    return null;
                long age = now - fileHandler.timestamp;
                // For example, with maxAge 1000 and a file timestamp 1500 ms before now, age is
                // 1500, which is above the limit, so the status becomes STALE; a timestamp later
                // than now gives a negative age and is treated the same way.
                if (maxAge > 0 && (age < 0 || age > maxAge)) { // newer or older than max age?
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileHandler.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before touching the file, and
     * broadcasts the error with whatever filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load handler in the shared field, which is why onDestroy checks for
        // SAVING before cancelling through it.
        fileHandler = new Playlist.PlaylistFile(playlist); // never returns null
        if (fileHandler != null) {
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is already readable through readStatus by
     * the time any broadcast that follows goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its status from the field, so callers set the status first; the filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
