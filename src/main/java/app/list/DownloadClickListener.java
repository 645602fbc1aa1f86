/*
 * Starts a pending download when its button is clicked. It disables the button so further clicks
 * do nothing, finds the task by the key tagged on the button's parent row, and fills totalText
 * before calling start.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.TransferTask;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixrotia.R;

public final class DownloadClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		
		v.setEnabled(false);
		LinearLayout actionRow = (LinearLayout) v.getParent();
		Button downloadButton = (Button) v;
		downloadButton.setText("Download pending");
		Integer notificationKey = (Integer) actionRow.getTag(R.id.view_tag_objectId);
		DownloadTask task = (DownloadTask) TransferTask.findTask(notificationKey);
		task.totalText = TransferTask.formatSize(task.totalBytes);
		task.start();

	}
	
}
