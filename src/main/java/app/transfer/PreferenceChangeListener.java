package app.transfer;

import androidx.fragment.app.r_2;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import b0.m_2;

import com.ixrotia.SettingsActivity;

public final class PreferenceChangeListener implements m_2, h0.j_2 {

    public final r_2 frag;
    public final Object preference;

    public PreferenceChangeListener(r_2 frag, Object preference) {
        this.frag = frag;
        this.preference = preference;
    }

    /**
     * While the switch is on, dependentPreference is enabled if T() returns true. Otherwise the
     * switch is turned back off. Switching off disables it. Always returns false.
     */
    @Override
    public boolean a(Preference preference) {
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment) frag;
        TwoStatePreference value = (SwitchPreference) this.preference;
        if (value.M) {
            if (f.T())
                SettingsActivity.SettingsFragment.dependentPreference.v(true);
            else value.y(false);
        } else
            SettingsActivity.SettingsFragment.dependentPreference.v(false);
        return false;
    }

}
