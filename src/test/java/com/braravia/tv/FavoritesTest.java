/*
 * Drives MainActivity end to end against the local streaming server to check favourites. Each test
 * starts from showChannels, which shows four channels; Music Box, 102, is the only favourite. A
 * change made through a card's button is checked in three places: the card's label, star and
 * colour, the server's own favourites reply, and the stored channel flag. A pull-to-refresh then
 * re-fetches from the server, so the change must have been kept there and not only locally.
 */
package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.braravia.tv.Favorites.FavoritesFragment;
import com.braravia.tv.LiveTV.ChannelListFragment;
import com.braravia.tv.storage.Channel;
import com.braravia.tv.storage.DatabaseHelper;
import com.braravia.tv.storage.FavoriteChannel;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavoritesTest extends AppHarness {

    /**
     * This waits only for the fragment to be on screen, not for its list to fill.
     */
    private void showFavorites() {
        drawer(R.id.nav_favorite);
        waitFor(() -> screen() instanceof FavoritesFragment);
    }

    /** The favourites that the server holds, asked the way the app asks. */
    private String serverFavorites() throws Exception {
        // Uses the password hash the harness stores, so the server answers for the logged-in
        // account. The raw JSON text is returned, so callers check it by substring or compare it
        // whole.
        URL url = new URL("http://api.streaming.example/ios/v1/favorites.php?email=" + EMAIL + "&password=" + PASSWORD_HASH + "&package=1&serial=x");
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void assertCard(String name, boolean favorite) {
        View card = card(R.id.card_recycler_view, R.id.tv_channel_name, name);
        Button button = (Button) card.findViewById(R.id.button_favorite_action);
        // A card is checked on three views at once: the button label, the star's drawable resource
        // and the button's background colour. A half-updated card fails here.
        assertEquals(favorite ? "Remove Favorite" : "Add Favorite", button.getText().toString());
        assertEquals(favorite ? R.drawable.filled_star_100 : R.drawable.grey_star_100,
                shadowOf(((ImageView) card.findViewById(R.id.favorite_image_view)).getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(activity, favorite ? R.color.remove_fav : R.color.add_fav),
                ((ColorDrawable) button.getBackground()).getColor());
    }

    private void pressFavoriteButton(String name) {
        card(R.id.card_recycler_view, R.id.tv_channel_name, name).findViewById(R.id.button_favorite_action).performClick();
        // The press counts as finished once the shared favourite status is back to 0.
        waitFor(() -> SingletonFetchAPI.getInstance().getFavoriteStatus() == 0);
    }

    /**
     * Returns the stored favorite flag as text, "true" or "false"; an unknown id fails the test.
     */
    private String channelFavorite(String channelId) {
        for (Channel channel : DatabaseHelper.getInstance(activity).getAllChannels()) {
            if (channel.getChannelId().equals(channelId)) {
                return channel.getFavorite();
            }
        }
        throw new AssertionError("no channel " + channelId);
    }

    @Test
    public void channelListShowsEachChannelAndPullToRefreshFetchesItAgain() throws Exception {
        showChannels();
        assertCard("News One", false);
        assertCard("Music Box", true);
        // The channels table is emptied first, so the four cards after the refresh can only come
        // from a new fetch, in the server's order.
        DatabaseHelper.getInstance(activity).recreateChannelsTable();
        pullToRefresh(R.id.swipeContainer, R.id.card_recycler_view);
        assertEquals(Arrays.asList("News One", "Music Box", "Kids Zone", "Nature World"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
    }

    @Test
    public void addingAFavouriteIsKeptByServerDatabaseAndList() throws Exception {
        showChannels();
        pressFavoriteButton("Kids Zone");
        assertCard("Kids Zone", true);
        // The server reply is searched for Kids Zone's id, 103, in its JSON ID field.
        assertTrue(serverFavorites().contains("\"ID\":\"103\""));
        assertEquals("true", channelFavorite("103"));
        showFavorites();
        // The new favourite is listed after the one already there, Music Box.
        assertEquals(Arrays.asList("Music Box", "Kids Zone"), cards(R.id.card_recycler_view, R.id.tv_channel_name));

        drawer(R.id.nav_channels);
        waitFor(() -> screen() instanceof ChannelListFragment);
        // The refresh after coming back shows that the server kept the flag, not just the local
        // row.
        pullToRefresh(R.id.swipeContainer, R.id.card_recycler_view);
        assertCard("Kids Zone", true);
    }

    @Test
    public void removingAFavouriteFromTheChannelListIsKept() throws Exception {
        showChannels();
        pressFavoriteButton("Music Box");
        assertCard("Music Box", false);
        assertFalse(serverFavorites().contains("\"ID\":\"102\""));
        assertEquals("false", channelFavorite("102"));
        // The count drops to 0 because Music Box was the only favourite.
        assertEquals(0, DatabaseHelper.getInstance(activity).countFavorites());
        pullToRefresh(R.id.swipeContainer, R.id.card_recycler_view);
        assertCard("Music Box", false);
    }

    @Test
    public void removingAFavouriteFromTheFavouritesScreenIsKept() throws Exception {
        showChannels();
        showFavorites();
        // Removing from the favourites screen must take the card off the list, leave the server an
        // empty JSON array, and turn the channel's own flag false.
        card(R.id.card_recycler_view, R.id.tv_channel_name, "Music Box").findViewById(R.id.button_favorite_action).performClick();
        waitFor(() -> SingletonFetchAPI.getInstance().getFavoriteStatus() == 0);
        assertEquals(Collections.emptyList(), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        assertEquals("[]", serverFavorites());
        assertEquals(0, DatabaseHelper.getInstance(activity).countFavorites());
        assertEquals("false", channelFavorite("102"));
        pullToRefresh(R.id.swipeContainer, R.id.card_recycler_view);
        assertEquals(Collections.emptyList(), cards(R.id.card_recycler_view, R.id.tv_channel_name));
    }

    @Test
    public void leavingAListScreenEndsItsSearchPolling() throws Exception {
        showChannels();
        showFavorites();
        // Only the screen on show keeps one pending runnable of its inner classes, its search
        // poll. The screen that was left must have removed its own.
        assertEquals(0, queued(ChannelListFragment.class));
        assertEquals(1, queued(FavoritesFragment.class));
        drawer(R.id.nav_channels);
        waitFor(() -> screen() instanceof ChannelListFragment);
        assertEquals(0, queued(FavoritesFragment.class));
        assertEquals(1, queued(ChannelListFragment.class));
    }

    @Test
    public void favouritesScreenListsThemByNameAndPullToRefreshFetchesThemAgain() throws Exception {
        showChannels();
        showFavorites();
        assertEquals(Arrays.asList("Music Box"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
        // The favourites table is cleared first, so channel 102 stored afterwards proves the
        // refresh refilled it from the server.
        DatabaseHelper.getInstance(activity).recreateFavoritesTable();
        pullToRefresh(R.id.swipeContainer, R.id.card_recycler_view);
        List<FavoriteChannel> stored = DatabaseHelper.getInstance(activity).getAllFavorites();
        assertEquals("102", stored.get(0).getChannelId());
        assertEquals(Arrays.asList("Music Box"), cards(R.id.card_recycler_view, R.id.tv_channel_name));
    }
}
