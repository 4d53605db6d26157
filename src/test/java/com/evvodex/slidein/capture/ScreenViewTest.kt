/*
 * Cuts a drawn screen into tiles with ImagePacketizer and feeds the serialized tiles to an
 * ImageReceiver. It checks the tile layout, that tiles from another session are ignored, that the
 * rebuilt frame is twice the size, and its colours. NATIVE graphics mode gives Bitmap drawing and
 * getPixel real pixels, which the colour checks need.
 */
package com.evvodex.slidein.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 5: the captured screen cut into tiles and rebuilt at twice the size by its session's receiver. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A screen whose four 512 px tiles are red, green, blue and white. */
    private fun screen(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE).forEachIndexed { i, colour ->
            paint.color = colour
            // i % 2 picks the column and i / 2 the row. For i = 3 the rectangle runs from (512,
            // 512) to (width, height).
            canvas.drawRect(512f * (i % 2), 512f * (i / 2), if (i % 2 == 0) 512f else width.toFloat(),
                if (i < 2) 512f else height.toFloat(), paint)
        }
        return bitmap
    }

    /**
     * Compares the red, green and blue bytes within 60 each and ignores alpha. This leaves room
     * for how tiles are encoded and scaled.
     */
    private fun assertColour(expected: Int, actual: Int) {
        for (shift in listOf(16, 8, 0)) {
            assertEquals(((expected shr shift) and 0xff).toDouble(), ((actual shr shift) and 0xff).toDouble(), 60.0)
        }
    }

    @Test
    fun tilesOfItsSessionRebuildTheScreenAtTwiceTheSize() {
        // A 600×700 screen splits into 512 px tiles from the top-left, so the edge tiles hold the
        // remainder: 600 − 512 = 88 wide and 700 − 512 = 188 high.
        val blocks = ImagePacketizer.generateImageBlocks(context, 7, screen(600, 700))
        assertEquals(
            listOf(listOf(0, 0, 512, 512), listOf(512, 0, 88, 512), listOf(0, 512, 512, 188), listOf(512, 512, 88, 188)),
            blocks.map { listOf(it.x.toInt(), it.y.toInt(), it.width.toInt(), it.height.toInt()) })
        // Every tile carries its session id and the full screen size, which the receiver uses to
        // size the frame.
        blocks.forEach { assertEquals(listOf(7, 600, 700), listOf(it.sessionId, it.totalImageWidth.toInt(), it.totalImageHeight.toInt())) }

        // The receiver is bound to session 7, so the session 8 tiles below must leave it without a
        // frame.
        val receiver = ImageReceiver(Session(7))
        ImagePacketizer.generateImageBlocks(context, 8, screen(600, 700)).forEach {
            receiver.onPacketReceived(Serializer.serialize(it))
        }
        assertNull(receiver.image)

        blocks.forEach { receiver.onPacketReceived(Serializer.serialize(it)) }
        val frame = receiver.image!!
        // The frame is twice 600×700. Pixel (1100, 500) maps back to (550, 250) in the green tile,
        // and (500, 1300) maps to (250, 650) in the blue tile.
        assertEquals(listOf(1200, 1400), listOf(frame.width, frame.height))
        assertColour(Color.RED, frame.getPixel(500, 500))
        assertColour(Color.GREEN, frame.getPixel(1100, 500))
        assertColour(Color.BLUE, frame.getPixel(500, 1300))
        assertColour(Color.WHITE, frame.getPixel(1100, 1300))

        // A later, smaller screen fits in one tile and resizes the frame to 600×400. Pixel (300,
        // 200) maps back to (150, 100), which is red.
        ImagePacketizer.generateImageBlocks(context, 7, screen(300, 200)).forEach {
            receiver.onPacketReceived(Serializer.serialize(it))
        }
        assertEquals(listOf(600, 400), listOf(receiver.image!!.width, receiver.image!!.height))
        assertColour(Color.RED, receiver.image!!.getPixel(300, 200))
    }
}
