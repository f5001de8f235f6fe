/*
 * Chains the launcher to the wallpaper in one Robolectric run. The component named in the preview
 * click's intent is loaded by its class name and handed to WallpaperHost, so the service hosted is
 * whichever one the app names. The run reports only by printing lines and saving a PNG, so it
 * fails only when a step throws.
 */
package ru.zallano.satellitewallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.service.wallpaper.WallpaperService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The start: does what a phone does with the app, prints what it shows and writes the wallpaper's frame. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        val activity = openLauncher()
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: " + shadowOf(it).title) }
        println("Screen: button " + activity.button().text)
        activity.button().performClick()
        // The !! stops the run here if the intent lacks the live-wallpaper component extra.
        val component = shadowOf(activity).nextStartedActivity
                .getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!
        @Suppress("UNCHECKED_CAST")
        val host = WallpaperHost(Class.forName(component.className) as Class<WallpaperService>)
        host.engine.onVisibilityChanged(true)
        println("Wallpaper drawn: " + host.drawn())
        host.notifications.forEach { println("Notification: $it") }
        // The frame is written even when drawn() was false; the target folder must already exist,
        // or opening the stream throws.
        File("target/wallpaper.png").outputStream().use { host.holder.frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
