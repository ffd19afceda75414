package ru.welvovex.vrata

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that forwards the current gate stage and its state holders to handleGateAction.
class GateActionHandler(val current: Stage, val scope: CoroutineScope, val tokenState: MutableState<String>, val api: GateApi, val onSaveToken: (String) -> Unit, val stageState: MutableState<Stage>) : () -> Unit {
  override fun invoke() {
    // Uses the stage captured when this handler was built, not whatever stageState holds when
    // clicked.
    return handleGateAction(current, scope, tokenState, api, onSaveToken, stageState)
  }
}

// Launches the captured stage's step: the call request from Phone, its confirmation from Calling.
fun handleGateAction(current: Stage, scope: CoroutineScope, tokenState: MutableState<String>, api: GateApi, onSaveToken: (String) -> Unit, stageState: MutableState<Stage>) {
    scope.launch {
        when (current) {
            is Stage.Phone -> confirmPhone(current, stageState, api)
            is Stage.Calling -> finishCall(api, current, onSaveToken, tokenState, stageState)
            else -> Unit
        }
    }
}
