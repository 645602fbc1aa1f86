package app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixrotia.R;
import com.ixrotia.Transfer;

public class MainFragment extends Fragment {
	@Override
	public final void onPause() {
		// Clears Transfer.fragment_on.
		super.onPause();
		Transfer.fragment_on = false;
	}

	/**
	 * Sets Transfer.fragment_on and redraws the row of every active transfer.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		Transfer.fragment_on = true;
		for(Transfer task : Transfer.getInstances()) {
			task.showProgressFragment();
		}
	}
	
	@Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is also stored in the static Transfer.fragment_progress.
        return Transfer.fragment_progress = inflater.inflate(R.layout.main_screen, container, false);
    }

}
