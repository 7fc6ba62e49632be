// Stand-in for the family's own alert server, which can't be had here: speaks
// ../shared/alert-stream.md on MockWebServer over TLS, with a certificate made for localhost and
// written as a trusted entry to target/stub-trust.p12 (or the file that javax.net.ssl.trustStore
// names), password "changeit". Not part of the app.
package stubs

import java.io.File
import java.security.KeyStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/** Serves the alert stream for [tokens] until one is revoked. */
class AlertServer(vararg tokens: String) {
    private val tokens = tokens.toMutableSet()
    private val alerts = mutableListOf<JSONObject>()
    private val sockets = mutableMapOf<WebSocket, String>()
    val server = MockWebServer()

    /** Each message that a client sent on a socket. */
    val received = LinkedBlockingQueue<String>()

    init {
        server.useHttps(tls.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }

    /** Starts on [port] (any free one for 0) and returns the stream's url. */
    fun start(port: Int = 0): String {
        server.start(port)
        return "wss://localhost:${server.port}/rt"
    }

    @Synchronized
    private fun answer(r: RecordedRequest): MockResponse {
        val token = r.getHeader("X-Alert-Token")
        return when ("${r.method} ${r.path}") {
            "GET /rt" -> if (token in tokens) MockResponse().withWebSocketUpgrade(socket(token!!)) else MockResponse().setResponseCode(401)
            "POST /alerts" -> MockResponse().setBody(raise(JSONObject(r.body.readUtf8())).toString())
            "DELETE /alert-stream" -> if (tokens.remove(token)) {
                sockets.filterValues { it == token }.keys.forEach { it.close(1000, "revoked") }
                MockResponse().setResponseCode(204)
            } else {
                MockResponse().setResponseCode(401)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Keeps an alert, adding id and createdAt when missing, and sends it to every open socket. */
    @Synchronized
    fun raise(alert: JSONObject): JSONObject {
        alert.put("type", "alert")
        if (!alert.has("id")) alert.put("id", UUID.randomUUID().toString())
        if (!alert.has("createdAt")) alert.put("createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        alerts.add(alert)
        alerts.sortBy { it.getString("createdAt") }
        sockets.keys.forEach { it.send(alert.toString()) }
        return alert
    }

    /** Closes every open socket, as a server going down would; the tokens stay valid. */
    @Synchronized
    fun drop() = sockets.keys.forEach { it.close(1001, "going away") }

    private fun socket(token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@AlertServer) { sockets[webSocket] = token }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
            val m = JSONObject(text)
            when (m.getString("type")) {
                "sync" -> synchronized(this@AlertServer) {
                    val since = if (m.isNull("since")) null else m.getString("since")
                    alerts.filter { since == null || it.getString("createdAt") > since }.forEach { webSocket.send(it.toString()) }
                    webSocket.send("""{"type":"synced"}""")
                }
                "ping" -> webSocket.send("""{"type":"pong"}""")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    @Synchronized
    private fun forget(webSocket: WebSocket) {
        sockets.remove(webSocket)
    }

    companion object {
        /** One certificate per process, written where the JVM's trust store setting points. */
        private val tls: HandshakeCertificates by lazy {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val file = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub-trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("alert-server", held.certificate)
                file.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}

/** Starts the stand-in on the port that -Dstub.port gives (8443) for the token in -Dstub.token. */
fun main() {
    val token = System.getProperty("stub.token", "vas1.demo")
    val url = AlertServer(token).start(Integer.getInteger("stub.port", 8443))
    println("url: $url\ntoken: $token")
    Thread.currentThread().join()
}
