/*
 * Sends local touch and key input over UDP on a fixed port, tagged with the current session id.
 * startSession opens a UDPClient and stopSession closes it. Each send builds a packet with a
 * one-byte type tag (1 for motion, 2 for key) followed by the serialized event. The packet is then
 * handed to a new thread, so the UDP send never runs on the caller's thread.
 */
package com.evvodex.slidein.simulation

import android.content.Context
import android.view.MotionEvent

import com.evvodex.slidein.UDP.UDPClient
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.simulation.models.KeyInputEvent
import com.evvodex.slidein.simulation.models.MotionInputEvent

class InputBroadcaster(private val context: Context, var session: Session?){
    /**
     * Null until startSession runs, and again after stopSession; sends made while it is null are
     * skipped.
     */
    private var client: UDPClient? = null
    /**
     * Guards replacing and closing the client; the send threads read client without taking it.
     */
    private val lock = Any()

    companion object {
        const val BROADCAST_PORT = 51102
    }

    fun startSession(){
        // Closes any client already open, so calling startSession twice leaves only one open.
        stopSession()

        synchronized(lock){
            client = UDPClient(context, BROADCAST_PORT)
        }
    }

    fun stopSession(){
        synchronized(lock){
            client?.close()
            client = null
        }
    }

    fun sendTouchEvent(motionEvent: MotionEvent){
        // With no session attached, the event is dropped and nothing is sent.
        val session = session ?: return

        val motionInputEvent = MotionInputEvent()
        motionInputEvent.setMotionEvent(motionEvent)
        motionInputEvent.sessionId = session.sessionId

        val serialized = Serializer.serialize(motionInputEvent)
        val newBytes = ByteArray(1 + serialized.size)
        // Tag 1 tells InputListener to decode the rest as a MotionInputEvent.
        newBytes[0] = 1
        System.arraycopy(serialized, 0, newBytes, 1, serialized.size)
        Thread {
            client?.sendData(newBytes)
        }.start()
    }

    fun sendKeyEvent(keyCode: Int){
        val session = session ?: return

        val keyInputEvent = KeyInputEvent()
        keyInputEvent.sessionId = session.sessionId
        keyInputEvent.keyCode = keyCode

        val serialized = Serializer.serialize(keyInputEvent)
        val newBytes = ByteArray(1 + serialized.size)
        // Tag 2 tells InputListener to decode the rest as a KeyInputEvent.
        newBytes[0] = 2
        System.arraycopy(serialized, 0, newBytes, 1, serialized.size)

        Thread {
            client?.sendData(newBytes)
        }.start()
    }
}
