package ru.sytenia.changanadb

import android.app.Application
import android.car.hardware.property.ShadowCarPropertyManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** What the car stand-in holds for the MCU's USB mode, area 0, e.g. "[0, 1]". */
fun mcuMode(): String? =
    (ShadowCarPropertyManager.VALUES[listOf(AdbController.PROP_MCU_USB_MODE_SELECT, 0)] as Array<*>?)
        ?.contentToString()

/** Launches the manifest's launcher activity. */
fun launch(app: Application): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The status line's text. */
fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

/** Sends BOOT_COMPLETED through the manifest and waits until BootReceiver's work ends. */
fun boot(app: Application) {
    val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
    // single() throws unless exactly one manifest receiver handles BOOT_COMPLETED, and the cast
    // requires it to be a BootReceiver.
    val receiver = shadowOf(app).getReceiversForIntent(intent).single() as BootReceiver
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
    // Idling runs onReceive; the receiver's pending-result future completes only once that result
    // is finished, and get waits up to 30 seconds for it.
    shadowOf(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
}

/**
 * The start: runs the app in Robolectric as a priv-app and presses the views named in -Dpress
 * (`boot` sends BOOT_COMPLETED), printing one line after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ShadowCarPropertyManager.PERMISSION)
        val activity = launch(app)
        // nextStartedActivity consumes the started intent, so each line shows only what that step
        // started, printed as its component or else its action.
        fun report(step: String) = println(
            "$step | status: ${activity.status().replace("\n", " / ")}" +
                " | toast: ${ShadowToast.getTextOfLatestToast()}" +
                " | adb_memory: ${Settings.Global.getInt(app.contentResolver, "adb_memory", 0)}" +
                " | started: ${shadowOf(app).nextStartedActivity?.let { it.component?.flattenToShortString() ?: it.action }}" +
                " | MCU mode: ${mcuMode()}"
        )
        report("start")
        // For example, -Dpress=btnOpen,boot gives two steps; blank entries are dropped, and with
        // no property only the start line prints.
        for (name in System.getProperty("press", "").split(',').filter { it.isNotBlank() }) {
            if (name == "boot") {
                boot(app)
            } else {
                activity.findViewById<View>(activity.resources.getIdentifier(name, "id", app.packageName))
                    .performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            report(name)
        }
    }
}
