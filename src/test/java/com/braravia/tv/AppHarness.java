package com.braravia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.braravia.tv.LiveTV.ChannelListFragment;
import com.braravia.tv.storage.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StreamingServer;

/**
 * Starts the streaming API stand-in for each test, points the app's HTTP at it through Java's
 * proxy settings, and runs MainActivity the way its host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Login the tests use; storeLogin keeps PASSWORD_HASH as the password, and FavoritesTest sends
     * it to the server.
     */
    static final String EMAIL = "demo@streambox.example";
    static final String PASSWORD = "demo1234";
    static final String PASSWORD_HASH = "6e5e58f45bda5be953e63b78503d02f3";

    protected StreamingServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, so tests never clash over a fixed one.
        server = StreamingServer.start(0);
        // HTTP through java.net honours these properties, so requests to the app's fixed host
        // names reach this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // DatabaseHelper keeps one static instance; closing and clearing it makes getInstance
        // build a new helper for this test's application instead of reusing the last test's.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What a login leaves stored: the global rows, the email and password hash, a package. */
    protected void storeLogin(String passwordHash, String packageId) {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.insertGlobal("FirstTimeLoad", "1");
        db.insertGlobal("username", EMAIL);
        db.insertGlobal("password", passwordHash);
        db.insertGlobal("loginstatus", "");
        db.insertGlobal("package", packageId);
        // commit writes synchronously, so the preferences are in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("email", EMAIL).putString("password", passwordHash).commit();
    }

    protected MainActivity start() {
        // setup() runs create, start, resume and makes the activity visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A start with a stored login and the live package chosen, until its channel list shows. */
    protected void showChannels() {
        storeLogin(PASSWORD_HASH, "1");
        start();
        // The server lists four channels; waiting for all four cards, not just the fragment, keeps
        // tests from checking a list still loading.
        waitFor(() -> screen() instanceof ChannelListFragment
                && cards(R.id.card_recycler_view, R.id.tv_channel_name).size() == 4);
    }

    /** Picks an item of the navigation drawer and lets the app act on it. */
    protected void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 15 s of real time; each round advances the looper clock 100 ms, then
        // sleeps 20 ms so background threads can post results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Runs the main looper for a while, for work that is awaited by its end state. */
    protected void settle() {
        // 30 rounds advance the looper 3 s and wait at least 0.6 s of real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected void login(String email, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText(email);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.btn_login_dialog).performClick();
    }

    /** How many runnables of that class's inner classes wait on the main looper. */
    protected int queued(Class<?> owner) throws Exception {
        // MessageQueue has no public way to list pending messages, so its private linked list is
        // walked under the queue's own lock.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int count = 0;
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                // Nested classes are named Owner$..., so only callbacks declared inside that class
                // are counted.
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) {
                    count++;
                }
            }
        }
        return count;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_flayout);
    }

    /** Opens the toolbar's search and types the text, or closes the search for null. */
    protected void search(String text) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        if (text == null) {
            item.collapseActionView();
        } else {
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(text, false);
        }
        settle();
    }

    /** A pull on the screen's list, handed on to its refresh listener; waits for the list redrawn. */
    protected void pullToRefresh(int swipeId, int listId) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen().getView().findViewById(swipeId);
        RecyclerView list = (RecyclerView) screen().getView().findViewById(listId);
        RecyclerView.Adapter shown = list.getAdapter();
        // Calls the private refresh listener directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The redraw is recognised by a new adapter object on the list and the spinner having
        // stopped.
        waitFor(() -> list.getAdapter() != shown && !swipe.isRefreshing());
        settle();
    }

    /** The card of a list on screen whose view with that id shows that text. */
    protected View card(int listId, int textId, String text) {
        RecyclerView list = (RecyclerView) screen().getView().findViewById(listId);
        // Only cards laid out as children are searched, so a card scrolled off screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + text);
    }

    /** The texts of the view with that id in each card of a list on screen. */
    protected List<String> cards(int listId, int textId) {
        RecyclerView list = (RecyclerView) screen().getView().findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
