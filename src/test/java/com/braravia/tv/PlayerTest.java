package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;

import com.braravia.tv.Favorites.FavoriteTVVideoActivity;
import com.braravia.tv.Favorites.FavoritesFragment;
import com.braravia.tv.LiveTV.LiveTVVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

public class PlayerTest extends AppHarness {
    private static final String LIVE = "http://streams.streaming.example/live/";

    @Before
    public void streamsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        showChannels();
    }

    private MediaPlayer mediaPlayer(Activity player) throws Exception {
        Field field = player.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /** The device's part: the stream is prepared and reports its video size. */
    private void streamArrives(Activity player) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ((MediaPlayer.OnVideoSizeChangedListener) player).onVideoSizeChanged(mediaPlayer(player), 1280, 720);
    }

    /** Taps a card's name and runs the player that it opens, with its surface created. */
    private Activity play(Class<? extends Activity> type, String name) throws Exception {
        card(R.id.card_recycler_view, R.id.tv_channel_name, name).findViewById(R.id.tv_channel_name).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(type, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.SurfaceViewMediaPlayer)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        streamArrives(player);
        return player;
    }

    private void swipe(Activity player, float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 800, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 800, 0));
        streamArrives(player);
    }

    private void assertPlaying(Activity player, String name, String url) throws Exception {
        assertEquals(name, ((TextView) player.findViewById(R.id.channel_name_textv)).getText().toString());
        assertEquals(url, shadowOf(mediaPlayer(player)).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player)).getState());
    }

    @Test
    public void tappingAChannelPlaysItsStream() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "Music Box");
        assertPlaying(player, "Music Box", LIVE + "102.m3u8");
        assertTrue(((TextView) player.findViewById(R.id.datetime_textview)).getText().toString()
                .matches("\\d\\d:\\d\\d \\w{3} \\d\\d \\w{3}"));
    }

    @Test
    public void swipesStepThroughTheChannelsAndWrapAndATouchShowsTheBars() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "Nature World");
        swipe(player, 600, 300);
        assertPlaying(player, "News One", LIVE + "101.m3u8");
        swipe(player, 300, 600);
        assertPlaying(player, "Nature World", LIVE + "104.m3u8");
        swipe(player, 300, 600);
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");

        View topBar = player.findViewById(R.id.top_info_bar);
        topBar.clearAnimation();
        long t = SystemClock.uptimeMillis();
        player.findViewById(R.id.infoFrameLayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 800, 0));
        assertNotNull(topBar.getAnimation());
        assertEquals("Kids Zone", ((TextView) player.findViewById(R.id.channel_name_textv)).getText().toString());
    }

    @Test
    public void exitButtonOrBackReleasesThePlayerAndCloses() throws Exception {
        Activity player = play(LiveTVVideoActivity.class, "News One");
        ShadowMediaPlayer stream = shadowOf(mediaPlayer(player));
        player.findViewById(R.id.exit_imagebutton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, stream.getState());
        assertTrue(player.isFinishing());

        player = play(LiveTVVideoActivity.class, "News One");
        stream = shadowOf(mediaPlayer(player));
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
        swipe(player, 600, 300);
        assertPlaying(player, "Music Box", LIVE + "102.m3u8");
        swipe(player, 600, 300);
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");
        ShadowMediaPlayer stream = shadowOf(mediaPlayer(player));
        player.findViewById(R.id.exit_imagebutton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, stream.getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void tappingASearchResultPlaysThatChannelAndStepsFromIt() throws Exception {
        search("zone");
        assertEquals(java.util.Arrays.asList("Kids Zone"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        Activity player = play(LiveTVVideoActivity.class, "Kids Zone");
        assertPlaying(player, "Kids Zone", LIVE + "103.m3u8");
        swipe(player, 600, 300);
        assertPlaying(player, "Nature World", LIVE + "104.m3u8");
    }
}
