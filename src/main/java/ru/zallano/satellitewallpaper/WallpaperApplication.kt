/*
 * Sets up crash reporting, leak detection and one lazily created analytics tracker for the whole
 * process. attachBaseContext runs before onCreate, so crash reporting is active before any other
 * startup code.
 */
package ru.zallano.satellitewallpaper

import android.app.Application
import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.squareup.leakcanary.LeakCanary
import org.acra.ACRA
import org.acra.config.ConfigurationBuilder

class WallpaperApplication : Application() {
    private var mTracker: Tracker? = null

    override fun onCreate() {
        super.onCreate()
        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application; returning early keeps the watcher from installing there.
        if (LeakCanary.isInAnalyzerProcess(this)) return
        LeakCanary.install(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val config = ConfigurationBuilder(this)
        config.setFormUri("https://reports.example/api/v1/report")
        ACRA.init(this, config.build())
    }

    /**
     * Synchronized so that two callers arriving at once cannot each create a tracker.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        if (mTracker == null) {
            val analytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker(R.xml.global_tracker)
        }
        return mTracker
    }
}
