/*
 * Helpers for logging, checking the network and scaling bitmaps without changing their aspect
 * ratio.
 */
package ru.zallano.satellitewallpaper.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager

const val LOG_TAG = "SatelliteWallpaper"

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network the safe call gives null, which is not true, so the device counts as
    // offline.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Scales the bitmap, keeping its aspect ratio, so that its larger side is maxImageSize.
 */
fun Bitmap.scaleDown(maxImageSize: Float, filter: Boolean): Bitmap {
    // The smaller ratio makes both sides fit: a 300 x 200 bitmap with maxImageSize 470 gives
    // min(1.567, 2.35), so the result is 470 x 313; smaller bitmaps are enlarged the same way.
    val ratio = Math.min(maxImageSize / width, maxImageSize / height)
    return Bitmap.createScaledBitmap(this, Math.round(ratio * width), Math.round(ratio * height), filter)
}
