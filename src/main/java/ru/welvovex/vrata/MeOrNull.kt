/*
 * Calls api.me with the current token; any exception yields null instead of propagating.
 */
package ru.welvovex.vrata

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun meOrNull(api: GateApi, tokenState: MutableState<String>): JSONObject? = runCatching { api.me(gateToken(tokenState)) }.getOrNull()
