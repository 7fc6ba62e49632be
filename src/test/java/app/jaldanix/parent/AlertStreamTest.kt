/*
 * Runs AlertStreamService and CatchUpJob against a local AlertServer over TLS, with AlertStore
 * already pointed at it. Socket traffic is awaited with waitFor or with the server's received
 * queue, while the service's timers are moved on by idling Robolectric's loopers.
 */
package app.jaldanix.parent

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import org.robolectric.util.ReflectionHelpers
import stubs.AlertServer

@RunWith(RobolectricTestRunner::class)
class AlertStreamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AlertServer("vas1.t")
    private val url = server.start()
    /**
     * The stored token is the one the server accepts, so connections succeed unless a test
     * replaces it.
     */
    private val store = AlertStore(app).also { it.setStream("vas1.t", url) }

    @After
    fun stop() = server.server.shutdown()

    private fun alert(id: String, title: String, createdAt: String?) =
        JSONObject().put("id", id).put("kind", "sos").put("title", title).put("body", "b").put("createdAt", createdAt as Any?)

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }.filter { it != "Jaldanix alerts active" }

    private fun waitFor(what: () -> Boolean) {
        // Polls every 20 ms for up to 10 s, failing with "timed out" once that time has passed.
        val end = System.nanoTime() + 10_000_000_000
        while (!what()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun startService() = Robolectric.buildService(AlertStreamService::class.java).create().startCommand(0, 1).get()

    @Test
    fun streamShowsWhatCameAfterTheWatermarkAndLiveAlerts() {
        // The watermark lies between the two raised alerts, so the sync should bring back only
        // "New".
        store.since = "2026-12-16T10:00:00Z"
        server.raise(alert("old", "Old", "2026-12-16T09:00:00Z"))
        server.raise(alert("new", "New", "2026-12-16T11:00:00Z"))
        startService()
        waitFor { titles() == listOf("New") }
        // With no createdAt, the server stamps the current time and pushes the alert to the open
        // socket.
        server.raise(alert("live", "Live", null))
        waitFor { titles().sorted() == listOf("Live", "New") }
    }

    @Test
    fun refusedTokenClearsTheStoreAndStopsTheService() {
        // An unknown token gets a 401 on the upgrade, which StreamClient reports as authFailed.
        store.setStream("vas1.unknown", url)
        val service = startService()
        waitFor { shadowOf(service).isStoppedBySelf }
        assertNull(AlertStore(app).token)
    }

    @Test
    fun reconnectsAfterTheBackoffAndSendsHeartbeats() {
        val service = startService()
        // The first frame the server gets is the sync sent when the socket opened.
        assertTrue(server.received.poll(10, SECONDS)!!.contains("sync"))
        server.drop()
        var waited = 0L
        // Moves the main looper on by 250 ms per round until the reconnect's sync arrives; having
        // waited at least 2000 ms shows a backoff rather than an immediate retry.
        while (server.received.poll(200, MILLISECONDS) == null) {
            check(waited < 10_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            waited += 250
        }
        assertTrue(waited >= 2_000)
        // The reconnect's onOpen has posted the heartbeat on the stream's thread.
        shadowOf(ReflectionHelpers.getField<HandlerThread>(service, "thread").looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlertStreamService.HEARTBEAT_MS))
        assertEquals("ping", JSONObject(server.received.poll(10, SECONDS)!!).getString("type"))
    }

    @Test
    fun catchUpAsksForTheStreamOnlyWhenItFoundANewAlert() {
        server.raise(alert("a", "A", "2026-12-16T11:00:00Z"))
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        // On the first pass the alert is new, so the job should set FCM suspect for about
        // SUSPECT_MS and start the stream; on the second pass it is already shown, so neither
        // happens.
        for (missed in listOf(true, false)) {
            // The second run syncs the same alert again, already shown.
            store.since = null
            store.fcmSuspectUntil = 0
            shadowOf(app).clearStartedServices()
            val job = Robolectric.buildService(CatchUpJob::class.java).create().get()
            assertTrue(job.onStartJob(params))
            waitFor { Shadow.extract<ShadowJobService>(job).isJobFinished }
            val suspect = store.fcmSuspectUntil - System.currentTimeMillis()
            // A minute of slack covers the time between setting the deadline and reading it.
            assertEquals(missed, suspect in Alerts.SUSPECT_MS - 60_000..Alerts.SUSPECT_MS)
            assertEquals(missed, shadowOf(app).nextStartedService?.component?.className == AlertStreamService::class.java.name)
        }
    }
}
