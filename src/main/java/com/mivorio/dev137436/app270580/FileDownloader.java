/*
 * Handles queued download requests one at a time on the IntentService worker thread, saving each
 * URL to a file or directory and reporting through local broadcasts: DOWNLOADING at the start,
 * PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras plus the URL. Cancel requests are checked in onStartCommand on the main thread and stop
 * the running download through volatile flags on the service and on its current ProgressListener.
 * The Downloads helper opens and saves the connection.
 */
package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app270580.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev137436.app270580.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev137436.app270580.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev137436.app270580.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev137436.app270580.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev137436.app270580.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev137436.app270580.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev137436.app270580.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev137436.app270580.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev137436.app270580.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev137436.app270580.extra.TIMESTAMP";

    /**
     * State of the running request, written on the worker thread and read in onStartCommand on the
     * main thread, hence volatile; cancelled is also written from the main thread.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the running download, kept in a field so a cancel or onDestroy can reach it;
     * replaced for each download.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or after a download
     * attempt; returns null if either argument is null or an IOException occurred, in which case
     * an ERROR broadcast has already been sent.
     */
    private File downloadFile(String url, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent incomingIntent) {
        File resultFile = null;
        if (url != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a name guessed from the URL, so toPath /sdcard/dl and a URL
            // ending in report.pdf give /sdcard/dl/report.pdf.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    // This is not an IOException, so it leaves the method instead of becoming an
                    // ERROR broadcast.
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned untouched and later reported as
            // DOWNLOADED without any network access.
            if (overwrite || !file.exists()) {
                WifiManager wm = (WifiManager)
                        getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A rejected lock is only logged and the download goes ahead without
                            // it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        String absolutePath = file.getAbsolutePath();
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_DOWNLOADING);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (incomingIntent != null) {
                            // Copying the request's extras first lets receivers match broadcasts
                            // to their own request; the URI and path put afterwards replace any
                            // extras of the same name.
                            intent.putExtras(incomingIntent.getExtras());
                        }
                        intent.putExtra(EXTRA_FROM_URI, url);
                        intent.putExtra(EXTRA_TO_PATH, absolutePath);
                        broadcastManager.sendBroadcast(intent);
                        // A fresh listener per download starts with its cancel flag cleared; the
                        // field is set before the save so a cancel arriving during it can reach
                        // the listener.
                        progressListener = new ProgressListener(url, new Intent(incomingIntent));
                        ProgressListener listener = progressListener;
                        if (url == null) {
                            throw new IllegalArgumentException("spec cannot be null");
                        }
                        HttpURLConnection conn =
                                Downloads.open(url, acceptHeader, null, 30000, 60000);
                        if (conn != null) {
                            if (unacceptableMimeTypes == null ||
                                    !Downloads.isUnacceptable(conn, unacceptableMimeTypes)) {
                                Downloads.save(conn, file, listener);
                            } else {
                                // An IOException subtype, so the catch below turns a rejected
                                // content type into an ERROR broadcast and a null result.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                        }
                        resultFile = file;
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(url, e.getMessage(), incomingIntent);
                    }
                } finally {
                    // Freed in finally whether the download succeeded, failed or threw.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                resultFile = file;
            }
        }
        return resultFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a download still in progress stops at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no request of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared per request so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUrl != null && toPath != null) {
            File resultFile = downloadFile(currentUrl, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // A cancel takes priority over the result, so a download stopped midway reports
            // CANCELLED even when a file was returned.
            if (cancelled) {
                sendCancelledBroadcast(currentUrl, intent);
            } else if (resultFile != null) {
                String url = currentUrl;
                String resultPath = resultFile.getAbsolutePath();
                Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_DOWNLOADED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    successIntent.putExtras(intent.getExtras());
                }
                successIntent.putExtra(EXTRA_FROM_URI, url);
                successIntent.putExtra(EXTRA_TO_PATH, resultPath);
                broadcastManager.sendBroadcast(successIntent);
            }
        } else {
            // currentUrl may be null here, so the ERROR broadcast can carry a null URI.
            sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters),
                    intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches if either timestamp is missing (0) or the cancel is no older: a
                // running timestamp of 1000 is stopped by cancel timestamps 0, 1000 or 1200, but
                // not by 900.
                boolean match = timestamp == 0 || this.timestamp == 0 ||
                        timestamp >= this.timestamp;
                // A null URL cancels whatever is running. An empty URL matches nothing. Any other
                // URL must equal the current one. Only the running download stops, and it reports
                // CANCELLED when it ends; queued requests still run.
                if (url == null || (url.length() > 0 && url.equals(currentUrl) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are still passed on, so they enter the queue and are then dropped by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the request's extras and URL but no target path.
     */
    private void sendCancelledBroadcast(String url, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for bad parameters and for failed downloads; the message comes from a string
     * resource or the exception.
     */
    private void sendErrorBroadcast(String url, String message, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Links Downloads.save to the service: it receives the total size, supplies a size value,
     * turns each progress call into a PROGRESS broadcast and reports back whether to stop.
     */
    final class ProgressListener implements Downloads.Listener {
        private long totalBytes;
        private String url;
        volatile boolean cancelled;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total, so 104857600 bytes gives 5242880; before setTotalBytes
            // runs the total is 0 and the floor of 2097152 applies.
            double fivePercent = totalBytes * 0.05;
            return Math.max((int) fivePercent, 2 * 1024 * 1024);       // At least 2 MB.
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, url);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Stays 0 if setTotalBytes was never called.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // The cancel flag is the return value, so the caller learns of a cancel on its next
            // progress call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
