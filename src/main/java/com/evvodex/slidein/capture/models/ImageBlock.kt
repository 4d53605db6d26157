/*
 * Holds one rectangular block of a captured image, with its size, its offset inside the full
 * image, orientation and keyboard state, tagged with a session id. The data class equality is
 * overridden so the byte array is compared and hashed by content rather than by reference. This
 * keeps equals and hashCode consistent when blocks are used in sets or as map keys.
 */
package com.evvodex.slidein.capture.models

/**
 * Block width and height default to 192, while the offsets and total image size default to 0
 * unless the caller sets them.
 */
data class ImageBlock (
        var sessionId: Int = 0,
        var width: Short = 192,
        var height: Short = 192,
        var x: Short = 0,
        var y: Short = 0,
        var totalImageWidth: Short = 0,
        var totalImageHeight: Short = 0,
        var portrait: Boolean = false,
        var imageData: ByteArray = ByteArray(0),
        var keyboardShowing: Boolean = false
) {
    // Compares the image bytes by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageBlock

        if (sessionId != other.sessionId) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (totalImageWidth != other.totalImageWidth) return false
        if (totalImageHeight != other.totalImageHeight) return false
        if (portrait != other.portrait) return false
        if (!imageData.contentEquals(other.imageData)) return false
        return keyboardShowing == other.keyboardShowing
    }

    /**
     * Folds each field with the multiplier 31, in the same order as equals; Short fields widen to
     * Int, and contentHashCode makes equal byte contents hash alike.
     */
    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + x
        result = 31 * result + y
        result = 31 * result + totalImageWidth
        result = 31 * result + totalImageHeight
        result = 31 * result + portrait.hashCode()
        result = 31 * result + imageData.contentHashCode()
        result = 31 * result + keyboardShowing.hashCode()
        return result
    }
}
