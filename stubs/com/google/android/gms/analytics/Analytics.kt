// Stand-in for Google Analytics, an analytics service that is not rebuilt here: it sends nothing
// and keeps the hits that it is sent, so that a run can see them.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {
    /**
     * This stub only stores configResId, while the real newTracker configures its tracker from
     * that XML resource.
     */
    fun newTracker(configResId: Int) = Tracker(configResId)

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

class Tracker(val configResId: Int) {
    private var screenName: String? = null
    val sentHits = mutableListOf<Map<String, String>>()

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    fun send(params: Map<String, String>) {
        sentHits.add(params + listOfNotNull(screenName?.let { "&cd" to it }))
    }
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
