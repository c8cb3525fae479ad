/*
 * Keeps each bound preference's summary matching its value; FluxActivity attaches it and also
 * calls it once at bind time with the stored string.
 */
package com.fentarel.flux;

import android.preference.ListPreference;
import android.preference.Preference;

final class PreferenceSummaryListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        // For lists the summary becomes the display entry at the value's index, or is cleared when
        // the value isn't listed; other preferences show the raw string.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            CharSequence summary;
            if (index >= 0) {
                summary = listPreference.getEntries()[index];
            } else {
                summary = null;
            }
            preference.setSummary(summary);
            if (index > 0)
                FluxActivity.applyMatrix(FluxActivity.dimMatrix);
            else
                FluxActivity.applyMatrix(FluxActivity.identityMatrix);
        }
        else {
            preference.setSummary(stringValue);
        }
        return true;
    }
}
