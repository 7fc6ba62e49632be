package app.jaldanix.parent

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.URL

/**
 * The alert pipeline: incoming alerts are deduped and shown, and [decide] picks the fallback
 * machinery (periodic catch-up job or the foreground stream).
 */
object Alerts {
    private const val JOB_ID = 4101
    const val SUSPECT_MS = 24 * 60 * 60 * 1000L
    private const val TAG = "JaldanixAlerts"

    fun deliver(ctx: Context, id: String?, kind: String?, title: String, body: String, createdAt: String?, fromFcm: Boolean) {
        val store = AlertStore(ctx)
        // Recorded before dedupe, so a duplicate arriving through FCM still counts as FCM working.
        if (fromFcm) store.lastFcmAt = System.currentTimeMillis()
        // Advance the watermark to the newest createdAt seen.
        createdAt?.let { created ->
            if (store.since == null || created > store.since!!) store.since = created
        }
        // Alerts without an id are never deduped. The watermark advances even for duplicates.
        if (id != null && !store.markShown(id)) return
        Push.show(ctx, title, body, kind, id)
    }

    fun fcmHealthy(ctx: Context): Boolean =
        Push.configured && Push.token != null && System.currentTimeMillis() > AlertStore(ctx).fcmSuspectUntil

    /** Chooses between the periodic catch-up job and the foreground stream. */
    fun decide(ctx: Context) {
        val store = AlertStore(ctx)
        val js = ctx.getSystemService(JobScheduler::class.java)
        // No stream token: stop both fallbacks.
        if (store.token == null) {
            AlertStreamService.stop(ctx)
            js.cancel(JOB_ID)
            return
        }
        if (fcmHealthy(ctx)) {
            // Healthy: no stream, only the periodic catch-up job.
            AlertStreamService.stop(ctx)
            // Scheduled only if absent, so repeated decide calls don't restart the 30-minute
            // period.
            if (js.getPendingJob(JOB_ID) == null) {
                js.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(ctx, CatchUpJob::class.java))
                        .setPeriodic(30 * 60 * 1000L)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build(),
                )
            }
        } else {
            // Suspect: the stream takes over from the catch-up job.
            js.cancel(JOB_ID)
            // Starting a foreground service from the background can throw on newer Android; it is
            // only logged.
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, AlertStreamService::class.java)) }
                .onFailure { Log.w(TAG, "start stream: $it") }
        }
    }

    fun fcmMissed(ctx: Context) {
        // The stream then runs for 24 hours; decide switches back to the job once that passes.
        AlertStore(ctx).fcmSuspectUntil = System.currentTimeMillis() + SUSPECT_MS
        decide(ctx)
    }

    /** Sign-out: local wipe, then a best-effort DELETE of the alert stream on the server. */
    fun signOut(ctx: Context) {
        val store = AlertStore(ctx)
        val token = store.token
        val url = store.url
        // Token and url were read above because clear wipes them; clearing before decide makes it
        // stop both fallbacks.
        store.clear()
        decide(ctx)
        if (token != null && url != null) {
            Thread {
                runCatching {
                    val base = url.replaceFirst("ws", "http").removeSuffix("/rt")
                    val conn = (URL("$base/alert-stream").openConnection() as java.net.HttpURLConnection).apply {
                        requestMethod = "DELETE"
                        setRequestProperty("X-Alert-Token", token)
                        connectTimeout = 10_000
                        readTimeout = 10_000
                    }
                    conn.responseCode // best-effort; the local wipe already happened
                    conn.disconnect()
                }
            }.start()
        }
    }

}
