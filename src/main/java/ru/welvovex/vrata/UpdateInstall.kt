package ru.welvovex.vrata

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(
    updater: AppUpdater,
    update: Stage.Update,
    onStage: (Stage) -> Unit,
) {
    val handler = Handler(Looper.getMainLooper())
    // Прогресс загрузки приходит из фонового потока, поэтому состояние обновляем через главный поток.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            updater.downloadApk(update.remote) { progress ->
                handler.post { onStage(update.copy(progress = progress, note = "")) }
            }
        }
    }
    // The result goes through the same handler, after the progress posted before it, so that no late
    // progress replaces it. Installation runs on the main thread after the download; if it fails,
    // progress stays at 1 so the download still shows as finished.
    handler.post {
        result.onSuccess { apk ->
            runCatching { updater.installApk(apk) }.onFailure { error ->
                onStage(update.copy(progress = 1f, note = error.message ?: "Не удалось запустить установку"))
            }
        }
        // Negative progress marks a failed download, as Stage.Update defines.
        result.onFailure { error ->
            onStage(update.copy(progress = -1f, note = error.message ?: "Не скачалось"))
        }
    }
}
