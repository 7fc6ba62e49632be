/*
 * Calls Alerts.deliver and AlertStore directly and reads back the watermark, the FCM timestamp,
 * the shown ids and the notification count.
 */
package app.jaldanix.parent

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deliverKeepsTheNewestWatermarkAndShowsEveryAlertWithoutAnId() {
        Alerts.deliver(app, "a", "sos", "A", "a", "2026-12-16T11:00:00Z", fromFcm = false)
        Alerts.deliver(app, null, "sos", "B", "b", "2026-12-16T10:00:00Z", fromFcm = false)
        Alerts.deliver(app, null, "sos", "B", "b", null, fromFcm = false)
        // The watermark stays at the newest createdAt: a later call with an older time, or with
        // none, does not move it back.
        assertEquals("2026-12-16T11:00:00Z", AlertStore(app).since)
        // Alerts without an id are never treated as duplicates, so all three show.
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        assertEquals(0L, AlertStore(app).lastFcmAt)
        // A duplicate through FCM still counts as FCM working.
        Alerts.deliver(app, "a", "sos", "A", "a", null, fromFcm = true)
        assertTrue(AlertStore(app).lastFcmAt > 0)
    }

    @Test
    fun storeKeepsTheNewest300IdsAndClearKeepsOnlyTheBatteryFlag() {
        val store = AlertStore(app)
        store.setStream("vas1.a", "wss://localhost:1/rt")
        store.batteryPromptShown = true
        (0..300).forEach { assertTrue(store.markShown("id$it")) }
        assertFalse(store.markShown("id300"))
        assertFalse(store.wasShown("id0"))
        assertTrue(store.wasShown("id1"))
        // clear() drops the token and the shown ids but keeps batteryPromptShown.
        store.clear()
        assertNull(store.token)
        assertFalse(store.wasShown("id1"))
        assertTrue(store.batteryPromptShown)
    }
}
