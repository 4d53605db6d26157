/*
 * Runs a single WebView as a small browser whose toolbar (stop, back, forward and an
 * address/search field) is kept in step with page loads through a WebViewClient. onPageStarted
 * enables or dims the buttons from the WebView's history, shows the loading URL, hides the
 * keyboard and sets the loading flag. onPageFinished clears that flag, and the stop button reads
 * it. Text sent from the field loads as a URL, a bare host or a search. A SlideInApp client lives
 * alongside, running between onResume and onPause.
 */
package com.evvodex.slide_in.webbrowser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.evvodex.slidein.api.SlideInApp

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class BrowserActivity : AppCompatActivity() {
    private lateinit var slideInApp: SlideInApp

    private lateinit var webView: WebView
    private lateinit var stopButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var searchBar: EditText
    /**
     * Set true in onPageStarted and false in onPageFinished; the stop button reads it to choose
     * between stopping the load and clearing the field.
     */
    private var loading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // Draw system bar backgrounds with a black navigation bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // navigationBarColor only takes effect while the window draws system bar backgrounds,
        // hence the flag above.
        window.navigationBarColor = Color.BLACK

        // Set initial variables
        webView = findViewById(R.id.webView)
        stopButton = findViewById(R.id.stop)
        backButton = findViewById(R.id.back)
        forwardButton = findViewById(R.id.forward)
        loading = false
        searchBar = findViewById(R.id.search_bar)

        // Initially disable back & forward buttons
        backButton.isEnabled = false
        // They stay disabled until onPageStarted reads the WebView's history.
        forwardButton.isEnabled = false

        // Set up alpha
        backButton.alpha = .5f
        forwardButton.alpha = .5f

        // Set up default web view
        webView.loadUrl("https://amazon.com")
        webView.requestFocus()

        // Setup SlideIn client
        slideInApp = SlideInApp(this)

        // Implement stop button
        stopButton.setOnClickListener {
            // With no load in progress, the same button clears the search field instead.
            if(loading) { webView.stopLoading() } else { searchBar.setText("") }
        }

        // Implement back button
        backButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        // Implement forward button
        forwardButton.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }

        // Register WebView client
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Nothing ever disables the stop button again; onPageFinished only resets loading.
                stopButton.isEnabled = true

                // Allow back button if possible
                backButton.isEnabled = view.canGoBack()
                // Allow forward button if possible
                forwardButton.isEnabled = view.canGoForward()

                // Set alpha
                stopButton.alpha = 1f
                // Enabled buttons are fully opaque and disabled ones half transparent, matching
                // the starting state set in onCreate.
                backButton.alpha = when(backButton.isEnabled) {
                    true -> 1f
                    false -> .5f
                }
                forwardButton.alpha = when(forwardButton.isEnabled) {
                    true -> 1f
                    false -> .5f
                }

                // Set searchbar
                searchBar.setText(url)
                searchBar.clearFocus()
                webView.requestFocus()

                // Hide keyboard
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(searchBar.applicationWindowToken, 0)

                loading = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                searchBar.clearFocus()
                webView.requestFocus()

                loading = false
            }
        }
        // Only IME_ACTION_SEND is handled; any other action falls through to false.
        searchBar.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                val userInput = searchBar.text.toString()
                searchBar.clearFocus()
                webView.requestFocus()
                if (URLUtil.isValidUrl(userInput)) {
                    webView.loadUrl(userInput)
                } else if (Patterns.WEB_URL.matcher(userInput).matches()) {
                    webView.loadUrl("https://$userInput")
                } else {
                    try {
                        webView.loadUrl("https://www.google.com/search?q=" + URLEncoder.encode(userInput, "utf-8"))
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }
                // Returns false even after loading, so the event is not reported as consumed.
                return@setOnEditorActionListener false
            }
            false
        }
    }

    // Ensure back button goes back a webpage
    // Do default action if cannot go back
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }



    override fun onResume() {
        super.onResume()
        // The SlideInApp client runs only while the activity is in the foreground; onPause stops
        // it.
        slideInApp.start()
    }

    override fun onPause() {
        super.onPause()
        slideInApp.stop()
    }
}
