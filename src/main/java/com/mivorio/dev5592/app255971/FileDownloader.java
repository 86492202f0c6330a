/*
 * Downloads one URL per queued intent to a file path and reports each stage as a local broadcast.
 * onStartCommand runs on the main thread before an intent is queued, so a cancel request can set
 * the shared cancelled flags while onHandleIntent is still downloading on the worker thread;
 * onHandleIntent later drops the queued cancel itself. downloadFile resolves the target file,
 * holds a Wi-Fi lock, broadcasts DOWNLOADING and streams through HttpHelper with a
 * ProgressReporter that sends PROGRESS. Afterwards onHandleIntent sends CANCELLED or DOWNLOADED,
 * and failures go out as ERROR. Broadcasts carry the request intent's extras when present, so
 * listeners can match replies to requests.
 */
package com.mivorio.dev5592.app255971;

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

    LocalBroadcastManager localBroadcast;
    /**
     * Reporter of the running download; onStartCommand and onDestroy set its flag so progress
     * broadcasts stop.
     */
    ProgressReporter currentTask;
    private volatile boolean cancelled; // set when the service is cancelled or destroyed
    /**
     * Filled from the request's TIMESTAMP extra, 0 when absent; onStartCommand compares a cancel's
     * timestamp against it.
     */
    private volatile long timestamp; // timestamp of the current download
    private volatile String fromUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the stop.
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it carries no download.
        if ("com.mivorio.dev5592.app255971.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand can match cancel requests against the running download.
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.mivorio.dev5592.app255971.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.OVERWRITE", true);

        // A missing source or destination ends the request with an ERROR broadcast before any file
        // is touched.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File targetFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
        // Cancel is checked first, so a cancelled download reports CANCELLED even when a file came
        // back; a null file means downloadFile already sent ERROR.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else if (targetFile != null)
            sendDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev5592.app255971.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TIMESTAMP", 0);
                // A cancel counts as stale only when both timestamps are set and the cancel is
                // older: current 200 and cancel 150 gives false, while a cancel timestamp of 0
                // always matches.
                boolean isCurrentRequest = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                // A cancel without FROM_URI stops whatever is running; otherwise its URI must
                // equal the current one and it must not be stale.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isCurrentRequest)) {
                    this.cancelled = true;
                    if (currentTask != null)
                        currentTask.cancelled = true;
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File outputFile = new File(toPath);
        if (outputFile.isDirectory()) {
            // For a directory target the file name is guessed from the URL alone, with no content
            // disposition or MIME type.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outputFile = new File(outputFile, fileName);
        }
        // With overwrite off, an existing file is returned untouched and onHandleIntent reports it
        // as DOWNLOADED.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download goes ahead.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
			intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", outputFile.getAbsolutePath());
            localBroadcast.sendBroadcast(intent);

            // The reporter gets its own copy of the request intent for PROGRESS extras and is
            // published in currentTask before the connection opens, so a cancel can reach it.
            ProgressReporter callback = new ProgressReporter(fromUri, new Intent(originalIntent));
            currentTask = callback;
            HttpURLConnection con = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (con != null) {
                // A listed content type aborts with FileNotFoundException, which the IOException
                // handler turns into an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpHelper.hasContentTypeIn(con, unacceptableMimeTypes)) {
                    con.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(con, outputFile, callback);
            }
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld is checked because the acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendDownloaded(String fromUri, String targetPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", targetPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE", message);
        localBroadcast.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Progress callback for one download; its cancelled flag is set from the service's cancel
     * paths and read on each progress step.
     */
    final class ProgressReporter implements HttpHelper.ProgressCallback {

        private String fromUri;
        private Intent intent;
        boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
			// Buffer is 5% of the total with a floor of 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives
			// 512 KiB so 2 MiB wins, and before setTotalBytes the total is 0 so 2 MiB is used.
			return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Progress broadcasts stop once cancelled, and the flag is handed back to
            // HttpHelper.download as the return value.
            if (!cancelled)
                sendProgress(fromUri, progress, totalBytes, intent);
            return cancelled;
        }

    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", progressBytes);
        // The total is whatever setTotalBytes last stored, 0 if it was never called.
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", totalBytes);
        localBroadcast.sendBroadcast(intent);
    }

}
