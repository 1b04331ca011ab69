/*
 * Runs an over-the-air firmware update of one Bluetooth LE device from an Android screen. onCreate
 * connects to the device chosen in MainActivity, and the GATT callback then walks a fixed chain:
 * connection, MTU request, service discovery, an optional challenge exchange, a version request
 * and read, and finally the flash upload. The image is cut up front into MTU-sized packets held in
 * dataToSend and offsetToSend. Each completed flash write sends the next packet, while tx
 * notifications can move currentIndexSend back to a packet offset the device names. A disconnect,
 * the back button or an invalid selection closes the connection and finishes the screen.
 */
package com.example.pciupdater

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Holds the GATT connection and all upload state for one device; the characteristic references and
 * challengeStage are reset in onCreate and on disconnect.
 */
class UpdateDeviceActivity : AppCompatActivity() {

    /**
     * Set by connectGatt in onCreate and used by every write; once it is null after close, writes
     * through the ?. calls send nothing.
     */
    var mBluetoothGatt: BluetoothGatt? = null
    private var mBluetoothDevice: BluetoothDevice? = null
    private lateinit var deviceName: String
    /**
     * Filled during service discovery, or by a notification from an unmatched characteristic, and
     * compared with == in the callbacks to route each event.
     */
    private var txCharacteristics: BluetoothGattCharacteristic? = null
    private var flashCharacteristics: BluetoothGattCharacteristic? = null
    private var challengeCharacteristics: BluetoothGattCharacteristic? = null
    /**
     * Challenge progress: 0 none, 1 GUID written, 2 device challenge read requested, 3 answer
     * written, 4 version requested after the answer.
     */
    private var challengeStage = 0

    /**
     * Appended after the challenge before hashing in processChallenge, filling bytes 16 to 31 of
     * the hashed buffer.
     */
    private val ble_secret: ByteArray = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    /**
     * Written as the opening value of the challenge exchange; startBLEChallenge sends a copy, so
     * the characteristic never holds this array itself.
     */
    private val deviceGuidBytes = byteArrayOf(
        0, 1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13, 14, 15
    )

    private var bWithConfirmation = false

    private lateinit var BackButton: Button
    private lateinit var CurrentVersionTextView: TextView
    private lateinit var ProgressBarUpdate : ProgressBar
    private lateinit var ProgressTextView: TextView
    private lateinit var StatusTextView: TextView
    private lateinit var FileVersionTextView: TextView

    /**
     * Discovery accepts these UUIDs as alternatives to txUUID and flashUUID; challengeUUID has no
     * alternative.
     */
    private val oldTxUUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    private val oldFlashUUID = UUID.fromString("0000ee01-0000-1000-8000-00805f9b34fb")

    private val txUUID = UUID.fromString("BBC94B12-7BBC-42CE-BB6F-757DA304199F")
    private val flashUUID = UUID.fromString("A24D64E6-9C77-487A-9BAE-765BE532AEFF")
    private val challengeUUID = UUID.fromString("F79364CD-4201-4B75-8FD8-1A154E048CC3")
    /**
     * Payload bytes per flash packet; it stays 256 unless onMtuChanged runs before
     * flashImageToDevice. With the requested MTU of 517 it becomes 517 - 25 = 492.
     */
    private var iMaxPacketSize: Int = 256

