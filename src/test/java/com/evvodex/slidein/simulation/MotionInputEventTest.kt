/*
 * Builds a two-pointer touch, wraps it in MotionInputEvent and sends it through Serializer both
 * ways. It checks that the action, the pointer count and every coordinate come back unchanged.
 */
package com.evvodex.slidein.simulation

import android.view.MotionEvent
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.simulation.models.MotionInputEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Remote input's event model: a touch goes through the Serializer whole. */
@RunWith(RobolectricTestRunner::class)
class MotionInputEventTest {
    @Test
    fun aTwoPointerTouchSurvivesTheSerializer() {
        // Pointer i gets id i, giving ids 0 and 1 with coordinates (10, 20) and (110, 220).
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 10f + 100 * it; y = 20f + 200 * it } }
        // POINTER_DOWN with pointer index 1 shifted into the index bits. The round trip must keep
        // the whole int, not just the masked action.
        val action = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val sent = MotionInputEvent()
        sent.setMotionEvent(MotionEvent.obtain(1, 2, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))

        val received = Serializer.deserialize(Serializer.serialize(sent), MotionInputEvent::class.java).getMotionEvent()!!
        assertEquals(action, received.action)
        assertEquals(2, received.pointerCount)
        assertEquals(listOf(10f, 20f, 110f, 220f), listOf(received.getX(0), received.getY(0), received.getX(1), received.getY(1)))
    }
}
