package com.evvodex.slidein.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ImageCompression {

    //compresses image using jpeg
    fun compressImage(bitmap:Bitmap):ByteArray{
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 15, stream)
        return stream.toByteArray()
    }

    //converts a jpeg byte array into a bitmap
    fun decompressImage(image:ByteArray):Bitmap{
        return BitmapFactory.decodeByteArray(image, 0, image.size)
    }

}
