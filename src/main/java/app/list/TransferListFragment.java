/*
 * Hosts the list of transfers. onCreateView inflates the screen, keeps the inflater and root view
 * for ListRowBuilder, schedules a first refresh and binds swipe-to-refresh; onDestroyView cancels
 * the timer. Every row shares the three click listeners. Rows register the fragment as their
 * context-menu listener, and its single Delete item runs ListRowBuilder kind 0 on a background
 * thread.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.PreferenceChangeListener;
import app.transfer.TransferTask;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrotia.R;

import java.util.ArrayList;
import java.util.Timer;

public class TransferListFragment extends Fragment {
	/* Manage click on downloaded list */
	public final DownloadClickListener downloadClickListener = new DownloadClickListener();
	public final ShareOrOpenListener shareListener = new ShareOrOpenListener(this, 0);
	public final ShareOrOpenListener openListener = new ShareOrOpenListener(this, 1);

	public LayoutInflater inflater;
	public View rootView;
	private Timer timer;
	
	/**
	 * Returns every descendant of view in depth-first order, with each child before its own
	 * children. A view that is not a group returns a list holding just itself, while a group does
	 * not include itself. For example, a list holding one row with one button yields [row,
	 * button].
	 */
	public static ArrayList<View> flattenViews(View view) {
		if (!(view instanceof ViewGroup)) {
			ArrayList<View> list = new ArrayList<>();
			list.add(view);
			return list;
		} else {
			ArrayList<View> list = new ArrayList<>();
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				list.add(child);
				if (child instanceof ViewGroup)
					list.addAll(flattenViews(child));
			}
			return list;
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		timer.cancel();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The item id is the clicked view's id, which ListRowBuilder generates for each main row,
		// so onContextItemSelected can find that row again.
		menu.add(0, v.getId(), 0, "Delete");
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		if(item.getTitle()=="Delete"){
			// The item id leads back to the main row, and the row's tag holds the task key.
			LinearLayout mainRowView = rootView.findViewById(item.getItemId());
			Integer notificationKey = (Integer) mainRowView.getTag(R.id.view_tag_objectId);
			DownloadTask task = (DownloadTask) TransferTask.findTask(notificationKey);

			/* Start the background thread */
			new Thread(new ListRowBuilder(this, task, 0)).start();

			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_screen, container, false);
		this.inflater = inflater;

		// A one-shot first refresh runs 100 ms after the view is created. The timer's thread ends
		// with the view.
		timer = new Timer();
		timer.schedule(new RefreshTimerTask(this), 100L);

		SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new PreferenceChangeListener(this, swipeLayout));

		return rootView;
	}

}
