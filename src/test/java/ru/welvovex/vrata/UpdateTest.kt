/*
 * Tests the update block: only a higher versionCode shows it and stops login, the download is
 * checked against the offered sha256 and handed to the installer, and a missing install permission
 * opens its settings. offer publishes one APK body with its true hash.
 */
package ru.welvovex.vrata

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : ServerTest() {
    private val apk = "новая редакция"
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun offer(versionCode: Int) {
        // The same lowercase hex that downloadApk computes, so the check passes unless a test
        // swaps the body.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.toByteArray()).joinToString("") { "%02x".format(it) }
        answer("/version", 200, """{"version":"1.1","versionCode":$versionCode,"urlPath":"/app.apk","sha256":"$sha256"}""")
        answer("/app.apk", 200, apk)
    }

    @Test fun onlyANewerVersionShowsTheUpdateBlockAndItBlocksLogin() {
        prefs.edit().putString("token", "pass").commit()
        answer("/me", 200, """{"name":"Анна","line":"Место 13"}""")
        // With versionCode 1 there is no block and login reaches /me; with 2 the block appears and
        // /me is never asked, so the count stays one.
        offer(1)
        launch().use { see("Место 13") }
        offer(2)
        launch()
        see("Вышла новая редакция 1.1")
        rule.onNodeWithText("Впишите свой номер.").assertDoesNotExist()
        assertEquals(1, asked.count { it.startsWith("/me") })
    }

    // The only test that reaches FileProvider, which keeps the first test's cache folder for good.
    @Test fun updateDownloadsTheApkAndHandsItToTheInstallerOnceOneStarts() {
        offer(2)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // checkActivities(true) makes startActivity throw when no activity handles the intent, so
        // the first install fails and its message, naming the action, shows; turned off, the
        // second try starts the intent.
        shadowOf(app).checkActivities(true)
        launch()
        see("Обновить")
        rule.onNodeWithText("Разрешить установку").assertDoesNotExist()
        click("Обновить")
        see("android.intent.action.VIEW")
        shadowOf(app).checkActivities(false)
        click("Обновить")
        val install = started()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading the content URI back proves the installer receives the downloaded bytes.
        assertEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        rule.onNode(progressBar).assertExists()
    }

    @Test fun aBadDownloadShowsItsNoteAndHidesTheBar() {
        offer(2)
        // A wrong body fails the hash check, whose message shows while the bar goes; a 500 then
        // gives the app's own note.
        answer("/app.apk", 200, "битый файл")
        launch()
        see("Обновить")
        click("Обновить")
        see("sha256 не сходится")
        rule.onNode(progressBar).assertDoesNotExist()
        answer("/app.apk", 500, "")
        click("Обновить")
        see("Не скачалось")
    }

    @Test fun allowInstallOpensThisAppsUnknownSourcesSettings() {
        offer(2)
        launch()
        see("Разрешить установку")
        click("Разрешить установку")
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:ru.welvovex.vrata", settings.action to settings.dataString)
    }
}
