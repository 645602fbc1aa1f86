/*
 * Fetches a thumbnail for one list row on a worker thread. ListRowBuilder creates it with kind 0
 * for image and video rows. It sends a GET to thumbnail.php on the server set in TransferTask,
 * decodes the body into a Bitmap and passes it with the image view to UiUpdateRunnable on the UI
 * thread. Kinds other than 0 do nothing.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.TransferTask;
import app.ui.UiUpdateRunnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The untyped fields are cast according to kind. Kind 0 expects a fragment, a DownloadTask and an
 * ImageView, and fetches a thumbnail.
 */
public final class BackgroundTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public BackgroundTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run() {
		switch(kind) {
			case 0:
				TransferListFragment fragment = (TransferListFragment)first;
				DownloadTask task = (DownloadTask)second;
				InputStream in = null;
				HttpURLConnection httpUrlConnection = null;
				try {
					// The source path is form-encoded so characters such as '&' or spaces stay
					// inside the query value; for example "a b.jpg" becomes "a+b.jpg".
					String encoded = URLEncoder.encode(task.sourcePath, StandardCharsets.UTF_8.toString());
					String targetPath = TransferTask.rootPath + "/thumbnail.php?file=" + encoded;
					URL targetURL = new URL(TransferTask.scheme, TransferTask.host, TransferTask.port, targetPath);
					httpUrlConnection = (HttpURLConnection) targetURL.openConnection();
					httpUrlConnection.setRequestMethod("GET");
					httpUrlConnection.setConnectTimeout(2000);
					httpUrlConnection.connect();
					in = httpUrlConnection.getInputStream();
				} catch (IOException e) {
					// A failure is only printed. In that case in stays null, the steps below still
					// run, and the image view update is still posted.
					e.printStackTrace();
				}
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				// The stream and the connection are released once the image is decoded.
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (httpUrlConnection != null)
					httpUrlConnection.disconnect();
				// Views may only be changed on the UI thread, so the result goes through
				// runOnUiThread; third is the ImageView that ListRowBuilder passed in.
				fragment.requireActivity().runOnUiThread(new UiUpdateRunnable(third, 2, bitmap));
				return;
		}
	}
}
