package ru.welvovex.vrata

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Click handler that forwards the current gate stage and its state holders to handleGateAction.
private class GateActionHandler(val current: Stage, val scope: CoroutineScope, val tokenState: MutableState<String?>, val api: GateApi, val onSaveToken: (String?) -> Unit, val stageState: MutableState<Stage>) : Function0<kotlin.Unit> {
  override operator fun invoke(): kotlin.Unit {
    // Uses the stage captured when this handler was built, not whatever stageState holds when
    // clicked.
    return handleGateAction(current, scope, tokenState, api, onSaveToken, stageState)
  }
}
