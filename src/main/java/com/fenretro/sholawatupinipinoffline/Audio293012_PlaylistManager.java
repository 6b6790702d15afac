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
 * <p>
 * A background service that loads, saves, and expands playlists.
 * </p>
 */
public class Audio293012_PlaylistManager extends IntentService {
    /**
     * Used to save the current playlist in memory for speed of lookup.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Used to save the current status in the instance and in the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used to save the instance of the playlist loader/saver to interrupt
     * immediately on cancellation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Used to save the instance of the playlist expander to interrupt
     * immediately on cancellation.
     */
    private volatile Playlist.PlaylistExpander pe;
    /**
     * Used to cancel playlist expansion, loading, and saving.
     */
    private volatile boolean cancelled = false;
    /**
     * Used to send local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The preference prefix for this class.
     *
     * @return the preference prefix.
     */
    public static String getPreferencePrefix() {
        // Keys built from this prefix must match the ones used elsewhere; changing it orphans
        // values already stored.
        return "com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.";
    }

    /**
     * Constructor.
     */
    public Audio293012_PlaylistManager() {
        // The name only labels the single worker thread that IntentService runs every request on,
        // one at a time.
        super("Audio293012_PlaylistManager");
    }

    /**
     * <p>
     * Creates an intent that loads the playlist from the given file,
     * regardless of its age.
     * </p>
     *
     * @param context the context.
     * @param filename the name of the file containing the unexpanded playlist.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.LOAD", null,
                context, Audio293012_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of zero turns the staleness check in loadPlaylist off, so the file loads
        // however old it is.
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Gets the currently loaded playlist from memory.
     *
     * @return the playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates if the playlist is currently expanding.
     *
     * @param contextWrapper the context wrapper to use to access preferences.
     * Can be a context or an activity.
     * @return true if expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so callers with no service
        // instance still see the last state written.
        return (Audio293012_PlaylistManager.loadStatus(
                contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the playlist is currently loading or expanding.
     *
     * @param contextWrapper the context wrapper to use to access preferences.
     * Can be a context or an activity.
     * @return true if loading, otherwise false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio293012_PlaylistManager.loadStatus(
                contextWrapper);
        // EXPANDING counts as loading too, because an expansion can end in a save and the caller
        // should treat the playlist as busy.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates if the playlist is currently saving or expanding.
     *
     * @param contextWrapper the context wrapper to use to access preferences.
     * Can be a context or an activity.
     * @return true if saving, otherwise false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio293012_PlaylistManager.loadStatus(
                contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * <p>
     * Loads the status from the preferences.
     * </p>
     *
     * @param contextWrapper the context wrapper to use to access preferences.
     * Can be a context or an activity.
     * @return the status.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant, for example after a constant is renamed.
            loadedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    /**
     * <p>
     * Sets the current playlist in local memory.
     * </p>
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * <p>
     * Loads the current playlist from file into local memory.
     * </p>
     *
     * @param filename the name of the file to load the playlist from.
     * @param maxAgeMillisecs the maximum age of the playlist in ms, before it
     * is considered stale.
     * @return playlist the playlist that was loaded, or null if it couldn't
     * be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before reading so that a CANCEL handled in onStartCommand or
        // onDestroy can mark this loader cancelled mid-read.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancelled or failed read returns null without a status update, leaving the
                // status at LOADING for onHandleIntent to resolve.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                // The timestamp is taken before the read, so time spent reading is not counted
                // toward the age.
                long playlistAge = currentTimeMillisecs - playlistFile.timestamp;
                // A negative age means the saved time lies in the future; it is treated as stale
                // too. Example: with a maximum of 86400000 ms, a file saved 90000000 ms ago is
                // stale.
                if ((maxAgeMillisecs > 0) && ((playlistAge < 0) ||
                        (playlistAge > maxAgeMillisecs))) {
                    // The playlist is too old, or its age couldn't be
                    // determined.
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // The audio service is told before the PLAYLIST_LOADED broadcast is sent by the
                // caller.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * <p>
     * Saves the local playlist to the file system.
     * </p>
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename skips the save and falls through to ERROR_SAVING plus an error
        // broadcast.
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            // A null check directly after new; it returns without a status update or broadcast.
            if (playlistFile == null) {
                return;
            }
            try {
                // Keeps the IOException handler below valid for the compiler.
                if (false) {
                    throw (IOException) null;
                }
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * <p>
     * Saves the status in memory and the preferences.
     * </p>
     *
     * @param newStatus the current status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first so broadcastError, which reads it, reports this status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a static loadStatus call made right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * <p>
     * Broadcasts an error.
     * </p>
     *
     * @param filename any file that was being loaded/saved.
     * @param playlistId any playlist ID that was being expanded/saved.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, so callers must update the status before
        // broadcasting.
        errorIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads that are running or pending are
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((pe != null) && (pe.isPending() || pe.isRunning())) {
            pe.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a loaded playlist is dropped and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (pe != null && pe.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The in-memory playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever was loaded last; with nothing loaded it fails with
                // ERROR_EXPANDING.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Resource IDs default to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterLoading = false;
                    // A null filename also passes this check, since "".equals(null) is false.
                    if (!"".equals(filename)) {
                        saveAfterLoading =
                                intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a concurrent CANCEL can reach the expander
                            // while it runs.
                            pe = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.folder);
                            if (pe != null) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the playlist-level metadata over so the expanded
                                // playlist keeps it.
                                pe.creator = loadedPlaylist.creator;
                                pe.description = loadedPlaylist.description;
                                pe.description = loadedPlaylist.description;
                                pe.image = loadedPlaylist.image;
                                expandedPlaylist = pe.expand(tracks, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // An expander left from an earlier request still counts here when this one
                    // produced no expander.
                    if ((pe != null) && pe.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the unexpanded playlist, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs on this same worker thread, after the expanded broadcast
                        // is sent.
                        if (saveAfterLoading) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; this earlier update covers the gap before it is
                // called.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread as soon as the intent arrives, rather than waiting
                // behind queued work on the worker thread.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (pe != null) {
                    pe.cancel();
                }
                // stopSelf ends the service once the queue is done; onDestroy then cancels any
                // loader or expander still running.
                stopSelf();
            }
        }
        // The super call queues the intent, so CANCEL also reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
