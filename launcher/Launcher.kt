// Starts the app as a phone would, with Robolectric as the host: ParentApp and MainActivity come
// from the manifest, and a person acts as the PWA on standard input. README's launch command runs
// it through JUnitCore; it is neither part of the app nor a test.
package launcher

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.jaldanix.parent.MainActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    // Notifications and dialogs printed so far.
    private val seen = mutableSetOf<Any>()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("JaldanixNative")
        fun call(name: String, vararg args: String) = bridge.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }.invoke(bridge, *args)
        println("WebView loads ${shadowOf(web).lastLoadedUrl}")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.add(it.trim()) }
            lines.add(END)
        }
        // Ticks of 200 ms left once the input has ended.
        var left = -1
        while (left != 0) {
            system()
            when (val line = lines.poll(200, MILLISECONDS)) {
                null, "" -> {}
                END -> left = 5 * Integer.getInteger("launch.seconds", 30)
                in QUERIES -> println("$line: ${call(line)}")
                else -> if (line.startsWith("{")) call("send", line) else println("not a query or a JSON object: $line")
            }
            if (left > 0) left--
        }
        activity.pause().stop().destroy()
        services.values.forEach { it.destroy() }
    }

    /** The system's part: runs and stops the services that the app asked for, runs the main looper as time passes. */
    private fun system() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .startCommand(0, 1)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { seen.add(it) }.forEach { n ->
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        ShadowAlertDialog.getShownDialogs().filter { seen.add(it) }
            .forEach { println("dialog: ${shadowOf(it as AlertDialog).title}: ${shadowOf(it).message}") }
    }

    private companion object {
        const val END = "\u0000end"
        val QUERIES = setOf("pushToken", "needsAlertStream", "platform", "canUnlock", "takeToken")
    }
}
