/*
 * Builds the settings screen from the preferences XML resource when the activity is created.
 */
package com.valmetro.ocular;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the preferences that AppSettings reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
