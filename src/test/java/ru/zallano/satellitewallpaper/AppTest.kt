/*
 * Robolectric tests of what a user meets first: the defaults stored on launch, the crash-report
 * endpoint, one analytics screen view, the preview button's intent for the live-wallpaper picker,
 * the offline dialog that leads to wireless settings, and the four settings in order. Each
 * activity is built with setup, so it is already resumed before any check runs. Analytics hits are
 * read from the stub Tracker, which keeps them in sentHits.
 */
package ru.zallano.satellitewallpaper

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import org.acra.ACRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @Test
    fun appStartsAndLauncherOpensWithDefaultsAndScreenView() {
        val activity = openLauncher()

        assertEquals("https://reports.example/api/v1/report", ACRA.getConfig().formUri())
        // The maps must be equal, so launching must store exactly these four defaults and no other
        // key.
        assertEquals(mapOf("pref_update_interval" to "30", "pref_notify_allow" to false, "pref_image_source" to "1",
                "pref_image_mode" to "1"), PreferenceManager.getDefaultSharedPreferences(activity).all)
        assertEquals("Preview wallpaper", activity.button().text)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // The stub Tracker adds "&cd" from the last screen name set, so this shows one hit was
        // sent after that name was set.
        val hits = (activity.application as WallpaperApplication).getDefaultTracker()!!.sentHits
        assertEquals(listOf(mapOf("&t" to "screenview", "&cd" to "Set wallpaper")), hits)
    }

    @Test
    fun previewOpensTheLiveWallpaperPickerOnThisService() {
        val activity = openLauncher()
        activity.button().performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(ComponentName(activity, MyWallpaperService::class.java),
                intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun offlineShowsNetworkSettingsDialogAndStillTheButton() {
        // This runs before launch, so the activity starts with no active network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = openLauncher()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Network settings", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A dialog button's listener is reached through a message on the main looper, so the
        // looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals("Preview wallpaper", activity.button().text)
    }

    @Test
    fun settingsShowTheFourPreferences() {
        val activity = Robolectric.buildActivity(MyPreferencesActivity::class.java).setup().get()

        val screen = activity.preferenceScreen
        // The keys are compared as a list, so they must appear on the screen in exactly this
        // order.
        assertEquals(listOf("pref_update_interval", "pref_notify_allow", "pref_image_source", "pref_image_mode"),
                (0 until screen.preferenceCount).map { screen.getPreference(it).key })
    }
}
