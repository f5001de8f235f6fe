package ru.zallano.satellitewallpaper.api

import android.content.Context
import android.graphics.Bitmap
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley

/**
 * Has the same shape as the function from getLatestImageZallanoFunction, so either can be used as
 * the image source.
 */
fun getLatestElectroImage(
    context: Context,
    onSuccess: (Bitmap) -> Unit,
    onError: (String) -> Unit
) = getWallpaperFromElectroApi(context, "60", onSuccess, onError)

private var queue: RequestQueue? = null

/** One queue for every request, so its threads start only once. */
internal fun requestQueue(context: Context) = queue ?: Volley.newRequestQueue(context).also { queue = it }

fun getWallpaperFromElectroApi(
    context: Context,
    slider: String,
    onSuccess: (Bitmap) -> Unit,
    onError: (String) -> Unit
) {
    requestQueue(context).add(object : ImageRequestPost(
        System.getProperty("electro.url", "http://electro.ntsomz.ru/electro/download"),
        Response.Listener { onSuccess(it) },
        0, 0, null, null,
        Response.ErrorListener { onError(it.toString()) }) {
        // Sent as a form field in the POST body.
        override fun getParams() = mutableMapOf("slider" to slider)
        override fun getBodyContentType() = "application/x-www-form-urlencoded; charset=UTF-8;"
    })
}
