package com.seltania.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seltania.MyApp;
import com.seltania.R;

/**
 * Notification settings. The check boxes write the notifications_* booleans into the default
 * SharedPreferences (MyApplication.sharedPrefs), where GcmIntentService reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(this);
        addPreferencesFromResource(R.xml.preferences);
    }
}
