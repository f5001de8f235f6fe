/*
 * Makes Volley fetch images with POST instead of GET; decoding, scaling and delivery to the
 * listeners stay with ImageRequest.
 */
package ru.zallano.satellitewallpaper.api

import android.graphics.Bitmap
import android.widget.ImageView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest

/**
 * An ImageRequest sent as a POST, so that getParams() goes into the body.
 */
open class ImageRequestPost(
    url: String,
    listener: Response.Listener<Bitmap>,
    maxWidth: Int,
    maxHeight: Int,
    scaleType: ImageView.ScaleType?,
    decodeConfig: Bitmap.Config?,
    errorListener: Response.ErrorListener
) : ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener) {
    /**
     * Volley asks each request for its method when it sends it, so this override alone changes the
     * verb.
     */
    override fun getMethod() = Request.Method.POST
}
