/*
 * Turns a view's drawing cache into a bitmap at half its width and height, for example 1080 by
 * 2340 into 540 by 1170. Also copies a bitmap's raw pixels into a byte array.
 */
package com.evvodex.slidein.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import java.nio.ByteBuffer

object ScreenCapture {

    private const val scale = 2

    fun captureScreen(activity: Activity): Bitmap {
        return captureScreen(activity.window.decorView.rootView)
    }

    fun getBytes(b: Bitmap):ByteArray{
        val buffer = ByteBuffer.allocate(b.byteCount)
        b.copyPixelsToBuffer(buffer)
        return buffer.array()
    }

    fun captureScreen(view: View): Bitmap {
        view.isDrawingCacheEnabled = true
        val bitmap =
            Bitmap.createBitmap(view.drawingCache)
        // The cache is copied by createBitmap before drawing cache is turned off again.
        view.isDrawingCacheEnabled = false

        //scale down by a factor of 2
        return Bitmap.createScaledBitmap(bitmap, bitmap.width / scale, bitmap.height / scale, false)
    }

}
