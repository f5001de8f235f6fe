/*
 * Shows a screen with one button that opens the system live-wallpaper chooser, preset to this
 * app's wallpaper service, and records a screen view each time the screen resumes. On create it
 * loads preference defaults, warns if there is no network, builds the layout, and then fetches the
 * shared tracker from the application. The tracker is set in onCreate and read in onResume, which
 * runs afterwards, so it is normally present by then.
 */
package ru.zallano.satellitewallpaper

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import org.jetbrains.anko.button
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.verticalLayout
import ru.zallano.satellitewallpaper.utils.isNetworkAvailable

class SetWallpaperActivity : Activity() {
    private var analyticsTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With readAgain set to false, defaults from the preference XML are written only on the
        // first run and never overwrite values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false)

        // The check runs on every creation, so a recreated activity, for example after rotation,
        // shows the dialog again while still offline.
        if (!isNetworkAvailable(this)) showNetworkAlert()

        verticalLayout {
            button {
                onClick { onSetWallpaper() }
                setText(R.string.preview_wallpaper)
            }
        }

        analyticsTracker = (application as WallpaperApplication).getDefaultTracker()
    }

    private fun showNetworkAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.network_settings)

        // The dialog cannot be dismissed by back or an outside tap, so the user must choose; the
        // No button only closes it.
        builder.setMessage(R.string.enable_network)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ -> startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
                .setNegativeButton(R.string.no) { _, _ ->}

        builder.create().show()
    }

    fun onSetWallpaper() {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        // Naming this app's service makes the chooser open straight on its preview instead of the
        // full wallpaper list.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, MyWallpaperService::class.java))
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // The safe call skips the hit if the application returned no tracker.
        analyticsTracker?.let { tracker ->
            tracker.setScreenName("Set wallpaper")
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        }
    }
}
