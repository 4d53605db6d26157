/*
 * Sends serialized objects or raw bytes as UDP broadcasts to one fixed port on the Wi-Fi network's
 * broadcast address. The socket is created lazily on the first send. Sending and closing share one
 * lock, so they never interleave. Errors are printed and swallowed, so a failed send is silently
 * dropped.
 */
package com.evvodex.slidein.UDP

import android.content.Context
import android.net.wifi.WifiManager

import com.evvodex.slidein.serialization.Serializer

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UDPClient constructor(private val context: Context, private val port: Int) {
    private var socket: DatagramSocket? = null

    private val lock: Any = Any()

    private fun createSocket() {
        synchronized(lock) {
            try {
                socket = DatagramSocket()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    private fun getBroadcastAddress(): InetAddress {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifi.dhcpInfo

        val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
        val quads = ByteArray(4)
        for (k in 0..3)
            // DhcpInfo keeps the first octet in the lowest byte, so shifts of 0, 8, 16 and 24 give
            // the octets in order.
            quads[k] = (broadcast shr k * 8).toByte()
        return InetAddress.getByAddress(quads)
    }

    fun sendData(obj: Any) {
        sendData(Serializer.serialize(obj))
    }

    fun sendData(bytes: ByteArray) {
        try {
            synchronized(lock) {
                if (socket == null) {
                    createSocket()

                    if (socket == null) {
                        return
                    }
                }

                val packet = DatagramPacket(bytes, bytes.size, getBroadcastAddress(), port)
                socket?.send(packet)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun close() {
        synchronized(lock) {
            socket?.close()
        }
    }
}
