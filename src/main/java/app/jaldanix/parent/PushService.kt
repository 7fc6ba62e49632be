package app.jaldanix.parent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM: each data message is an alert, and a new token re-runs the fallback choice. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        Alerts.deliver(this, d["id"], d["kind"], d["title"].orEmpty(), d["body"].orEmpty(), d["createdAt"], fromFcm = true)
    }

    override fun onNewToken(token: String) {
        Push.token = token
        Alerts.decide(this)
    }
}
