package com.ixrotia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.transfer.PreferenceChangeListener;

/**
 * The connection settings that Transfer.parameter reads, and where downloads are saved.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * The shared folder, usable only while the shared-storage switch is on.
         */
        public static Preference dependentPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            SwitchPreference useSharedStorage = findPreference("use_shared_storage");
            dependentPreference = findPreference("shared_storage");
            dependentPreference.setEnabled(useSharedStorage.isChecked());
            useSharedStorage.setOnPreferenceClickListener(new PreferenceChangeListener(this, useSharedStorage));
        }

        /**
         * MediaStore needs no permission from Android 10 on; below, writing to external storage
         * does: without it, it is asked for and the answer is false.
         */
        public boolean canUseSharedStorage() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return true;
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                return true;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }
}
