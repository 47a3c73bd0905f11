/*
 * Runs downloads on the IntentService worker thread, one queued request at a time, and reports
 * each stage as a local broadcast that copies the request's extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the destination, holds a Wi-Fi lock and hands the connection to HttpDownloader
 * with a ProgressListener. A cancel arrives through onStartCommand on the main thread. It sets the
 * volatile cancelled flags on the service and on the current listener. onProgress returns that
 * flag, and onHandleIntent checks the service flag once downloadFile returns. currentUri and
 * lastTimestamp record the running request so that a cancel can be matched against it.
 */
package com.mivorio.dev710560.app830305;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by a cancel or by onDestroy and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The URI and timestamp of the running request, set by onHandleIntent and compared by
	 * onStartCommand.
	 */
	private volatile String currentUri;
	private volatile long lastTimestamp;

	LocalBroadcastManager localBroadcastManager;
	/**
	 * A new listener is made for each download, and onStartCommand and onDestroy set its cancelled
	 * flag.
	 */
	volatile ProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent actionIntent) {
		if (from == null || to == null) return null;

		File dest = new File(to);
		if (dest.isDirectory()) {
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			dest = new File(dest, filename);
		}

		// This return comes before any broadcast, so the caller reports DOWNLOADED for the
		// existing file with no DOWNLOADING or PROGRESS.
		if (!overwrite && dest.exists()) {
			return dest;
		}

		WifiLock provisionWifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (provisionWifiLock != null) {
				// The lock is not reference counted, so the single release in finally undoes the
				// acquire. A failed acquire is only logged, and the download goes on without the
				// lock.
				provisionWifiLock.setReferenceCounted(false);
				try {
					provisionWifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			broadcastDownloading(from, dest.getAbsolutePath(), actionIntent);

			// Download the file
			listener = new ProgressListener(from, new Intent(actionIntent));
			// The listener holds a copy of the request intent, so PROGRESS broadcasts carry the
			// request's extras. This download keeps its own reference even if the field is
			// replaced.
			ProgressListener currentListener = listener;
			if (from == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection conn = HttpDownloader.open(from, acceptHeader, null, 30000, 60000);
			if (conn != null) {
				// A null list accepts any content type. An unacceptable type becomes an
				// IOException so that it takes the ERROR path below.
				if (unacceptableMimeTypes == null || !HttpDownloader.isUnacceptable(conn, unacceptableMimeTypes)) {
					HttpDownloader.download(conn, dest, currentListener);
				} else {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// Returning null makes onHandleIntent skip the DOWNLOADED broadcast.
			broadcastError(from, ex.getMessage(), actionIntent);
			return null;
		} finally {
			// The lock is checked with isHeld because a failed acquire leaves it unheld.
			if (provisionWifiLock != null && provisionWifiLock.isHeld())
				provisionWifiLock.release();
		}
		return dest;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent actionIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Request extras are copied first, so FROM_URI and TO_PATH added below replace any keys of
		// the same name.
		if (actionIntent != null) intent.putExtras(actionIntent.getExtras());

		intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent actionIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras are copied only when present, and FROM_URI and ERROR_MESSAGE then replace keys of
		// the same name.
		if (actionIntent != null && actionIntent.getExtras() != null) intent.putExtras(actionIntent.getExtras());

		intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE", errorMessage);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent actionIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (actionIntent != null && actionIntent.getExtras() != null) intent.putExtras(actionIntent.getExtras());

		intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, and every broadcast helper uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the download cancelled, so the listener's next onProgress returns true.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL request is done in onStartCommand; queued here it has no download to run.
		if ("com.mivorio.dev710560.app830305.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		currentUri = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
		// A missing timestamp gives 0, which turns off the staleness check in onStartCommand.
		lastTimestamp = intent.getLongExtra("com.mivorio.dev710560.app830305.extra.TIMESTAMP", 0L);
		String path = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app830305.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app830305.extra.OVERWRITE", true);
		if (currentUri == null || path == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File download = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes before the result check, so a cancelled request sends CANCELLED
		// instead of DOWNLOADED even when a file was returned.
		if (cancelled) {
			broadcastCancelled(currentUri, intent);
			return;
		}
		if (download != null) {
			broadcastDownloaded(currentUri, download.getAbsolutePath(), intent);
		}
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent actionIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (actionIntent != null) intent.putExtras(actionIntent.getExtras());

		intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev710560.app830305.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null && action.equals("com.mivorio.dev710560.app830305.FileDownloader.action.CANCEL")) {
				final String uri = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.mivorio.dev710560.app830305.extra.TIMESTAMP", 0);

				// A cancel request older than the current download is ignored
				boolean cancelThis = true;
				// For example, a cancel stamped 100 against a download stamped 200 is ignored,
				// while a 0 on either side lets it through.
				if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp) cancelThis = false;

				// A null URI cancels whatever is running; otherwise the URI must be non-empty and
				// equal currentUri.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && cancelThis)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(currentUri, intent);

					stopSelf();
				}
			}
		}
		// super queues every intent, CANCEL included, and onHandleIntent then skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The callback HttpDownloader drives during a transfer, which sizes the buffer from the total
	 * and broadcasts PROGRESS.
	 */
	private final class ProgressListener implements HttpDownloader.DownloadCallback {

		private long totalBytes;
		private String uri;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressListener(String uri, Intent originalIntent) {
			this.uri = uri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is five percent of the total with a 2 MiB floor, so 100 MiB gives 5 MiB
			// and 10 MiB gives 2 MiB. Before setTotalBytes the total is 0, so the floor applies.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long readBytes) {
			if (cancelled == false) {
				String uri = this.uri;
				long totalBytes = this.totalBytes;
				Intent originalIntent = this.originalIntent;
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app830305.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// originalIntent is never null here, since downloadFile always passes a new Intent
				// copy.
				if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

				intent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.PROGRESS_BYTES", readBytes);
				intent.putExtra("com.mivorio.dev710560.app830305.extra.TOTAL_BYTES", totalBytes);

				localBroadcastManager.sendBroadcast(intent);
			}
			// Returns true once cancelled, after which no more PROGRESS is sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			// The total is read by getBufferSize and by each PROGRESS broadcast.
			this.totalBytes = bytes;
		}
	}
}