    /**
     * Callbacks may arrive off the main thread, so view changes and finish go through
     * runOnUiThread.
     */
    val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {

            Log.i("gattCallback", "onConnectionStateChange " + newState.toString())

            // Only a successful connect moves on; a state change with an error status that is not
            // a disconnect matches neither branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // the connection is not ready to receive data straight after this callback,
                // so wait 200ms before requesting the MTU
                Handler(Looper.getMainLooper()).postDelayed({
                    gatt?.requestMtu(517)
                }, 200)

            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Characteristic references and challenge progress from this connection are
                // dropped; the close and finish are posted to the main thread, and writes through
                // mBluetoothGatt then do nothing.
                txCharacteristics = null
                flashCharacteristics = null
                challengeCharacteristics = null
                challengeStage = 0

                runOnUiThread {

                    mBluetoothGatt?.close()
                    mBluetoothGatt = null
                    mBluetoothDevice = null
                    finish()
                }

            }
            super.onConnectionStateChange(gatt, status, newState)
        }



        // Scans every characteristic of every service, keeping the last match for each role. The
        // challenge takes priority, so a device exposing challengeUUID must pass the exchange
        // before its version is requested; if neither tx nor challenge is found, nothing further
        // is sent.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            Log.i("gattCallback", "onServicesDiscovered")

            // I am just dumping all GATT services and characteristics to see if I am finding the correct ones
            for (service in gatt?.services!!) {
                Log.i("Service", service.uuid.toString())
                for (characteristic in service.characteristics) {
                    Log.i("Characteristics", characteristic.uuid.toString())
                    if (characteristic.uuid == oldTxUUID || characteristic.uuid == txUUID) {
                        Log.e("Characteristics", "txUUID " + characteristic.uuid.toString())
                        txCharacteristics = characteristic
                        // Tx writes need a write response, since that completion triggers the read
                        // of the reply in onCharacteristicWrite.
                        txCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    else if (characteristic.uuid == oldFlashUUID || characteristic.uuid == flashUUID) {
                        Log.e("Characteristics", "flashUUID " + characteristic.uuid.toString())
                        flashCharacteristics = characteristic
                    }
                    else if (characteristic.uuid == challengeUUID) {
                        challengeCharacteristics = characteristic
                    }
                }
            }

            if (challengeCharacteristics != null) {
                startBLEChallenge()
            }
            else if (txCharacteristics != null) {
                requestDeviceVersion()
            }
            super.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {

            Log.i("gattCallback", "onCharacteristicRead")

            val dataLength = characteristic?.value?.size
            Log.i("data read", dataLength.toString())

            // Reads are issued only for tx, after a version request, and for the challenge at
            // stage 1, so those branches do the work; an empty value is ignored.
            if (characteristic?.value?.isNotEmpty()!!) {
                if (characteristic == txCharacteristics) {
                    // receiveData parses the reply and returns its type; only a version response
                    // starts the update, and onVersionChanged is posted to the main thread because
                    // it touches views.
                    val result = BleCommandProtocol.receiveData(characteristic.value)
                    if (result == BleCommandProtocol.e_bleVersionResponse) { // device version has been read
                        runOnUiThread {
                            onVersionChanged()
                        }
                    }
                }
                else if (characteristic == challengeCharacteristics) {
                    // The value read here is the device's challenge; answering it moves
                    // challengeStage to 3.
                    processChallenge(characteristic?.value ?: ByteArray(0))
                }
                else if (characteristic == flashCharacteristics) {

                }
            }

            super.onCharacteristicRead(gatt, characteristic, status)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            // Each completed write drives the next step: a tx write is followed by a read of the
            // reply, a flash write by the next packet, and a challenge write by the next stage.
            if (characteristic == txCharacteristics) {
                gatt?.readCharacteristic(characteristic)
            }
            else if (characteristic == flashCharacteristics) {
                // The upload is self-clocking: a packet goes out only when the previous write
                // completes, and sendNextPacket stops once the index passes the last packet.
                sendNextPacket(true)
                runOnUiThread {
                    updateProgressUI()
                }
            }
            else if (characteristic == challengeCharacteristics) {
                // Stage 1 moves to 2 by reading the device's challenge after the GUID write; stage
                // 3 moves to 4 by following the answer write with the version request. The stage
                // set to 2 here does not match the second check, so one completion never fires
                // both steps.
                if (challengeStage == 1) {
                    gatt?.readCharacteristic(characteristic)
                    challengeStage = 2
                }
                if (challengeStage == 3) {
                    requestDeviceVersion()
                    challengeStage = 4
                }
            }
            else {
                Log.e("gattCallback", "onCharacteristicWrite Unknown characteristic " + characteristic?.uuid)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {

            Log.i("gattCallback", "onCharacteristicChanged")

            super.onCharacteristicChanged(gatt, characteristic)

            // Tx notifications carry device responses; a resend request rewinds currentIndexSend
            // to the packet starting at uiResendOffset, and the next flash write completion sends
            // from there.
            if (characteristic?.value?.isNotEmpty()!!) {
                if (characteristic == txCharacteristics) {
                    Log.i("gattCallback", "txCharacteristics")
                    BleCommandProtocol.receiveData(characteristic.value)
                    if (BleCommandProtocol.bResendPacket) { // OTA response: continue from its next offset
                        BleCommandProtocol.bResendPacket = false
                        setToSendPreviousPacket(BleCommandProtocol.uiResendOffset)
                    }

                } else if (characteristic == flashCharacteristics) {


                } else {
                    Log.e("gattCallback", "onCharacteristicChanged Unknown characteristic " + characteristic?.uuid)
                    // A notification from a characteristic not matched during discovery can still
                    // adopt the current tx or flash UUID; a tx payload is parsed as usual.
                    if (characteristic?.uuid == txUUID) {
                        txCharacteristics = characteristic
                        txCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        BleCommandProtocol.receiveData(characteristic.value)
                    }
                    else if (characteristic?.uuid == flashUUID) {
                        Log.e("gattCallback", "flashCharacteristics")
                        flashCharacteristics = characteristic
                    }
                }
            }
        }

        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Log.i("gattCallback", "onDescriptorRead")
            super.onDescriptorRead(gatt, descriptor, status)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Log.i("gattCallback", "onDescriptorWrite")
            super.onDescriptorWrite(gatt, descriptor, status)
            // Any descriptor write completion also sends a version request on tx.
            requestDeviceVersion()
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            Log.i("gattCallback", "onMtuChanged " + mtu.toString())
            super.onMtuChanged(gatt, mtu, status)
            bWithConfirmation = mtu > 500
            // at least one byte a packet, also for the default MTU of 23
            iMaxPacketSize = maxOf(mtu - 25, 1)

            // Service discovery waits for the MTU result, so iMaxPacketSize is set before the
            // update can start; it is delayed 200 ms like the MTU request.
            Handler(Looper.getMainLooper()).postDelayed({

                gatt?.discoverServices()
            }, 200)

        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            Log.i("gattCallback", "onReliableWriteCompleted")
            super.onReliableWriteCompleted(gatt, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            Log.i("gattCallback", "onReadRemoteRssi")
            super.onReadRemoteRssi(gatt, rssi, status)
        }

        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            Log.i("gattCallback", "onPhyRead")
            super.onPhyRead(gatt, txPhy, rxPhy, status)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            Log.i("gattCallback", "onPhyUpdate")
            super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        }
    }

    /**
     * First step of the exchange; the completion callback at stage 1 reads the device's challenge
     * back from the same characteristic.
     */
    private fun startBLEChallenge() {

        challengeCharacteristics?.value = deviceGuidBytes.copyOf()
        challengeCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        mBluetoothGatt?.writeCharacteristic(challengeCharacteristics)
        challengeStage = 1
    }

    // answer to the device challenge: MD5 of the challenge followed by the shared secret
    private fun processChallenge(challenge: ByteArray) {

        // Buffer layout: bytes 0 to 15 hold the challenge, with a longer challenge cut to 16 bytes
        // and a shorter one leaving the rest zero; bytes 16 to 31 hold ble_secret.
        val challengeAndSecret = ByteArray(32)
        System.arraycopy(challenge, 0, challengeAndSecret, 0, minOf(challenge.size, 16))
        System.arraycopy(ble_secret, 0, challengeAndSecret, 16, ble_secret.size)

        var encodedChallenge = ByteArray(16)

        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(challengeAndSecret)
            // MD5 yields 16 bytes, the same size as the array it replaces.
            encodedChallenge = digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        challengeCharacteristics?.value = encodedChallenge
        challengeCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        mBluetoothGatt?.writeCharacteristic(challengeCharacteristics)
        // At stage 3, the completion of this answer write triggers the version request.
        challengeStage = 3
    }

    /**
     * Runs on the main thread after each version response and starts the flash upload with the
     * image MainActivity holds; with no image, only an error status is shown.
     */
    fun onVersionChanged() {
        CurrentVersionTextView.text = "Current Software Version " + BleCommandProtocol.Version
        ProgressTextView.text = "Progress 0%"

        StatusTextView.text = "Updating Device to Version " + MainActivity.fileVersionUsed

        MainActivity.fileDataUsed?.let { flashImageToDevice (it) }
        ?: run {
            StatusTextView.text = "Internal Error"
        }
    }

    fun updateProgressUI () {

        // With 4 packets, sending index 1 shows 25%; 100 appears only once currentIndexSend equals
        // dataToSend.size, after the finalize packet has been written.
        val percentage = reportProgress()
        var progressText = "Progress " + percentage.toString() + "%"

        if (percentage == 100) {
            progressText = "Update completed, device will now reboot."
        }
        runOnUiThread {
            ProgressBarUpdate.progress = percentage
            ProgressTextView.text = progressText
        }
    }

    /**
     * Completion of this write triggers a read of tx, and the reply goes through receiveData; with
     * no tx characteristic, the ?. chain sends nothing.
     */
    fun requestDeviceVersion() {
        txCharacteristics?.value = BleCommandProtocol.generateVersionRequestPacket()
        txCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        mBluetoothGatt?.writeCharacteristic(txCharacteristics)
    }

    private val dataToSend = ArrayList<ByteArray>() // array of all data packet in chronoligcal order of sending. All size at max for this device
    private val offsetToSend = ArrayList<UInt>() // offset for each packet at same index
    // this is done to allow retry on previous packet in case of problem

    private var currentIndexSend: Int = 0

    /**
     * Builds the whole packet list before sending: the first chunk becomes the initialize packet
     * and later chunks OTA packets, each tagged with its byte offset, then a finalize packet
     * tagged with the total size. Example: 1000 bytes with iMaxPacketSize 492 gives chunks of 492,
     * 492 and 16 at offsets 0, 492 and 984, plus finalize at 1000, so four packets in all. An
     * empty image yields only the finalize packet at offset 0.
     */
    fun flashImageToDevice(storageData: ByteArray) {
        val storageSize = storageData.size
        // The size is read once, so an MTU change afterwards does not resize packets already
        // built.
        val maxPacket = iMaxPacketSize
        var data = storageData
        var offset: UInt = 0u
        val totalSize: UInt = storageSize.toUInt()

        dataToSend.clear()
        offsetToSend.clear()

        // Resetting the index means a repeated version response starts the upload over from the
        // first packet.
        currentIndexSend = 0

        while (data.isNotEmpty()) {

            val (currentData, rest) = if (data.size > maxPacket) {
                val c = data.copyOfRange(0, maxPacket)
                val r = data.copyOfRange(maxPacket, data.size)
                Pair(c, r)
            } else {
                Pair(data.copyOfRange(0, data.size), ByteArray(0)) // Empty rest
            }
            data = rest

            // Chunks are never empty, so offsets strictly increase and only the first chunk has
            // offset 0.
            if (offset == 0u) {
                val initPacket = BleCommandProtocol.generateInitializeOTARequestPacket(
                    currentData,
                    offset,
                    totalSize
                )
                dataToSend.add(initPacket)
                offsetToSend.add(offset)
            } else {
                val packet = BleCommandProtocol.generateOTARequestPacket(
                    currentData,
                    offset,
                    totalSize
                )
                dataToSend.add(packet)
                offsetToSend.add(offset)
            }
            offset += currentData.size.toUInt()
        }
        val lastPacket = BleCommandProtocol.generateFinalizeOTARequestPacket()
        dataToSend.add(lastPacket)
        // Because the last chunk is non-empty, this offset differs from all earlier ones, so each
        // indexOf lookup in setToSendPreviousPacket finds exactly one packet.
        offsetToSend.add(offset)

        sendNextPacket (true)
    }

    /**
     * Sends the packet at currentIndexSend and, with increment, advances the index; once the index
     * reaches the list size nothing is written, which ends the chain driven by
     * onCharacteristicWrite. Indices 0, 4, 8 and so on go with a response, and the rest go
     * without.
     */
    fun sendNextPacket(increment : Boolean) {

        if (currentIndexSend < offsetToSend.size) {
            flashCharacteristics?.value = dataToSend[currentIndexSend]
            if ((currentIndexSend % 4) == 0) { //Every 4 packet we send in write with acknoledge
                flashCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            } else { //all other packet are send with no acknoledge, faster, but sometimes can get loss
                flashCharacteristics?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

            mBluetoothGatt?.writeCharacteristic(flashCharacteristics)
            if (increment)
                currentIndexSend++
        }
    }

    /**
     * Only an exact packet start offset is accepted; an offset inside a packet or beyond the
     * finalize offset leaves the index unchanged. Example: with the packets above, offset 492 sets
     * the index to 1, so the next write completion resends from the second chunk.
     */
    fun setToSendPreviousPacket(startOffsetToSend: UInt) {

        val newIndex = offsetToSend.indexOf(startOffsetToSend)
        if (newIndex != -1) {
            if (currentIndexSend != newIndex) {
                Log.e("Packet", "Changing packet " + currentIndexSend + " to " + newIndex)
                currentIndexSend = newIndex
            }
        }
    }

    /**
     * Integer division rounds down, so 1 of 3 packets shows 33%; an empty list reports 0, and a
     * rewind from setToSendPreviousPacket lowers the value.
     */
    fun reportProgress(): Int {
        return if (dataToSend.size == 0)
            0
        else
            (currentIndexSend*100)/dataToSend.size
    }

    /**
     * Views are bound before connecting because onVersionChanged and updateProgressUI use them;
     * the connection starts only after the selection from MainActivity is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_device)

        supportActionBar?.hide()

        BackButton = findViewById(R.id.buttonBack)
        CurrentVersionTextView = findViewById(R.id.textViewCurrentVersion)
        ProgressBarUpdate = findViewById(R.id.progressBar)
        ProgressTextView = findViewById(R.id.textViewProgress)
        StatusTextView = findViewById(R.id.textViewStatus)
        FileVersionTextView = findViewById(R.id.textViewFileVersion)

        // before updating with actual values establishing connection
        CurrentVersionTextView.text = ""
        ProgressBarUpdate.progress = 0
        ProgressTextView.text = ""
        StatusTextView.text = "Connecting to Device"
        FileVersionTextView.text = ""

        BackButton.setOnClickListener {
                mBluetoothGatt?.close ()
                mBluetoothGatt = null
                mBluetoothDevice = null
                finish()
        }

        // getting data selected from list as static data in MainActivity
        val selectedBluetoothDevice = MainActivity.selectedBluetoothDevice
        val selectedBluetoothDeviceName = MainActivity.selectedBluetoothDeviceName

        // Without a device and a non-empty name, the screen closes before any connection is made.
        if (selectedBluetoothDevice == null || selectedBluetoothDeviceName == null || selectedBluetoothDeviceName.isEmpty()) {
            mBluetoothGatt?.close ()
            mBluetoothGatt = null
            mBluetoothDevice = null
            finish()
            return
        }

        txCharacteristics = null
        flashCharacteristics = null
        challengeCharacteristics = null
        challengeStage = 0

        mBluetoothDevice = selectedBluetoothDevice
        deviceName = selectedBluetoothDeviceName

        // The connection proceeds asynchronously; everything after this is driven by gattCallback,
        // starting with onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice?.connectGatt(
            this@UpdateDeviceActivity,
            true,
            gattCallback
        )

        StatusTextView.text = "Connecting to Device " + deviceName
    }

    override fun onDestroy() {
        // the connection reconnects by itself (autoConnect) until it is closed
        mBluetoothGatt?.close()
        mBluetoothGatt = null
        super.onDestroy()
    }
}
