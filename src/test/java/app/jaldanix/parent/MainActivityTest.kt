/*
 * Launches MainActivity under Robolectric and plays the page's part through the JaldanixNative
 * JavaScript interface, calling its methods by reflection. The tests cover what the WebView loads
 * and which links leave it, alert stream sign-in, biometric unlock, logout against a local
 * AlertServer, and the battery prompt.
 */
package app.jaldanix.parent

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import stubs.AlertServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as ParentApp

    private fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** Calls a JaldanixNative method as the page would. */
    private fun bridge(a: Activity, name: String, vararg args: String): Any? {
        val b = shadowOf(web(a)).getJavascriptInterface("JaldanixNative")
        // Looks the method up by name with one String parameter per argument, so only methods
        // whose parameters are all Strings can be reached.
        val m = b.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray())
        return m.apply { isAccessible = true }.invoke(b, *args)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Whether the WebView's client keeps a followed link away from this WebView. */
    private fun overrides(a: Activity, link: String) = web(a).webViewClient.shouldOverrideUrlLoading(
        web(a),
        object : WebResourceRequest {
            // The request is a main-frame GET with a gesture and no redirect, so only the link
            // decides the outcome.
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    @Test
    fun launchLoadsThePwaOpensOtherSitesOutsideAndBackOnTheFirstPageFinishes() {
        val a = launch().get()
        assertEquals("https://pwa-host.example", shadowOf(web(a)).lastLoadedUrl)
        assertEquals("android", bridge(a, "platform"))
        assertEquals(true, bridge(a, "needsAlertStream"))
        // Pages on the PWA's host stay in the WebView; another host goes to a started activity
        // with the link as its data.
        assertFalse(overrides(a, "https://pwa-host.example/settings"))
        assertTrue(overrides(a, "https://outside.example/"))
        assertEquals("https://outside.example/", shadowOf(a).nextStartedActivity.dataString)
        // Back on the first page has nothing to go back to, so the activity finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun alertStreamSignInStoresOnlyAVas1TokenAndAWssUrl() {
        val a = launch().get()
        shadowOf(app).clearStartedServices()
        // Both are refused: the first token lacks the vas1. prefix and the second url is ws rather
        // than wss, so nothing is stored and no service starts.
        bridge(a, "send", """{"type":"alertStream","token":"abc","url":"wss://localhost:1/rt"}""")
        bridge(a, "send", """{"type":"alertStream","token":"vas1.a","url":"ws://localhost:1/rt"}""")
        assertNull(AlertStore(app).token)
        assertNull(shadowOf(app).nextStartedService)

        bridge(a, "send", """{"type":"alertStream","token":"vas1.a","url":"wss://localhost:1/rt"}""")
        assertEquals("vas1.a", AlertStore(app).token)
        // Once a stream is stored, needsAlertStream turns false and AlertStreamService is started.
        assertEquals(false, bridge(a, "needsAlertStream"))
        assertEquals(AlertStreamService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun unlockPromptsOnANewLaunchAndStagesTheTokenOnce() {
        // Reports a strong biometric as available, so canUnlock is true and later launches prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val first = launch().get()
        assertEquals(true, bridge(first, "canUnlock"))
        bridge(first, "send", """{"type":"enableUnlock","token":"session-1"}""")

        // With unlock enabled, a new launch holds back loading the page until the prompt succeeds.
        val c = launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(web(c.get())).lastLoadedUrl)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://pwa-host.example", shadowOf(web(c.get())).lastLoadedUrl)
        // takeToken hands out the staged token once; the second call gets null.
        assertEquals("session-1", bridge(c.get(), "takeToken"))
        assertNull(bridge(c.get(), "takeToken"))

        // Recreating the same activity is not a new launch, so no prompt appears.
        c.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        val failed = launch()
        shadowOf(Looper.getMainLooper()).idle()
        // A failed prompt still loads the page but stages no token.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://pwa-host.example", shadowOf(web(failed.get())).lastLoadedUrl)
        assertNull(bridge(failed.get(), "takeToken"))
    }

    @Test
    fun logoutClearsTheSessionAndTheStreamAndSignsOutOnTheServer() {
        val server = AlertServer("vas1.a")
        val url = server.start()
        AlertStore(app).setStream("vas1.a", url)
        TokenStore(app).enable("session-1")
        val a = launch().get()
        shadowOf(app).clearStartedServices()
        bridge(a, "send", """{"type":"logout"}""")
        assertNull(TokenStore(app).token())
        assertFalse(TokenStore(app).unlockEnabled)
        assertEquals(true, bridge(a, "needsAlertStream"))
        // Logout stops AlertStreamService, and needsAlertStream being true again shows that the
        // stored stream is gone.
        assertEquals(AlertStreamService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // The sign-out reaches the server asynchronously, so the test waits up to 10 s for the
        // DELETE carrying the old token.
        val delete = server.server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("DELETE /alert-stream vas1.a", "${delete.method} ${delete.path} ${delete.getHeader("X-Alert-Token")}")
        // The server has dropped that token, so a fresh connect with it must end in onClosed with
        // authFailed true.
        AlertStore(app).setStream("vas1.a", url)
        val refused = LinkedBlockingQueue<Boolean>()
        StreamClient(app, object : StreamClient.Listener {
            override fun onClosed(authFailed: Boolean) {
                refused.add(authFailed)
            }
        }).connect()
        assertEquals(true, refused.poll(10, TimeUnit.SECONDS))
        server.server.shutdown()
    }

    @Test
    fun batteryPromptShowsOnceWithTheManufacturersTip() {
        // The manufacturer is set as "Samsung", while the expected tip is looked up under
        // "samsung".
        ShadowBuild.setManufacturer("Samsung")
        AlertStore(app).setStream("vas1.a", "wss://localhost:1/rt")
        val c = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertTrue(shadowOf(dialog).message.toString().endsWith(BatteryHelp.oemTip("samsung")!!))
        // Pausing and resuming does not show the dialog again; only one is ever shown.
        c.pause().resume()
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
    }
}
