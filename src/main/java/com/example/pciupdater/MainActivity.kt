/*
 * Scans for BLE devices whose advertised names carry a firmware version and hands the first one
 * needing a different firmware to UpdateDeviceActivity. onCreate secures Bluetooth permissions and
 * an enabled adapter before a timed scan. Meanwhile a background thread asks DownloadFile for each
 * model's firmware, and the fileDownloadedCallback methods store each version string and byte
 * array in the companion object. The scan callback fills three parallel lists keyed by name. After
 * SCAN_PERIOD, onScanCompleted tries the models in a fixed order through hasDeviceToConnect: the
 * first hit fills fileVersionUsed, fileDataUsed and the selected device, then starts
 * UpdateDeviceActivity; otherwise the hasDeviceAlreadyUpdated checks build the closing message.
 */
package com.example.pciupdater

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * One screen drives the whole search: it asks for access, scans, picks a file and a device, and
 * then either moves on or reports the result. Fields in the companion object belong to the class,
 * not to an instance. A value written there outlives this activity and can be read anywhere in the
 * app without a reference to it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate right after setContentView. Reading a lateinit view before that throws
     * UninitializedPropertyAccessException, so callbacks that set StatusTextView, such as the
     * fileDownloadedCallback methods, depend on onCreate having run first.
     */
    private lateinit var ScanDeviceButton: Button
    private lateinit var StatusTextView: TextView
    private lateinit var ProgressBarOn: ProgressBar
    private lateinit var FileVersionTextView: TextView
    /**
     * True from the moment scanLeDevice starts a scan until the delayed stop clears it.
     * scanLeDevice reads it to choose between starting and stopping, so a call while it is true
     * stops the running scan instead of starting a new one.
     */
    private var scanning = false

    /**
     * Request codes come back to onActivityResult and onRequestPermissionsResult. The two must
     * differ, because each callback tells its own request apart only by comparing requestCode with
     * one of them.
     */
    private val REQUEST_ENABLE_BT = 1001
    private val REQUEST_REQUIRED_PERMISSIONS = 1002

    /**
     * Fetched from the system BluetoothManager on first use. The lazy delegate caches the result,
     * so later reads in checkRequestBluetoothEnable and scanLeDevice share one adapter.
     */
    private val mBluetoothAdapter: BluetoothAdapter by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * Scan length in milliseconds: 5000 ms gives a five-second window before the posted stop runs
     * onScanCompleted.
     */
    private val SCAN_PERIOD: Long = 5000
    /**
     * These three lists are parallel: index i in each holds one advertised name, its strongest
     * RSSI so far and the BluetoothDevice seen with that RSSI. The scan callback always adds or
     * updates all three at the same index. hasDeviceToConnect relies on this when it takes a
     * device from bluetoothDevice using an index found in bluetoothDeviceName.
     */
    private val bluetoothDeviceName:ArrayList<String> = ArrayList()
    private val deviceRssiList:ArrayList<Int> = ArrayList()
    private val bluetoothDevice:ArrayList<BluetoothDevice> = ArrayList()

    /**
     * Sets up the views, then starts three strands: the permission and enable checks that lead to
     * the first scan, the click handler for later scans, and the firmware download thread. The
     * download starts whatever the permission outcome, so files can arrive before, during or after
     * the scan. A model whose file has not arrived by the time onScanCompleted runs is skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        // Publishes this instance through the companion object so code without a reference to the
        // activity can reach it. It is set before the download thread starts at the end of
        // onCreate.
        thisActivity = this
        ScanDeviceButton = findViewById(R.id.buttonScanDevices)
        StatusTextView = findViewById(R.id.textViewStatus)
        ProgressBarOn = findViewById(R.id.progressBarOn)
        FileVersionTextView = findViewById(R.id.textViewFileVersion)

        // The button stays hidden through the first scan and becomes visible only in
        // onScanCompleted, so the user can start a new scan only after one has finished.
        ScanDeviceButton.visibility = View.INVISIBLE
        StatusTextView.text = "Checking Software Version"
        // Read from this app's own package record; flags 0 asks for no extra package data.
        var versionName = packageManager
            .getPackageInfo(packageName, 0).versionName;
        // The label shows this app's own version, not the version of any firmware file.
        FileVersionTextView.text = "PCI Updater Version " + versionName

        // Starts a fresh scan on request. Hiding the button first means it cannot be pressed again
        // while this scan runs. The status text and spinner stay on screen until onScanCompleted
        // turns the spinner off.
        ScanDeviceButton.setOnClickListener {
            //start spinner
            ScanDeviceButton.visibility = View.INVISIBLE
            StatusTextView.visibility = View.VISIBLE
            StatusTextView.text = "Scanning for nearby devices"
            ProgressBarOn.visibility = View.VISIBLE
            scanLeDevice()
        }

        // A chain of gates. checkRequestRequiredPermissions returns false only when all three
        // permissions are already held, and checkRequestBluetoothEnable returns false only when
        // the adapter is already on. A true from either means a system dialog was launched, and
        // the scan then starts from onRequestPermissionsResult or onActivityResult instead of
        // here.
        if (!checkRequestRequiredPermissions())
        {
            if (!checkRequestBluetoothEnable())
            {
                scanLeDevice()
            }
        }

        // Runs last, so the views and thisActivity are already set before any download result can
        // arrive.
        initializeDownloadFile()
    }

    /**
     * Clears the device chosen by the last scan each time the activity comes to the foreground.
     * After that, onScanCompleted's null checks pass only for a selection that hasDeviceToConnect
     * makes during a later scan. The companion fields fileVersionUsed and fileDataUsed are left as
     * they are.
     */
    override fun onResume() {
        super.onResume()
        selectedBluetoothDeviceName = null
        selectedBluetoothDevice = null
    }

    /**
     * Handles the answer to the enable request made in checkRequestBluetoothEnable. RESULT_OK
     * starts the first scan; any other result code starts nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("Main", "Bluetooth successfully enabled")
                scanLeDevice()
            }
            // A cancel only logs. No scan starts here, and the button keeps whatever visibility it
            // had.
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("Main", "Bluetooth denied to enable")
            }
        }
    }

    /**
     * Answers the request issued by checkRequestRequiredPermissions. Results for any other request
     * code are ignored after the super call.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS)
        {
            // grantResults lines up with the permissions array. If it is empty, as it can be when
            // the request is interrupted, the loop finds no denial and the flow still moves on to
            // the enable check.
            for (permission in grantResults)
            {
                // A denied permission ends the flow here: the scan would throw without it.
                if (permission != PackageManager.PERMISSION_GRANTED) return
            }

            // Once all are granted, the flow moves on to the enable check. If Bluetooth is
            // already on, the scan starts from here.
            if (!checkRequestBluetoothEnable())
            {
                scanLeDevice()
            }
        }
    }

    /**
     * Returns false when nothing needs asking and true when a request dialog was just launched.
     * The nested ifs pass only when BLUETOOTH_CONNECT, BLUETOOTH_SCAN and ACCESS_FINE_LOCATION are
     * all granted; a single missing one falls through to the request.
     */
    private fun checkRequestRequiredPermissions(): Boolean
    {

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED) {
            if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED) {
                if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }

        Log.i("Main","BT CONNECT OR SCAN not granted, need to request")
        Log.i("Main","requesting BT CONNECT OR SCAN permission")
        // Asks for all three together even when only one is missing. The grant results come back
        // in this order to onRequestPermissionsResult under REQUEST_REQUIRED_PERMISSIONS.
        ActivityCompat.requestPermissions(this,
            arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_REQUIRED_PERMISSIONS)
        return true
    }

    /**
     * Returns true when it has launched the system enable dialog and false when the adapter is
     * already on. Callers start the scan themselves only on false; on true, onActivityResult
     * starts it once the user agrees.
     */
    private fun checkRequestBluetoothEnable(): Boolean {
        if (!mBluetoothAdapter.isEnabled) {
            Log.i("Main","Requesting Bluetooth to Enable")
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            return true
        } else {
            return false
        }
    }

    /**
     * Starts a timed scan when none is running, or stops the running one otherwise. Every call
     * first clears the three result lists, so results never carry over from an earlier scan. The
     * SuppressLint annotation only silences the lint check; the permissions themselves are asked
     * for beforehand by checkRequestRequiredPermissions.
     */
    @SuppressLint("MissingPermission")
    private fun scanLeDevice() {
        // Stops scanning after a predefined scan period.
        bluetoothDeviceName.clear()
        deviceRssiList.clear()
        bluetoothDevice.clear()

        Log.i("Main","Ble Scan for Devices")

        if (!scanning) {
            // Posts the stop before the scan begins, so the window always closes after
            // SCAN_PERIOD. The posted block runs on the main looper, so onScanCompleted reads the
            // lists and changes views on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                Log.i("Main","Finished Scan for Devices")
                scanning = false
                // stopScan must be given the same callback object that was passed to startScan.
                // That is why leScanCallback is a single field rather than an object created per
                // scan.
                mBluetoothAdapter.bluetoothLeScanner?.stopScan(leScanCallback)
                // Runs even when the scanner was null and nothing was started. With empty lists
                // every check fails, and the status ends at No Devices Found.
                onScanCompleted()
            }, SCAN_PERIOD)
            // Set only after the stop is posted; the posted block resets it to false when the
            // window ends.
            scanning = true

            // The scanner is null while Bluetooth is off: the scan then ends with nothing found.
            mBluetoothAdapter.bluetoothLeScanner?.startScan(leScanCallback)
        } else {
            // Stopping here does not cancel the delayed block posted when the scan began. That
            // block still runs later and calls onScanCompleted on whatever the lists then hold,
            // and the clear above has already emptied them.
            scanning = false
            mBluetoothAdapter.bluetoothLeScanner?.stopScan(leScanCallback)
        }
    }

    /**
     * Receives each advertisement during the scan. It keeps only devices that pass, in turn, a
     * known name pattern, a known firmware family in the name, an RSSI above -60 and, for a name
     * already stored, a stronger signal than the stored one.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            //name is BLE_OTA_DEMO or starts with MyRV_PCI, RVPCI or RV_PCI
            var resultBLEName = result.scanRecord?.deviceName;
            // Both scanRecord and its deviceName can be null, for example for an advertisement
            // that carries no name. Such results are dropped here.
            if (resultBLEName != null)
            {
                // The exact name and the three prefixes are tested case-sensitively, so a name
                // such as rv_pci 101.00 fails all of them.
                if (resultBLEName == "BLE_OTA_DEMO" ||
                    resultBLEName.startsWith("MyRV_PCI") ||
                    resultBLEName.startsWith("RVPCI") ||
                    resultBLEName.startsWith("RV_PCI"))
                {
                    // rssiValue is in dBm as reported by ScanResult: the values are negative, and
                    // closer to zero means stronger. The family test below uses contains, which
                    // looks anywhere in the name and not only after the space that
                    // hasDeviceToConnect later splits on. The exact model and length rules are
                    // applied only in hasDeviceToConnect.
                    var rssiValue = result.rssi

                    //only include devices with firmware revisions that are supported
                    if (resultBLEName.contains("53.")
                        || resultBLEName.contains("101.")
                        || resultBLEName.contains("104.")
                        || resultBLEName.contains("106.")
                        || resultBLEName.contains("107.")
                        || resultBLEName.contains("114.")
                        || resultBLEName.contains("116."))
                    {

                        //only add devices over -60 RSSI in signal strength
                        if (rssiValue > -60) {
                            // Reached only for rssiValue above -60: -59 passes, while -60 and -75
                            // do not. The name is the key, so two devices advertising the same
                            // name share one slot and the stronger reading wins.
                            if (bluetoothDeviceName.contains(resultBLEName)) {
                                //update device with higher RSSI
                                var index = bluetoothDeviceName.indexOf(resultBLEName)
                                var currentRssi = deviceRssiList[index]
                                // Replaces both the RSSI and the device, which keeps the pair at
                                // this index consistent. An equal or weaker reading leaves the
                                // entry unchanged. Example: with -55 stored, a new -52 replaces it
                                // but a new -58 does not.
                                if (currentRssi < rssiValue) {
                                    deviceRssiList[index] = rssiValue
                                    bluetoothDevice[index] = result.device
                                }
                            } else {
                                Log.i("BLE", "Added Device " + resultBLEName)
                                // A new name is appended to all three lists in the same call,
                                // keeping their sizes equal.
                                bluetoothDeviceName.add(resultBLEName)
                                deviceRssiList.add(rssiValue)
                                bluetoothDevice.add(result.device)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per scan window, from the delayed block in scanLeDevice. It restores the button,
     * then tries each model in a fixed order and acts on the first model that has a device needing
     * a different file. That order decides which device is updated when several qualify, and only
     * one device is handed on per scan.
     */
    private fun onScanCompleted() {

        // Writes what the scan kept to the log, one line per name with its RSSI.
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
        }

        // The spinner stops and the button returns before any branch runs, so a rescan is possible
        // whatever the outcome, including the Internal Error and No Devices Found texts.
        ProgressBarOn.visibility = View.INVISIBLE
        ScanDeviceButton.visibility = View.VISIBLE

        //search devices for the first one which has device name not matching existing firmware version.
        //if none found, present found devices as being up to date.
        if (hasDeviceToConnect("53.0",fileVersion_53100,7))
        {
            // Model 53 is checked with prefix "530" and a version part exactly seven characters
            // long, unlike the ten used by most models below. The chosen model's file version and
            // bytes are copied into the shared fields before the activity starts.
            fileVersionUsed = fileVersion_53100
            fileDataUsed = fileData_53100

            // hasDeviceToConnect sets both selected fields before returning true. A failure of
            // this check shows Internal Error and starts nothing.
            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                // The intent carries no extras: the file and device reach UpdateDeviceActivity
                // only through the companion fields set above.
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.00", fileVersion_101_00, 10))
        {
            // For "101.00" the prefix is "10100". Example: a device named "RV_PCI 101.00.123"
            // gives the ten-character "101.00.123", parsed to "10100123", which starts with
            // "10100". It is chosen unless fileVersion_101_00 with its dots removed is also
            // "10100123".
            fileVersionUsed = fileVersion_101_00
            fileDataUsed = fileData_101_00

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.01", fileVersion_101_01, 10))
        {
            // Tried only when no 101.00 device qualified. One device cannot satisfy both calls,
            // because "10100" and "10101" differ in the fifth digit. If devices of both models
            // need a file, the 101.00 one goes first and this one waits for a later scan.
            fileVersionUsed = fileVersion_101_01
            fileDataUsed = fileData_101_01

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.02", fileVersion_101_02, 10))
        {
            // The 101 models share the length of 10 with 104, 106, 114 and 116. A version part of
            // any other length, such as the nine-character "101.02.12", fails every one of these
            // calls.
            fileVersionUsed = fileVersion_101_02
            fileDataUsed = fileData_101_02

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.04", fileVersion_101_04, 10))
        {
            // If fileVersion_101_04 is still null because its download has not arrived,
            // hasDeviceToConnect returns false at once and the chain moves on, so 101.04 devices
            // are not offered in this scan.
            fileVersionUsed = fileVersion_101_04
            fileDataUsed = fileData_101_04

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.05", fileVersion_101_05, 10))
        {
            // Inequality, not order, decides: a device whose parsed version is greater than the
            // parsed file version is selected just as an older one would be.
            fileVersionUsed = fileVersion_101_05
            fileDataUsed = fileData_101_05

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("101.06", fileVersion_101_06, 10))
        {
            // A device that already runs exactly the 101.06 file is skipped. A second device of
            // the same model with any other version in the same scan is still chosen.
            fileVersionUsed = fileVersion_101_06
            fileDataUsed = fileData_101_06

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("104.01", fileVersion_104_01, 10))
        {
            // The 104 models start from prefix "10401". A device reporting "104.01.250", for
            // instance, parses to "10401250".
            fileVersionUsed = fileVersion_104_01
            fileDataUsed = fileData_104_01

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("104.02", fileVersion_104_02, 10))
        {
            // Chosen only when none of the earlier checks found a device, so a 104.02 device can
            // be held back by any earlier model that needs a file.
            fileVersionUsed = fileVersion_104_02
            fileDataUsed = fileData_104_02

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("104.03", fileVersion_104_03, 10))
        {
            // The length check counts dots: "104.03.1" is eight characters long, so it fails here
            // even though its first digits match.
            fileVersionUsed = fileVersion_104_03
            fileDataUsed = fileData_104_03

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("104.05", fileVersion_104_05, 10))
        {
            // With several qualifying 104.05 devices, the one found first in the scan wins.
            // matchingIndices follows the order in which names were first added, not their signal
            // strength.
            fileVersionUsed = fileVersion_104_05
            fileDataUsed = fileData_104_05

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("104.06", fileVersion_104_06, 10))
        {
            // The selected name and device come from the same index, so the device handed on is
            // the one seen with the strongest signal under that name.
            fileVersionUsed = fileVersion_104_06
            fileDataUsed = fileData_104_06

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("106.00", fileVersion_106, 10))
        {
            // Model 106 has one file pair, fileVersion_106, matched against prefix "10600" and a
            // ten-character version part.
            fileVersionUsed = fileVersion_106
            fileDataUsed = fileData_106

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("107.00", fileVersion_107_00, 10) || hasDeviceToConnect("107.0", fileVersion_107_00, 8))
        {
            // Two tries for 107.00: first the ten-character form with prefix "10700", then, only
            // if that fails, an eight-character form with prefix "1070". Example: "107.0.12" is
            // eight characters and parses to "107012", which starts with "1070"; it is compared
            // with the same fileVersion_107_00. The || stops at the first true, so the selection
            // made by that call is kept.
            fileVersionUsed = fileVersion_107_00
            fileDataUsed = fileData_107_00

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("107.01", fileVersion_107_01, 10))
        {
            // The eight-character retry in the branch above also accepts names that begin
            // "107.01", such as "107.01.2". That one parses to "107012", which starts with "1070",
            // so such a device goes with the 107.00 file before this branch is reached.
            fileVersionUsed = fileVersion_107_01
            fileDataUsed = fileData_107_01

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("114.11", fileVersion_114_11, 10))
        {
            // 114.11 and 114.13 have distinct prefixes, "11411" and "11413", so a given device can
            // satisfy at most one of them.
            fileVersionUsed = fileVersion_114_11
            fileDataUsed = fileData_114_11

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("114.13", fileVersion_114_13, 10))
        {
            // Reached only after every 101, 104, 106, 107 and 114.11 check has failed.
            fileVersionUsed = fileVersion_114_13
            fileDataUsed = fileData_114_13

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.01", fileVersion_116_01, 10))
        {
            // The 116 models run 116.01, 116.02 and 116.03 before 116.11, 116.12 and 116.13.
            // Prefix "11601" cannot match a version parsed as "11611…", because the fourth digit
            // differs.
            fileVersionUsed = fileVersion_116_01
            fileDataUsed = fileData_116_01

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.02", fileVersion_116_02, 10))
        {
            // fileDataUsed takes the same array reference as fileData_116_02; this assignment
            // makes no copy.
            fileVersionUsed = fileVersion_116_02
            fileDataUsed = fileData_116_02

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.03", fileVersion_116_03, 10))
        {
            // If its download has not arrived, fileVersion_116_03 is null, and this model is
            // skipped even when 116.03 devices are in range.
            fileVersionUsed = fileVersion_116_03
            fileDataUsed = fileData_116_03

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.11", fileVersion_116_11, 10))
        {
            // The file version itself is never length-checked; only the device's version part must
            // be ten characters long.
            fileVersionUsed = fileVersion_116_11
            fileDataUsed = fileData_116_11

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.12", fileVersion_116_12, 10))
        {
            // fileVersionUsed receives a non-null value here, because hasDeviceToConnect returns
            // false whenever the version passed to it is null.
            fileVersionUsed = fileVersion_116_12
            fileDataUsed = fileData_116_12

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else if (hasDeviceToConnect("116.13", fileVersion_116_13, 10))
        {
            // The last model tried. If it also fails, control falls to the up-to-date report
            // below.
            fileVersionUsed = fileVersion_116_13
            fileDataUsed = fileData_116_13

            if (selectedBluetoothDeviceName != null && selectedBluetoothDevice != null) {
                StatusTextView.visibility = View.INVISIBLE //hide the status text
                ProgressBarOn.visibility = View.INVISIBLE

                //jump to UpdateActivity
                val intent = Intent(this, UpdateDeviceActivity::class.java)
                startActivity(intent)
            } else {
                StatusTextView.text = "Internal Error"
            }
        }
        else {
            // Reached when no device needs a file. Every hasDeviceAlreadyUpdated check runs, not
            // only up to the first true one, so the message can list several file versions, each
            // on its own line.
            var anyDevicesUpdated = false
            // Example: if devices match fileVersion_101_01 and fileVersion_116_02, the text
            // becomes the prefix, a CR LF and the first version, then a CR LF and the second, in
            // the order of the checks below.
            var alreadyUpdatedDevices = ""

            if (hasDeviceAlreadyUpdated_53100()) {
                anyDevicesUpdated = true
                // The CR LF goes before each version, so the message breaks to a new line right
                // after "Device Up to Date: ".
                alreadyUpdatedDevices += "\r\n" + fileVersion_53100
            }
            if (hasDeviceAlreadyUpdated_101_00()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_00
            }
            if (hasDeviceAlreadyUpdated_101_01()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_01
            }
            if (hasDeviceAlreadyUpdated_101_02()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_02
            }
            if (hasDeviceAlreadyUpdated_101_04()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_04
            }
            if (hasDeviceAlreadyUpdated_101_05()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_05
            }
            if (hasDeviceAlreadyUpdated_101_06()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_101_06
            }
            if (hasDeviceAlreadyUpdated_104_01()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_104_01
            }
            if (hasDeviceAlreadyUpdated_104_02()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_104_02
            }
            if (hasDeviceAlreadyUpdated_104_03()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_104_03
            }
            if (hasDeviceAlreadyUpdated_104_05()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_104_05
            }
            if (hasDeviceAlreadyUpdated_104_06()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_104_06
            }
            // fileVersion_106 is tested against the whole parsed device version; no prefix or
            // length rule applies here.
            if (hasDeviceAlreadyUpdated_106()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_106
            }
            // 107.00 is checked once here. Exact equality after removing dots works for any
            // length, so the eight-character form accepted above needs no separate case.
            if (hasDeviceAlreadyUpdated_107_00()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_107_00
            }
            if (hasDeviceAlreadyUpdated_107_01()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_107_01
            }
            if (hasDeviceAlreadyUpdated_114_11()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_114_11
            }
            if (hasDeviceAlreadyUpdated_114_13()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_114_13
            }
            if (hasDeviceAlreadyUpdated_116_01()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_01
            }
            if (hasDeviceAlreadyUpdated_116_02()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_02
            }
            if (hasDeviceAlreadyUpdated_116_03()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_03
            }
            if (hasDeviceAlreadyUpdated_116_11()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_11
            }
            if (hasDeviceAlreadyUpdated_116_12()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_12
            }
            if (hasDeviceAlreadyUpdated_116_13()) {
                anyDevicesUpdated = true
                alreadyUpdatedDevices += "\r\n" + fileVersion_116_13
            }

            // anyDevicesUpdated stays false when the scan kept devices whose versions match no
            // file exactly. For example, a version part that no length rule accepts ends at No
            // Devices Found even though the device was logged.
            if (anyDevicesUpdated) {
                // Example: with a match for fileVersion_53100 only, the text is the prefix, a line
                // break and that version string.
                StatusTextView.text = "Device Up to Date: " + alreadyUpdatedDevices
            } else {
                StatusTextView.text = "No Devices Found"
            }
        }
    }

    /**
     * Looks for a scanned device of one model whose firmware differs from newVersion and, if it
     * finds one, stores it as the selection. deviceModelVersion picks the model by prefix after
     * dots are removed. expectedParsedStringLength is compared with the length of the version part
     * before its dots are removed. Returns false with no side effect when newVersion is null or
     * nothing qualifies, and returns true only after setting both selected fields.
     */
    private fun hasDeviceToConnect(deviceModelVersion: String, newVersion: String?, expectedParsedStringLength: Int ): Boolean
    {
        //confirm a device fulfils the file version with firmware difference
        if (newVersion == null)
        {
            // A model whose file has not been downloaded yet never qualifies.
            return false
        }
        Log.i("Main", "fileVersion " + newVersion)

        // Example: newVersion "101.00.123" becomes "10100123". Only dots are removed; every other
        // character stays.
        var parsedVersion = newVersion.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        // matchingDeviceNames collects parsed versions only for the count below; the selection
        // itself uses matchingIndices.
        var matchingDeviceNames = ArrayList<String>()
        var matchingIndices = ArrayList<Int>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            // Everything after the first space is the version part, and a name with no space is
            // skipped. Example: "MyRV_PCI 104.01.250" has its space at index 8, so the version
            // part is "104.01.250".
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                // Checked on the dotted text: "104.01.250" has ten characters and passes a length
                // of 10, while its parsed form "10401250" has only eight.
                if (firmwareVersion.length == expectedParsedStringLength)
                {
                    // The model prefix is also compared with dots removed, so "104.01" must match
                    // the first five digits, "10401".
                    var parsedBluetoothVersion = firmwareVersion.replace(".","")

                    //Add devices with the model to check for new firmware
                    if (parsedBluetoothVersion.startsWith(deviceModelVersion.replace(".","")))
                    {
                        //if parsed bluetooth name not equal to parsed file.name then add to list
                        if (parsedBluetoothVersion != parsedVersion)
                        {
                            // A device whose parsed version equals the parsed file version is left
                            // out, as it already carries that file.
                            matchingDeviceNames.add(parsedBluetoothVersion)
                            matchingIndices.add(i)
                        }
                    }
                }
            }
        }

        // matchingIndices follows list order, which is the order in which names were first seen in
        // the scan, so index 0 is the earliest-seen qualifying device.
        if (matchingDeviceNames.size >= 1) //matching devices found, select the first one
        {
            // Writes the companion selection fields that onScanCompleted reads and onResume
            // clears. They stay set after the method returns true.
            selectedBluetoothDeviceName = bluetoothDeviceName[matchingIndices[0]]
            selectedBluetoothDevice = bluetoothDevice[matchingIndices[0]]
            return true
        }

        return false
    }

    /**
     * Tells whether any scanned device reports exactly fileVersion_53100, with dots removed from
     * both. Unlike hasDeviceToConnect, it applies no model prefix and no length rule, and it
     * changes no shared state. Its result only adds a line to the up-to-date message in
     * onScanCompleted.
     */
    private fun hasDeviceAlreadyUpdated_53100(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_53100)
        // The safe call leaves parsedVersion null while the file is missing. A String never equals
        // null, so the method then returns false.
        var parsedVersion = fileVersion_53100?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                // Example: a version part "53.0.12" and a file version "53.0.12" both parse to
                // "53012" and match.
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    // Two names with different prefixes but the same version part each add an
                    // entry; only whether the list is empty matters.
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        // Any single exact match is enough.
        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The exact-match check for fileVersion_101_00 compares whole parsed strings. A device of this
     * model with any other ten-character version part does not count here, because
     * hasDeviceToConnect would already have picked it earlier in onScanCompleted.
     */
    private fun hasDeviceAlreadyUpdated_101_00(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_00)
        var parsedVersion = fileVersion_101_00?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Used for fileVersion_101_01 in the up-to-date report. Only names that contain a space reach
     * the comparison, because the version part is what follows the first space.
     */
    private fun hasDeviceAlreadyUpdated_101_01(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_01)
        var parsedVersion = fileVersion_101_01?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Logs every scanned device again on each call, so one report writes the scan list to the log
     * once per check.
     */
    private fun hasDeviceAlreadyUpdated_101_02(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_02)
        var parsedVersion = fileVersion_101_02?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * With no scanned devices the loop does not run, and the method returns false.
     */
    private fun hasDeviceAlreadyUpdated_101_04(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_04)
        var parsedVersion = fileVersion_101_04?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Dots are removed from both sides before comparing, so their placement does not matter. A
     * device part "101.05.12" and a file version "10105.12" both become "1010512" and count as
     * equal.
     */
    private fun hasDeviceAlreadyUpdated_101_05(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_05)
        var parsedVersion = fileVersion_101_05?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The match list is built in full even when the first device already matches; the result is
     * decided only after the loop.
     */
    private fun hasDeviceAlreadyUpdated_101_06(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_101_06)
        var parsedVersion = fileVersion_101_06?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Reads fileVersion_104_01 from the companion object at call time, so a download that arrived
     * during the scan is already seen here.
     */
    private fun hasDeviceAlreadyUpdated_104_01(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_104_01)
        var parsedVersion = fileVersion_104_01?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Its result only decides whether fileVersion_104_02 appears in the up-to-date message; it
     * selects no device.
     */
    private fun hasDeviceAlreadyUpdated_104_02(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_104_02)
        var parsedVersion = fileVersion_104_02?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The first space splits the name: with "RV_PCI 104.03.111", the compared part is
     * "104.03.111", parsed to "10403111".
     */
    private fun hasDeviceAlreadyUpdated_104_03(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_104_03)
        var parsedVersion = fileVersion_104_03?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * A null fileVersion_104_05 makes this false even when 104.05 devices were seen, so the
     * message leaves out models whose files have not arrived.
     */
    private fun hasDeviceAlreadyUpdated_104_05(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_104_05)
        var parsedVersion = fileVersion_104_05?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Free of side effects apart from logging: it reads the lists and fileVersion_104_06 and
     * returns a Boolean.
     */
    private fun hasDeviceAlreadyUpdated_104_06(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_104_06)
        var parsedVersion = fileVersion_104_06?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Checks fileVersion_106, the single 106 file. A version part of any length is accepted here.
     */
    private fun hasDeviceAlreadyUpdated_106(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_106)
        var parsedVersion = fileVersion_106?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Covers both name forms that the 107 branch of onScanCompleted accepts, since only whole
     * parsed strings are compared.
     */
    private fun hasDeviceAlreadyUpdated_107_00(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_107_00)
        var parsedVersion = fileVersion_107_00?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * A device whose parsed version equals fileVersion_107_01 is exactly the case that
     * hasDeviceToConnect excludes, so this check reports such devices that the 107.01 branch
     * skipped.
     */
    private fun hasDeviceAlreadyUpdated_107_01(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_107_01)
        var parsedVersion = fileVersion_107_01?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The two 114 checks can both be true in one report if devices of both versions were seen,
     * which adds two lines.
     */
    private fun hasDeviceAlreadyUpdated_114_11(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_114_11)
        var parsedVersion = fileVersion_114_11?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Only equality with fileVersion_114_13 counts; a higher or lower device version adds nothing
     * here.
     */
    private fun hasDeviceAlreadyUpdated_114_13(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_114_13)
        var parsedVersion = fileVersion_114_13?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The order of the checks in onScanCompleted fixes the order of lines in the message; this one
     * adds its line after the 114 lines.
     */
    private fun hasDeviceAlreadyUpdated_116_01(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_01)
        var parsedVersion = fileVersion_116_01?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Uses the list contents left by the latest scan. The lists are cleared at the start of each
     * scan, not after it.
     */
    private fun hasDeviceAlreadyUpdated_116_02(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_02)
        var parsedVersion = fileVersion_116_02?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * matchingDeviceNames holds parsed versions only; the method never needs to know which device
     * matched.
     */
    private fun hasDeviceAlreadyUpdated_116_03(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_03)
        var parsedVersion = fileVersion_116_03?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Prefix rules play no part here: a device of another model whose parsed version equals the
     * parsed fileVersion_116_11 would also count.
     */
    private fun hasDeviceAlreadyUpdated_116_11(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_11)
        var parsedVersion = fileVersion_116_11?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Called only from the else branch of onScanCompleted.
     */
    private fun hasDeviceAlreadyUpdated_116_12(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_12)
        var parsedVersion = fileVersion_116_12?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * The last of the checks; its line, if any, ends the up-to-date message.
     */
    private fun hasDeviceAlreadyUpdated_116_13(): Boolean
    {
        //check whether any device already runs the file version
        Log.i("Main", "fileVersion " + fileVersion_116_13)
        var parsedVersion = fileVersion_116_13?.replace(".","")
        Log.i("Main", "parsedVersion " + parsedVersion)

        var matchingDeviceNames = ArrayList<String>()

        //find all devices with matching versions, replace . in device name
        for (i in bluetoothDeviceName.indices) {
            Log.i("Main","Device " + bluetoothDeviceName[i] + " rssi " + deviceRssiList[i])
            var bluetoothName = bluetoothDeviceName[i]
            var separatorIndex = bluetoothName.indexOf(" ")
            if (separatorIndex != -1)
            {
                var firmwareVersion = bluetoothName.substring(separatorIndex + 1)
                var parsedBluetoothVersion = firmwareVersion.replace(".","")

                //if parsed bluetooth name equals parsed file version then add to list
                if (parsedBluetoothVersion == parsedVersion)
                {
                    matchingDeviceNames.add(parsedBluetoothVersion)
                }
            }
        }

        if (matchingDeviceNames.size > 0)
        {
            return true
        }
        return false
    }

    /**
     * Starts one background thread that asks DownloadFile for every model's firmware. The calls
     * run one after another on that thread, so a slow download delays all later ones. A single try
     * covers all the calls: an exception from any of them is printed and skips every call after
     * it.
     */
    private fun initializeDownloadFile()
    {
        //thread the file download
        var fileDirectory = this.getDir("tempDir", Context.MODE_PRIVATE).toString()

        Thread {
        try {
            // One DownloadFile instance serves every download on this thread.
            val downloadFile = DownloadFile(fileDirectory)
            // The calls run strictly in this order, the same order in which onScanCompleted tries
            // the models.
            downloadFile.downloadFile_53100()
            downloadFile.downloadFile_101_00()
            downloadFile.downloadFile_101_01()
            downloadFile.downloadFile_101_02()
            downloadFile.downloadFile_101_04()
            downloadFile.downloadFile_101_05()
            downloadFile.downloadFile_101_06()
            downloadFile.downloadFile_104_01()
            downloadFile.downloadFile_104_02()
            downloadFile.downloadFile_104_03()
            downloadFile.downloadFile_104_05()
            downloadFile.downloadFile_104_06()
            downloadFile.downloadFile_106()
            downloadFile.downloadFile_107_00()
            downloadFile.downloadFile_107_01()
            downloadFile.downloadFile_114_11()
            downloadFile.downloadFile_114_13()
            downloadFile.downloadFile_116_01()
            downloadFile.downloadFile_116_02()
            downloadFile.downloadFile_116_03()
            downloadFile.downloadFile_116_11()
            downloadFile.downloadFile_116_12()
            downloadFile.downloadFile_116_13()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        }.start()
    }

    /**
     * Stores a downloaded file for model 53 in the companion fields that onScanCompleted and the
     * check methods read. The version string replaces any earlier one, and the array is stored as
     * passed, without a copy. The status text is reset to the scanning message each time, whatever
     * the screen was showing.
     */
    fun fileDownloadedCallback_53100(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_53100 = fileVersionStr
        fileData_53100 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Once fileVersion_101_00 is set, the next onScanCompleted can pick 101.00 devices; until then
     * hasDeviceToConnect returns false for this model.
     */
    fun fileDownloadedCallback_101_00(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_00 = fileVersionStr
        fileData_101_00 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * A later call with another version overwrites both fields, so the newest call decides which
     * 101.01 file is offered.
     */
    fun fileDownloadedCallback_101_01(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_01 = fileVersionStr
        fileData_101_01 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Writes only model 101.02's pair; fileVersionUsed and fileDataUsed change only when
     * onScanCompleted picks this model.
     */
    fun fileDownloadedCallback_101_02(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_02 = fileVersionStr
        fileData_101_02 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * The logged text is the version string exactly as received, dots included; dots are removed
     * only when versions are compared.
     */
    fun fileDownloadedCallback_101_04(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_04 = fileVersionStr
        fileData_101_04 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * The parameters have non-null types, so once this runs, both of 101.05's fields are non-null.
     */
    fun fileDownloadedCallback_101_05(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_05 = fileVersionStr
        fileData_101_05 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Whatever string arrives becomes fileVersion_101_06. onScanCompleted compares it, with dots
     * removed, against devices whose parsed version starts with "10106".
     */
    fun fileDownloadedCallback_101_06(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_101_06 = fileVersionStr
        fileData_101_06 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 104.01's pair, the values read by the 104.01 branch and by
     * hasDeviceAlreadyUpdated_104_01.
     */
    fun fileDownloadedCallback_104_01(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_104_01 = fileVersionStr
        fileData_104_01 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * A 104.02 device becomes eligible in the first onScanCompleted that runs after this.
     */
    fun fileDownloadedCallback_104_02(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_104_02 = fileVersionStr
        fileData_104_02 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 104.03's pair. A version received here is matched only against ten-character device
     * version parts in the 104.03 branch.
     */
    fun fileDownloadedCallback_104_03(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_104_03 = fileVersionStr
        fileData_104_03 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * The 104.05 branch copies fileData_104_05 into fileDataUsed by reference, so the same array
     * object set here ends up in fileDataUsed.
     */
    fun fileDownloadedCallback_104_05(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_104_05 = fileVersionStr
        fileData_104_05 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 104.06's pair; the status text change here happens regardless of which model arrived.
     */
    fun fileDownloadedCallback_104_06(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_104_06 = fileVersionStr
        fileData_104_06 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills fileVersion_106, the value both the 106 branch and hasDeviceAlreadyUpdated_106 read.
     */
    fun fileDownloadedCallback_106(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_106 = fileVersionStr
        fileData_106 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * fileVersion_107_00 serves both the ten-character and the eight-character name forms in the
     * 107 branch.
     */
    fun fileDownloadedCallback_107_00(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_107_00 = fileVersionStr
        fileData_107_00 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 107.01's pair, which the 107.01 branch reads only after the 107.00 retry has failed.
     */
    fun fileDownloadedCallback_107_01(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_107_01 = fileVersionStr
        fileData_107_01 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * 114.11 and 114.13 keep separate pairs, so each can arrive independently of the other.
     */
    fun fileDownloadedCallback_114_11(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_114_11 = fileVersionStr
        fileData_114_11 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 114.13's pair; its arrival does not affect 114.11's fields.
     */
    fun fileDownloadedCallback_114_13(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_114_13 = fileVersionStr
        fileData_114_13 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * The 116 callbacks differ only in which pair they fill; this one fills 116.01's.
     */
    fun fileDownloadedCallback_116_01(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_01 = fileVersionStr
        fileData_116_01 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 116.02's pair for the 116.02 branch and its exact-match check.
     */
    fun fileDownloadedCallback_116_02(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_02 = fileVersionStr
        fileData_116_02 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 116.03's pair; until this runs, 116.03 devices are neither offered a file nor reported
     * as up to date.
     */
    fun fileDownloadedCallback_116_03(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_03 = fileVersionStr
        fileData_116_03 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 116.11's pair, matched against devices with prefix "11611".
     */
    fun fileDownloadedCallback_116_11(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_11 = fileVersionStr
        fileData_116_11 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Fills 116.12's pair, matched against devices with prefix "11612".
     */
    fun fileDownloadedCallback_116_12(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_12 = fileVersionStr
        fileData_116_12 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * The last callback in the download order used by initializeDownloadFile.
     */
    fun fileDownloadedCallback_116_13(fileVersionStr: String, downloadFileData:ByteArray)
    {
        Log.i("Main", "New file available " + fileVersionStr)
        fileVersion_116_13 = fileVersionStr
        fileData_116_13 = downloadFileData
        StatusTextView.text = "Scanning for nearby devices"
    }

    /**
     * Process-wide state shared by the activity, the download callbacks and any other class. It
     * holds one version string and byte array per model, each null until that model's file
     * arrives, plus the pair chosen for the update and the selected device. Values survive the
     * activity instance, so a recreated MainActivity sees files already stored by an earlier one.
     */
    companion object {
        var fileVersion_53100: String? = null
        var fileData_53100: ByteArray? = null

        /**
         * Each pair follows one pattern: the String is set together with its ByteArray in the
         * matching fileDownloadedCallback. A null String makes both hasDeviceToConnect and the
         * hasDeviceAlreadyUpdated checks treat the model as having no file.
         */
        var fileVersion_101_00: String? = null
        var fileData_101_00: ByteArray? = null
        var fileVersion_101_01: String? = null
        var fileData_101_01: ByteArray? = null
        var fileVersion_101_02: String? = null
        var fileData_101_02: ByteArray? = null
        var fileVersion_101_04: String? = null
        var fileData_101_04: ByteArray? = null
        var fileVersion_101_05: String? = null
        var fileData_101_05: ByteArray? = null
        var fileVersion_101_06: String? = null
        var fileData_101_06: ByteArray? = null
        var fileVersion_104_01: String? = null
        var fileData_104_01: ByteArray? = null
        var fileVersion_104_02: String? = null
        var fileData_104_02: ByteArray? = null
        var fileVersion_104_03: String? = null
        var fileData_104_03: ByteArray? = null
        var fileVersion_104_05: String? = null
        var fileData_104_05: ByteArray? = null
        var fileVersion_104_06: String? = null
        var fileData_104_06: ByteArray? = null
        var fileVersion_106: String? = null
        var fileData_106: ByteArray? = null
        var fileVersion_107_00: String? = null
        var fileData_107_00: ByteArray? = null
        var fileVersion_107_01: String? = null
        var fileData_107_01: ByteArray? = null
        var fileVersion_114_11: String? = null
        var fileData_114_11: ByteArray? = null
        var fileVersion_114_13: String? = null
        var fileData_114_13: ByteArray? = null
        var fileVersion_116_01: String? = null
        var fileData_116_01: ByteArray? = null
        var fileVersion_116_02: String? = null
        var fileData_116_02: ByteArray? = null
        var fileVersion_116_03: String? = null
        var fileData_116_03: ByteArray? = null
        var fileVersion_116_11: String? = null
        var fileData_116_11: ByteArray? = null
        var fileVersion_116_12: String? = null
        var fileData_116_12: ByteArray? = null
        var fileVersion_116_13: String? = null
        var fileData_116_13: ByteArray? = null
        /**
         * Set only in onScanCompleted, from the chosen model's pair, just before
         * UpdateDeviceActivity starts; onResume does not clear them.
         */
        var fileVersionUsed: String? = null
        var fileDataUsed: ByteArray? = null

        /**
         * Holds the latest MainActivity created, set in onCreate; nothing in this class clears it.
         */
        var thisActivity: MainActivity? = null
        /**
         * Written by hasDeviceToConnect and cleared in onResume. onScanCompleted requires both to
         * be non-null before it starts UpdateDeviceActivity.
         */
        var selectedBluetoothDeviceName: String? = null
        var selectedBluetoothDevice: BluetoothDevice? = null
    }
}
