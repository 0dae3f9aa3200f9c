package com.gallalio.android.BlueSPP;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It writes the default shared preferences, which BlueSPPActivity reads when
 * it starts and again when this screen returns.
 */
public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
