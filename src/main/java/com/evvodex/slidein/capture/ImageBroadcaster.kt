/*
 * Streams periodic screen captures of a view over UDP. A Timer runs heartbeat tasks; each one
 * posts a capture of rootView to the main thread, and the resulting bitmap is delivered to
 * onBitmap. There, ImagePacketizer splits it into blocks, which are sent through a UDPClient on
 * BROADCAST_PORT from a worker thread. startSession and stopSession create and release the timer
 * and client, and lock serializes client changes with sending.
 */
package com.evvodex.slidein.capture

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import com.evvodex.slidein.UDP.UDPClient
import com.evvodex.slidein.sessions.models.Session
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Responsible for sending image data through UDP. See receiver to reconstruct image
 */
class ImageBroadcaster(private val context: Context, private var session:Session, private val rootView:View) :
    BitmapHandler {

    /**
     * Volatile because it is read from the timer, main and sender threads.
     */
    @Volatile
    private var sessionRunning = false

    companion object{
        const val BROADCAST_PORT = 51101
        /**
         * Period in milliseconds, so each scheduled heartbeat fires about once per second.
         */
        const val millisecondsPerFrame: Long = 1000
    }

    private var timer: Timer? = null
    private val lock = Any()
    /**
     * Views must be drawn on the main thread, so captures are posted there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var client:UDPClient? = null

    /**
     * Writes the bitmap as a PNG to the public downloads directory
     */
    private fun saveImage(finalBitmap: Bitmap) {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val f = File(root.absolutePath + File.separator + "test_image.png")
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(f)
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun captureScreen(bitmapper: BitmapHandler){

        // The lock covers only the posting; the capture itself runs later on the main thread
        // without it.
        synchronized(lock){
            handler.post {

                // A view that has not been laid out yet has zero size and yields a null bitmap.
                if(rootView.width <= 0 || rootView.height <= 0){
                    bitmapper.onBitmap(null)
                    return@post
                }

                val bitmap = ScreenCapture.captureScreen(rootView)
                bitmapper.onBitmap(bitmap)
            }
        }
    }

    private fun heartBeat():TimerTask{
        return object : TimerTask() {
            override fun run() {
                captureScreen(this@ImageBroadcaster)
            } }
    }

    fun startSession(){
        sessionRunning = true
        // Cancels any earlier timer and closes any earlier client before new ones are made; a
        // cancelled Timer cannot schedule again, hence the fresh Timer.
        stopSession()
        synchronized(lock){
            client = UDPClient(context, BROADCAST_PORT)
            timer = Timer()
            // Delay 0 means the first capture happens right away.
            timer!!.schedule(heartBeat(), 0, millisecondsPerFrame)
        }
    }

    fun stopSession(){
        sessionRunning = false
        timer?.cancel()
        synchronized(lock){
            client?.close()
            client = null
        }
    }

    /**
     * Sends a bitmap to the listening client
     */
    override fun onBitmap(bitmap: Bitmap?) {

        // While sessionRunning is set, the bitmap is not sent: another heartbeat is scheduled and
        // the method returns.
        if(sessionRunning){
            timer?.schedule(heartBeat(), 0, millisecondsPerFrame)
            return
        }

        if(bitmap == null){
            return
        }

        // onBitmap runs on the main thread, so compression and network sends move to their own
        // thread.
        Thread{
            // Holding the lock keeps one frame's blocks together and makes stopSession wait before
            // closing the client.
            synchronized(lock){
                //generate image blocks
                val blocks = ImagePacketizer.generateImageBlocks(context, session.sessionId, bitmap)
                for(block in blocks){
                    client?.sendData(block)
                }
                if(sessionRunning){
                    timer?.schedule(heartBeat(), 0, millisecondsPerFrame)
                }
            }
        }.start()

    }

}
