/*
 * Runs the single screen of a parking-gate client as a small state machine over Stage values.
 * MainActivity reads the stored token and the server address, then gives GateScreen callbacks for
 * storage, network, updates and dialing. On start, GateScreen checks for an app update first, then
 * for a stored token, then asks the server about that token, and picks the Update, Phone or Ready
 * stage from the answers. Each stage draws its own block, and its buttons replace the stage.
 * Helpers such as openGate turn server replies into the next stage and clear the token on a 401.
 */
package ru.welvovex.vrata

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Ink = Color(0xFF140C0A)
private val Ember = Color(0xFFE07A3D)
private val Gold = Color(0xFFE6C27A)
private val Paper = Color(0xFFF6ECDF)

/**
 * Dark theme shared by MaterialTheme and the root Surface, so both paint the same Ink background.
 */
private val Scheme = darkColorScheme(
    primary = Ember,
    onPrimary = Color(0xFF1A0C08),
    background = Ink,
    onBackground = Paper,
    surface = Color(0xFF1B100D),
    onSurface = Paper,
)

// Hands the gate screen the token kept in preferences, the server of the server_url setting and
// the dialer.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString with a "" default returns "" for a missing key, so the !! on the token read
        // passes on first launch.
        val prefs = getSharedPreferences("vrata", MODE_PRIVATE)
        val server = getString(R.string.server_url)
        setContent {
            MaterialTheme(colorScheme = Scheme) {
                Surface(color = Scheme.background) {
                    // The token is saved asynchronously through apply(). The dial callback opens
                    // the dialer with the number filled in and does not place the call itself.
                    GateScreen(
                        prefs.getString("token", "")!!,
                        { prefs.edit().putString("token", it).apply() },
                        GateApi(server),
                        AppUpdater(this, server),
                        { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) },
                    )
                }
            }
        }
    }
}

