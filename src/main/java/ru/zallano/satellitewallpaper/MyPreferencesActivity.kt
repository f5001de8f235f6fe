/*
 * Shows a settings screen whose preferences all come from the pref XML resource, added in onCreate
 * once super.onCreate has run.
 */
package ru.zallano.satellitewallpaper

import android.os.Bundle
import android.preference.PreferenceActivity

class MyPreferencesActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.pref)
    }
}
