/*
 * Describes a remote app build passed to downloadApk; sha256 may be null.
 */
package ru.welvovex.vrata

data class RemoteAppVersion(
    val version: String,
    val versionCode: Int,
    val urlPath: String,
    val sha256: String?,
)
