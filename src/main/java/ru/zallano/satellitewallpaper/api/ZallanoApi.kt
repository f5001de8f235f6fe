/*
 * Builds an image source for one file name that downloads that file through the shared request
 * queue and passes the bitmap or the error text to the callbacks.
 */
package ru.zallano.satellitewallpaper.api

import android.content.Context
import android.graphics.Bitmap
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest

/**
 * The file name is appended directly to the base address. The base can be overridden with the
 * wallpapers.url system property.
 */
fun getLatestImageZallanoFunction(fileName: String): (Context, (Bitmap) -> Unit, (String) -> Unit) -> Unit = { context: Context, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit ->
    requestQueue(context).add(ImageRequest(
        System.getProperty("wallpapers.url", "https://wallpapers.example/") + fileName,
        Response.Listener { onSuccess(it) },
        0, 0, null, null,
        Response.ErrorListener { onError(it.toString()) }))
}
