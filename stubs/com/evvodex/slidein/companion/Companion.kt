package com.evvodex.slidein.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import com.evvodex.slidein.capture.ImageReceiver
import com.evvodex.slidein.sessions.AvailableSessionMonitor
import com.evvodex.slidein.sessions.AvailableSessionsChangedHandler
import com.evvodex.slidein.sessions.SessionBroadcaster
import com.evvodex.slidein.sessions.models.EventKeys
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.simulation.InputBroadcaster
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

/**
 * Stand-in for the Slide-In companion app, another program that is not in this repository, built on
 * the SDK's own classes only. Phone side: answers SLIDE_IN_REQUEST_SESSION with a SessionBroadcaster,
 * and endSession() ends it with SLIDE_IN_SESSION_ENDED. Viewer side: finds the session with
 * AvailableSessionMonitor, rebuilds its screen with ImageReceiver and sends input with InputBroadcaster.
 * It points the Wi-Fi DHCP info at loopback (127.0.0.1, netmask 255.0.0.0), so every broadcast stays
 * on this machine. It also gives the device the random ANDROID_ID that Android gives each device and
 * Robolectric lacks.
 */
class Companion(private val context: Context) : BroadcastReceiver(), AvailableSessionsChangedHandler {
    private var broadcaster: SessionBroadcaster? = null
    private val monitor = AvailableSessionMonitor(context, this)
    val receiver = ImageReceiver(null)
    val input = InputBroadcaster(context, null)

    @Volatile
    var sessions: Map<Int, Session> = emptyMap()
        private set

    fun start() {
        val dhcp = DhcpInfo()
        dhcp.ipAddress = 0x0100007f
        dhcp.netmask = 0x000000ff
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(dhcp)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))

        context.registerReceiver(this, IntentFilter(EventKeys.REQUEST_SESSION))
        monitor.startMonitoring()
        receiver.start()
        input.startSession()
    }

    override fun onReceive(context: Context, intent: Intent) {
        broadcaster?.stopSession()
        broadcaster = SessionBroadcaster(context).also { it.startSession() }
    }

    fun endSession() {
        broadcaster?.stopSession()
        broadcaster = null
        context.sendBroadcast(Intent(EventKeys.SESSION_ENDED))
    }

    /** Views the first session heard, as a person would pick the only device offered. */
    override fun onSessionsChanged(sessions: Map<Int, Session>) {
        this.sessions = sessions
        val session = sessions.values.firstOrNull()
        receiver.session = session
        input.session = session
    }

    fun stop() {
        context.unregisterReceiver(this)
        endSession()
        monitor.stopMonitoring()
        receiver.stop()
        input.stopSession()
    }
}
