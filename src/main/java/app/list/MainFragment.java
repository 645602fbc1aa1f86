package app.list;

import app.transfer.TransferTask;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixrotia.R;

import java.util.ArrayList;

public class MainFragment extends Fragment {
	@Override
	public final void B() {
		// Clears TransferTask.autoClose.
		D = true;
		TransferTask.autoClose = false;
	}

	/**
	 * Sets TransferTask.autoClose and redraws the row of every active task.
	 */
	@Override
	public final void D() {
		D = true;
		TransferTask.autoClose = true;
		for(TransferTask task : (ArrayList<TransferTask>) TransferTask.getActiveTasks()) {
			task.updateRow();
		}
	}
	
	@Override
    public final View x(final LayoutInflater inflater, ViewGroup container) {
        // The root view is also stored in the static TransferTask.rootView.
        return TransferTask.rootView = inflater.inflate(R.layout.main_screen, container, false);
    }

}
