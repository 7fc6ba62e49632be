package app.jaldanix.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

/**
 * OEM power-management help: explains how to let the app run without battery
 * restrictions on the user's device and opens the system prompt for it.
 */
object BatteryHelp {

  /** Manufacturer-specific settings path, or null when there is none for this OEM. */
  fun oemTip(manufacturer: String = Build.MANUFACTURER): String? {
    // Lower-casing with Locale.ROOT keeps the match independent of the device language, since
    // Build.MANUFACTURER's casing varies between vendors.
    return when (manufacturer.lowercase(Locale.ROOT)) {
      "xiaomi", "redmi", "poco" -> "On Xiaomi / Redmi / POCO: " +
        "Settings → Apps → Manage apps → Jaldanix Parent → turn on Autostart, " +
        "and set Battery saver to “No restrictions”. " +
        "In Recents, long-press Jaldanix Parent and tap the lock icon."
      "huawei", "honor" -> "On Huawei / Honor: " +
        "Settings → Battery → App launch → Jaldanix Parent → Manage manually, " +
        "and turn on all three switches."
      "samsung" -> "On Samsung: " +
        "Settings → Apps → Jaldanix Parent → Battery → Unrestricted, " +
        "and make sure it is not under “Sleeping apps”."
      "oppo", "realme", "oneplus" -> "On OPPO / realme / OnePlus: " +
        "Settings → Battery → (More settings →) Optimise battery use / App battery management → " +
        "Jaldanix Parent → Don't optimise, and allow “Auto launch” and “Run in background”. " +
        "Lock the app in Recents."
      "vivo", "iqoo" -> "On vivo / iQOO: " +
        "Settings → Battery → Background power consumption management → " +
        "Jaldanix Parent → Allow high background power consumption, " +
        "and turn on Autostart in i Manager → App manager."
      else -> null
    }
  }

  /**
   * True when this package is already exempt from battery optimisation, in which case there is
   * nothing to ask for.
   */
  fun ignoring(a: Activity): Boolean {
    val pm = a.getSystemService(PowerManager::class.java)
    return pm.isIgnoringBatteryOptimizations(a.packageName)
  }

  /**
   * Explains the battery exemption and opens the system prompt, at most once
   * (tracked by batteryPromptShown) and only while the app is not yet exempt.
   */
  fun maybePrompt(a: Activity) {
    val store = AlertStore(a)
    // Only once an alert stream token is stored.
    if (store.token == null) return
    if (store.batteryPromptShown) return
    if (ignoring(a)) return
    // A dialog cannot be shown on a finishing activity, so the flag is left unset and the prompt
    // can still appear on a later resume.
    if (a.isFinishing) return
    // The flag is set before the dialog appears, so "Not now", a back press or a recreate all
    // count as shown and it never returns.
    store.batteryPromptShown = true

    val msg = buildString {
      append("So SOS and other alerts from your child reach you even when ")
      append("your phone is idle, allow Jaldanix Parent to run without battery ")
      append("restrictions. It uses very little battery.")
      // Unknown manufacturers get only the general text; a known one adds its settings path after
      // a blank line.
      oemTip()?.let { append("\n\n").append(it) }
    }
    AlertDialog.Builder(a)
      .setTitle("Keep alerts arriving")
      .setMessage(msg)
      .setPositiveButton("Allow") { _, _ ->
        try {
          @Suppress("BatteryLife")
          a.startActivity(
            Intent(
              Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
              Uri.parse("package:${a.packageName}"),
            ),
          )
        } catch (_: Throwable) {
          // Fallback when the direct per-app request cannot be opened: the general optimisation
          // list. A failure here is swallowed so tapping Allow never crashes.
          try {
            a.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
          } catch (_: Throwable) {
          }
        }
      }
      .setNegativeButton("Not now", null)
      .show()
  }
}
