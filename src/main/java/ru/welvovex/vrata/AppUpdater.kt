/*
 * Checks the gate server for a newer build and installs it. fetchRemote's RemoteAppVersion feeds
 * hasUpdate and downloadApk, and downloadApk's File feeds installApk, which passes it to the
 * system installer as a content URI. fetchRemote and downloadApk block on the network through
 * connect and fetchJson, so they belong off the main thread.
 */
package ru.welvovex.vrata

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/** Updates the app from the gate server: the server's version, the APK's download, the installer. */
class AppUpdater(private val context: Context, private val baseUrl: String) {
    fun fetchRemote(): RemoteAppVersion {
        val json = fetchJson("$baseUrl/version")
        // sha256 is optional, and without it downloadApk skips its hash check; version,
        // versionCode and urlPath are required, and getString or getInt throws if one is missing.
        val sha256 = if (json.has("sha256")) json.getString("sha256") else null
        return RemoteAppVersion(json.getString("version"), json.getInt("versionCode"), json.getString("urlPath"), sha256)
    }

    /**
     * Only a strictly greater code counts: with 2 installed, a remote 2 gives false and 3 gives
     * true.
     */
    fun hasUpdate(remote: RemoteAppVersion) =
        remote.versionCode > context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /** Downloads into the folder that file_paths shares; a sha256 that differs fails it. */
    fun downloadApk(remote: RemoteAppVersion, onProgress: (Float) -> Unit): File {
        val connection = connect(baseUrl + remote.urlPath)
        val apk = File(context.cacheDir, "updates/vrata.apk").apply { parentFile!!.mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256")
        connection.inputStream.use { input ->
            apk.outputStream().use { out ->
                val buffer = ByteArray(8192)
                var done = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    done += read
                    // Reports after each chunk as bytes so far over the declared length: 8192 of
                    // 16384 gives 0.5.
                    onProgress(done.toFloat() / connection.contentLengthLong)
                }
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, negative ones included (-1
        // gives ff), so the string has 64 characters.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        check(remote.sha256 == null || remote.sha256.equals(sha256, ignoreCase = true)) { "Скачанный файл битый: sha256 не сходится" }
        return apk
    }

    /**
     * The read-permission flag lets the installer open the content URI built under the package
     * name plus .files.
     */
    fun installApk(apk: File) = context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.files", apk), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )

    fun canInstallPackages() = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() = context.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
    )
}
