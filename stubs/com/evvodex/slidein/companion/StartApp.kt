package com.evvodex.slidein.companion

import android.graphics.Bitmap
import android.os.Looper
import com.evvodex.slide_in.webbrowser.BrowserActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start of the app here: Robolectric hosts BrowserActivity beside the companion stand-in for a few
 * seconds and writes the frame that the companion rebuilt to target/slide-in-frame.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val companion = Companion(RuntimeEnvironment.getApplication())
        companion.start()
        val app = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val frame = companion.receiver.image
        println("Sessions found: ${companion.sessions.values}")
        println("Frame: ${frame?.width}x${frame?.height}")
        if (frame != null) {
            File("target/slide-in-frame.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        app.pause()
        companion.stop()
    }
}
