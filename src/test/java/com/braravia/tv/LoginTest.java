package com.braravia.tv;

import static org.junit.Assert.assertEquals;

import com.braravia.tv.packages.PackagesFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class LoginTest extends AppHarness {
    @Test
    public void loginShowsPackagesActiveAndNotActive() {
        start();
        login(EMAIL, PASSWORD);
        waitFor(() -> screen() instanceof PackagesFragment
                && cards(R.id.package_card_recycler_view_active, R.id.package_name).size() == 1);
        assertEquals(Arrays.asList("Live TV"), cards(R.id.package_card_recycler_view_active, R.id.package_name));
        assertEquals(Arrays.asList("2099/12/31"), cards(R.id.package_card_recycler_view_active, R.id.package_expiry));
        assertEquals(Arrays.asList("Sports Plus", "Movies"), cards(R.id.package_card_recycler_view_not_active, R.id.package_name));
    }
}
