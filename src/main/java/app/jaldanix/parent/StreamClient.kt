/*
 * Opens one WebSocket per connect() with the token and url that AlertStore holds, asks for
 * everything after the stored watermark, passes each alert frame to Alerts.deliver and reports
 * progress to the Listener. The listener hears onOpen, then onSynced with the count of alerts not
 * shown before, and at most one onClosed; after close() it hears nothing more. Callbacks arrive on
 * OkHttp's threads, which is why open and closed are volatile.
 */
package app.jaldanix.parent

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The alert stream's WebSocket client: syncs what was missed since the watermark, then delivers
 * live alerts while the socket stays open.
 */
class StreamClient(private val context: Context, private val listener: Listener) {
    interface Listener {
        fun onOpen() {}

        fun onSynced(missedNew: Int) {}

        fun onClosed(authFailed: Boolean)
    }

    @Volatile var open = false
        private set

    // Set by close(): the listener hears nothing from this client afterwards.
    @Volatile private var closed = false
    private var ws: WebSocket? = null
    /**
     * Alerts counted since the last synced frame; the synced branch reports this count and resets
     * it to 0.
     */
    private var missed = 0

    /** False when no stream is stored; otherwise the outcome arrives through the listener. */
    fun connect(): Boolean {
        val store = AlertStore(context)
        val token = store.token ?: return false
        val url = store.url ?: return false
        val request = Request.Builder().url(url).header("X-Alert-Token", token).build()
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (closed) return
                open = true
                listener.onOpen()
                // With no watermark stored, since goes out as JSON null, and AlertServer answers
                // that with every alert it holds.
                webSocket.send(JSONObject().put("type", "sync").put("since", store.since ?: JSONObject.NULL).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                val m = JSONObject(text)
                when (m.optString("type")) {
                    "alert" -> {
                        val id = m.optString("id").takeIf { it.isNotEmpty() }
                        // Counted before deliver runs: an alert whose id was already shown is not
                        // missed, and one without an id always is.
                        if (id == null || !store.wasShown(id)) missed++
                        Alerts.deliver(
                            context, id, m.optString("kind").takeIf { it.isNotEmpty() }, m.optString("title"),
                            m.optString("body"), m.optString("createdAt").takeIf { it.isNotEmpty() }, fromFcm = false,
                        )
                    }
                    "synced" -> listener.onSynced(missed.also { missed = 0 })
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(false)

            // Only a failure carrying an HTTP 401 response reports authFailed; a missing response
            // or any other code reports false.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended(response?.code == 401)
        })
        return true
    }

    private fun ended(authFailed: Boolean) {
        open = false
        // The closed flag makes onClosed fire at most once, and never after close().
        if (closed) return
        closed = true
        listener.onClosed(authFailed)
    }

    /** Sends a ping; false once the socket is closed. */
    fun heartbeat(): Boolean = ws?.send("{\"type\":\"ping\"}") ?: false

    fun close() {
        closed = true
        open = false
        ws?.close(1000, null)
    }

    private companion object {
        val http = OkHttpClient()
    }
}
