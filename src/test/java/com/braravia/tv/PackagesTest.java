/*
 * Checks the packages screen reached by logging in through the dialog. The account has one active
 * package, Live TV, and two inactive ones, Sports Plus and Movies. Choosing an inactive package
 * stores nothing. Choosing the active one stores its id, fills its star and moves on to its four
 * channels. A pull-to-refresh refetches and stores all three packages.
 */
package com.braravia.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.braravia.tv.LiveTV.ChannelListFragment;
import com.braravia.tv.packages.PackagesFragment;
import com.braravia.tv.storage.DatabaseHelper;

import org.junit.Test;

import java.util.Arrays;

public class PackagesTest extends AppHarness {

    /**
     * Returns the resource id the card's star was created from: grey for a package not chosen,
     * filled for the chosen one.
     */
    private int star(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.package_image_view)).getDrawable()).getCreatedFromResId();
    }

    private void showPackages() {
        start();
        login(EMAIL, PASSWORD);
        // The wait also needs both inactive cards, so the list has been filled and not just the
        // screen shown.
        waitFor(() -> screen() instanceof PackagesFragment
                && cards(R.id.package_card_recycler_view_not_active, R.id.package_name).size() == 2);
    }

    @Test
    public void choosingAnActivePackageStoresItAndShowsItsChannels() {
        showPackages();
        View live = card(R.id.package_card_recycler_view_active, R.id.package_name, "Live TV");
        assertEquals(R.drawable.grey_star_100, star(live));

        card(R.id.package_card_recycler_view_not_active, R.id.package_name, "Sports Plus").findViewById(R.id.button_package).performClick();
        settle();
        // An inactive package leaves the stored package value empty.
        assertEquals("", DatabaseHelper.getInstance(activity).getGlobalValue("package"));

        live.findViewById(R.id.button_package).performClick();
        // The id is stored during the click itself, before the looper runs; the filled star
        // appears only after the idle that follows.
        assertEquals("1", DatabaseHelper.getInstance(activity).getGlobalValue("package"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.filled_star_100, star(card(R.id.package_card_recycler_view_active, R.id.package_name, "Live TV")));
        waitFor(() -> screen() instanceof ChannelListFragment
                && cards(R.id.card_recycler_view, R.id.tv_channel_name).size() == 4);
    }

    @Test
    public void pullToRefreshFetchesThePackagesAgain() throws Exception {
        showPackages();
        // Clearing the packages table first means any cards and rows after the refresh come from a
        // new fetch.
        DatabaseHelper.getInstance(activity).recreatePackagesTable();
        pullToRefresh(R.id.package_swipeContainer, R.id.package_card_recycler_view_active);
        assertEquals(Arrays.asList("Live TV"), cards(R.id.package_card_recycler_view_active, R.id.package_name));
        // countPackages counts stored rows by status, so one ACTIVE row shows the refresh stored
        // the packages again.
        assertEquals(1, DatabaseHelper.getInstance(activity).countPackages("ACTIVE"));
        assertEquals(Arrays.asList("Sports Plus", "Movies"), cards(R.id.package_card_recycler_view_not_active, R.id.package_name));
    }

    @Test
    public void channelsOrFavouritesWithNoPackageChosenShowPackages() {
        // With no login stored, no package is chosen, so both drawer items fall back to the
        // packages screen.
        start();
        drawer(R.id.nav_channels);
        assertEquals(PackagesFragment.class, screen().getClass());
        drawer(R.id.nav_favorite);
        assertEquals(PackagesFragment.class, screen().getClass());
    }
}
