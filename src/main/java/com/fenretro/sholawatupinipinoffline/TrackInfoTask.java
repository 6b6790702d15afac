package com.fenretro.sholawatupinipinoffline;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: a live stream's status page
 * (StreamInfoTask) or a file's tags (FileInfoTask: AssetInfoTask, RemoteInfoTask). The screens
 * keep the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A stream listener that gets the outcome in one call: result is false after the task
     * reported an error, with the address it reported; a file task completes with the empty
     * metadata.
     */
    abstract static class TrackInfoTaskCallback implements StreamInfoTask.DownloadListener {
        /**
         * The HTML from the last onError; it stays null until an error is reported, and while it
         * is null the result is true.
         */
        private String html;

        @Override
        public void onError(String html, int code) {
            this.html = html;
        }

        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            // An error reported before the metadata turns result false; the stored html is passed
            // on unchanged.
            onTaskComplete(html == null, metadata, html);
        }

        abstract void onTaskComplete(boolean result, ShoutcastMetadata metadata, String html);
    }
}
