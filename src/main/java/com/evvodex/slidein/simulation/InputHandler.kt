/*
 * Receives replayed touch and key input from InputListener on the main thread.
 */
package com.evvodex.slidein.simulation

import android.view.MotionEvent

interface InputHandler {
    fun onTouch(motionEvent: MotionEvent?)
    fun onKeyPress(keycode: Int)
}
