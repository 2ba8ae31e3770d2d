package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.tv.Favorites.FavoritesFragment;
import com.braravia.tv.Settings.SettingsActivity;
import com.braravia.tv.packages.PackagesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchSettingsActivateTest extends AppHarness {

    @Test
    public void searchNarrowsTheListShownAndClosingItBringsItAllBack() {
        showChannels();
        search("N");
        assertEquals(Arrays.asList("News One", "Kids Zone", "Nature World"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        search("Ne");
        assertEquals(Arrays.asList("News One", "Kids Zone"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        search("NeW");
        assertEquals(Arrays.asList("News One"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        search(null);
        assertEquals(4, cards(R.id.card_recycler_view, R.id.tv_channel_name).size());

        drawer(R.id.nav_favorite);
        assertTrue(screen() instanceof FavoritesFragment);
        search("box");
        assertEquals(Arrays.asList("Music Box"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        search("boxes");
        assertEquals(Arrays.asList(), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        search(null);
        assertEquals(Arrays.asList("Music Box"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
    }

    @Test
    public void settingsShowTheDeviceFiguresSavedAtStartAndUpCloses() {
        start();
        drawer(R.id.nav_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ListView headers = settings.getListView();
        assertEquals("General", ((TextView) headers.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        headers.performItemClick(headers.getChildAt(0), 0, 0);
        settle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(prefs.getString("general_resolution", "?"), fragment.findPreference("general_resolution").getSummary());
        assertEquals(prefs.getString("general_density", "?"), fragment.findPreference("general_density").getSummary());
        assertEquals("StreamBox", fragment.findPreference("general_app_version").getSummary());

        assertTrue(settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());
    }

    private DialogFragment enterCode(String code) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ActivateCodeFrag");
        ((TextView) dialog.getDialog().findViewById(R.id.activation_code)).setText(code);
        ShadowToast.reset();
        dialog.getDialog().findViewById(R.id.btn_activate).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return dialog;
    }

    @Test
    public void activationRefusesEmptyShortAndUnknownCodes() {
        showChannels();
        drawer(R.id.nav_activate_code);
        enterCode("");
        assertEquals("Please enter your code", ShadowToast.getTextOfLatestToast());
        enterCode("12345");
        assertEquals("Wrong Code", ShadowToast.getTextOfLatestToast());
        DialogFragment dialog = enterCode("ABCDE12345");
        assertEquals("Wrong Code", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void aRegisteredCodeActivatesItsPackage() {
        server.registerCode("SPORT00001", EMAIL, "2", "2099/01/31");
        showChannels();
        drawer(R.id.nav_activate_code);
        DialogFragment dialog = enterCode("SPORT00001");
        assertEquals("Success !!! ", ShadowToast.getTextOfLatestToast());
        waitFor(() -> screen() instanceof PackagesFragment
                && cards(R.id.package_card_recycler_view_active, R.id.package_name).size() == 2);
        assertFalse(dialog.isAdded());
        assertEquals(Arrays.asList("2099/12/31", "2099/01/31"), cards(R.id.package_card_recycler_view_active, R.id.package_expiry));
        assertEquals(Arrays.asList("Movies"), cards(R.id.package_card_recycler_view_not_active, R.id.package_name));
    }
}
