/*
 * Runs BrowserActivity beside a Companion over loopback and checks the session jobs from end to
 * end. Screen frames must reach the companion's ImageReceiver, a session request must be answered
 * and later expire, and key and touch input from the companion's InputBroadcaster must reach the
 * views. The Companion starts before each test and stops after it, and any launched activity is
 * paused first. Work happens on background threads and the main looper, so tests poll with
 * waitUntil, which idles the looper between 50 ms sleeps until a condition holds or time runs out.
 */
package com.evvodex.slidein

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.evvodex.slide_in.webbrowser.BrowserActivity
import com.evvodex.slide_in.webbrowser.R
import com.evvodex.slidein.capture.ImageReceiver
import com.evvodex.slidein.companion.Companion
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.SessionBroadcaster
import com.evvodex.slidein.sessions.models.EventKeys
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.simulation.InputBroadcaster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs 2, 3, 4 and 6 over loopback, with the companion stand-in playing the other side. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val application = RuntimeEnvironment.getApplication()
    private val companion = Companion(application)
    /**
     * Stays null until a test launches the activity, so stopAll skips the pause when nothing was
     * launched.
     */
    private var app: ActivityController<BrowserActivity>? = null

    @Before
    fun startCompanion() = companion.start()

    @After
    fun stopAll() {
        app?.pause()
        companion.stop()
    }

    /**
     * A condition that is never true turns waitUntil into a plain wait that still runs main-looper
     * tasks for the whole time.
     */
    private fun idleFor(millis: Long) = waitUntil(millis) { false }

    /**
     * The condition is checked after each idle, so tasks posted to the main looper run before it
     * is tested. Returns true as soon as it holds and false once the time has passed.
     */
    private fun waitUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun launchAndWaitForAFrame(): BrowserActivity {
        app = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        // A first rebuilt frame shows that the companion found the activity's session and received
        // its captured screen.
        assertTrue(waitUntil { companion.receiver.image != null })
        return app!!.get()
    }

    /**
     * Waits 300 ms so frames already in flight can land, then records the last update time. It
     * expects that time to change within 2.5 s only when frames should still come.
     */
    private fun assertFramesCome(come: Boolean) {
        idleFor(300)
        val last = companion.receiver.lastUpdateTime
        assertEquals(come, waitUntil(2500) { companion.receiver.lastUpdateTime != last })
    }

    @Test
    fun sharesTheScreenUntilPauseOrSessionEnd() {
        val root = launchAndWaitForAFrame().window.decorView.rootView
        val frame = companion.receiver.image!!
        // The frame size is the root size rounded down to even, so a 481 px wide root gives a 480
        // px frame.
        assertEquals(root.width / 2 * 2, frame.width)
        assertEquals(root.height / 2 * 2, frame.height)
        assertFramesCome(true)

        // Pausing stops the sharing, resuming restarts it, and ending the session from the
        // companion stops it again.
        app!!.pause()
        assertFramesCome(false)

        app!!.resume()
        assertFramesCome(true)
        companion.endSession()
        assertFramesCome(false)
    }

    @Test
    fun announcesTheSessionAndDropsItAfterFiveSilentSeconds() {
        // Sends the request and idles so the activity's receiver can answer with SESSION_STARTED,
        // carrying the serialized session in its "session" extra. single fails if there is none or
        // more than one.
        application.sendBroadcast(Intent(EventKeys.REQUEST_SESSION))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(application).broadcastIntents.single { it.action == EventKeys.SESSION_STARTED }
        val session = Serializer.deserialize(started.getByteArrayExtra("session")!!, Session::class.java)
        assertEquals(Session(SessionBroadcaster.generateSessionId(application), "robolectric", false), session)
        // The companion's monitor must hear the announcement over loopback and list exactly this
        // session.
        assertTrue(waitUntil { companion.sessions == mapOf(session.sessionId to session) })

        companion.endSession()
        val ended = System.nanoTime()
        // The monitor drops the session only after about five seconds without an announcement, so
        // an earlier drop fails the 4.5 s check below.
        assertTrue(waitUntil(8000) { companion.sessions.isEmpty() })
        assertTrue(System.nanoTime() - ended > 4_500_000_000L)
    }

    @Test
    fun touchesAndKeysOfTheSessionReachTheViewsAndOthersAreIgnored() {
        val activity = launchAndWaitForAFrame()
        val searchBar = activity.findViewById<EditText>(R.id.search_bar)
        val stop = activity.findViewById<View>(R.id.stop)
        // Window coordinates of the stop button's top-left corner, used to aim taps at its centre.
        val at = IntArray(2)
        stop.getLocationInWindow(at)
        // Each tap is a DOWN then an UP at the button's centre, sent through the given
        // broadcaster.
        fun tap(input: InputBroadcaster) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            input.sendTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + stop.width / 2f, at[1] + stop.height / 2f, 0))
        }
        // Focus makes the search bar the target of remote key events.
        searchBar.requestFocus()

        companion.input.sendKeyEvent(KeyEvent.KEYCODE_A)
        assertTrue(waitUntil { searchBar.text.toString() == "a" })

        // A broadcaster whose session id is one higher speaks for a different session. The
        // activity must ignore both its key and its tap, and a handled tap would have cleared the
        // bar.
        val other = InputBroadcaster(application, Session(companion.input.session!!.sessionId + 1))
        other.startSession()
        other.sendKeyEvent(KeyEvent.KEYCODE_B)
        tap(other)
        // Gives that session's packets a second to be handled before checking that the bar still
        // reads "a".
        idleFor(1000)
        other.stopSession()
        assertEquals("a", searchBar.text.toString())

        // The stop button clears the search bar while no page loads.
        tap(companion.input)
        assertTrue(waitUntil { searchBar.text.isEmpty() })
    }

    @Test
    fun aSecondViewerOnTheBusyPortWaitsWithoutSpinning() {
        // Snapshot of live threads, so the receiver's new timer thread can be found by difference.
        val before = Thread.getAllStackTraces().keys
        val second = ImageReceiver(null)
        second.start() // the companion's receiver holds port 51101
        // single also asserts that exactly one new thread named Timer- appeared.
        val timer = (Thread.getAllStackTraces().keys - before).single { it.name.startsWith("Timer-") }
        Thread.sleep(300)
        val state = timer.state
        second.stop()
        // The state is read after 300 ms and before stop. WAITING means the timer thread is parked
        // rather than running while the port is busy.
        assertEquals(Thread.State.WAITING, state)
    }
}
