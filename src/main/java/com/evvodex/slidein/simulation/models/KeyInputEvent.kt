/*
 * Serializable key press: session id plus Android key code.
 */
package com.evvodex.slidein.simulation.models

data class KeyInputEvent(var sessionId: Int = 0, var keyCode: Int = 0)
