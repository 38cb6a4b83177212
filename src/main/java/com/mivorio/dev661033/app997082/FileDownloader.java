/*
 * Runs file downloads on a background worker, one intent at a time, and reports each stage through
 * local broadcasts that carry the request's extras. onHandleIntent reads the source URI, target
 * path and options. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to UrlDownloader with a ProgressListener that broadcasts progress. Cancel intents are
 * acted on in onStartCommand on the main thread by setting volatile flags that the worker checks.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * One is created per download; it broadcasts progress and returns the cancel flag to
	 * UrlDownloader on each callback.
	 */
	final class ProgressListener implements UrlDownloader.Listener
	{
		/**
		 * Written from the main thread by cancel handling and onDestroy, and read on the download
		 * thread, hence volatile.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;

		ProgressListener(String fromUri, Intent requestIntent)
		{
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		// progress is reported every 5% of the total size, but no more often than every 2 MB
		@Override
		public final int getProgressInterval()
		{
			// Example: a 100 MB total gives 5 MB between reports, while a 10 MB total gives 0.5
			// MB, so the 2 MB floor wins; before setTotalBytes runs, totalBytes is 0 and the floor
			// applies.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			totalBytes = bytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
			}

			return cancelled;
		}
	}

    /**
     * Set in onCreate; every result and progress broadcast goes through it, so only receivers
     * inside this process get them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by the worker for each request and read by onStartCommand on the main thread to match
     * cancel requests against the running download.
     */
    private volatile String currentUri;
	private volatile long timestamp;
	volatile ProgressListener progressListener;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// Also flags the listener so a running transfer sees the cancel instead of continuing
		// after the service is torn down.
		cancelled = true;

		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancels are handled here because the worker takes one intent at a time and would reach a
		// queued cancel only after the current download ended.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (action != null)
			{
				if (action.equals("com.mivorio.dev661033.app997082.FileDownloader.action.CANCEL"))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.FROM_URI");
					final long timestamp = intent.getLongExtra("com.mivorio.dev661033.app997082.extra.TIMESTAMP", 0);
					// cancel requests older than the current download are ignored
					boolean timestampIsNewer = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

					// A cancel without a URI stops whatever is running, while an empty URI matches
					// nothing.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && timestampIsNewer))
					{
						cancelled = true;

						if (progressListener != null)
						{
							progressListener.cancelled = true;
						}

						sendCancelledBroadcast(currentUri, intent);
						// The cancel intent is still passed to super below, so it is queued and
						// then skipped at the top of onHandleIntent.
						stopSelf();
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents were already handled in onStartCommand.
        if ("com.mivorio.dev661033.app997082.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        currentUri = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev661033.app997082.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev661033.app997082.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing target is replaced unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev661033.app997082.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null)
        {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a download cancelled while running reports cancelled rather
        // than downloaded.
        if (cancelled)
        {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }

        // file is null after an IOException, whose error broadcast downloadFile has already sent.
        if (file != null)
        {
            sendDownloadedBroadcast(currentUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
    {
        File file = null;

        if (fromUri != null && toPath != null)
        {
            File toFile = new File(toPath);

            // For a directory target, the file name is guessed from the URI and the file is placed
            // inside that directory.
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, filename);
            }

            // With overwrite off and the file present, the else branch returns the existing file
            // without any transfer, and the caller reports it as downloaded.
            if (overwrite || !toFile.exists())
            {
                WifiManager.WifiLock wifiLock = null;

                try
                {
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                    if (wifiLock != null)
                    {
                        // Not reference-counted, so the single release in finally frees it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), requestIntent);
                    // Stored in the field so cancel handling on the main thread can reach this
                    // download's listener.
                    progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                    UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    file = toFile;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
                }
                finally
                {
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
            else
            {
                file = toFile;
            }
        }

        return file;
    }

    private void sendDownloadingBroadcast(String uri, String toPath, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
        {
            // Request extras go in first, so the FROM_URI and TO_PATH values put afterwards
            // replace any same-named request values.
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev661033.app997082.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String uri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null && requestIntent.getExtras() != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String uri, String toPath, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev661033.app997082.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String uri, long progressBytes, long totalBytes, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev661033.app997082.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev661033.app997082.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String uri, String error, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", uri);
        // The message comes from an exception's getMessage, which can be null, so receivers may
        // get no text.
        intent.putExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }
}
