/*
 * Runs the whole update. MainActivity downloads model 116_13's file and scans;
 * UpdateDeviceActivity is then built from the intent MainActivity started and talks GATT with a
 * PciModule. The steps are the challenge, the version read, OTA packets, finalize and the module's
 * restart. Each step is a task posted to the main looper, so runMainLooper drives the exchange and
 * can stop at a chosen screen state. Tests check the image the module ends up with, a resend after
 * a lost packet, one-byte packets at the default MTU, closing the GATT connection, and two failure
 * cases.
 */
package com.example.pciupdater

import android.widget.Button
import com.example.pciupdater.stubs.PciModule
import com.example.pciupdater.stubs.UpdateServer
import com.example.pciupdater.stubs.grantPermissionsAndBluetooth
import com.example.pciupdater.stubs.runMainLooper
import com.example.pciupdater.stubs.startMainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateDeviceActivityTest {

    @get:Rule
    val updates = TemporaryFolder()

    /**
     * 1200 bytes takes several packets: at the module's default MTU the chunks start at offsets 0,
     * 492 and 984, and the last carries 216 bytes.
     */
    private val file = firmware("116.13.005", 1200)

    @Before
    fun reset() {
        resetAppState()
        // Every test scans, so permissions and Bluetooth are set up before each one.
        grantPermissionsAndBluetooth()
    }

    /** Serves the file for model 116_13, scans with [module] in range and opens the update screen that MainActivity starts. */
    private fun openUpdateScreen(module: PciModule): ActivityController<UpdateDeviceActivity> {
        updates.root.serve("116_13/version116_13.txt", "116.13.005".toByteArray())
        updates.root.serve("116_13/ble_module116_13.bin", file)
        module.advertise()
        val main = UpdateServer(updates.root).use { startMainActivity() }
        // The scan lasts 5 s, after which MainActivity starts the update screen for the module.
        runMainLooper(Duration.ofSeconds(5))
        // Building from MainActivity's intent gives the screen the same start the app would.
        return Robolectric.buildActivity(UpdateDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    @Test
    fun updateFlashesTheFileAndClosesWhenTheModuleRestarts() {
        val module = PciModule("RV_PCI 116.13.004", -50)
        val update = openUpdateScreen(module).get()
        // Stops as soon as the completion text shows, before the module's restart, which runs 500
        // ms after finalize.
        runMainLooper(Duration.ofSeconds(5), { update.text(R.id.textViewProgress).startsWith("Update completed") })
        assertTrue(module.challengeAccepted)
        assertEquals("Current Software Version 116.13.004", update.text(R.id.textViewCurrentVersion))
        assertEquals("Updating Device to Version 116.13.005", update.text(R.id.textViewStatus))
        assertEquals("Update completed, device will now reboot.", update.text(R.id.textViewProgress))
        assertArrayEquals(file, module.image)
        // The screen stays open until the module actually restarts.
        assertFalse(update.isFinishing)

        // This second covers the delayed restart. The module renames itself to the version inside
        // the image (bytes 48-63) and disconnects, and the screen then finishes.
        runMainLooper(Duration.ofSeconds(1))
        assertEquals("RV_PCI 116.13.005", module.name)
        assertTrue(update.isFinishing)
    }

    @Test
    fun otaResponseNamingAnEarlierOffsetSendsThatPacketNext() {
        // The packet at 492 is dropped once. The app then sends 984, which the module does not
        // take because it still expects 492; the module's OTA response names 492, so the app sends
        // 492 and then 984 again.
        val module = PciModule("RV_PCI 116.13.004", -50).apply { loseOffset = 492 }
        openUpdateScreen(module)
        runMainLooper(Duration.ofSeconds(2))
        assertEquals(listOf(0, 492, 984, 492, 984), module.writtenOffsets)
        assertArrayEquals(file, module.image)
    }

    @Test
    fun defaultMtuFlashesInOneBytePackets() {
        val module = PciModule("RV_PCI 116.13.004", -50).apply { mtu = 23 }
        val update = openUpdateScreen(module).get()
        // Up to 30 s is allowed because every packet carries a single byte at this MTU.
        runMainLooper(Duration.ofSeconds(30), { update.text(R.id.textViewProgress).startsWith("Update completed") })
        // One write per byte: 1200 offsets for the 1200-byte file.
        assertEquals(file.size, module.writtenOffsets.size)
        assertArrayEquals(file, module.image)
    }

    @Test
    fun backClosesTheConnectionAndTheScreen() {
        val update = openUpdateScreen(PciModule("RV_PCI 116.13.004", -50)).get()
        // The connection is kept before the click so it can still be checked after the screen
        // closes.
        val gatt = update.mBluetoothGatt!!
        update.findViewById<Button>(R.id.buttonBack).performClick()
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(update.isFinishing)
    }

    @Test
    fun leavingTheScreenOtherwiseClosesTheConnection() {
        val screen = openUpdateScreen(PciModule("RV_PCI 116.13.004", -50))
        val gatt = screen.get().mBluetoothGatt!!
        // Going through pause, stop and destroy without the Back button must close the connection
        // as well.
        screen.pause().stop().destroy()
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun missingDeviceClosesAndMissingFileShowsInternalError() {
        // With no intent and no selected device, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(UpdateDeviceActivity::class.java).setup().get().isFinishing)

        val module = PciModule("RV_PCI 116.13.004", -50)
        val update = openUpdateScreen(module).get()
        // Cleared after the screen is set up but before the looper runs the GATT steps. The
        // version is still read and shown, and then the status reports the error.
        MainActivity.fileDataUsed = null
        runMainLooper(Duration.ofSeconds(1))
        assertEquals("Current Software Version 116.13.004", update.text(R.id.textViewCurrentVersion))
        assertEquals("Internal Error", update.text(R.id.textViewStatus))
    }
}
