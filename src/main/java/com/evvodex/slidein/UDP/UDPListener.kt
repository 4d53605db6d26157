package com.evvodex.slidein.UDP

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.util.Timer
import java.util.TimerTask

class UDPListener constructor(private val port: Int, private val handler: PacketReceivedHandler) {
    private var socket: DatagramSocket? = null
    private var timer: Timer? = null

    private val lock: Any = Any()
    private val socketLock: Any = Any()

    private fun waitForData(): TimerTask {
        return object: TimerTask() {
            // The timer this chain runs on; a chain never moves onto a timer that a later start made.
            private val ownTimer = timer

            override fun run() {
                // 65507 is the largest IPv4 UDP payload: 65535 minus the 20-byte IP header and the
                // 8-byte UDP header.
                val buffer = ByteArray(65507)
                val packet = DatagramPacket(buffer, 65507)
                try {
                    synchronized(socketLock) {
                        if(socket == null || socket!!.isClosed) {
                            return
                        }

                        // receive blocks while socketLock is held. Closing the socket ends the
                        // wait with a SocketException, which is caught below.
                        socket!!.receive(packet)
                        handler.onPacketReceived(buffer)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                synchronized(lock) {
                    if (timer != null && timer === ownTimer) {
                        // Each task handles one packet and then queues the next on the same timer.
                        // The chain ends once stopSession clears or replaces timer, or once there is no
                        // open socket to read.
                        timer!!.schedule(waitForData(), 0)
                    }
                }
            }
        }
    }

    fun startSession() {
        // Stopping first keeps at most one timer and one bound socket per listener.
        stopSession()

        synchronized(lock) {
            try {
                synchronized(socketLock) {
                    socket = DatagramSocket(port)
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            timer = Timer()
            timer!!.schedule(waitForData(), 0)
        }
    }

    fun stopSession() {
        synchronized(lock) {
            if (timer != null) {
                timer!!.cancel()
            }

            timer = null

            if (socket != null) {
                socket!!.close()
            }
        }
    }
}
