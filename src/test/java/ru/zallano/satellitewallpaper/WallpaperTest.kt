/*
 * Runs the real wallpaper service against a local image server and checks fetching, scaling,
 * centring, scrolling, refetch timing, retries and notifications end to end. The companion starts
 * stubs/ImageServer.java as a child process and sets the wallpapers.url and electro.url system
 * properties to its address. It then collects every line the server prints after its first into
 * requests, which assertRequests counts. Each test writes its images into the shared folder, sets
 * preferences, builds a WallpaperHost, triggers engine callbacks and reads pixels of the frame.
 */
package ru.zallano.satellitewallpaper

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import com.android.volley.NetworkDispatcher
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import ru.zallano.satellitewallpaper.utils.LOG_TAG

/** The wallpaper against stubs/ImageServer.java, serving images that the tests make. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    companion object {
        /**
         * The folder is shared by every test in the class, so images written by one test remain
         * for the later ones.
         */
        private val folder = Files.createTempDirectory("images").toFile()
        private val requests = Collections.synchronizedList(mutableListOf<String>())
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the server take a free port, which ends the first line it prints.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ImageServer.java", "0", folder.path).start()
            val lines = server.inputStream.bufferedReader()
            val url = "http://127.0.0.1:" + lines.readLine().substringAfterLast(":")
            System.setProperty("wallpapers.url", "$url/")
            System.setProperty("electro.url", "$url/electro/download")
            // Each later line records one answered request, so requests.size counts what the
            // server handled; a daemon thread does not hold the JVM open.
            thread(isDaemon = true) { lines.forEachLine { requests.add(it) } }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Before
    fun clearRequests() = requests.clear()

    /** Writes a 300 x 200 image, its left half in one colour and its right half in another. */
    private fun image(name: String, left: Int, right: Int = left) {
        val image = BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB)
        // Columns 0 to 149 get the left colour and columns 150 to 299 get the right one.
        for (x in 0 until 300) for (y in 0 until 200) image.setRGB(x, y, if (x < 150) left else right)
        ImageIO.write(image, "png", File(folder, name).apply { parentFile.mkdirs() })
    }

    /** Waits for count requests at the server, then a little longer to see that no more come. */
    private fun assertRequests(count: Int) {
        // The result of idleUntil is ignored here; if too few requests arrive, the equality check
        // below fails.
        idleUntil { requests.size >= count }
        // About 300 ms more of idling lets any extra request show up before the exact count is
        // checked.
        repeat(30) { mainLooper.idle(); Thread.sleep(10) }
        assertEquals(count, requests.size)
    }

    private fun start() = WallpaperHost(MyWallpaperService::class.java)

    @Test
    fun newSurfaceDrawsTheChosenSourceScaledByModeAndCentred() {
        // The map keeps insertion order, so zip gives each file the colour of the source expected
        // to serve it, for example source "0" the POSTed electro/60.jpg.
        val colors = mapOf("0" to Color.RED, "1" to Color.GREEN, "2" to Color.BLUE, "3" to Color.YELLOW)
        listOf("electro/60.jpg", "electro_l.jpg", "out.png", "nasa.jpg").zip(colors.values).forEach { image(it.first, it.second) }
        // On the 320 x 470 screen, mode "1" scales to 470, the smaller desired side, and mode "2"
        // to 320, the screen width: rows 79 to 391, or 129 to 341.
        val cases = colors.map { Triple(it.key, "1", it.value) } + Triple("3", "2", Color.YELLOW)
        for ((source, mode, color) in cases) {
            preferences.edit().putString("pref_image_source", source).putString("pref_image_mode", mode).commit()
            val host = start()
            assertTrue(host.drawn())
            val column = (0 until 470).map { host.holder.frame.getPixel(10, it) }
            // For mode 1, the 300 x 200 image becomes 470 x 313, which leaves 157 spare rows, so
            // it starts at 78.5 (row 79). For mode 2 it becomes 320 x 213, which leaves 257 spare
            // rows, so it starts at 128.5 (row 129).
            assertEquals((if (mode == "1") 79..391 else 129..341).toList(), column.indices.filter { column[it] == color })
            host.engine.onDestroy()
        }
    }

    @Test
    fun scrollingRedrawsTheCachedImageAndKeepsItsRightEdgeAtTheScreenEdge() {
        // Scaled to 470 x 313: red up to column 234, blue from 235.
        image("electro_l.jpg", Color.RED, Color.BLUE)
        val host = start()
        assertTrue(host.drawn())
        val pixels = { columns: List<Int> -> columns.map { host.holder.frame.getPixel(it, 235) } }

        // An xPixels offset of -100 shifts the image left by 100, so the red/blue boundary at 235
        // falls at 135.
        host.engine.onOffsetsChanged(0.5f, 0f, 0f, 0f, -100, 0)
        assertEquals(listOf(Color.RED, Color.BLUE), pixels(listOf(134, 135)))
        // At -200 the right edge would be at 270, so the image is moved to end at 320.
        host.engine.onOffsetsChanged(1f, 0f, 0f, 0f, -200, 0)
        assertEquals(listOf(Color.RED, Color.BLUE, Color.BLUE), pixels(listOf(84, 85, 319)))
        // Scrolling redraws from the cached bitmap, so the server saw only the first fetch.
        assertRequests(1)
    }

    @Test
    fun visibilityRedrawAndConnectivityRefetchOnlyAfterTheIntervalAndPreferencesAtOnce() {
        image("electro_l.jpg", Color.RED)
        val host = start()
        val triggers = listOf({ host.engine.onVisibilityChanged(true) }, { host.engine.onSurfaceRedrawNeeded(host.holder) },
                { host.service.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) })
        assertTrue(host.drawn())
        // Right after the first fetch, none of the three triggers fetches again.
        triggers.forEach { it() }
        assertRequests(1)
        // Counts Volley NetworkDispatcher threads, so the last check shows that the later fetches
        // started no new dispatcher threads.
        val threads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val started = threads()
        for ((index, trigger) in triggers.withIndex()) {
            // Moving lastUpdatedAt back 30 minutes makes the update interval look passed, so each
            // trigger fetches once, giving requests 2, 3 and 4.
            host.engine().lastUpdatedAt -= 30 * 60 * 1000
            trigger()
            assertRequests(2 + index)
        }
        // With no canvas available nothing is drawn, yet the preference change still fetches at
        // once, giving the fifth request.
        host.holder.ready = false
        preferences.edit().putString("pref_image_mode", "2").commit()
        assertRequests(5)
        assertEquals(started, threads())
    }

    @Test
    fun failedFetchLogsRetriesAndNotifiesUntilDestroyedOrOffline() {
        // An earlier test may have left nasa.jpg in place, so it is deleted to make source "3" get
        // a 404.
        File(folder, "nasa.jpg").delete()
        preferences.edit().putString("pref_image_source", "3").putBoolean("pref_notify_allow", true).commit()
        val host = start()
        assertTrue(idleUntil { ShadowLog.getLogsForTag(LOG_TAG).size == 1 })
        assertTrue(host.notifications.single().matches(Regex("Error at \\d.*")))
        // Moving the looper's clock forward five minutes runs the scheduled retry, which is the
        // second request.
        mainLooper.idleFor(Duration.ofMinutes(5))
        assertRequests(2)

        assertTrue(idleUntil { ShadowLog.getLogsForTag(LOG_TAG).size == 2 })
        // After onDestroy no retry is pending, and neither a connectivity broadcast nor a
        // preference change fetches, so the count stays at 2.
        host.engine.onDestroy()
        assertFalse(host.engine().handler.hasMessagesOrCallbacks())
        host.service.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        preferences.edit().putString("pref_image_mode", "2").commit()
        assertRequests(2)

        // A fresh engine schedules its own retry; going offline and broadcasting removes it from
        // the handler.
        val other = start()
        assertTrue(idleUntil { other.engine().handler.hasMessagesOrCallbacks() })
        shadowOf(other.service.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        other.service.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        mainLooper.idle()
        assertFalse(other.engine().handler.hasMessagesOrCallbacks())
    }

    @Test
    fun notifiesEachUpdateWhenAllowedAndTheNotificationOpensSettings() {
        image("electro_l.jpg", Color.RED)
        preferences.edit().putBoolean("pref_notify_allow", true).commit()
        val host = start()
        assertTrue(host.drawn())
        assertTrue(host.notifications.single().matches(Regex("Updated at \\d.*")))
        val manager = host.service.getSystemService(NotificationManager::class.java)!!
        // Sending the content intent starts an activity, which is then read back from the
        // application's shadow.
        manager.activeNotifications.single().notification.contentIntent.send()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MyPreferencesActivity::class.java.name, opened.component!!.className)

        // The earlier notification is cancelled first, so an empty list shows that the redraw
        // after the change posted none.
        manager.cancelAll()
        preferences.edit().putBoolean("pref_notify_allow", false).commit()
        // The preference change brings a second posted frame.
        assertTrue(idleUntil { host.holder.posted == 2 })
        assertEquals(listOf<String>(), host.notifications)
    }

    /**
     * Casts to the app's engine so the tests can reach lastUpdatedAt and handler.
     */
    private fun WallpaperHost.engine() = engine as MyWallpaperService.MyWallpaperEngine
}
