package app.jaldanix.parent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Full-screen WebView pointed at the PWA. The page hands the session token to
 * native code over the JS bridge. When unlock is enabled, launch is gated on a
 * biometric prompt that stages the stored token for the page; otherwise the
 * page loads directly.
 */
class MainActivity : AppCompatActivity() {

  private lateinit var store: TokenStore
  private lateinit var web: WebView

  // Staged after a successful unlock; the page collects it once via takeToken().
  @Volatile private var pendingToken: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    store = TokenStore(this)

    web = WebView(this)
    setContentView(web)
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.webViewClient = object : WebViewClient() {
      // Keep the PWA's own pages inside the app; other sites open in the browser, away from the
      // bridge.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.scheme == "https" && request.url.host == "pwa-host.example") return false
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
      }
    }
    web.addJavascriptInterface(Bridge(), "JaldanixNative")

    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Back steps through the page history first and closes the activity only at the first
          // page.
          if (web.canGoBack()) web.goBack() else finish()
        }
      },
    )

    // A recreate must not re-prompt the biometric gate — restore the
    // WebView's own state (and skip the app work, already done on the first create).
    if (savedInstanceState != null) {
      // This return also skips the permission request and the unlock prompt, which ran on the
      // first create.
      web.restoreState(savedInstanceState)
      return
    }

    // Ask for notifications so alerts actually show (API 33+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      // The answer only decides whether notifications can be shown; loading continues either way.
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // Gate on a biometric prompt when unlock is enabled and available;
    // otherwise load directly.
    if (store.unlockEnabled && biometricsAvailable()) promptUnlock() else load()
  }

  /**
   * This runs on every resume; the flag inside maybePrompt keeps the battery dialog to a single
   * showing.
   */
  override fun onResume() {
    super.onResume()
    // Re-evaluate the alert stream from current state.
    Alerts.decide(this)
    // Once signed in, explain the battery exemption and open it.
    BatteryHelp.maybePrompt(this)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saves the page history that restoreState reads back after a recreate.
    web.saveState(outState)
  }

  private fun load() = web.loadUrl("https://pwa-host.example")

  private fun biometricsAvailable(): Boolean =
    BiometricManager.from(this).canAuthenticate(
      BiometricManager.Authenticators.BIOMETRIC_STRONG,
    ) == BiometricManager.BIOMETRIC_SUCCESS

  private fun promptUnlock() {
    val prompt = BiometricPrompt(
      this,
      ContextCompat.getMainExecutor(this),
      object : BiometricPrompt.AuthenticationCallback() {
        // pendingToken is written here on the main thread but read and cleared by takeToken on a
        // WebView thread, which is why it is volatile.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          // Stage the token, then load; the PWA fetches it via takeToken().
          pendingToken = store.token()
          // The page loads on both success and error; after an error no token is staged, so
          // takeToken returns null.
          load()
        }

        // Cancel or error: load without a staged token.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
          load()
        }
      },
    )
    prompt.authenticate(
      BiometricPrompt.PromptInfo.Builder()
        .setTitle(getString(R.string.unlock_title))
        .setSubtitle(getString(R.string.unlock_subtitle))
        .setNegativeButtonText(getString(R.string.unlock_cancel))
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build(),
    )
  }

  /** JavaScript -> native, exposed to the PWA as window.JaldanixNative. */
  private inner class Bridge {
    /**
     * Cached push token, or null if there is none. @JavascriptInterface methods
     * run on a WebView background thread, so this only reads Push's cached value.
     */
    @JavascriptInterface fun pushToken(): String? = Push.token

    /** True when no alert stream token is stored yet. */
    @JavascriptInterface fun needsAlertStream(): Boolean =
      AlertStore(this@MainActivity).token == null

    /** Platform identifier for the page. */
    @JavascriptInterface fun platform(): String = "android"

    /** Whether Unlock (BiometricPrompt) is offered: strong biometrics are available. */
    @JavascriptInterface fun canUnlock(): Boolean = biometricsAvailable()

    /** Returns the staged session token once, then clears it. */
    @JavascriptInterface
    fun takeToken(): String? = pendingToken.also { pendingToken = null }

    /**
     * Receives JSON messages from the PWA:
     * - { type:"login", token }              — stores the refreshed session token.
     * - { type:"alertStream", token, url }   — stores the alert stream and re-arms it.
     * - { type:"logout" }                    — clears the session token and the alert stream.
     * - { type:"enableUnlock", token }       — enrols the token for biometric unlock.
     */
    @JavascriptInterface
    fun send(json: String) {
      // Input that is not valid JSON is dropped silently.
      val msg = try { JSONObject(json) } catch (_: Throwable) { return }
      // optString returns an empty string for a missing type, which matches no branch, so the
      // message is ignored.
      when (msg.optString("type")) {
        "login" -> msg.optString("token").takeIf { it.isNotEmpty() }?.let { store.update(it) }
        "logout" -> {
          store.clear()
          Push.forget()
          // Stop the alert listener.
          Alerts.signOut(this@MainActivity)
        }
        "alertStream" -> {
          val token = msg.optString("token")
          val url = msg.optString("url")
          // Accept only a vas1. token and a wss:// URL, then re-arm on the UI thread.
          if (token.startsWith("vas1.") && url.startsWith("wss://")) {
            AlertStore(this@MainActivity).setStream(token, url)
            // Bridge calls arrive off the main thread, and the battery dialog has to be shown from
            // the UI thread.
            runOnUiThread {
              val a = this@MainActivity
              Alerts.decide(a)
              // The alert stream is armed: ask for the background exemption now.
              BatteryHelp.maybePrompt(a)
            }
          }
        }
        "enableUnlock" -> {
          // Enrol only with a non-empty token on a device with strong biometrics.
          val t = msg.optString("token").takeIf { it.isNotEmpty() }
          // Enrolment is skipped without strong biometrics, so the unlock gate in onCreate can
          // never be enabled on a device that can't satisfy it.
          if (t != null && biometricsAvailable()) store.enable(t)
        }
      }
    }
  }
}
