/*
 * Callback handed the raw bytes of each received UDP packet.
 */
package com.evvodex.slidein.UDP

interface PacketReceivedHandler {
    fun onPacketReceived(data: ByteArray)
}
