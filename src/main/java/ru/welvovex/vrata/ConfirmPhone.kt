/*
 * Validates the Phone stage's number, starts confirmation through the API, then sets Calling on
 * success or Phone with an error.
 */
package ru.welvovex.vrata

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun confirmPhone(current: Stage, stageState: MutableState<Stage>, api: GateApi) {
    // Caller must pass a Phone stage; any other stage throws here.
    val raw = (current as Stage.Phone).value
    val phone = normalizePhone(raw)

    // Invalid input keeps the raw text so the user can correct it.
    if (phone.length != 11 || !phone.startsWith("7")) {
        setGateStage(stageState, Stage.Phone(
                raw,
                "Номер нужен российский. Можно с +7, с 8 или просто десять цифр.",
            ))
        return
    }

    val res = withContext(Dispatchers.IO) { runCatching { api.start(phone) } }
    res.onSuccess { data ->
        val numbers = data.optJSONArray("confirmationNumbers")
        // An absent or empty confirmationNumbers array leaves the number blank.
        val first = if (numbers != null && numbers.length() > 0) numbers.getString(0) else ""
        setGateStage(stageState, Stage.Calling(
                data.optString("phone", phone),
                first,
                data.optString("hint"),
            ))
    }
    res.onFailure { setGateStage(stageState, Stage.Phone(phone, it.message ?: "Не вышло")) }
}
