/*
 * Announces this device as a session. It builds one Session from device details and sends an
 * intent carrying that Session's serialized bytes. It then sends the Session over UDP on
 * BROADCAST_PORT every 500 ms. The Session is created once per instance and reused on later
 * starts, while stopSession cancels the heartbeat and closes the client.
 */
package com.evvodex.slidein.sessions

import android.content.Context
import android.content.Intent
import com.evvodex.slidein.UDP.UDPClient
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.EventKeys
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.util.DeviceUtil
import java.util.Timer
import java.util.TimerTask

class SessionBroadcaster(private val context: Context) {
    private var client: UDPClient? = null
    var session: Session? = null
        private set
    private var timer: Timer? = null
    private val lock: Any = Any()
    companion object{
        const val BROADCAST_PORT = 51100

        fun generateSessionId(context: Context) : Int{
            val deviceId = DeviceUtil.getDeviceId(context)
            // The same device id always yields the same session id; different ids can still
            // collide, because the hash is only 32 bits.
            return deviceId.hashCode()
        }
    }
    private fun heartBeat(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                // Reads the property once into a local, so the null check and the send use the
                // same value.
                val session = this@SessionBroadcaster.session
                if(session != null){
                    client?.sendData(session)
                }
            }
        }
    }
    fun startSession(){
        // A restart stops the old timer and client but keeps the existing session, so the block
        // below is skipped.
        if(session != null){
            stopSession()
        }
        synchronized(lock){
            client = UDPClient(context, BROADCAST_PORT)
            if(session == null){
                val session = Session(generateSessionId(context), DeviceUtil.getDeviceAndOwnerName(context), DeviceUtil.isTablet(context))
                val bytes = Serializer.serialize(session)
                this.session = session
                val sessionStartedIntent = Intent(EventKeys.SESSION_STARTED)
                sessionStartedIntent.putExtra("session", bytes)
                context.sendBroadcast(sessionStartedIntent)
            }
            timer = Timer()
            // The first heartbeat is sent immediately and then every 500 ms, giving ten sends
            // within the monitor's 5-second timeout.
            timer?.schedule(heartBeat(), 0, 500)
        }
    }
    fun stopSession(){
        timer?.cancel()
        synchronized(lock){
            client?.close()
        }
    }
}
