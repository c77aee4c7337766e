package com.beldabex.bigbellytelefon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the driver's phone number (prefTelefon), read at login, and the PIN
 * (prefCodPin), read by SecondaryActivity. Both live in the default SharedPreferences.
 */
public class SetariActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setari);
    }
}
