package edu.pelvanix.cs123.rpgme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Contains the shared preferences. This creates the preferences page allowing
 * the user to make his/her card type, layout, and Monetary value. Added the
 * onPreferenceChange method to override the basic and simple preferences
 * activity. This modifies preference summary.
 * 
 * TODO: Modify code so that if the user enters invalid information, the user
 * cannot leave the preference page.
 * 
 */

public class EditPreferencesActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	/**
	 * Values are read from and written to the "RpgPrefs" file, so summaries and saved values come
	 * from the same store.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// bind to the summary for list preference
		String[] keys = { "default_layout", "default_type", "value_name" };
		SharedPreferences prefs;

		// Get the values from the shared preferences.
		prefs = getSharedPreferences("RpgPrefs", MODE_PRIVATE);
		Preference p;
		String s;
		for (String k : keys) {
			p = findPreference(k);
			p.setOnPreferenceChangeListener(this);
			// A missing key yields "", which setPreferenceSummary maps to a default.
			s = prefs.getString(k, "");
			setPreferenceSummary(p, s);
		}
	}

	/**
	 * Set the summary of a particular Preference.
	 * 
	 * @param p
	 *            The Preference instance
	 * @param s
	 *            The new value of the preference
	 */
	private void setPreferenceSummary(Preference p, String s) {
		// The stored value must be a decimal index within layout_types. An empty value shows entry
		// 1.
		if (p.getKey().equalsIgnoreCase("default_layout")) {
			// Convert layout type summary to String.
			String[] strLayTypes = getResources().getStringArray(
					R.array.layout_types);
			if (s == null || s.equals("")) {
				s = "1";
			}
			s = strLayTypes[Integer.parseInt(s)];
		}

		// Same rule as above, applied to card_types.
		if (p.getKey().equalsIgnoreCase("default_type")) {
			// Convert card type summary to String.
			String[] strCardTypes = getResources().getStringArray(
					R.array.card_types);
			if (s == null || s.equals("")) {
				s = "1";
			}
			s = strCardTypes[Integer.parseInt(s)];
		}

		if (p.getKey().equalsIgnoreCase("value_name")
				&& (s == null || s.equals(""))) {
			// Show a zero value when none is set
			s = "0.0";
		}
		p.setSummary(s);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * Use this method to modify the summarys for the different areas.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true also lets the preference framework store the new value.
		setPreferenceSummary(preference, newValue.toString());

		SharedPreferences prefs = getSharedPreferences("RpgPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(preference.getKey(), newValue.toString());
		editor.commit();

		return true;
	}

	/**
	 * Helper method to find index of a string within a string array
	 * 
	 * @param data
	 *            String array to look through
	 * @param value
	 *            value of the string that we are looking for
	 * @return return index within the data array where the value is
	 */
	public int getIndexOfItem(String[] data, String value) {
		// Returns the first matching index, or -1 when the value is absent.
		int index = -1;
		for (int i = 0; i < data.length; i++) {
			if (data[i].equals(value)) {
				index = i;
				break;
			}
		}
		return index;
	}
}
