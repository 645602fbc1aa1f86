/*
 * Runs one list job chosen by kind. Kind 0 is started on a background thread from the Delete
 * context menu: it deletes the task's file, posts the result text to the fragment on the UI
 * thread, and starts the same ActionRunnable job that RefreshTimerTask runs. Any other kind builds
 * one list row for a DownloadTask and adds views, so it must run on the UI thread.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.ProgressUiTask;
import app.transfer.TransferTask;
import app.ui.UiUpdateRunnable;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.IOException;

import app.common.ActionRunnable;

public final class ListRowBuilder implements Runnable {
	public final int kind;
	public final TransferListFragment fragment;
	public final DownloadTask task;

	public ListRowBuilder(TransferListFragment fragment, DownloadTask task, int kind) {
		this.kind = kind;
		this.fragment = fragment;
		this.task = task;
	}

	@Override
	public final void run() {
		switch(kind) {
			case 0:
				String s;
				try {
					s = task.deleteFile();
					System.out.println(s);
					fragment.requireActivity().runOnUiThread(new UiUpdateRunnable(fragment, 3, s));
					new Thread(new ActionRunnable(6, fragment)).start();
				}catch(IOException e) {
					s = e.getMessage();
					if (s != null) {
						// A failed delete is only logged; no UI update or follow-up job is
						// started.
						TransferTask.logMessage(s);
					}
				}
				return;
			default:
				LinearLayout listLayout = fragment.rootView.findViewById(R.id.linearlayout_list_layout);
				View rowView = fragment.inflater.inflate(R.layout.list_row, null);
				listLayout.addView(rowView);

				final ImageView imageView = rowView.findViewById(R.id.imageview_imageview);
				TextView nameText = rowView.findViewById(R.id.textview_filename);
				TextView typeText = rowView.findViewById(R.id.textview_filetype);
				TextView sizeText = rowView.findViewById(R.id.textview_filesize);

				LinearLayout mainRow = rowView.findViewById(R.id.liniearlayout_linearlayout);
				LinearLayout actionRow = rowView.findViewById(R.id.linearlayout_row);
				mainRow.setId(View.generateViewId());
				mainRow.setOnCreateContextMenuListener(fragment);

				// The notificationKey is used as the action row's view id and as the objectId tag
				// on both rows. DownloadClickListener, ShareOrOpenListener and the context menu
				// read it back to look up the task.
				actionRow.setId(task.notificationKey);
				actionRow.setTag(R.id.view_tag_objectId, task.notificationKey);
				mainRow.setTag(R.id.view_tag_objectId, task.notificationKey);

				// Marks action rows so FileActionClickListener can collapse them all; only the
				// tag's presence is checked, not its text.
				actionRow.setTag(R.id.view_tag_visibility, "FOR VISIBILITY");
				task.statusView = actionRow.findViewById(R.id.download_button);
				if(task.state == Transfer.STATE_STANDBY) {
					TransferTask.activity.runOnUiThread(new ProgressUiTask(task, 1));
				}

				nameText.setText(task.fileName);
				typeText.setText(task.mimeType);
				sizeText.setText(TransferTask.formatSize(task.totalBytes));

				// Images and videos get a placeholder icon at once, and a BackgroundTask then
				// replaces it with a thumbnail from the server. Audio and every other note keep a
				// fixed icon.
				switch (task.note) {
					case "file-image":
						// set a thumbmail
						imageView.setImageResource(R.drawable.ic_photo_lightgreen_24dp);
						// Java Thread
						new Thread(new BackgroundTask(fragment, task, imageView, 0)).start();
						break;
					case "file-audio":
						imageView.setImageResource(R.drawable.ic_graphic_eq_24dp);
						break;
					case "file-video":
						imageView.setImageResource(R.drawable.ic_centos_lightblue_24dp);
						// Java Thread
						new Thread(new BackgroundTask(fragment, task, imageView, 0)).start();
						break;
					default:
						imageView.setImageResource(R.drawable.ic_description_24dp);
						break;
				}

				mainRow.setOnClickListener(new FileActionClickListener(fragment, actionRow, task, listLayout));

		}
	}
}
