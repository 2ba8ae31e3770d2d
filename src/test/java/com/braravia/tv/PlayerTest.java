/*
 * Plays channels in LiveTVVideoActivity and FavoriteTVVideoActivity under Robolectric's media
 * player and surface shadows. Each test starts with the channel list on screen and, unless it says
 * otherwise, streams that are 60 s long and prepare at once. To open a player, the test taps a
 * card, builds the started activity from its intent, fires the surface callbacks and reports a
 * video size, as a device would. Swipes step through the channels in list order and wrap at both
 * ends. After each step the player's name, source, state and overlays are checked.
 */
package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braravia.tv.Favorites.FavoriteTVVideoActivity;
import com.braravia.tv.Favorites.FavoritesFragment;
import com.braravia.tv.LiveTV.LiveTVVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

public class PlayerTest extends AppHarness {
    /**
     * A stream's address is this prefix plus the channel id and ".m3u8"; for example, channel 102
     * plays LIVE + "102.m3u8".
     */
    private static final String LIVE = "http://streams.streaming.example/live/";

    /**
     * Kept so a test can drive the open player's later lifecycle, such as the pause and stop after
     * an exit.
     */
    private ActivityController<? extends Activity> playing;

    private interface PlayerCheck {
        void run(Activity player) throws Exception;
    }

    @Before
    public void streamsPlay() {
        // MediaInfo(60000, 0) makes every stream 60 s long with no preparation delay. It is set
        // before showChannels so it covers each player the test opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        showChannels();
    }

    private MediaPlayer mediaPlayer(Activity player) throws Exception {
        // Reads the activity's private mediaPlayer field by reflection, so both player classes
        // must keep that name. The value is null after a stream fails to open.
        Field field = player.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /**
     * The device's part: the stream is prepared, unless it is slow, and reports its video size;
     * a start in the wrong state throws, as on a device.
     */
    private void streamArrives(Activity player) throws Exception {
        // Idling first lets an undelayed prepare complete. ASSERT makes any call in the wrong
        // state fail the test instead of being ignored.
        shadowOf(Looper.getMainLooper()).idle();
        // The check skips the shadow setup when opening failed and no player exists.
        if (mediaPlayer(player) != null) {
            shadowOf(mediaPlayer(player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }
        ((MediaPlayer.OnVideoSizeChangedListener) player).onVideoSizeChanged(mediaPlayer(player), 1280, 720);
    }

    /** Taps a card's name and runs the player that it opens, with its surface created. */
    private Activity play(Class<? extends Activity> type, String name) throws Exception {
        card(R.id.card_recycler_view, R.id.tv_channel_name, name).findViewById(R.id.tv_channel_name).performClick();
        // getNextStartedActivity takes the intent the tap started, and the class check shows which
        // player each list opens.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        playing = Robolectric.buildActivity(type, intent).setup();
        Activity player = playing.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fake surface is never created by itself, so each registered callback is told by
        // hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.SurfaceViewMediaPlayer)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        streamArrives(player);
        return player;
    }

    /** Checks "Kids Zone" in the channel list's player, then in the favourites' one. */
    private void inBothPlayers(PlayerCheck check) throws Exception {
        // Kids Zone is made a favourite first, so the favourites screen shows it beside Music Box;
        // the wait for two cards below relies on this.
        card(R.id.card_recycler_view, R.id.tv_channel_name, "Kids Zone").findViewById(R.id.button_favorite_action).performClick();
        check.run(play(LiveTVVideoActivity.class, "Kids Zone"));
        drawer(R.id.nav_favorite);
        waitFor(() -> screen() instanceof FavoritesFragment && cards(R.id.card_recycler_view, R.id.tv_channel_name).size() == 2);
        check.run(play(FavoriteTVVideoActivity.class, "Kids Zone"));
    }

    private void swipe(Activity player, float fromX, float toX) throws Exception {
        // A horizontal drag at height 800 lasting 80 ms. Right to left (600 to 300) moves to the
        // next channel and left to right to the previous one, as the wrap test shows.
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 800, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 800, 0));
        // Each channel change opens a new stream, so the device's part is played again.
        streamArrives(player);
    }

    private void assertPlaying(Activity player, String name, String url) throws Exception {
        assertEquals(name, ((TextView) player.findViewById(R.id.channel_name_textv)).getText().toString());
        // The source URI shows which stream the current player was given.
        assertEquals(url, shadowOf(mediaPlayer(player)).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
    }

    @Test
    public void tappingAChannelPlaysItsStream() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "Music Box");
        assertPlaying(player, "Music Box", LIVE + "102.m3u8");
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        // The clock text must be two digits, a colon and two digits, then a three-letter word, two
        // digits and another three-letter word.
        assertTrue(((TextView) player.findViewById(R.id.datetime_textview)).getText().toString()
                .matches("\\d\\d:\\d\\d \\w{3} \\d\\d \\w{3}"));
    }

