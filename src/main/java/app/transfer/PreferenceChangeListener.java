package app.transfer;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.ActionRunnable;

import com.ixrotia.SettingsActivity;

public final class PreferenceChangeListener implements Preference.OnPreferenceClickListener, SwipeRefreshLayout.OnRefreshListener {

    public final Fragment frag;
    public final Object preference;

    public PreferenceChangeListener(Fragment frag, Object preference) {
        this.frag = frag;
        this.preference = preference;
    }

    /**
     * While the switch is on, dependentPreference is enabled if canUseSharedStorage() returns true.
     * Otherwise the switch is turned back off. Switching off disables it. Always returns false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment) frag;
        TwoStatePreference value = (SwitchPreference) this.preference;
        if (value.isChecked()) {
            if (f.canUseSharedStorage())
                SettingsActivity.SettingsFragment.dependentPreference.setEnabled(true);
            else value.setChecked(false);
        } else
            SettingsActivity.SettingsFragment.dependentPreference.setEnabled(false);
        return false;
    }

    /**
     * Pull-to-refresh of the TransferListFragment: reloads the list and stops the spinner.
     */
    @Override
    public void onRefresh() {
        new Thread(new ActionRunnable(6, frag)).start();
        ((SwipeRefreshLayout) preference).setRefreshing(false);
    }

}
