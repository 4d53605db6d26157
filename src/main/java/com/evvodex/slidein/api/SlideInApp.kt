/*
 * Connects an Activity to a remote viewing session that is announced by broadcast intents. On
 * SESSION_STARTED it deserializes the Session from the "session" extra and starts an
 * ImageBroadcaster that streams captures of the window's root view. It also starts an
 * InputListener whose touch and key events come back through onTouch and onKeyPress and are
 * dispatched into that root view. SESSION_ENDED and stop tear this down, with imageBroadcasterLock
 * keeping setup and teardown from interleaving.
 */
package com.evvodex.slidein.api

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.evvodex.slidein.capture.ImageBroadcaster
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.EventKeys
import com.evvodex.slidein.sessions.models.Session
import com.evvodex.slidein.simulation.InputHandler
import com.evvodex.slidein.simulation.InputListener

class SlideInApp(private val context: Activity): BroadcastReceiver(), InputHandler {

    /**
     * Shared by unregisterSession and the SESSION_STARTED branch so one session's setup never
     * overlaps another's teardown.
     */
    private val imageBroadcasterLock = Any()
    private var imageBroadcaster: ImageBroadcaster? = null
    private var activeSession: Session? = null
    private var inputListener: InputListener? = null
    private var rootView: View? = null
    private var mainLayoutView: View? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The receiver is registered before REQUEST_SESSION is sent, so a reply broadcast arriving
     * immediately is not missed.
     */
    fun start(){
        val filter = IntentFilter()

        filter.addAction(EventKeys.SESSION_STARTED)
        filter.addAction(EventKeys.SESSION_ENDED)

        //listening for received intents
        context.registerReceiver(this, filter)

        //requesting a session
        val requestSession = Intent(EventKeys.REQUEST_SESSION)
        context.sendBroadcast(requestSession)
    }

    fun stop(){
        // unregisterReceiver throws IllegalArgumentException if this receiver is not registered,
        // so stop must follow start and run once per start.
        context.unregisterReceiver(this)
        unregisterSession()
    }

    fun unregisterSession(){
        synchronized(imageBroadcasterLock) {
            // Does nothing when no session is active, so it can be called repeatedly; rootView and
            // mainLayoutView are kept until the next session overwrites them.
            if (activeSession != null) {
                imageBroadcaster?.stopSession()
                imageBroadcaster = null

                inputListener?.stop()
                inputListener = null

                mainLayoutView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)

                activeSession = null
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action

        if (EventKeys.SESSION_STARTED == action) {
            // Any existing session is torn down first, so a repeated SESSION_STARTED replaces the
            // broadcaster and listener instead of running two; the nested lock is reentrant.
            unregisterSession()
            synchronized(imageBroadcasterLock) {
                // Missing extras or missing "session" bytes return here, leaving no active
                // session.
                val extras = intent.extras
                    ?: return

                val sessionBytes = extras.getByteArray("session")
                    ?: return

                activeSession = Serializer.deserialize(
                    sessionBytes,
                    Session::class.java
                )

                rootView = this.context.window.decorView.rootView
                // The first child of the decor root is treated as the app's content area for the
                // keyboard check below.
                mainLayoutView = (rootView as ViewGroup).getChildAt(0)
                layoutListener =
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Example: a root height of 2000 and a content height of 1400 give
                            // 600, which is over 50 and logs "shown".
                            val heightDiff = rootView!!.height - mainLayoutView!!.height
                            if (heightDiff > 50) {
                                // if more than 50 pixels, its probably a keyboard...
                                Log.d("KEYBOARD", "shown");
                            }
                        }
                    }
                mainLayoutView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)

                imageBroadcaster = ImageBroadcaster(
                    context,
                    activeSession!!,
                    rootView!!
                )

                imageBroadcaster!!.startSession()
                // Passing this as the InputHandler routes remote input back into onTouch and
                // onKeyPress.
                inputListener = InputListener(this, activeSession!!)
                inputListener!!.start()

            }
        }

        if (EventKeys.SESSION_ENDED == action) {
            unregisterSession()
        }
    }

    override fun onTouch(motionEvent: MotionEvent?) {
        // Before the first session rootView is null and the event is dropped.
        rootView?.dispatchTouchEvent(motionEvent)
    }

    override fun onKeyPress(keycode: Int) {
        // Only an ACTION_DOWN event is sent for each key code.
        rootView?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN,keycode))
    }

    /**
     * Depth-first: each view receives the event before its children, so every view in the subtree
     * sees the same event.
     */
    fun dispatchOnView(motionEvent: MotionEvent, view: View){

        view.dispatchGenericMotionEvent(motionEvent)

        if (view is ViewGroup){
            for(i in 0 until view.childCount){
                dispatchOnView(motionEvent, view.getChildAt(i))
            }
        }
    }

}
