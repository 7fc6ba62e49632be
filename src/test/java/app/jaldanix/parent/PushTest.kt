/*
 * Feeds FCM events straight into PushService and checks what follows through Alerts:
 * notifications, the watermark, and whether a catch-up job is scheduled or the alert stream is
 * started.
 */
package app.jaldanix.parent

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication() as ParentApp
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun message(id: String, createdAt: String) = RemoteMessage(
        Bundle().apply {
            putString("id", id)
            putString("kind", "sos")
            putString("title", "SOS")
            putString("body", "Help")
            putString("createdAt", createdAt)
        },
    )

    @Test
    fun fcmDeliveryShowsEachAlertOnceAndAdvancesTheWatermark() {
        // A service built by Robolectric lets the test call onMessageReceived directly.
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(message("a1", "2026-12-16T10:00:00Z"))
        assertEquals(1, notifications.size())
        assertEquals("SOS", notifications.allNotifications[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2026-12-16T10:00:00Z", AlertStore(app).since)

        // With the first notification cancelled, a repeat of id a1 still shows nothing, because
        // repeats are recognised by id and not by what is on screen.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(message("a1", "2026-12-16T10:00:00Z"))
        assertEquals(0, notifications.size())
    }

    @Test
    fun healthyFcmSchedulesTheCatchUpJobAndStartsNoStream() {
        AlertStore(app).setStream("vas1.a", "wss://localhost:1/rt")
        // Setting Firebase up by hand with minimal options makes Push.configured true for the rest
        // of the test.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build())
        try {
            // With a stream stored and no suspicion, decide schedules exactly one job and starts
            // no service.
            Robolectric.setupService(PushService::class.java).onNewToken("fcm-1")
            assertEquals("fcm-1", Push.token)
            assertNotNull(app.getSystemService(JobScheduler::class.java).allPendingJobs.singleOrNull())
            assertNull(shadowOf(app).nextStartedService)

            // FCM under suspicion: the stream takes over from the job.
            AlertStore(app).fcmSuspectUntil = System.currentTimeMillis() + Alerts.SUSPECT_MS
            // decide is called directly, so no FCM message has to go missing for the switch.
            Alerts.decide(app)
            assertEquals(0, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
            assertEquals(AlertStreamService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        } finally {
            // Deleting the app first makes Push.configured false, so forget only clears the cached
            // token; both run in finally so that later tests start without Firebase.
            FirebaseApp.getInstance().delete()
            Push.forget()
        }
    }
}
