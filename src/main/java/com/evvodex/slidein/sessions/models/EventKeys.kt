/*
 * String keys for requesting a slide-in session and for signalling its start and end.
 */
package com.evvodex.slidein.sessions.models

object EventKeys {
    val REQUEST_SESSION = "SLIDE_IN_REQUEST_SESSION"
    val SESSION_STARTED = "SLIDE_IN_SESSION_STARTED"
    val SESSION_ENDED = "SLIDE_IN_SESSION_ENDED"
}