    @Test
    public void swipesStepThroughTheChannelsAndWrapAndATouchShowsTheBars() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "Nature World");
        // From Nature World, the last channel, a forward swipe wraps to News One. A backward swipe
        // from the first channel wraps to the last, and one more reaches Kids Zone.
        swipe(player, 600, 300);
        assertPlaying(player, "News One", LIVE + "101.m3u8");
        swipe(player, 300, 600);
        assertPlaying(player, "Nature World", LIVE + "104.m3u8");
        swipe(player, 300, 600);
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");

        View topBar = player.findViewById(R.id.top_info_bar);
        // The bar's animation is cleared first, so an animation present after the touch can only
        // come from that touch.
        topBar.clearAnimation();
        long t = SystemClock.uptimeMillis();
        player.findViewById(R.id.infoFrameLayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 800, 0));
        assertNotNull(topBar.getAnimation());
        assertEquals("Kids Zone", ((TextView) player.findViewById(R.id.channel_name_textv)).getText().toString());
    }

    /** Streams that take 10 s to prepare, longer than a channel change's 3 s fade of the bars. */
    @Test
    public void aSlowStreamStartsOnlyOnceItIsPreparedAfterAChannelChange() throws Exception {
        // MediaInfo(60000, 10000) makes each stream finish preparing 10 s after preparation
        // begins.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10000));
        inBothPlayers(player -> {
            // The first 10 s lets the opening stream prepare. The second wait covers the swiped-to
            // stream, so STARTED shows playback waited for prepare and not for the 3 s fade.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            swipe(player, 600, 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
            assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        });
    }

    @Test
    public void inLandscapeTheSurfaceFillsItsFrame() throws Exception {
        // "+land" switches the configuration to landscape before the players are built, so both
        // players are laid out in it.
        RuntimeEnvironment.setQualifiers("+land");
        inBothPlayers(player -> {
            View surface = player.findViewById(R.id.SurfaceViewMediaPlayer);
            ViewGroup.LayoutParams size = surface.getLayoutParams();
            View frame = (View) surface.getParent();
            assertTrue(frame.getWidth() > frame.getHeight());
            // The surface's layout params must equal the frame's width and height exactly.
            assertEquals(frame.getWidth(), size.width);
            assertEquals(frame.getHeight(), size.height);
        });
    }

    @Test
    public void aStreamThatCannotBeOpenedLeavesThePlayerForTheNextChannel() throws Exception {
        // Setting the data source for channel 103 throws an IOException, so Kids Zone cannot open
        // in either player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE + "103.m3u8"), new IOException("unreachable"));
        inBothPlayers(player -> {
            // After the failure the player holds no mediaPlayer but stays open, and a swipe still
            // starts the next channel.
            assertNull(mediaPlayer(player));
            assertFalse(player.isFinishing());
            swipe(player, 600, 300);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
        });
    }

    @Test
    public void exitButtonOrBackReleasesThePlayerAndCloses() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "News One");
        swipe(player, 600, 300);
        swipe(player, 600, 300);
        // After two channel changes, exactly one runnable of the player's inner classes is
        // waiting; the exit and the stop that follows must leave none.
        assertEquals(1, queued(LiveTVVideoActivity.class));
        ShadowMediaPlayer stream = shadowOf(mediaPlayer(player));
        player.findViewById(R.id.exit_imagebutton).performClick();
        // END is the state after release, reached on the player that was playing.
        assertEquals(ShadowMediaPlayer.State.END, stream.getState());
        assertTrue(player.isFinishing());
        // Pausing and stopping the controller runs the lifecycle a real finish goes through, after
        // which nothing of the activity may stay queued.
        playing.pause().stop();
        assertEquals(0, queued(LiveTVVideoActivity.class));

        player = play(LiveTVVideoActivity.class, "News One");
        stream = shadowOf(mediaPlayer(player));
        // Back must release the stream and finish the activity just as the exit button does.
        player.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, stream.getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void favouritesPlayStepAndClose() throws Exception {
        card(R.id.card_recycler_view, R.id.tv_channel_name, "Kids Zone").findViewById(R.id.button_favorite_action).performClick();
        drawer(R.id.nav_favorite);
        waitFor(() -> screen() instanceof FavoritesFragment && cards(R.id.card_recycler_view, R.id.tv_channel_name).size() == 2);

        Activity player = play(FavoriteTVVideoActivity.class, "Kids Zone");
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        // With two favourites, forward swipes alternate between Kids Zone and Music Box, wrapping
        // after the last.
        swipe(player, 600, 300);
        assertPlaying(player, "Music Box", LIVE + "102.m3u8");
        swipe(player, 600, 300);
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");
        assertEquals(1, queued(FavoriteTVVideoActivity.class));
        ShadowMediaPlayer stream = shadowOf(mediaPlayer(player));
        player.findViewById(R.id.exit_imagebutton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, stream.getState());
        assertTrue(player.isFinishing());
        playing.pause().stop();
        assertEquals(0, queued(FavoriteTVVideoActivity.class));
    }

    @Test
    public void tappingASearchResultPlaysThatChannelAndStepsFromIt() throws Exception {
        search("zone");
        // The lower-case query "zone" matches Kids Zone and no other channel.
        assertEquals(java.util.Arrays.asList("Kids Zone"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        Activity player = play(LiveTVVideoActivity.class, "Kids Zone");
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");
        swipe(player, 600, 300);
        // Stepping goes from the tapped channel's place in the full list, Kids Zone to Nature
        // World, not within the one-card search result.
        assertPlaying(player, "Nature World", LIVE + "104.m3u8");
    }
}
