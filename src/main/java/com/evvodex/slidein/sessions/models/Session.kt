/*
 * Session identity: id, message name and whether the device is a tablet.
 */
package com.evvodex.slidein.sessions.models

/**
 * The defaults mark an unset session: id -1, an empty name and not a tablet.
 */
data class Session @JvmOverloads constructor(var sessionId: Int = -1, var messageName: String = "", var isTablet: Boolean = false)
