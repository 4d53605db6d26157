/*
 * Flat, mutable copy of a MotionEvent's fields, so a touch event can be serialized and rebuilt
 * elsewhere. fromMotionEvent reads every pointer's properties and coordinates into new objects and
 * copies the scalar fields. toMotionEvent passes them back to MotionEvent.obtain.
 */
package com.evvodex.slidein.simulation.models

import android.view.MotionEvent

class MotionEventWrapper {
    /**
     * One entry per pointer; the length should equal pointerCount, because obtain reads that many
     * entries.
     */
    var pointerProperties: Array<MotionEvent.PointerProperties> = arrayOf()
    var pointerCoords: Array<MotionEvent.PointerCoords> = arrayOf()
    var downTime: Long = 0
    var eventTime: Long = 0
    var action = 0
    var pointerCount = 0
    var metaState = 0
    var buttonState = 0
    /**
     * Pins the JVM accessor names to getxPrecision/setxPrecision rather than the default
     * getXPrecision/setXPrecision; the same applies to yPrecision.
     */
    @get:JvmName("getxPrecision") @set:JvmName("setxPrecision")
    var xPrecision = 0F
    @get:JvmName("getyPrecision") @set:JvmName("setyPrecision")
    var yPrecision = 0F
    var deviceId = 0
    var edgeFlags = 0
    var source = 0
    var flags = 0

    /**
     * Leaves every field at its default: empty pointer arrays and zero values.
     */
    constructor() {}
    constructor(
        downTime: Long, eventTime: Long,
        action: Int, pointerCount: Int, pointerProperties: Array<MotionEvent.PointerProperties>,
        pointerCoords: Array<MotionEvent.PointerCoords>, metaState: Int,
        buttonState: Int, xPrecision: Float, yPrecision: Float, deviceId: Int,
        edgeFlags: Int, source: Int, flags: Int
    ) {
        this.downTime = downTime
        this.eventTime = eventTime
        this.action = action
        this.pointerCount = pointerCount
        this.pointerProperties = pointerProperties
        this.pointerCoords = pointerCoords
        this.metaState = metaState
        this.buttonState = buttonState
        this.xPrecision = xPrecision
        this.yPrecision = yPrecision
        this.deviceId = deviceId
        this.edgeFlags = edgeFlags
        this.source = source
        this.flags = flags
    }

    /**
     * Builds a new MotionEvent from the stored fields in the order MotionEvent.obtain expects. For
     * example, a wrapper holding pointerCount 2 must also hold two properties and two coords.
     */
    fun toMotionEvent(): MotionEvent {
        // A fixed device id is passed instead of the recorded one
        return MotionEvent.obtain(
            downTime, eventTime, action, pointerCount, pointerProperties,
            pointerCoords, metaState, buttonState, xPrecision, yPrecision,
            6, edgeFlags, source, flags
        )
    }

    companion object {
        fun fromMotionEvent(m: MotionEvent?): MotionEventWrapper? {
            // A null input gives a null wrapper, which MotionInputEvent stores as no event.
            return if (m != null) {
                // Sized by pointerCount; the loop fills every slot, so filterNotNull drops nothing
                // and only changes the element type to non-null.
                val pp = arrayOfNulls<MotionEvent.PointerProperties>(m.pointerCount)
                val pc = arrayOfNulls<MotionEvent.PointerCoords>(m.pointerCount)
                for (i in 0 until m.pointerCount) {
                    pp[i] = MotionEvent.PointerProperties()
                    // getPointerProperties and getPointerCoords write into the object passed in,
                    // which is why a fresh one is created for each index first.
                    m.getPointerProperties(i, pp[i])
                    pc[i] = MotionEvent.PointerCoords()
                    m.getPointerCoords(i, pc[i])
                }
                MotionEventWrapper(
                    downTime = m.downTime,
                    eventTime = m.eventTime,
                    action = m.action,
                    pointerCount = m.pointerCount,
                    pointerProperties = pp.filterNotNull().toTypedArray(),
                    pointerCoords = pc.filterNotNull().toTypedArray(),
                    metaState = m.metaState,
                    buttonState = m.buttonState,
                    xPrecision = m.xPrecision,
                    yPrecision = m.yPrecision,
                    deviceId = m.deviceId,
                    edgeFlags = m.edgeFlags,
                    source = m.source,
                    flags = m.flags
                )
            } else null
        }
    }
}
