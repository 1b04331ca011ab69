// Stand-in for Android's launcher, under Robolectric (the host): run it with
// `mvn -B test -Dtest=StartApp`. It starts the update-server stand-in over stubs/updates (or the
// folder given with -Dupdates=<folder>) and puts one PCI-module stand-in in range (its name and
// RSSI from -Dmodule.name and -Dmodule.rssi), then starts MainActivity as the launcher would, plays
// the user's part (grants the permissions, turns Bluetooth on) and prints what each screen shows.
package com.example.pciupdater.stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.pciupdater.MainActivity
import com.example.pciupdater.UpdateDeviceActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        UpdateServer(File(System.getProperty("updates", "stubs/updates"))).use {
            grantPermissionsAndBluetooth()
            val module = PciModule(System.getProperty("module.name", "RV_PCI 116.13.004"), Integer.getInteger("module.rssi", -50))
            module.advertise()
            var shown = ""
            val show = { activity: Activity ->
                val screen = screenOf(activity)
                if (screen != shown) println(screen)
                shown = screen
            }
            val main = startMainActivity { show(it) }
            // the first scan lasts 5 s
            runMainLooper(Duration.ofSeconds(5)) { show(main) }
            val next = shadowOf(main).nextStartedActivity
            if (next?.component?.className == UpdateDeviceActivity::class.java.name) {
                val update = Robolectric.buildActivity(UpdateDeviceActivity::class.java, next).setup().get()
                show(update)
                runMainLooper(Duration.ofSeconds(60), { update.isFinishing }) { show(update) }
                println("module now advertises \"${module.name}\"")
            }
        }
    }
}

/** The user's part: the three permissions granted and Bluetooth turned on. */
fun grantPermissionsAndBluetooth() {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(application.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
}

/** Starts MainActivity as the launcher does and runs the main looper until its download thread has finished. */
fun startMainActivity(onChange: (Activity) -> Unit = {}): MainActivity {
    val before = Thread.getAllStackTraces().keys
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    onChange(activity)
    // the download thread is the one unnamed thread that onCreate starts
    for (thread in (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }) {
        while (thread.isAlive) {
            thread.join(50)
            shadowOf(Looper.getMainLooper()).idle()
            onChange(activity)
        }
    }
    shadowOf(Looper.getMainLooper()).idle()
    onChange(activity)
    return activity
}

/** Runs the main looper's tasks one by one for up to [time] of its clock, stopping early once [done]. */
fun runMainLooper(time: Duration, done: () -> Boolean = { false }, onStep: () -> Unit = {}) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + time.toMillis()
    while (!done()) {
        val next = looper.nextScheduledTaskTime.toMillis()
        if (next == 0L || next > end) break
        looper.runOneTask()
        onStep()
    }
    if (!done() && SystemClock.uptimeMillis() < end) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
}

/** The screen's views with an id: their text, and whether they show. */
fun screenOf(activity: Activity): String {
    val lines = StringBuilder("${activity.javaClass.simpleName}${if (activity.isFinishing) " (closed)" else ""}\n")
    fun walk(view: View) {
        if (view.id != View.NO_ID) {
            val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
            lines.append("  ${activity.resources.getResourceEntryName(view.id)}$text${if (view.visibility == View.VISIBLE) "" else " (hidden)"}\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    return lines.toString()
}
