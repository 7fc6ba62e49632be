package app.jaldanix.parent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/** Firebase Cloud Messaging: the FCM token, and the notification that shows an alert. */
object Push {
    private const val CH_ALERTS = "jaldanix_alerts"
    private const val CH_SOS = "jaldanix_sos"

    private lateinit var app: Context

    /** Cached FCM token, or null while there is none. */
    @Volatile var token: String? = null

    /** True when Firebase was initialised from the build's config. */
    val configured: Boolean
        get() = FirebaseApp.getApps(app).isNotEmpty()

    fun bind(app: Application) {
        this.app = app
    }

    fun init(app: Application) {
        // Without the build's Firebase config there is no FCM: the fallbacks carry the alerts.
        FirebaseApp.initializeApp(app) ?: return
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            token = it
            Alerts.decide(app)
        }
    }

    fun forget() {
        token = null
        if (configured) FirebaseMessaging.getInstance().deleteToken()
    }

    fun show(ctx: Context, title: String, body: String, kind: String?, id: String?) {
        val sos = kind == "sos"
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            if (sos) {
                NotificationChannel(CH_SOS, "SOS alerts", NotificationManager.IMPORTANCE_HIGH)
            } else {
                NotificationChannel(CH_ALERTS, "Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            },
        )
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, if (sos) CH_SOS else CH_ALERTS)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(if (sos) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // One notification per alert id; alerts without one never replace each other.
        nm.notify(id?.hashCode() ?: System.nanoTime().toInt(), n)
    }
}
