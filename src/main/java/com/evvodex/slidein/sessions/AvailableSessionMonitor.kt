/*
 * Tracks sessions that other devices announce over UDP broadcast and reports the current set to a
 * handler. Each incoming packet is decoded into a Session and stored by id together with its
 * receive time. A timer task running every 100 ms drops any session not heard from for over 5
 * seconds. Both paths run under sessionLock and give the handler a new map of copy() results
 * rather than the live maps. startMonitoring first stops any earlier run.
 */
package com.evvodex.slidein.sessions

import android.content.Context
import com.evvodex.slidein.UDP.PacketReceivedHandler
import com.evvodex.slidein.UDP.UDPListener
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.Session
import java.util.Timer
import java.util.TimerTask

class AvailableSessionMonitor(private val context: Context, private val sessionsChangedHandler: AvailableSessionsChangedHandler ):Runnable,
    PacketReceivedHandler {
    private var timer: Timer? = null
    private var task: TimerTask? = null
    private val sessionLock = Any()
    private val broadcastListener = UDPListener(SessionBroadcaster.BROADCAST_PORT, this)
    private val sessions = hashMapOf<Int, Session>()
    /**
     * Holds System.nanoTime readings, which are meaningful only as differences between two
     * readings.
     */
    private val lastSeen = hashMapOf<Int, Long>()

    fun startMonitoring() {
        stopMonitoring()
        timer = Timer()
        val timerTask =
            object : TimerTask() {
                override fun run() {
                    synchronized(sessionLock) {
                        val now = System.nanoTime()
                        var shouldFireChanged = false
                        // Drop sessions that have not been heard from for more than 5 seconds
                        for( id in sessions.keys.toList()){
                            val last = lastSeen.get(id) ?: 0L
                            // Example: a gap of 6,200,000,000 ns gives 6.2 seconds, which exceeds
                            // 5, so the session is pruned.
                            val seconds = (now - last) / 1e9
                            if(seconds > 5){
                                shouldFireChanged = true
                                lastSeen.remove(id)
                                sessions.remove(id)
                            }
                        }
                        if(shouldFireChanged){
                            val prunedSessions = sessions.map { it.key to it.value.copy() }.toMap()
                            sessionsChangedHandler.onSessionsChanged(prunedSessions)
                        }
                    }

                }
            }
        task = timerTask
        // The first check runs immediately and then every 100 ms; the listener is started after
        // the timer.
        timer?.schedule(timerTask, 0, 100)
        broadcastListener.startSession()
    }

    fun stopMonitoring() {
        if(timer != null){
            timer?.cancel()
            timer = null
        }
        // Only the timer and listener are stopped; the sessions and lastSeen entries stay until a
        // later prune removes them.
        broadcastListener.stopSession()
    }

    @Synchronized
    override fun onPacketReceived(data: ByteArray) {
        synchronized(sessionLock) {
            val session = Serializer.deserialize(data, Session::class.java) ?: return
            sessions[session.sessionId] = session
            val now = System.nanoTime()
            lastSeen[session.sessionId] = now
            val copiedSessions = sessions.map { it.key to it.value.copy() }.toMap()
            // The handler runs while sessionLock is held, so a slow handler delays both pruning
            // and the handling of later packets.
            sessionsChangedHandler.onSessionsChanged(copiedSessions)
        }
    }

    override fun run() {

    }

}
