/*
 * Drives MainActivity on Robolectric's Bluetooth shadows through the steps before an update.
 * Missing permissions are requested and disabled Bluetooth is asked to turn on, both before any
 * scan. A 5-second BLE scan then filters advertised names by model text and RSSI, and the
 * advertised versions are compared with the firmware files in MainActivity's companion fields.
 * PciModule objects supply the advertisements and scan() lets the scan run out. Outcomes are read
 * from the status text, the scan button's visibility, the selected-device fields and which
 * activity MainActivity started next.
 */
package com.example.pciupdater

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.view.View
import com.example.pciupdater.stubs.PciModule
import com.example.pciupdater.stubs.grantPermissionsAndBluetooth
import com.example.pciupdater.stubs.runMainLooper
import com.example.pciupdater.stubs.startMainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The application's shadowed adapter; tests switch it on and off to steer MainActivity.
     */
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    /**
     * True while any scan callback is registered with the shadow scanner. A null scanner counts as
     * not scanning.
     */
    private val scanning get() = adapter.bluetoothLeScanner?.let { shadowOf(it).activeScans.isNotEmpty() } ?: false

    @Before
    fun reset() = resetAppState()

    /** The files for models 104_01 (104.01.007) and 116_13 (116.13.005), as the downloads hand them on. */
    private fun haveFiles() {
        MainActivity.fileVersion_104_01 = "104.01.007"
        MainActivity.fileData_104_01 = firmware("104.01.007")
        MainActivity.fileVersion_116_13 = "116.13.005"
        MainActivity.fileData_116_13 = firmware("116.13.005")
    }

    /**
     * Advances the main looper by 5 s, the length of a scan, so the scan's end and any posted
     * results run.
     */
    private fun scan() = runMainLooper(Duration.ofSeconds(5))

    /**
     * The class name of the next activity MainActivity started, or null if it started none.
     */
    private fun startedActivity(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun startShowsVersionAndScans() {
        grantPermissionsAndBluetooth()
        val activity = startMainActivity()
        assertEquals("PCI Updater Version 1.03.11", activity.text(R.id.textViewFileVersion))
        assertEquals("Checking Software Version", activity.text(R.id.textViewStatus))
        // The rescan button stays hidden while a scan runs.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonScanDevices).visibility)
        assertTrue(scanning)
    }

    @Test
    fun missingPermissionIsRequestedBeforeScanning() {
        val activity = startMainActivity()
        val request = shadowOf(activity).lastRequestedPermission
        // 1002 identifies the permission request; the three permissions are asked for together, in
        // this order.
        assertEquals(1002, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toList())
        assertFalse(scanning)

        // one denied: no scan, though Bluetooth is on
        shadowOf(adapter).setEnabled(true)
        // One denied entry is enough to stop the scan from starting, even with Bluetooth on.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, intArrayOf(0, PackageManager.PERMISSION_DENIED, 0))
        assertFalse(scanning)

        grantPermissionsAndBluetooth()
        // IntArray(3) is all zeros, which is PERMISSION_GRANTED for each of the three.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, IntArray(3))
        assertTrue(scanning)
    }

    @Test
    fun bluetoothOffIsEnabledBeforeScanning() {
        grantPermissionsAndBluetooth()
        shadowOf(adapter).setEnabled(false)
        val activity = startMainActivity()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // 1001 identifies the enable-Bluetooth request.
        assertEquals(1001, request.requestCode)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(adapter).setEnabled(true)
        // A cancelled result starts no scan, even though Bluetooth was turned on afterwards.
        assertFalse(scanning)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The same request answered with RESULT_OK starts the scan.
        assertTrue(scanning)

        // turned off during the scan (with no BLE scanning left on), then a rescan while it is off
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        shadowOf(adapter).setEnabled(false)
        scan()
        // The scan still ends on its 5 s timer and reports no devices, with Bluetooth off.
        assertEquals("No Devices Found", activity.text(R.id.textViewStatus))
        activity.findViewById<View>(R.id.buttonScanDevices).performClick()
        scan()
        // A rescan started while Bluetooth is off ends with the same status.
        assertEquals("No Devices Found", activity.text(R.id.textViewStatus))
    }

    @Test
    fun scanKeepsSupportedNamesAboveMinus60AndRescans() {
        grantPermissionsAndBluetooth()
        haveFiles()
        // An RSSI of exactly -60 is dropped: a module must be stronger than -60.
        PciModule("RV_PCI 116.13.004", -60, "00:00:00:00:00:01").advertise()
        // Strong and on an older version, but its name is not one the scan keeps.
        PciModule("BLE_PCI 116.13.004", -50, "00:00:00:00:00:02").advertise()
        // the version would need an update, but the name holds no supported fragment
        PciModule("RV_PCI 11613.0.04", -50, "00:00:00:00:00:03").advertise()
        val activity = startMainActivity()
        scan()
        assertEquals("No Devices Found", activity.text(R.id.textViewStatus))
        assertNull(startedActivity(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonScanDevices).visibility)

        // -59 is just above the cutoff. The match also holds when the model text sits inside a
        // longer prefix. Version 116.13.003 differs from the file's 116.13.005.
        PciModule("MyRV_PCI 116.13.003", -59, "00:00:00:00:00:04").advertise()
        // The click starts a new 5 s scan, which now also hears this module.
        activity.findViewById<View>(R.id.buttonScanDevices).performClick()
        scan()
        assertEquals(UpdateDeviceActivity::class.java.name, startedActivity(activity))
        assertEquals("MyRV_PCI 116.13.003", MainActivity.selectedBluetoothDeviceName)
    }

    @Test
    fun sameNameKeepsTheStrongerDevice() {
        grantPermissionsAndBluetooth()
        haveFiles()
        val activity = startMainActivity()
        // heard in this order while the scan runs
        PciModule("RV_PCI 116.13.004", -55, "00:00:00:00:00:01").advertise()
        PciModule("RV_PCI 116.13.004", -45, "00:00:00:00:00:02").advertise()
        PciModule("RV_PCI 116.13.004", -50, "00:00:00:00:00:03").advertise()
        scan()
        // Of three modules sharing one name, the one at -45 is kept. It wins even though it was
        // heard second and a weaker one (-50) came after it.
        assertEquals("00:00:00:00:00:02", MainActivity.selectedBluetoothDevice?.address)
    }

    @Test
    fun firstModelInTheChainWithAnotherVersionOpensTheUpdate() {
        grantPermissionsAndBluetooth()
        haveFiles()
        PciModule("RV_PCI 116.13.004", -50, "00:00:00:00:00:01").advertise()
        PciModule("RVPCI 104.01.003", -50, "00:00:00:00:00:02").advertise()
        val activity = startMainActivity()
        scan()
        // Both modules are behind their files, but 104_01 is chosen even though it advertised
        // second, so the model order decides, not the order heard.
        assertEquals(UpdateDeviceActivity::class.java.name, startedActivity(activity))
        assertEquals("RVPCI 104.01.003", MainActivity.selectedBluetoothDeviceName)
        assertEquals("104.01.007", MainActivity.fileVersionUsed)
        // fileVersionUsed and fileDataUsed take the chosen model's file; these are what the update
        // screen then works from.
        assertArrayEquals(MainActivity.fileData_104_01, MainActivity.fileDataUsed)
    }

    @Test
    fun modulesOnTheirFilesVersionAreUpToDate() {
        grantPermissionsAndBluetooth()
        haveFiles()
        PciModule("RV_PCI 116.13.005", -50, "00:00:00:00:00:01").advertise()
        PciModule("RV_PCI 104.01.007", -50, "00:00:00:00:00:02").advertise()
        val activity = startMainActivity()
        scan()
        assertNull(startedActivity(activity))
        // When nothing needs an update, the status lists each module's version after a CRLF,
        // 104_01 first.
        assertEquals("Device Up to Date: \r\n104.01.007\r\n116.13.005", activity.text(R.id.textViewStatus))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonScanDevices).visibility)
    }
}
