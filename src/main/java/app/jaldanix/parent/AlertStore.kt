package app.jaldanix.parent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The parent's delivery state, encrypted at rest: the stored token is a credential for the
 * alert stream.
 */
class AlertStore(context: Context) {
    /**
     * Renaming this file or changing its key schemes leaves previously stored token, watermark and
     * dedupe list unreadable.
     */
    private val prefs: SharedPreferences = encryptedPrefs(context, "jaldanix_alerts_secure")

    val token: String?
        get() = prefs.getString("token", null)
    val url: String?
        get() = prefs.getString("url", null)

    fun setStream(token: String, url: String) {
        // One edit, so token and url are committed together.
        prefs.edit().putString("token", token).putString("url", url).apply()
    }

    /** Watermark: the newest alert createdAt seen so far. */
    var since: String?
        get() = prefs.getString("since", null)
        set(v) {
            prefs.edit().putString("since", v).apply()
        }

    /** Epoch millis of the last alert delivered through FCM. */
    var lastFcmAt: Long
        get() = prefs.getLong("lastFcmAt", 0)
        set(v) {
            prefs.edit().putLong("lastFcmAt", v).apply()
        }

    /** Epoch millis until which FCM is not trusted to deliver. */
    var fcmSuspectUntil: Long
        get() = prefs.getLong("fcmSuspectUntil", 0)
        set(v) {
            prefs.edit().putLong("fcmSuspectUntil", v).apply()
        }

    /** Whether the battery prompt has been shown; survives [clear]. */
    var batteryPromptShown: Boolean
        get() = prefs.getBoolean("batteryPrompt", false)
        set(v) {
            prefs.edit().putBoolean("batteryPrompt", v).apply()
        }

    /** Dedupe: true if this id was NOT seen before (and records it). */
    fun markShown(id: String): Boolean {
        // FCM and the stream each make their own store, so the lock is the class's, not the
        // instance's.
        synchronized(AlertStore::class.java) {
            // Ids are kept as one comma-joined string; the empty default yields an empty list after
            // filtering.
            val seen = (prefs.getString("seen", "") ?: "").split(',').filter { it.isNotEmpty() }
            if (id in seen) return false
            // Only the newest 300 ids are kept: with 300 stored, adding one drops the oldest, which
            // could then show again.
            prefs.edit().putString("seen", (seen + id).takeLast(300).joinToString(",")).apply()
            return true
        }
    }

    /**
     * Read-only check: unlike markShown, it records nothing.
     */
    fun wasShown(id: String): Boolean = (prefs.getString("seen", "") ?: "").split(',').contains(id)

    fun clear() {
        // Read before clearing, because the clear below wipes this flag too.
        val prompt = batteryPromptShown
        // Token, url, watermark, FCM timestamps and the dedupe list go; the battery flag is
        // rewritten in the same edit.
        prefs.edit().clear().putBoolean("batteryPrompt", prompt).apply()
    }
}

/** A preferences file encrypted at rest under the app's master key; AlertStore and TokenStore each keep one. */
internal fun encryptedPrefs(context: Context, name: String): SharedPreferences = EncryptedSharedPreferences.create(
    context,
    name,
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
)
