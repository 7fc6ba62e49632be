package app.jaldanix.parent

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Catch-up job: opens the alert stream, syncs, and posts a missed-alert notice
 * when anything new arrived in the meantime.
 */
class CatchUpJob : JobService() {
  private var client: StreamClient? = null

  override fun onStartJob(params: JobParameters): Boolean {
    val c = StreamClient(this, object : StreamClient.Listener {
      override fun onSynced(missedNew: Int) {
        // The stream is only needed for the sync, so it is closed before the notice is posted.
        client?.close()
        // The missed-alert notice is posted only when the sync brought at least one new alert.
        if (missedNew > 0) Alerts.fcmMissed(this@CatchUpJob)
        jobFinished(params, false)
      }

      // A rejected token clears the stored stream.
      override fun onClosed(authFailed: Boolean) {
        if (authFailed) AlertStore(this@CatchUpJob).clear()
        jobFinished(params, false)
      }
    })
    client = c
    // Returns connect()'s result, which tells the scheduler whether work continues; when true, one
    // of the listener callbacks must call jobFinished.
    return c.connect()
  }

  override fun onStopJob(params: JobParameters): Boolean {
    client?.close()
    // Returning true reschedules the job under its retry policy.
    return true // ask the scheduler to retry the job
  }
}
