/*
 * Checks the settings screen: every summary shows the human-readable entry name for the stored
 * value, and each change goes into the RpgPrefs file that the card form reads.
 */
package edu.pelvanix.cs123.rpgme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The default settings. */
@RunWith(RobolectricTestRunner.class)
public class EditPreferencesActivityTest {

    /** What a ListPreference or EditTextPreference does when the user picks or types a value. */
    private static void choose(Preference preference, String value) {
        // Calling the listener directly stands in for the preference dialog; the test fails with
        // an exception if a preference has no listener.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void summariesShowEntryNamesAndChangesAreStoredInRpgPrefs() {
        EditPreferencesActivity settings = Robolectric.setupActivity(EditPreferencesActivity.class);
        Preference layout = settings.findPreference("default_layout");
        Preference type = settings.findPreference("default_type");
        Preference unit = settings.findPreference("value_name");
        // Before anything is stored, the summaries show the defaults: "Old Gray", "Armor" and
        // "0.0".
        assertEquals("Old Gray", layout.getSummary());
        assertEquals("Armor", type.getSummary());
        assertEquals("0.0", unit.getSummary());

        // Layout and type are stored as list indices, so "5" shows as "Red Yellow Bubble" and "2"
        // as "Spell", while value_name is free text.
        choose(layout, "5");
        choose(type, "2");
        choose(unit, "gp");

        assertEquals("Red Yellow Bubble", layout.getSummary());
        assertEquals("Spell", type.getSummary());
        assertEquals("gp", unit.getSummary());
        SharedPreferences prefs = settings.getSharedPreferences("RpgPrefs", Context.MODE_PRIVATE);
        assertEquals("5", prefs.getString("default_layout", null));
        assertEquals("2", prefs.getString("default_type", null));
        assertEquals("gp", prefs.getString("value_name", null));
    }
}
