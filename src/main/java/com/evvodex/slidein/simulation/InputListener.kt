/*
 * Receives UDP packets on the broadcaster's port and turns matching ones back into input
 * callbacks. The first byte picks the event type and the remaining bytes are deserialized. Packets
 * for another session, or ones that fail to deserialize, are dropped. Accepted events are posted
 * to the main looper, where they reach the InputHandler. start and stop only forward to the
 * UDPListener.
 */
package com.evvodex.slidein.simulation

import android.os.Handler
import android.os.Looper

import com.evvodex.slidein.UDP.PacketReceivedHandler
import com.evvodex.slidein.UDP.UDPListener
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.simulation.models.KeyInputEvent
import com.evvodex.slidein.simulation.models.MotionInputEvent

class InputListener(private val inputHandler: InputHandler, private var session: Session): PacketReceivedHandler {
    private val listener: UDPListener
    private val handler: Handler

    init {
        listener = UDPListener(InputBroadcaster.BROADCAST_PORT, this)
        // Main-thread handler, so InputHandler callbacks never run on the listener's receive
        // thread.
        handler = Handler(Looper.getMainLooper())
    }

    fun start(){
        listener.startSession()
    }

    fun stop(){
        listener.stopSession()
    }

    override fun onPacketReceived(data: ByteArray) {
        // An empty packet carries no type tag and is ignored.
        if(data.isEmpty()){
            return
        }

        // Strips the tag byte; a one-byte packet leaves an empty payload for the serializer.
        val slicedData = ByteArray(data.size - 1)
        System.arraycopy(data, 1, slicedData, 0, slicedData.size)

        // compareTo(1) == 0 means the tag byte equals 1, which is a motion event. Any tag other
        // than 1 or 2 is silently ignored.
        if(data[0].compareTo(1) == 0){
            val motionEvent = Serializer.deserialize(slicedData, MotionInputEvent::class.java) ?: return
            // Only events whose sessionId equals this listener's session are delivered.
            if(motionEvent.sessionId != session.sessionId){
                return
            }

            handler.post {
                inputHandler.onTouch(motionEvent.getMotionEvent())
            }
        }
        else if(data[0].compareTo(2) == 0){
            val keyEvent = Serializer.deserialize(slicedData, KeyInputEvent::class.java) ?: return
            if(keyEvent.sessionId != session.sessionId){
                return
            }

            handler.post {
                inputHandler.onKeyPress(keyEvent.keyCode)
            }
        }
    }
}
