/*
 * Test scaffolding that takes the system's place for the wallpaper and the launcher. FrameHolder
 * is a surface backed by a bitmap that counts posted frames, and WallpaperHost wires a real engine
 * to it by reflection. Tests build a host, call engine callbacks, then wait with drawn or
 * idleUntil and read frame, posted or notifications.
 */
package ru.zallano.satellitewallpaper

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.ViewGroup
import android.widget.Button
import com.android.internal.view.BaseSurfaceHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sun.misc.Unsafe

/** A surface whose canvas draws into frame. */
class FrameHolder(width: Int, height: Int) : BaseSurfaceHolder() {
    val frame: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    var posted = 0
    /**
     * When ready is set to false, lockCanvas gives null, so a test can check that the engine keeps
     * working without posting frames.
     */
    var ready = true
    /**
     * Every lock wraps the same bitmap, so later frames paint over earlier ones.
     */
    override fun lockCanvas() = if (ready) Canvas(frame) else null
    override fun unlockCanvasAndPost(canvas: Canvas) { posted++ }
    override fun onUpdateSurface() {}
    override fun onRelayoutContainer() {}
    override fun onAllowLockCanvas() = true
    override fun isCreating() = false
    override fun setKeepScreenOn(screenOn: Boolean) {}
}

/**
 * Plays the wallpaper system's part, which Robolectric does not: creates the service and its
 * engine, gives the engine its desired size and a surface, and creates the engine on it.
 */
class WallpaperHost(serviceClass: Class<out WallpaperService>, desiredWidth: Int = 640, desiredHeight: Int = 470) {
    val service: WallpaperService = Robolectric.setupService(serviceClass)
    val engine: WallpaperService.Engine = service.onCreateEngine()
    val holder = service.resources.displayMetrics.let { FrameHolder(it.widthPixels, it.heightPixels) }

    init {
        val engineClass = WallpaperService.Engine::class.java
        // allocateInstance builds the engine's wrapper without running any constructor, so only
        // the two size fields set below hold values.
        val unsafe = ReflectionHelpers.getStaticField<Unsafe>(Unsafe::class.java, "theUnsafe")
        val wrapper = unsafe.allocateInstance(engineClass.getDeclaredField("mIWallpaperEngine").type)
        ReflectionHelpers.setField(wrapper, "mReqWidth", desiredWidth)
        ReflectionHelpers.setField(wrapper, "mReqHeight", desiredHeight)
        ReflectionHelpers.setField(engineClass, engine, "mIWallpaperEngine", wrapper)
        // The engine's getSurfaceHolder returns this field, so its drawing lands in FrameHolder.
        ReflectionHelpers.setField(engineClass, engine, "mSurfaceHolder", holder)
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
    }

    fun drawn() = idleUntil { holder.posted > 0 }

    /**
     * The list is read anew on each access; a notification with no text shows up as the string
     * "null".
     */
    val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}

fun openLauncher(): SetWallpaperActivity = Robolectric.buildActivity(SetWallpaperActivity::class.java).setup().get()

fun SetWallpaperActivity.button() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Button

/** Idles the main looper until condition holds or five seconds pass. */
fun idleUntil(condition: () -> Boolean): Boolean {
    // Sleeping between idles gives background threads and the server time to answer; 500 rounds of
    // 10 ms make up the five seconds.
    repeat(500) {
        if (condition()) return true
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return condition()
}
