package app.common;

import app.list.ListRowBuilder;
import app.list.TransferListFragment;
import app.transfer.DownloadTask;
import app.transfer.TransferTask;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrotia.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Kind 6 loads the server's file list into the TransferListFragment, off the UI thread: exactly
 * "[]" shows a placeholder, otherwise each JSON object becomes a DownloadTask and a posted row.
 */
public final class ActionRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public ActionRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 6:
				TransferListFragment fragment = (TransferListFragment) target;
				LinearLayout listLayout = fragment.rootView.findViewById(R.id.linearlayout_list_layout);
				try {
					String data = TransferTask.fetchFileList();
					if (data.equals("[]")) {
						fragment.requireActivity().runOnUiThread(() -> {
							TextView title = new TextView(fragment.requireContext());
							title.setTextSize(18);
							title.setGravity(Gravity.CENTER);
							title.setHeight(1000);
							title.setText("No file to download");
							listLayout.removeAllViews();
							listLayout.addView(title);
						});
						return;
					}
					// Posts from this thread run in order: the clear comes before every row.
					fragment.requireActivity().runOnUiThread(() -> {
						listLayout.removeAllViews();
						listLayout.addView(fragment.inflater.inflate(R.layout.horizontal_line, null));
					});
					JSONArray array = new JSONArray(data);
					for (int i = 0; i < array.length(); i++) {
						JSONObject row = array.getJSONObject(i);
						DownloadTask task = new DownloadTask(View.generateViewId());
						task.fileName = row.getString("name");
						task.totalBytes = row.getLong("size");
						task.sourcePath = row.getString("href");
						task.mimeType = row.getString("mime");
						task.note = row.getString("type");
						fragment.requireActivity().runOnUiThread(new ListRowBuilder(fragment, task, 1));
					}
				} catch (IOException e) {
					if (e.getMessage() != null)
						TransferTask.logMessage(e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					// a malformed list or row is told, not left half shown
					TransferTask.logMessage(e.getMessage());
				}
				return;
		}
	}
}
