/*
 * Wire form of a touch event: the session id plus a wrapped MotionEvent, rebuilt as a new
 * MotionEvent each time it is read.
 */
package com.evvodex.slidein.simulation.models

import android.view.MotionEvent

class MotionInputEvent {
    private var motionEventWrapper: MotionEventWrapper? = null
    var sessionId: Int = 0

    /**
     * Returns null when no event was set or the event set was null.
     */
    fun getMotionEvent(): MotionEvent?{
        return motionEventWrapper?.toMotionEvent()
    }

    fun setMotionEvent(motionEvent: MotionEvent?){
        motionEventWrapper = MotionEventWrapper.fromMotionEvent(motionEvent);
    }
}
