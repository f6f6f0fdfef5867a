package com.belvidor.focusme.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belvidor.focusme.R;

/**
 * The reminder settings that ServiceMain reads from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Builds the screen from R.xml.settings; PreferenceActivity keeps each value in the
        // default SharedPreferences.
        addPreferencesFromResource(R.xml.settings);
    }
}
