/*
 * Calls openGate with the token held in tokenState and a callback that writes any stored token
 * back into tokenState.
 */
package ru.welvovex.vrata

import androidx.compose.runtime.MutableState

internal suspend fun openGateAndStore(
    api: GateApi,
    current: Stage.Ready,
    onSaveToken: (String) -> Unit,
    tokenState: MutableState<String>,
    stageState: MutableState<Stage>,
) {
    val next = openGate(
        api,
        tokenState.value,
        current,
        onSaveToken,
        { stored -> tokenState.value = stored },
    )
    // Reached only after openGate returns; if it throws, stageState keeps its old value.
    stageState.value = next
}
