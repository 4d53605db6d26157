package com.evvodex.slidein.capture

import android.graphics.Bitmap

/**
 * Callback for a captured bitmap, null when nothing was captured
 */
interface BitmapHandler {
    fun onBitmap(bitmap: Bitmap?)
}
