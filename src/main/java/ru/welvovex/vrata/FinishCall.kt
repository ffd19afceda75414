/*
 * Checks with the API whether the confirmation call arrived, then stores the token and moves to
 * Ready, or reports the failure.
 */
package ru.welvovex.vrata

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishCall(
    api: GateApi,
    current: Stage,
    onSaveToken: (String) -> Unit,
    tokenState: MutableState<String>,
    stageState: MutableState<Stage>,
) {
    val res = withContext(Dispatchers.IO) {
        runCatching { api.check((current as Stage.Calling).phone) }
    }
    res.onSuccess { data ->
        setGateToken(tokenState, data.optString("token"))
        // The token is persisted only after it has been written into state.
        onSaveToken(gateToken(tokenState))
        setGateStage(stageState, Stage.Ready(data.optString("name"), data.optString("line")))
    }
    res.onFailure { error ->
        if (error is GateApi.ApiException && error.code == 403) {
            setGateStage(stageState, Stage.Phone((current as Stage.Calling).phone, error.message ?: "Вас нет в книге"))
        } else {
            setGateStage(stageState, (current as Stage.Calling).copy(error = error.message ?: "Звонок ещё не слышно"))
        }
    }
}
