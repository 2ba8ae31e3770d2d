package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.braravia.tv.LiveTV.ChannelListFragment;
import com.braravia.tv.packages.PackagesFragment;
import com.braravia.tv.storage.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SessionTest extends AppHarness {

    private TextView loginField(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private boolean progressShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && message.equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartSavesDeviceFiguresCreatesGlobalsAndAsksForLogin() {
        start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("StreamBox", prefs.getString("general_app_version", ""));
        assertTrue(prefs.getString("general_resolution", "").matches("\\d+x\\d+"));
        assertTrue(prefs.getString("general_density", "").endsWith("Dpi"));
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        assertEquals(5, db.countGlobals());
        assertEquals("1", db.getGlobalValue("FirstTimeLoad"));
        assertEquals("Welcome to StreamBox", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginDialogRejectsEmptyFieldsAndAWrongPassword() {
        start();
        login("", "");
        settle();
        assertEquals("Username or Password are Empty", loginField(R.id.login_message).getText().toString());
        assertFalse(progressShown("Validating Subscription Status...."));

        login(EMAIL, "wrong");
        waitFor(() -> loginField(R.id.login_message).getText().toString().endsWith("not Valid!"));
        assertEquals("Username or Password are not Valid!", loginField(R.id.login_message).getText().toString());
        assertEquals("", loginField(R.id.password).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginValidatesSubscriptionAndShowsPackagesActiveAndNotActive() {
        start();
        login(EMAIL, PASSWORD);
        waitFor(() -> screen() instanceof PackagesFragment
                && cards(R.id.package_card_recycler_view_active, R.id.package_name).size() == 1);
        assertTrue(progressShown("Validating Subscription Status...."));
        assertEquals(Arrays.asList("Live TV"), cards(R.id.package_card_recycler_view_active, R.id.package_name));
        assertEquals(Arrays.asList("2099/12/31"), cards(R.id.package_card_recycler_view_active, R.id.package_expiry));
        assertEquals(Arrays.asList("Sports Plus", "Movies"), cards(R.id.package_card_recycler_view_not_active, R.id.package_name));
        assertEquals(Arrays.asList("-", "-"), cards(R.id.package_card_recycler_view_not_active, R.id.package_expiry));
    }

    @Test
    public void anEmailWithAPlusSignLogsInAndFetchesItsPackages() {
        start();
        login("tv+family@streambox.example", "family1234");
        waitFor(() -> screen() instanceof PackagesFragment
                && cards(R.id.package_card_recycler_view_not_active, R.id.package_name).size() == 3);
        assertEquals(0, cards(R.id.package_card_recycler_view_active, R.id.package_name).size());
    }

    @Test
    public void closingTheAppEndsItsPackageWatcher() throws Exception {
        storeLogin(PASSWORD_HASH, "1");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        waitFor(() -> screen() instanceof ChannelListFragment);
        assertEquals(1, queued(MainActivity.class));
        app.pause().stop().destroy();
        settle();
        assertEquals(0, queued(MainActivity.class));
    }

    @Test
    public void storedLoginWithAPackageShowsTheChannelListWithoutAsking() {
        showChannels();
        assertTrue(progressShown("Validating Subscription Status...."));
        assertEquals(Arrays.asList("News One", "Music Box", "Kids Zone", "Nature World"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        assertEquals(1, DatabaseHelper.getInstance(activity).countFavorites());
        assertEquals(3, DatabaseHelper.getInstance(activity).countPackages("NOTACTIVE") + DatabaseHelper.getInstance(activity).countPackages("ACTIVE"));
    }

    @Test
    public void storedLoginThatTheServerRefusesAsksForLogin() {
        storeLogin("0123456789abcdef0123456789abcdef", "1");
        start();
        waitFor(() -> "Welcome to StreamBox".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals(EMAIL, loginField(R.id.username).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutAsksThenClearsTheLoginOrKeepsItOnCancel() {
        showChannels();
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        drawer(R.id.nav_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log out", ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Are you sure you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(EMAIL, db.getGlobalValue("username"));
        assertEquals(PASSWORD_HASH, prefs.getString("password", ""));

        drawer(R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", db.getGlobalValue("username"));
        assertEquals("", db.getGlobalValue("password"));
        assertEquals("", prefs.getString("email", ""));
        assertEquals("", prefs.getString("password", ""));
        assertEquals("Welcome to StreamBox", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void noNetworkAtStartShowsAToastAndSendsNoRequest() {
        storeLogin(PASSWORD_HASH, "1");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals("No Internet, please check your connection!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
