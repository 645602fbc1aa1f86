package app.list;

import app.emoji.EmojiBackgroundLoader;
import app.fontload.FontLoadCallback;
import app.transfer.DownloadTask;
import app.transfer.TransferTask;
import app.ui.UiUpdateRunnable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.emoji2.text.i;
import androidx.emoji2.text.p_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The untyped fields are cast according to kind. Kind 0 expects a fragment, a DownloadTask and an
 * ImageView, and fetches a thumbnail. Any other kind expects an EmojiBackgroundLoader, a
 * FontLoadCallback and a ThreadPoolExecutor.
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
				DownloadTask task3 = (DownloadTask)second;
				InputStream in = null;
				try {
					// The source path is URL-encoded as a UTF-8 query value, so "a b.jpg" becomes
					// "a+b.jpg".
					String encoded = URLEncoder.encode(task3.sourcePath, StandardCharsets.UTF_8.toString());
					String targetPath = TransferTask.rootPath + "/thumbnail.php?file=" + encoded;
					URL targetURL = new URL(TransferTask.scheme, TransferTask.host, TransferTask.port, targetPath);
					HttpURLConnection httpUrlConnection;
					httpUrlConnection = (HttpURLConnection) targetURL.openConnection();
					httpUrlConnection.setRequestMethod("GET");
					httpUrlConnection.setConnectTimeout(2000);
					httpUrlConnection.connect();
					in = httpUrlConnection.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Decoding runs on this background thread; only the ImageView update is posted to
				// the UI thread.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				fragment.g().runOnUiThread(new UiUpdateRunnable((ImageView)third, 2, bitmap));
				return;
			default:
				EmojiBackgroundLoader task = (EmojiBackgroundLoader) first;
				final FontLoadCallback task2 = (FontLoadCallback) second;
				final ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
				try {
					// Any failure, including a device without a font provider, is reported to the
					// callback and shuts the executor down.
					androidx.emoji2.text.g_2 c = FontLoadCallback.createConfig((Context) task.context);
					if (c == null) {
						throw new RuntimeException(
								"EmojiCompat font provider not available on this device.");
					}
					synchronized (((p_2)c.b).d) {
						((p_2)c.b).f = executor;
					}
					((i)c.b).u(new androidx.emoji2.text.k_2(task2, executor));
				} catch (Throwable e) {
					task2.onFailed(e);
					executor.shutdown();
				}
		}
	}
}
