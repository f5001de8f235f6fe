/*
 * Runs a live wallpaper that fetches an image from a source picked in shared preferences, scales
 * it, and draws it vertically centred on the surface, moving it sideways as the launcher scrolls.
 * The engine starts a fetch when the surface is created, when a redraw is requested, when the
 * wallpaper becomes visible, when connectivity changes, and on any preference change. Only the
 * redraw, visibility and connectivity triggers wait for the configured interval since the last
 * success. A failed fetch posts a retry to the handler after five minutes. Optional notifications
 * report the time of each success or error.
 */
package ru.zallano.satellitewallpaper

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Handler
import android.preference.PreferenceManager
import android.service.wallpaper.WallpaperService
import android.support.v4.app.NotificationCompat
import android.util.DisplayMetrics
import android.util.Log
import android.view.SurfaceHolder

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.windowManager

import ru.zallano.satellitewallpaper.api.getLatestElectroImage
import ru.zallano.satellitewallpaper.api.getLatestImageZallanoFunction
import ru.zallano.satellitewallpaper.utils.LOG_TAG
import ru.zallano.satellitewallpaper.utils.PreferencesNames
import ru.zallano.satellitewallpaper.utils.isNetworkAvailable
import ru.zallano.satellitewallpaper.utils.scaleDown

class MyWallpaperService : WallpaperService() {
    override fun onCreateEngine(): WallpaperService.Engine {
        return MyWallpaperEngine()
    }

