package com.evvodex.slidein.sessions

import com.evvodex.slidein.sessions.models.Session

/**
 * Callback that receives the current sessions, keyed by session id, whenever they change.
 */
interface AvailableSessionsChangedHandler {
    fun onSessionsChanged(sessions: Map<Int, Session>)
}
