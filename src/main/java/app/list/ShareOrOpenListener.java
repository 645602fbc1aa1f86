/*
 * Serves the Share button (kind 0) and the Open button (any other kind) of a row's action area.
 * Both find the DownloadTask from the objectId tag on the button's parent row and use the
 * outputUri that FileActionClickListener set. Share sends plain text inline as EXTRA_TEXT and
 * other types as an EXTRA_STREAM URI; Open sends ACTION_VIEW. When no app handles the intent, a
 * toast names the MIME type.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.TransferTask;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrotia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShareOrOpenListener implements View.OnClickListener {
	public final TransferListFragment fragment;
	public final int kind;

	public ShareOrOpenListener(TransferListFragment fragment, int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		switch(kind) {
			case 0:
				LinearLayout actionRow = (LinearLayout) v.getParent();
				Integer id = (Integer) actionRow.getTag(R.id.view_tag_objectId);
				DownloadTask d = (DownloadTask) TransferTask.findTask(id);
				if(d.mimeType.equals("text/plain")) {
					String s = null;
					try {
						// The text is read line by line and rejoined with '\n', so "\r\n" line
						// ends become '\n' and a last line without a newline gains one. If reading
						// fails, s stays null and the share still goes ahead with no text.
						InputStream inputStream = fragment.requireActivity().getContentResolver().openInputStream( d.outputUri );
						BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder total = new StringBuilder();
						String st;
						while ((st = r.readLine()) != null) {
							total.append(st).append('\n');
						}
						r.close();
						s = total.toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType(d.mimeType);
						shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						fragment.startActivity(Intent.createChooser(shareIntent, fragment.requireContext().getString(R.string.chooser_title)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(fragment.requireActivity(), "Can't share " + d.mimeType, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					try {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, d.outputUri);
						shareIntent.setType(d.mimeType);
						// The grant lets the receiving app read a FileProvider or MediaStore URI
						// that it could not otherwise open.
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						fragment.startActivity(Intent.createChooser(shareIntent, fragment.requireContext().getString(R.string.chooser_title)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(fragment.requireActivity(), "Can't share " + d.mimeType, Toast.LENGTH_SHORT).show();
					}
				}
                break;
			default:
				actionRow = (LinearLayout) v.getParent();
				id = (Integer) actionRow.getTag(R.id.view_tag_objectId);
				d = (DownloadTask) TransferTask.findTask(id);
				try {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(d.outputUri, d.mimeType);
					viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					fragment.startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(fragment.requireActivity(), "No " + d.mimeType + " viewer", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

}
