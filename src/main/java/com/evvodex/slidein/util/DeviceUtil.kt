/*
 * Reads device facts from Android system services: the owner's profile display name, the model
 * name, a tablet guess from the physical screen diagonal, and the ANDROID_ID setting, with no
 * shared state between methods.
 */
package com.evvodex.slidein.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

object DeviceUtil {

    fun getOwnerName(context: Context): String {
        val cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null)!!
        val count = cursor.getCount()
        val colNames = cursor.getColumnNames()
        cursor.moveToFirst()
        val position = cursor.getPosition()
        // Only a profile with exactly one row is read; any other count returns an empty string.
        if (count != 1 || position != 0) {
            cursor.close()
            return ""
        }
        // Columns are scanned for DISPLAY_NAME case-insensitively; if none matches, the empty
        // string after the loop is returned.
        for (colName in colNames!!) {
            val value = cursor.getString(cursor.getColumnIndex(colName))
            if (colName.equals(ContactsContract.Profile.DISPLAY_NAME, ignoreCase = true)) {
                cursor.close()
                return value!!
            }
        }
        cursor.close()
        return ""
    }

    fun getDeviceName(): String {
        return Build.MODEL
    }

    /**
     * Returns only the model name; the context goes unused.
     */
    fun getDeviceAndOwnerName(context: Context): String {
        return getDeviceName()
    }

    fun isTablet(context: Context): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        val x = Math.pow(
            width / dm.xdpi.toDouble(),
            2.0
        )
        val y = Math.pow(
            height / dm.ydpi.toDouble(),
            2.0
        )
        // Pixels divided by dots per inch give inches: 1080x1920 at 420 dpi is about 2.57 by 4.57
        // inches, a 5.24-inch diagonal, so not a tablet.
        val screenInches = Math.sqrt(x + y)
        // Device with screen inches greater than 5.5 is considered as Tablet
        return screenInches > 5.5
    }

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
    }

}
