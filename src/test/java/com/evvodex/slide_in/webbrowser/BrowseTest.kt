/*
 * Checks BrowserActivity's browsing controls under Robolectric. Each test builds a fresh activity,
 * finds its WebView, search bar and three buttons, drives them by setting text, clicking or
 * calling the WebView's own client callbacks, and reads the result from the shadow WebView. The
 * StopCountingWebView shadow is installed through the class's Config and replaces
 * WebView.stopLoading so that calls can be counted. No page loads by itself here, so tests call
 * onPageStarted and onPageFinished to move the activity between its loading and idle states.
 */
package com.evvodex.slide_in.webbrowser

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Job 1: browsing in BrowserActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BrowseTest.StopCountingWebView::class])
class BrowseTest {
    /** Robolectric's WebView ignores stopLoading; this one counts the calls. */
    @Implements(WebView::class)
    class StopCountingWebView : ShadowWebView() {
        /**
         * Counter for one WebView, read by the stop test; it starts at zero with each new
         * activity's WebView.
         */
        var stops = 0

        @Implementation
        fun stopLoading() {
            stops++
        }
    }

    /**
     * JUnit creates a new instance of the test class for each test method, so these initializers
     * run once per test. Every test therefore gets a fresh activity that setup has taken through
     * create, start and resume.
     */
    private val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val searchBar = activity.findViewById<EditText>(R.id.search_bar)
    private val back = activity.findViewById<ImageButton>(R.id.back)
    private val forward = activity.findViewById<ImageButton>(R.id.forward)
    private val stop = activity.findViewById<ImageButton>(R.id.stop)

    /**
     * Puts the input in the search bar and fires the send editor action that the activity handles.
     * It returns the URL the WebView was last asked to load, which is null if nothing has been
     * loaded.
     */
    private fun send(input: String): String? {
        searchBar.setText(input)
        searchBar.onEditorAction(EditorInfo.IME_ACTION_SEND)
        return shadowOf(webView).lastLoadedUrl
    }

    /**
     * Enabled must pair with full alpha and disabled with half alpha, so both are checked
     * together.
     */
    private fun assertButton(button: ImageButton, enabled: Boolean) {
        assertEquals(enabled, button.isEnabled)
        assertEquals(if (enabled) 1f else .5f, button.alpha)
    }

    @Test
    fun opensAtTheDefaultPageAndLoadsWhatTheSearchBarSends() {
        // The activity loads its start page during setup, before any input. With no history yet,
        // both navigation buttons start disabled.
        assertEquals("https://amazon.com", shadowOf(webView).lastLoadedUrl)
        assertButton(back, false)
        assertButton(forward, false)

        // A full URL passes through unchanged and a bare domain gains https. Text that is not a
        // domain becomes a form-encoded search query, with space as + and & as %26, so "a b&c"
        // gives q=a+b%26c.
        assertEquals("https://example.org/a", send("https://example.org/a"))
        assertEquals("https://example.org", send("example.org"))
        assertEquals("https://www.google.com/search?q=hello+world", send("hello world"))
        assertEquals("https://www.google.com/search?q=a+b%26c", send("a b&c"))
    }

    @Test
    fun stopClearsTheSearchBarWhenIdleAndStopsALoadingPage() {
        // Shadow.extract is used because shadowOf would return the plain ShadowWebView type, not
        // the counting subclass.
        val shadow = Shadow.extract<StopCountingWebView>(webView)
        searchBar.setText("typed")
        // With no page loading, stop only clears the bar and does not call stopLoading.
        stop.performClick()
        assertEquals("", searchBar.text.toString())
        assertEquals(0, shadow.stops)

        // The client's start callback marks a page as loading, and the activity copies its URL
        // into the search bar.
        shadow.webViewClient.onPageStarted(webView, "https://example.org/", null)
        assertEquals("https://example.org/", searchBar.text.toString())
        // While a page loads, stop calls stopLoading once and keeps the URL in the bar.
        stop.performClick()
        assertEquals(1, shadow.stops)
        assertEquals("https://example.org/", searchBar.text.toString())

        // After onPageFinished the activity is idle again, so stop clears the bar and the count
        // stays at one.
        shadow.webViewClient.onPageFinished(webView, "https://example.org/")
        stop.performClick()
        assertEquals(1, shadow.stops)
        assertEquals("", searchBar.text.toString())
    }

    @Test
    fun backAndForwardFollowTheHistory() {
        val shadow = shadowOf(webView)
        val client = shadow.webViewClient
        // The two entries leave the history at b with a behind it, so back is possible and forward
        // is not.
        shadow.pushEntryToHistory("https://a.example/")
        shadow.pushEntryToHistory("https://b.example/")
        client.onPageStarted(webView, "https://b.example/", null)
        client.onPageFinished(webView, "https://b.example/")
        assertButton(back, true)
        assertButton(forward, false)

        // No real load follows a click, so the test calls onPageStarted itself after each one. By
        // then the buttons match the new position in the history.
        back.performClick()
        client.onPageStarted(webView, "https://a.example/", null)
        assertEquals(1, shadow.goBackInvocations)
        assertButton(back, false)
        assertButton(forward, true)

        forward.performClick()
        client.onPageStarted(webView, "https://b.example/", null)
        assertEquals(1, shadow.goForwardInvocations)
        assertButton(back, true)
        assertButton(forward, false)

        // The system back key goes back a page while it can, else leaves.
        pressBack()
        // From b an earlier page exists, so the key calls goBack and the activity stays open.
        assertEquals(2, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        // From a no earlier page remains, so goBack is not called again and the key finishes the
        // activity.
        pressBack()
        assertEquals(2, shadow.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    /**
     * Dispatches a full back press, down then up, through the activity.
     */
    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
