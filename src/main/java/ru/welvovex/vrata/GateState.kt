/*
 * Setters and a getter for the Compose MutableState of the login stage and pass token; each write
 * recomposes its readers.
 */
package ru.welvovex.vrata

import androidx.compose.runtime.MutableState

// The screen's state holders, written and read by the login steps.
fun setGateStage(stageState: MutableState<Stage>, stage: Stage) {
    stageState.value = stage
}

fun setGateToken(tokenState: MutableState<String>, token: String) {
    tokenState.value = token
}

fun gateToken(tokenState: MutableState<String>): String = tokenState.value
