package app.jaldanix.parent

import android.content.Context
import android.content.SharedPreferences

/** The PWA's session token kept for biometric unlock, encrypted at rest in a file of its own. */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = encryptedPrefs(context, "jaldanix_session_secure")

    val unlockEnabled: Boolean
        get() = prefs.getBoolean("unlock", false)

    fun token(): String? = prefs.getString("token", null)

    /** Stores the token and turns unlock on. */
    fun enable(t: String) {
        prefs.edit().putString("token", t).putBoolean("unlock", true).apply()
    }

    /** Keeps a refreshed token, only while unlock is on. */
    fun update(t: String) {
        if (unlockEnabled) prefs.edit().putString("token", t).apply()
    }

    /** Drops the token and turns unlock off. */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
