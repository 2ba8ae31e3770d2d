package com.braravia.tv.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.braravia.tv.R;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On handset devices, settings are presented as a single
 * list. On tablets, settings are split by category, with category headers shown
 * to the left of the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sSummaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Every value is turned into a string first, so this listener cannot accept a null
            // value.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // A value missing from the entry values gives -1, and the summary is then cleared
                // instead of indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; this listener never rejects a change.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // screenLayout packs several fields into one int, so only the size bits are kept before
        // comparing against XLARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar(){

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Only the Up button depends on the action bar, so an activity without one still opens.
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sSummaryUpdater
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sSummaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        sSummaryUpdater.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be attached by name; any other name is refused. A
        // new PreferenceFragment subclass must be added here, or loading it will fail.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Headers sit beside the settings only on extra-large screens; every smaller screen gets a
        // single list.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<Header> target) {
        // Every fragment named in pref_headers must also pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupActionBar runs after super.onCreate, which has already called the delegate, so the
        // support action bar is requested only once the activity is set up.
        super.onCreate(savedInstanceState);
        setupActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // Up in the action bar simply closes this screen and returns to whichever one opened it.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Without this the fragment's onOptionsItemSelected is never called.
            setHasOptionsMenu(true);

            // Each key must exist in pref_general; a missing key gives a null preference and the
            // binding call throws. Each value must also be stored as a string, since the binding
            // reads it with getString.
            bindPreferenceSummaryToValue(findPreference("general_resolution"));
            bindPreferenceSummaryToValue(findPreference("general_density"));
            bindPreferenceSummaryToValue(findPreference("general_app_version"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from this fragment opens a new SettingsActivity rather than finishing the
                // current one.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }
    }
}
