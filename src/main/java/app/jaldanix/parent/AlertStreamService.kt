/*
 * Keeps a foreground service that holds one StreamClient connection open on its own handler
 * thread. It sends heartbeats while the stream is open and reconnects with jittered exponential
 * backoff after it closes. Listener and network callbacks post onto that handler instead of acting
 * directly, so client, backoff and timer state are only changed on that thread. onCreate starts
 * the notification, the thread and the first connect, and onDestroy undoes each of these. Rejected
 * auth wipes the stored credentials and stops the service, and so does a connect attempt that
 * fails outright.
 */
package app.jaldanix.parent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlin.random.Random

/**
 * The alert stream as a foreground service, holding a connection open to the user's own server
 * while FCM is not trusted to deliver.
 */
class AlertStreamService : Service(), StreamClient.Listener {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private var client: StreamClient? = null
    /**
     * Base delay in ms for the next reconnect. It is reset to 2 s on open or when the network
     * returns, and doubled after each close up to 300 s.
     */
    private var backoff = 2_000L
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private val reconnect = Runnable { connect() }
    private val beat = object : Runnable {
        override fun run() {
            val c = client ?: return
            // The heartbeat reschedules itself only while heartbeat() returns true. Otherwise the
            // loop ends until the next onOpen starts it again.
            if (c.heartbeat()) handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val notif = ongoing(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        thread = HandlerThread("jaldanix-alerts").also { it.start() }
        handler = Handler(thread.looper)
        // Reconnect right away when the network returns, unless the stream is already open.
        val cm = getSystemService(ConnectivityManager::class.java)
        val c = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                handler.post {
                    // This covers both cases: there is no client yet, or the current one is not
                    // open.
                    if (client?.open != true) {
                        backoff = 2_000
                        handler.removeCallbacks(reconnect)
                        connect()
                    }
                }
            }
        }
        // If registration throws, it is ignored, so network-return reconnects are lost but backoff
        // reconnects still run.
        runCatching { cm.registerDefaultNetworkCallback(c) }
        netCb = c
        handler.post { connect() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a token the service stops and is not recreated. With one, START_STICKY asks the
        // system to recreate it after it is killed.
        if (AlertStore(this).token == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun connect() {
        // Closing the previous client first keeps at most one connection per service.
        client?.close()
        val cl = StreamClient(this, this)
        if (cl.connect()) {
            client = cl
        } else {
            stopSelf()
            client = null
        }
    }

    override fun onOpen() {
        handler.post {
            backoff = 2_000
            handler.removeCallbacks(beat)
            handler.postDelayed(beat, HEARTBEAT_MS)
        }
    }

    override fun onClosed(authFailed: Boolean) {
        handler.post {
            handler.removeCallbacks(beat)
            if (authFailed) {
                // Auth rejected: wipe the stored credentials and stop.
                AlertStore(this).clear()
                stopSelf()
                return@post
            }
            // Example: backoff 2000 gives a delay of 2000 plus 0–1000 ms, then backoff becomes
            // 4000. After eight doublings it caps at 300000, so delays top out between 300 and 450
            // s.
            val delay = backoff + Random.nextLong(backoff / 2 + 1)
            backoff = (backoff * 2).coerceAtMost(300_000)
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, delay)
        }
    }

    override fun onDestroy() {
        netCb?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        // Drops every reconnect, heartbeat and callback runnable queued so far before the client
        // is closed.
        handler.removeCallbacksAndMessages(null)
        client?.close()
        client = null
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CH_ONGOING = "jaldanix_stream"
        /**
         * 270 s between heartbeats while the stream stays open.
         */
        const val HEARTBEAT_MS = 270_000L
        const val NOTIF_ID = 7101

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AlertStreamService::class.java))
        }

        /**
         * Builds the minimum-priority, silent, ongoing notification that startForeground needs.
         * Tapping it opens MainActivity.
         */
        fun ongoing(ctx: Context): android.app.Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_ONGOING, "Alerts connection", NotificationManager.IMPORTANCE_MIN)
                    .apply { setShowBadge(false) },
            )
            val open = PendingIntent.getActivity(
                ctx,
                1,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(ctx, CH_ONGOING)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Jaldanix alerts active")
                .setContentText("Connected to your Jaldanix server for alerts")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setContentIntent(open)
                .build()
        }
    }
}
