// Stand-in for the signage backend (setup host and client endpoint), not the real server: it
// registers devices, serves playlists and media from a data folder, and pushes hub events.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private const val RS = "\u001e"
private const val HUB = "/hubs/device"

class SignageBackendStub(private val dataFolder: File) {
    data class Registration(val uniquecode: String, val devicetype: String, val displayname: String, val deviceId: String)

    private val server = MockWebServer()
    private val gson = Gson()
    val registrations = ConcurrentHashMap<String, Registration>()
    val requests = CopyOnWriteArrayList<String>()
    val invocations = CopyOnWriteArrayList<String>()
    private val hubs = ConcurrentHashMap<String, WebSocket>()

    val url: String get() = server.url("/").toString().removeSuffix("/")

    fun start(port: Int = 0): SignageBackendStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun shutdown() = server.shutdown()

    fun isConnected(code: String) = hubs.containsKey(code)

    /** Sends a DEVICE_EVENT to the device connected with [code]; returns its signal id. */
    fun push(code: String, type: String, payload: String? = null): String {
        val signalid = UUID.randomUUID().toString()
        val event = JsonObject().apply {
            addProperty("type", type)
            payload?.let { addProperty("payload", it) }
            addProperty("signalid", signalid)
        }
        val hub = hubs[code] ?: error("no device connected with code $code")
        hub.send(gson.toJson(mapOf("type" to 1, "target" to "DEVICE_EVENT", "arguments" to listOf(event.toString()))) + RS)
        return signalid
    }

    /** Closes the hub connection of [code], as a server restart would. */
    fun disconnect(code: String) {
        hubs.remove(code)?.close(1000, "closed by server")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val target = request.requestUrl!!
        val path = target.encodedPath
        requests.add(request.path!!)
        println("${request.method} ${request.path}")
        return when {
            request.method == "POST" && path == "/api/AppIntegration/register-by-code" -> register(request.body)
            request.method == "POST" && path == "$HUB/negotiate" -> json(
                """{"negotiateVersion":1,"connectionId":"${UUID.randomUUID()}","connectionToken":"${UUID.randomUUID()}",""" +
                    """"availableTransports":[{"transport":"WebSockets","transferFormats":["Text","Binary"]}]}"""
            )
            path == HUB -> MockResponse().withWebSocketUpgrade(HubListener(target.queryParameter("code").orEmpty()))
            request.method == "GET" -> serveFile(path)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun register(body: Buffer): MockResponse {
        val sent = JsonParser.parseString(body.readUtf8()).asJsonObject
        val code = sent.get("uniquecode").asString
        if (registrations.containsKey(code)) {
            return json(gson.toJson(mapOf("isSuccessful" to false, "deviceId" to "", "message" to "El código $code ya está registrado")))
        }
        val registration = Registration(code, sent.get("devicetype").asString, sent.get("displayname").asString, UUID.randomUUID().toString())
        registrations[code] = registration
        println("registered $code (${registration.devicetype}, ${registration.displayname})")
        return json(gson.toJson(mapOf("isSuccessful" to true, "deviceId" to registration.deviceId, "message" to "Dispositivo registrado")))
    }

    // /api/campaigns/playlist is answered from <data>/api/campaigns/playlist.json, /videos/a.m3u8
    // from <data>/videos/a.m3u8.
    private fun serveFile(path: String): MockResponse {
        val file = File(dataFolder, path).takeIf { it.isFile } ?: File(dataFolder, "$path.json").takeIf { it.isFile }
            ?: return MockResponse().setResponseCode(404)
        val type = when (file.extension) {
            "json" -> "application/json"
            "m3u8" -> "application/vnd.apple.mpegurl"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    // The SignalR JSON hub protocol: a handshake, then frames that each end with RS.
    private inner class HubListener(private val code: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        // This listener sends a ping only in reply to one from the device. A SignalR server also
        // sends its own pings on a keep-alive interval.
        override fun onMessage(webSocket: WebSocket, text: String) {
            for (frame in text.split(RS).filter { it.isNotEmpty() }) {
                val message = JsonParser.parseString(frame).asJsonObject
                when {
                    message.has("protocol") -> {
                        webSocket.send("{}$RS")
                        hubs[code] = webSocket
                    }
                    // Invocations are only recorded. A SignalR server answers an invocation that
                    // carries an invocationId with a completion message, which this stub never
                    // sends.
                    message.get("type")?.asInt == 1 -> {
                        val call = "${message.get("target").asString}(${message.get("arguments").asJsonArray.joinToString { it.asString }})"
                        invocations.add(call)
                        println("$code: $call")
                    }
                    // Answering pings keeps the device from timing the connection out.
                    message.get("type")?.asInt == 6 -> webSocket.send("""{"type":6}$RS""")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            hubs.remove(this.code, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            hubs.remove(code, webSocket)
        }
    }
}

/** Usage: SignageBackendStub <port> <data folder>; then type `<code> <TYPE> [payload JSON]` lines. */
fun main(args: Array<String>) {
    val stub = SignageBackendStub(File(args.getOrElse(1) { "stubs/data" })).start(args.getOrElse(0) { "8090" }.toInt())
    println("signage backend stand-in on ${stub.url}; type: <code> <TYPE> [payload JSON]")
    while (true) {
        val parts = (readLine() ?: break).trim().split(Regex("\\s+"), limit = 3)
        if (parts.size < 2) continue
        try {
            println("pushed ${parts[1]} to ${parts[0]}: signalid ${stub.push(parts[0], parts[1], parts.getOrNull(2))}")
        } catch (e: IllegalStateException) {
            println(e.message)
        }
    }
    stub.shutdown()
}
