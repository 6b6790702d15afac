/*
 * Background service that downloads one URL to a file for each queued start intent and reports
 * every stage through local broadcasts. onHandleIntent reads the extras on the worker thread, and
 * downloadFile resolves the target path, holds a Wi-Fi lock and hands the transfer to
 * ResumableDownloader. The inner listener sizes the chunks and turns progress callbacks into
 * PROGRESS broadcasts. Cancellation arrives on the main thread through onStartCommand or
 * onDestroy, which set the shared volatile flag and the listener's own flag; onProgress passes
 * that flag back to the downloader. Every broadcast copies the extras of the triggering intent
 * before adding its own keys.
 */
package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    //Ukuran Default Download Buffer	
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024 * 2;	//2MB
	
    /**
     * Percent setiap langkah download (dari total byte)
     */
    private static final int BYTES_PROGRESS_STEP_PERCENT = 5;

	/**
     * Broadcast aksi bila mulai didownload
     * Extra data: FROM_URI dan TO_PATH
     */
    public static final String BROADCAST_ACTION_START_DOWNLOADING = "com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast aksi progress download
     * extra data: FROM_URI PROGRESS_BYTES TOTAL_BYTES
     */
    public static final String BROADCAST_ACTION_PROGRESS = "com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast aksi bila proses download dibatalkan
     * Extra data: FROM_URI
     */
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast ketika download selesai
     * Extra data: FROM_URI dan TO_PATH
     */
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADED";
	
    /**
     * Broadcast ketika terjadi kesalahan
     * Extra data: FROM_URI dan ERROR_MESSAGE
     */
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.ERROR";

    /**
     * Start action handled in onStartCommand rather than queued work; it is matched against the
     * running download by its FROM_URI and TIMESTAMP extras.
     */
    public static final String ACTION_CANCEL = "com.fenretro.sholawatupinipinoffline.FileDownloader.action.CANCEL";


    /**
     * FROM_URI (String) dan TO_PATH (String) parameter yang diperlukan untuk memulai download.
     */
    private static final String EXTRA_FROM_URI = "com.fenretro.sholawatupinipinoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fenretro.sholawatupinipinoffline.extra.TO_PATH";

    /**
     * ACCEPT_HEADER (String) dan UNACCEPTABLE_MIME_TYPES (ArrayList<String>) parameter opsional untuk memulai download.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.fenretro.sholawatupinipinoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenretro.sholawatupinipinoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * OVERWRITE (boolean) parameter opsional untuk memulai download. Default: true.
     */
    private static final String EXTRA_OVERWRITE = "com.fenretro.sholawatupinipinoffline.extra.OVERWRITE";

    //Parameter yang diperlukan untuk membatalkan download.
    private static final String EXTRA_TIMESTAMP = "com.fenretro.sholawatupinipinoffline.extra.TIMESTAMP";

    //Parameter yang diperlukan untuk hasil broadcast download
    private static final String EXTRA_PROGRESS_BYTES = "com.fenretro.sholawatupinipinoffline.extra.PROGRESS_BYTES";	//(long)
    private static final String EXTRA_TOTAL_BYTES = "com.fenretro.sholawatupinipinoffline.extra.TOTAL_BYTES";			//(long)
    private static final String EXTRA_ERROR_MESSAGE = "com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE"; 		//(String)

    //set true jika service membatalkan download
    private volatile boolean cancelled;

    //timestamp saat ini
    private volatile long timestamp;

    //URL yang didownload saat ini
    private volatile String downloadUrl;

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this app process.
     */
    LocalBroadcastManager localBroadcastManager;

    //Progress listener
    DownloadProgressListener progressListener;

    /**
     * The name is given to IntentService for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns the target file, or null if either path is null or the transfer throws IOException,
	 * after an ERROR broadcast. When toPath is a directory, the file name is guessed from the URL.
	 * When overwrite is false and the file exists, nothing is fetched and the existing file is
	 * returned. An IllegalArgumentException for an unguessable name is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
		Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) return null;

		File file = new File(toPath);

		if (file.isDirectory()) {
			//Nama file ditebak dari URL sumber
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		if (overwrite || !file.exists()) {
	        // Keeps Wi-Fi in full mode while the transfer runs.
	        WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
	        		.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
	        try {
	        	if (wifiLock != null) {		// menjaga wifi tetap aktif selama download
                    // Not reference counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    // If acquire throws UnsupportedOperationException, it is only logged and the
                    // download goes on without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
	        	}

                String destPath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_START_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, so FROM_URI and TO_PATH put afterwards
                // replace any keys of the same name.
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // A new listener for each download, kept in the field so the cancel paths can flag
                // it; it gets a copy of the request intent for its progress broadcasts.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

	        	// Runs on the worker thread; downloadFile returns only after this call does.
	        	ResumableDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			} catch (IOException e) {
				e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
				return null;
			} finally {
				// Checked with isHeld because acquire may have failed above.
				if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			}
		}

		return file;
	}

    /**
     * Sends CANCELLED with the caller's extras plus FROM_URI; both onStartCommand and
     * onHandleIntent call it.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
	
    /**
     * Used for missing parameters and for IOExceptions, where getMessage may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so a transfer still running gets true
		// back from onProgress.
		cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handled one intent at a time; downloadUrl and timestamp are published here for
		// onStartCommand to match cancel requests against. A missing TIMESTAMP gives 0, and
		// OVERWRITE defaults to true.
		downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Reports ERROR when a required extra is missing; downloadUrl may itself be null in that
		// broadcast.
		if (downloadUrl == null || toPath == null) {
			broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the result, so a cancelled transfer reports CANCELLED rather than
		// DOWNLOADED even when downloadFile returned a file.
		if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
			return;
		}
			
		// A null file means downloadFile already broadcast an error. An existing file kept because
		// overwrite was false is still reported as downloaded.
		if (file != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUrl);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());

            localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

    /**
     * Menangani aksi CANCEL. Download dibatalkan jika uri tidak diberikan, atau uri cocok dengan
     * download yang sedang berjalan dan timestamp tidak lebih lama dari timestamp download tersebut.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still inside a download; the intent is passed on to super afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A 0 on either side skips the check. For example, a download stamped 1000 is
                // cancelled by a request stamped 1000 or 1200, but not by one stamped 900.
                boolean timestampOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // && binds tighter than ||, so a null URI cancels whatever is running, while an
                // empty URI never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(downloadUrl) && timestampOK) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Links ResumableDownloader callbacks to this service: setTotalBytes stores the size used for
     * chunk sizing and PROGRESS broadcasts, and onProgress returns the cancel flag. The cancelled
     * field is set from the main thread through the service's progressListener reference.
     */
    private final class DownloadProgressListener implements ResumableDownloader.DownloadListener {
    	private long totalBytes;
    	boolean cancelled;
        private String fromUri;
        private Intent baseIntent;

        DownloadProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        //Ukuran chunk untuk download didasarkan pada setiap BYTES_PROGRESS_STEP_PERCENT dari total ukuran,
        //minimal DEFAULT_BUFFER_SIZE.
        @Override
        public final int getChunkSize() {
            // For example, 100 MB (104857600 bytes) gives 5242880, above the floor. 10 MB gives
            // 524288, so 2097152 is used. Before setTotalBytes is called, totalBytes is 0 and the
            // floor applies.
            return Math.max((int)(totalBytes * (BYTES_PROGRESS_STEP_PERCENT / 100.0)), DEFAULT_BUFFER_SIZE);
        }

        @Override
        public final boolean onProgress(long bytes) {
        	// Once cancelled, no PROGRESS broadcast is sent and true is returned to the
        	// downloader.
        	if (!cancelled) {
				broadcastProgress(fromUri, bytes, totalBytes, baseIntent);
        	}
        	return cancelled;
        }
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
    }

    /**
     * PROGRESS carries the caller's extras plus FROM_URI, and PROGRESS_BYTES and TOTAL_BYTES as
     * longs; the total is 0 if setTotalBytes was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
