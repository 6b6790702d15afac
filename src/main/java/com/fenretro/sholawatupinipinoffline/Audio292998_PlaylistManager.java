/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, builds an
 * expanded playlist from four string-array resources, and saves a playlist to a file. Each outcome
 * is reported as a local broadcast. The loaded playlist is kept in a static field that outlives
 * the service instance, so EXPAND only works after a LOAD or a call to setLoadedPlaylist. Each
 * status change is stored both in a field and in private SharedPreferences, so the static helpers
 * can read it from any context. CANCEL is handled in onStartCommand on the main thread, where it
 * sets flags that the worker checks after its long steps.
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

public class Audio292998_PlaylistManager
        extends IntentService {

    public Audio292998_PlaylistManager() {
        super("Audio292998_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy;
     * broadcastError copies its current name into every error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Current loader or saver, replaced on each load and save; onStartCommand and onDestroy reach
     * it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by
     * this same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it keeps its value across service instances; LOAD and EXPAND set it before
     * broadcasting their success.
     */
    private static Playlist loadedPlaylist;



    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancellation is skipped while the status is SAVING, so a write in progress is not cut short
     * when the service is destroyed.
     */
    @Override
    public void onDestroy(){
        // this cancels any file reading/writing in progress
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isRunning())){
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // this cancels playlist expansion in progress
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect even while
     * onHandleIntent is busy; the intent is still passed to super, queued, and then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID){
        if(intent != null) {
            String action = intent.getAction();
            // cancel any ongoing load/expand operation
            if ("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.CANCEL".equals(action)) {
                // register request to cancel
                cancelled = true;
                // cancel any file reading/writing in progress
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                // cancel playlist expansion in progress
                if (expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        // this is the action for the initial load of the playlist
        if("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.LOAD".equals(action)){
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms; a value of 0 or
            // less turns off the age check in loadPlaylist.
            long maxAgeMilliseconds = intent.getLongExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            // A missing or empty name ends the load with ERROR_LOADING; a null name also leaves
            // the FILENAME extra out of the error broadcast.
            if(fileName == null || "".equals(fileName)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // load playlist from file
            Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
            // verify no cancellation in progress
            if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(playlist != null) {
                if (playlist != null) {
                    // send broadcast intent with results
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so any receiver that calls getLoadedPlaylist sees the
                    // new playlist.
                    loadedPlaylist = playlist;
                    responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", fileName);
                    responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else {
                // send broadcast intent with results
                Intent responseIntent = new Intent();
                responseIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING when open reported a failure and loadPlaylist returned early.
                responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
                responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(responseIntent);
            }
        }
        else if("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.EXPAND".equals(action)){
            setStatus(PlaylistStatus.EXPANDING);

            // get current playlist
            Playlist playlist = loadedPlaylist;
            // No playlist has been loaded or set, so there is nothing to expand.
            if(playlist == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = playlist.id;
            Playlist expandedPlaylist = null;

            // get resource IDs for files, titles, descriptions
            int filesResourceID = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceID = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceID = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceID = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // check if should save after playlist expanded
            String playlistFileName = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
            // A null file name passes this test because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean shouldSave = (!"".equals(playlistFileName)) ? intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

            // check that no cancellation in progress
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }

            // do playlist expansion
            else if(playlist != null) {
                Resources res = getResources();
                if(res == null){
                    expandedPlaylist = null;
                } else {
                    // Kept in the field so that a CANCEL or onDestroy on the main thread can
                    // cancel it while expand runs on this thread.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResourceID);
                        String[] titles = res.getStringArray(titlesResourceID);
                        String[] descriptions = res.getStringArray(descriptionsResourceID);
                        String[] trackTypes = res.getStringArray(trackTypesResourceID);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // Copies the loaded playlist's metadata onto the expander, because expand
                        // only receives the four resource arrays.
                        currentExpander.description = playlist.description;
                        currentExpander.creator = playlist.creator;
                        currentExpander.genre = playlist.genre;
                        currentExpander.image = playlist.image;
                        expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
            }
            // verify no cancellation in progress
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            // verify expandedPlaylist was created
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    // send broadcast intent with results
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist before broadcasting, so receivers read the
                    // expanded one.
                    loadedPlaylist = expandedPlaylist;
                    responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                // save to file if requested
                if (shouldSave) {
                    savePlaylist(expandedPlaylist, playlistFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

        }

        else if("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.SAVE".equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently shared; savePlaylist handles a null playlist or
            // file name.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME"));
        }

        else if("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.CANCEL".equals(action)) {
            // intent is handled by onStartCommand() method
        }
    }

    /**
     * Returns a playlist only when the file opens and is fresh, and sets a status for each
     * outcome. Example: with a maximum age of 86,400,000 ms and a file stamped 25 hours ago, the
     * elapsed time is 90,000,000 ms, so the result is STALE and null. A timestamp later than now
     * gives a negative elapsed time, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(playlistFile != null) {
            try {
                // Captured before open, so the time spent opening is not counted toward the file's
                // age.
                long currentMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // Returns without changing the status (it stays LOADING); the caller detects a
                // cancel through playlistFile.isCancelled().
                if(playlistFile.isCancelled() || playlistFile.hasFailed()){
                    return playlist;
                }
                long minutesSinceModification = currentMillis - playlistFile.timestamp;
                if((maxAgeMilliseconds > 0) && (minutesSinceModification < 0 || minutesSinceModification > maxAgeMilliseconds)){
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only when a fresh playlist is read, never for stale
                    // or failed loads.
                    AudioService.onPlaylistLoaded(playlist);
                }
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
     * Validates the input, writes through a new PlaylistFile, and broadcasts PLAYLIST_SAVED or
     * ERROR; a null or empty name, or a null playlist, fails without touching the file.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader in the field; while the status is SAVING, onDestroy leaves this
        // saver running.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if(playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // send broadcast intent with results
                Intent responseIntent = new Intent();
                responseIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.broadcast.PLAYLIST_SAVED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(responseIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }


    // ---------------------------
    // -------- statics ---------
    // --------------------------

    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.action.LOAD", null, context, Audio292998_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another context sees the new value
     * as soon as this returns; it runs on the worker thread during handled actions.
     */
    private void setStatus(PlaylistStatus playlistStatus){
        status = playlistStatus;
        // save status to shared prefs
        SharedPreferences prefs = getSharedPreferences("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always included; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // send broadcast intent with results
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistID != null) {
            responseIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Action strings are this prefix plus "action.LOAD" and so on, and broadcasts are this prefix
     * plus "broadcast.…"; extras use a different prefix without "Audio292998.".
     */
    public static String getActionPrefix() {
        return "com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the last status persisted by setStatus, or UNKNOWN if none was ever stored; valueOf
     * throws if the stored name no longer matches an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenretro.sholawatupinipinoffline.Audio292998.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is in progress according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is in progress according to the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



}
