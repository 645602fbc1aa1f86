/*
 * Checks with Robolectric that MainActivity shows two tabs with DownloadFragment and MainFragment
 * behind them, that its upload button starts a content chooser and that its menu opens
 * SettingsActivity. It then checks that values set through SettingsActivity.SettingsFragment reach
 * Transfer's static fields only when MainActivity resumes. It also checks that the
 * use_shared_storage switch enables and disables dependentPreference. Preferences changed by a
 * fragment persist in the app's default shared preferences, which MainActivity reads back on
 * resume.
 */
package com.ixrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixrotia.fragment.DownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.list.MainFragment;

/** The start screen and the settings that Transfer.parameter reads. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

    @Test
    public void startShowsTabsUploadChooserAndSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Files", tabs.getTabAt(0).getText());
        assertEquals("Progress", tabs.getTabAt(1).getText());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DownloadFragment);
        pager.setCurrentItem(1);
        // Idling after the page change lets the pager attach the second page's fragment before the
        // fragment list is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainFragment));
        // No preferences are written in this class before startup, so these values come from the
        // app's defaults.
        assertTrue(Transfer.fragment_on);
        assertEquals(80, (int) Transfer.port);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals("Upload", ((TextView) activity.findViewById(R.id.fab)).getText().toString());
        activity.findViewById(R.id.fab).performClick();
        // The chooser is started for a result with REQUEST_UPLOAD, and the GET_CONTENT intent it
        // wraps sits in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_UPLOAD, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsReachTransferOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The settings activity is built while main is already resumed, so the pause().resume()
        // calls below are what make MainActivity read the new values.
        SettingsActivity.SettingsFragment settings = openSettings();
        ((EditTextPreference) settings.findPreference("host")).setText("files.test");
        ((EditTextPreference) settings.findPreference("root")).setText("/srv");
        ((EditTextPreference) settings.findPreference("port")).setText("");
        ((SwitchPreference) settings.findPreference("protocol")).performClick();
        // With the port empty and the protocol switch turned on, Transfer gets https with port
        // 443. Turning it off again gives http with port 80.
        main.pause().resume();
        assertEquals("files.test", Transfer.host);
        assertEquals("/srv", Transfer.root);
        assertEquals("https", Transfer.protocol);
        assertEquals(443, (int) Transfer.port);

        ((SwitchPreference) settings.findPreference("protocol")).performClick();
        main.pause().resume();
        assertEquals("http", Transfer.protocol);
        assertEquals(80, (int) Transfer.port);

        ((EditTextPreference) settings.findPreference("port")).setText("8081");
        main.pause().resume();
        assertEquals(8081, (int) Transfer.port);
    }

    @Test
    public void sharedStorageSwitchEnablesTheFolder() {
        SettingsActivity.SettingsFragment settings = openSettings();
        SwitchPreference useShared = settings.findPreference("use_shared_storage");
        // dependentPreference is a static field read directly. It starts disabled because the
        // switch is off in fresh preferences.
        assertFalse(SettingsActivity.SettingsFragment.dependentPreference.isEnabled());
        useShared.performClick();
        assertTrue(useShared.isChecked());
        assertTrue(SettingsActivity.SettingsFragment.dependentPreference.isEnabled());
        useShared.performClick();
        assertFalse(useShared.isChecked());
        assertFalse(SettingsActivity.SettingsFragment.dependentPreference.isEnabled());
    }

    private static SettingsActivity.SettingsFragment openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This assumes the first fragment is the SettingsFragment; the cast fails if another
        // fragment is added first.
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }
}