@Composable
private fun GateScreen(
    token: String,
    onSaveToken: (String) -> Unit,
    api: GateApi,
    updater: AppUpdater,
    onCall: (String) -> Unit,
) {
    // Token and stage are each kept both as a MutableState holder and as a delegated var. The vars
    // serve this function, while the holders go to meOrNull, GateActionHandler and
    // openGateAndStore, so those helpers read and write the same state.
    val tokenState = remember { mutableStateOf(token) }
    var activeToken by tokenState
    val stageState = remember { mutableStateOf<Stage>(Stage.Boot) }
    var stage by stageState
    // Coroutines launched from this scope are cancelled when GateScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the startup sequence runs once each time the screen enters composition. An
    // available update returns early and leaves the screen on the Update stage, never reaching the
    // token check.
    LaunchedEffect(Unit) {
        val remote = withContext(Dispatchers.IO) { checkUpdate(updater) }
        if (remote != null) {
            stage = Stage.Update(remote)
            return@LaunchedEffect
        }
        if (activeToken.isBlank()) {
            stage = Stage.Phone("")
            return@LaunchedEffect
        }
        // When meOrNull returns null, the token is wiped from memory and from preferences, so the
        // next launch also starts at the phone prompt.
        val me = withContext(Dispatchers.IO) { meOrNull(api, tokenState) }
        stage = if (me != null) {
            Stage.Ready(me.optString("name"), me.optString("line"))
        } else {
            activeToken = ""
            onSaveToken("")
            Stage.Phone("")
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.gates_hero),
            contentDescription = "Врата в преисподнюю",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            contentScale = ContentScale.Crop,
        )

        Text(
            "подземный паркинг",
            color = Gold,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )
        Text(
            "Врата в преисподнюю",
            color = Paper,
            fontFamily = FontFamily.Serif,
            fontSize = 36.sp,
            lineHeight = 38.sp,
        )

        // Copying stage into s gives each branch a stable value for smart casts.
        when (val s = stage) {
            Stage.Boot -> Text("Привратник смотрит, не вышла ли новая редакция…", color = Paper)

            is Stage.Update -> UpdateBlock(s, updater) { stage = it }

            is Stage.Phone -> {
                Text("Впишите свой номер.", color = Paper, fontSize = 18.sp)
                // Each keystroke rebuilds the Phone stage from the normalized text alone, so an
                // earlier error is not carried over. For example, typing "+7 (900)" stores
                // "+7900".
                OutlinedTextField(
                    value = s.value,
                    onValueChange = { stage = Stage.Phone(normalizePhoneInput(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ваш номер") },
                    placeholder = { Text("79001234567") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    colors = fieldColors(),
                    singleLine = true,
                )
                if (s.error.isNotBlank()) Text(s.error, color = Color(0xFFFFB4A8))
                // Passed as the click lambda. It receives this Phone stage and both state holders,
                // so it can switch the stage and the token on its own.
                EmberButton("Позвать привратника", GateActionHandler(s, scope, tokenState, api, onSaveToken, stageState))
            }

            is Stage.Calling -> {
                // A blank hint falls back to the default instruction.
                Text(s.hint.ifBlank { "Позвоните на номер ниже со своего телефона." }, color = Paper, fontSize = 18.sp)
                Text(s.number, color = Gold, fontFamily = FontFamily.Serif, fontSize = 28.sp)
                Text(
                    "Гудки пошли — можно сбрасывать. Звонок живёт пару минут.",
                    color = Paper.copy(alpha = 0.8f),
                )
                if (s.error.isNotBlank()) Text(s.error, color = Color(0xFFFFB4A8))
                // Dialing is skipped when the number is blank.
                EmberButton("Позвонить") { if (s.number.isNotBlank()) onCall(s.number) }
                EmberButton("Я уже позвонил", GateActionHandler(s, scope, tokenState, api, onSaveToken, stageState))
                // Returns to the phone prompt, filled in with the number entered earlier.
                GhostButton("Другой номер") { stage = Stage.Phone(s.phone) }
            }

            is Stage.Ready -> {
                Text(s.name, color = Gold, fontFamily = FontFamily.Serif, fontSize = 22.sp)
                Text(s.line, color = Paper, fontSize = 18.sp)
                // The first tap swaps in a busy copy before launching the request, and the
                // recomposed button ignores taps while busy. openGateAndStore is handed s as it
                // was before the busy copy.
                EmberButton(if (s.busy) "Скрипим…" else "Открыть врата в преисподнюю") {
                    if (!s.busy) {
                        stage = s.copy(line = "Створки скрипят…", busy = true)
                        scope.launch { openGateAndStore(api, s, onSaveToken, tokenState, stageState) }
                    }
                }
                // Logout clears the token in memory and in preferences before showing an empty
                // phone prompt.
                GhostButton("Выход") {
                    activeToken = ""
                    onSaveToken("")
                    stage = Stage.Phone("")
                }
            }
        }
    }
}

// Оставляет только цифры (не больше 11) и ведущий плюс, если он был.
private fun normalizePhoneInput(raw: String): String {
    // Example: "+7 900 123-45-67 1" keeps the digits 79001234567, cutting the trailing 1, and
    // becomes "+79001234567". A lone "+" becomes "" because no digits remain.
    val digits = raw.filter(Char::isDigit).take(11)
    return if (raw.startsWith("+") && digits.isNotEmpty()) "+$digits" else digits
}

// Приводит номер к виду 7XXXXXXXXXX.
internal fun normalizePhone(raw: String): String {
    // Examples: "8 (900) 123-45-67" becomes 79001234567, and 9001234567 gets a 7 prefix. Other
    // lengths are only cut to 11 digits, so "12345" stays "12345".
    var digits = raw.filter(Char::isDigit)
    if (digits.length == 11 && digits.startsWith("8")) digits = "7" + digits.drop(1)
    if (digits.length == 10) digits = "7$digits"
    return digits.take(11)
}

/**
 * Runs api.open on the IO dispatcher and returns the next stage instead of setting it, so the
 * caller decides where the result goes.
 */
internal suspend fun openGate(
    api: GateApi,
    token: String,
    current: Stage.Ready,
    onSaveToken: (String) -> Unit,
    onToken: (String) -> Unit,
): Stage {
    // runCatching turns any exception from open into a failed Result, so every error reaches the
    // branches below.
    val result = withContext(Dispatchers.IO) { runCatching { api.open(token) } }
    val error = result.exceptionOrNull()
    return if (error == null) {
        current.copy(line = result.getOrThrow().optString("line"), busy = false)
    } else if (error is GateApi.ApiException && error.code == 401) {
        onToken("")
        onSaveToken("")
        Stage.Phone("", error.message ?: "Пропуск кончился")
    } else {
        // Any other failure keeps the Ready stage and shows the error text in place of the line.
        // busy is cleared so the button works again.
        current.copy(line = error.message ?: "Ворота не дрогнули", busy = false)
    }
}

@Composable
private fun UpdateBlock(s: Stage.Update, updater: AppUpdater, onStage: (Stage) -> Unit) {
    val scope = rememberCoroutineScope()
    Text(
        "Вышла новая редакция ${s.remote.version}. Старая у ворот уже не котируется.",
        color = Paper,
        fontSize = 18.sp,
    )
    // A negative progress means no download is running, so the bar is hidden.
    if (s.progress >= 0f) {
        LinearProgressIndicator(
            progress = { s.progress },
            modifier = Modifier.fillMaxWidth(),
            color = Ember,
        )
    }
    if (s.note.isNotBlank()) Text(s.note, color = Gold)
    // Progress from 0 to 0.99 counts as downloading, and taps are ignored. A negative value, or
    // anything above 0.99 such as 1.0 after a finished download, lets the button start
    // installUpdate again.
    EmberButton(if (s.progress in 0f..0.99f) "Качаем…" else "Обновить") {
        if (s.progress !in 0f..0.99f) {
            scope.launch { installUpdate(updater, s, onStage) }
        }
    }
    // Shown only while the app is not allowed to install packages. The button opens the matching
    // settings screen.
    if (!updater.canInstallPackages()) {
        GhostButton("Разрешить установку") { updater.openInstallPermissionSettings() }
    }
}

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Paper,
    unfocusedTextColor = Paper,
    cursorColor = Ember,
    focusedBorderColor = Gold,
    unfocusedBorderColor = Gold.copy(alpha = 0.4f),
    focusedLabelColor = Gold,
    unfocusedLabelColor = Gold.copy(alpha = 0.7f),
)

/**
 * A 999.dp corner radius exceeds any button height, so the shape renders as a pill.
 */
@Composable
private fun EmberButton(text: String, click: () -> Unit) = Button(
    onClick = click,
    shape = RoundedCornerShape(999.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Color(0xFF1A0C08)),
) { Text(text) }

/**
 * Same pill shape with a transparent fill, used for secondary actions.
 */
@Composable
private fun GhostButton(text: String, click: () -> Unit) = Button(
    onClick = click,
    shape = RoundedCornerShape(999.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Gold),
) { Text(text) }