    /**
     * Tapping the notification opens MyPreferencesActivity as a launcher entry. The fixed id 1000
     * means each new notice replaces the previous one instead of stacking.
     */
    private fun sendNotification(title: String, text: String) {
        val intent = Intent(this, MyPreferencesActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)

        }
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .build()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1000, notification)
    }

    /**
     * The message is the updated_at string with the current time appended in the locale's short
     * time format.
     */
    internal fun notifyLastUpdate() {
        val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
        val title = getString(R.string.app_name)
        val text = getString(R.string.updated_at) + timeFormat.format(Date())
        sendNotification(title, text)
    }

    /**
     * This uses the same notification id as notifyLastUpdate, so an error notice replaces the last
     * success notice.
     */
    internal fun notifyLastError() {
        val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
        val title = getString(R.string.app_name)
        val text = getString(R.string.error_at) + timeFormat.format(Date())
        sendNotification(title, text)
    }

    inner class MyWallpaperEngine : WallpaperService.Engine() {
        /**
         * Holds the last scaled bitmap. It stays null until the first successful fetch, and
         * drawImage does nothing while it is null.
         */
        var lastImage: Bitmap? = null
        /**
         * Starting at zero makes the first isUpdateNeed check pass, because the current time minus
         * zero exceeds any interval.
         */
        var lastUpdatedAt: Long = 0
        private var pixelOffset: Int = 0
        val handler = Handler()
        /**
         * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
         */
        val onErrorInterval = 5 * 60 * 1000L
        private var displayMetrics = DisplayMetrics()

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            registerReceiver(broadCastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            PreferenceManager.getDefaultSharedPreferences(applicationContext).registerOnSharedPreferenceChangeListener(preferencesChangeListener)
            // Screen metrics are read once here. They drive horizontal alignment, vertical
            // centring and the mode "2" target size.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        override fun onDestroy() {
            super.onDestroy()
            unregisterReceiver(broadCastReceiver)
            PreferenceManager.getDefaultSharedPreferences(applicationContext).unregisterOnSharedPreferenceChangeListener(preferencesChangeListener)
            // Drops any pending retry so it cannot run after the engine is destroyed.
            handler.removeCallbacksAndMessages(null)
        }

        private val broadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // When the network returns, an update runs subject to the interval. When it is
                // lost, pending retries are cancelled.
                if (isNetworkAvailable(this@MyWallpaperService)) {
                    updateIfAvailableAndNeed(surfaceHolder)
                } else {
                    handler.removeCallbacksAndMessages(null)
                }
            }
        }

        private val preferencesChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
                // Any key change forces a fetch and skips the interval check.
                surfaceHolder?.let {
                    updateWallpaper(it)
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            super.onSurfaceCreated(holder)
            // Surface creation fetches unconditionally and ignores the interval.
            holder?.let { updateWallpaper(it) }
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder?) {
            super.onSurfaceRedrawNeeded(holder)
            updateIfAvailableAndNeed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                updateIfAvailableAndNeed(surfaceHolder)
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            // Only the horizontal offset is kept. The cached image is redrawn without fetching.
            pixelOffset = xPixelOffset
            surfaceHolder?.let {
                if (lastImage != null) drawImage(it)
            }
        }

        internal fun updateIfAvailableAndNeed(holder: SurfaceHolder?) {
            if (isUpdateNeed() && isNetworkAvailable(this@MyWallpaperService) && holder != null) {
                updateWallpaper(holder)
            }
        }

        private fun isUpdateNeed(): Boolean {
            return System.currentTimeMillis() - lastUpdatedAt >= getUpdateIntervalInMills()
        }

        private fun getUpdateIntervalInMills(): Long {
            // The interval is stored as a string of minutes, defaulting to "30".
            val interval = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PreferencesNames.UPDATE_INTERVAL.pref_name, "30") as String
            // For example, "15" gives 15 × 60 × 1000 = 900000 ms. A non-numeric value falls back
            // to 1800000 ms.
            return interval.toLongOrNull()?.let { it * 60 * 1000 } ?: (30 * 60 * 1000L)
        }

        internal fun updateWallpaper(holder: SurfaceHolder) {
            // The success callback scales, draws, stamps the time and optionally notifies. Because
            // lastUpdatedAt changes only on success, a failure leaves isUpdateNeed true.
            getUpdateFunction(getImageSource()).invoke(applicationContext, {
                lastImage = it.scaleDown(getSizeDependsMode(getImageMode()), false)
                drawImage(holder)
                lastUpdatedAt = System.currentTimeMillis()
                if (isNotifyAllow()) notifyLastUpdate()
            }, {
                Log.d(LOG_TAG, it)
                // The retry calls updateWallpaper directly with the same holder, so it bypasses
                // the interval and network checks.
                handler.postDelayed({ updateWallpaper(holder) }, onErrorInterval)
                if (isNotifyAllow()) notifyLastError()
            })
        }

        internal fun drawImage(holder: SurfaceHolder) {
            lastImage?.let {
                val width = displayMetrics.widthPixels.toFloat()
                val right = (it.width + pixelOffset).toFloat()
                // Take a width of 1080, an image 2000 wide and an offset of -500: right is 1500,
                // so left is -500. With an offset of -1500, right is 500, which is under 1080, so
                // left is -1500 + 580 = -920. This pins the image's right edge to the screen's
                // right edge.
                val left = if (right < width) pixelOffset + (width - right) else pixelOffset.toFloat()
                // Uses integer division. For example, a height of 1920 with an image 1080 high
                // gives 960 - 540 = 420. The result is negative when the image is taller than the
                // screen.
                val top = (displayMetrics.heightPixels / 2) - (it.height / 2)
                // lockCanvas can return null when the surface is not ready. In that case the frame
                // is skipped and the canvas is never unlocked.
                val canvas = holder.lockCanvas() ?: return
                // Clearing to transparent keeps the previous frame from showing where the image
                // does not cover.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas.translate(left, 0f)
                canvas.drawBitmap(it, 0f, top.toFloat(), null)
                holder.unlockCanvasAndPost(canvas)
            }
        }

        internal fun isNotifyAllow(): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(PreferencesNames.NOTIFY_ALLOW.pref_name, false)
        }

        /**
         * Preference values "1", "2" and "3" each pick a named file for
         * getLatestImageZallanoFunction. Any other value uses getLatestElectroImage.
         */
        private fun getUpdateFunction(imageSource: String): (Context, (Bitmap) -> Unit, (String) -> Unit) -> Unit {
            return when (imageSource) {
                "1" -> getLatestImageZallanoFunction("electro_l.jpg")
                "2" -> getLatestImageZallanoFunction("out.png")
                "3" -> getLatestImageZallanoFunction("nasa.jpg")
                else -> ::getLatestElectroImage
            }
        }

        private fun getImageSource(): String {
            return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PreferencesNames.IMAGE_SOURCE.pref_name, "1") as String
        }

        internal fun getImageMode(): String {
            return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PreferencesNames.IMAGE_MODE.pref_name, "1") as String
        }

        /**
         * Mode "1" and any unknown mode use the smaller of the desired minimum height and width.
         * Mode "2" uses the screen width. The result is the target size passed to scaleDown.
         */
        internal fun getSizeDependsMode(mode: String): Float {
            return when (mode) {
                "1" -> Math.min(desiredMinimumHeight.toFloat(), desiredMinimumWidth.toFloat())
                "2" -> displayMetrics.widthPixels.toFloat()
                else -> Math.min(desiredMinimumHeight.toFloat(), desiredMinimumWidth.toFloat())
            }
        }
    }
}
