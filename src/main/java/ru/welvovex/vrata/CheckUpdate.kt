/*
 * Returns the remote version only when hasUpdate accepts it; any exception gives null.
 */
package ru.welvovex.vrata

suspend fun checkUpdate(updater: AppUpdater): RemoteAppVersion? = runCatching {
    val remote = updater.fetchRemote()
    if (updater.hasUpdate(remote)) remote else null
}.getOrNull()
