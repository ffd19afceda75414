/*
 * Blocking HTTP client for the gate server: each endpoint method builds a JSON body, and fetchJson
 * posts it through connect and parses the reply. AppUpdater's download also uses connect but reads
 * the stream itself.
 */
package ru.welvovex.vrata

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The gate server's client. Each call blocks and returns the server's JSON answer; an HTTP error
 * status throws ApiException with that status and the server's message.
 */
class GateApi(private val baseUrl: String) {
    class ApiException(val code: Int, message: String?) : Exception(message)

    fun start(phone: String) = fetchJson("$baseUrl/start", JSONObject().put("phone", phone))

    fun check(phone: String) = fetchJson("$baseUrl/check", JSONObject().put("phone", phone))

    fun me(token: String) = fetchJson("$baseUrl/me", JSONObject().put("token", token))

    fun open(token: String) = fetchJson("$baseUrl/open", JSONObject().put("token", token))
}

/** Opens url, POSTing body when there is one; an error status throws GateApi.ApiException. */
internal fun connect(url: String, body: JSONObject? = null): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    if (body != null) {
        // Setting doOutput makes HttpURLConnection send a POST; with no body the request stays a
        // GET, as for /version.
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    if (connection.responseCode >= 400) {
        // runCatching turns an error body that is empty or lacks message into a null message, so
        // the status alone still reaches the caller.
        val message = runCatching { JSONObject(connection.errorStream.reader().readText()).getString("message") }
        throw GateApi.ApiException(connection.responseCode, message.getOrNull())
    }
    return connection
}

internal fun fetchJson(url: String, body: JSONObject? = null) =
    JSONObject(connect(url, body).inputStream.reader().use { it.readText() })
