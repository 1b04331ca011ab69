// Stand-in for a PCI module: a BLE peripheral played on Robolectric's Bluetooth shadows. It
// advertises its name (model and firmware version), answers the app's challenge, version request
// and firmware packets in the packet structure that BleCommandProtocol's header documents, and
// restarts on the image that it was sent.
package com.example.pciupdater.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class PciModule(name: String, private val rssi: Int, address: String = "00:11:22:33:44:55") {

    /** The advertised name: model prefix, a space and the firmware version. */
    var name = name
        private set
    val version get() = name.substringAfter(' ')

    /** The image that the app flashes, as far as it arrived. */
    var image = ByteArray(0)
        private set
    var challengeAccepted = false
        private set
    var restarted = false
        private set

    /** Offsets of the OTA packets written to the module, in order, lost ones included. */
    val writtenOffsets = mutableListOf<Int>()

    /** When set, the OTA packet at this offset is lost on its way to the module, once. */
    var loseOffset: Int? = null

    /** The largest MTU that the module takes: a connection gets the smaller of the app's request and this. */
    var mtu = 517

    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val device = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val challenge = characteristic(CHALLENGE_UUID, PROPERTY_READ or PROPERTY_WRITE)
    private val tx = characteristic(TX_UUID, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val flash = characteristic(FLASH_UUID, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    private var app: BluetoothGattCallback? = null
    private var offeredChallenge: ByteArray? = null
    private var nextOffset = 0
    private var advertisement: ScanResult? = null

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt) }
    }

    /** Advertises the module's name: scans started later get it, scans already running get it now. */
    fun advertise() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        advertisement?.let { ReflectionHelpers.getField<MutableSet<ScanResult>>(scanner, "scanResults").remove(it) }
        val nameBytes = name.toByteArray()
        // advertising data: flags, then the complete local name
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes)
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        advertisement = result
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, 0).also { service.addCharacteristic(it) }

    /** Runs inside the app's connectGatt: offers the service and reports the connection. */
    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        offeredChallenge = null
        challengeAccepted = false
        listOf(challenge, tx, flash).forEach { it.value = null }
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(Relay())
        shadow.notifyConnection(device.address)
    }

    /** Takes what the app wrote to one of the module's characteristics. */
    private fun written(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value ?: return
        val offered = offeredChallenge
        when (characteristic.uuid) {
            CHALLENGE_UUID -> if (offered == null) {
                if (value.size == 16) {
                    // the app identified itself: offer a fresh challenge to read
                    offeredChallenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    characteristic.value = offeredChallenge
                }
            } else if (value.contentEquals(MessageDigest.getInstance("MD5").digest(offered + SECRET))) {
                challengeAccepted = true
            } else {
                handler.post { shadowOf(gatt).notifyDisconnection(device.address) }
            }
            TX_UUID -> if (challengeAccepted && typeOf(value) == VERSION_REQUEST) {
                characteristic.value = packet(VERSION_RESPONSE, version.toByteArray())
            }
            FLASH_UUID -> if (challengeAccepted) flashPacket(gatt, value)
        }
    }

    private fun flashPacket(gatt: BluetoothGatt, packet: ByteArray) {
        val type = typeOf(packet)
        if (type == INITIALIZE_OTA_REQUEST || type == OTA_REQUEST) {
            val data = ByteBuffer.wrap(packet, 6, packet.size - 6).order(ByteOrder.LITTLE_ENDIAN)
            val length = data.short.toInt() and 0xFFFF
            val offset = data.int
            val size = data.int
            writtenOffsets += offset
            if (offset == loseOffset) {
                loseOffset = null
                return
            }
            if (type == INITIALIZE_OTA_REQUEST) {
                image = ByteArray(size)
                nextOffset = 0
            }
            if (offset == nextOffset) {
                val chunk = packet.copyOfRange(16, 8 + length)
                chunk.copyInto(image, offset)
                nextOffset += chunk.size
            }
            // OTA response: status 0 and the offset that the module takes next
            val response = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putInt(nextOffset).array()
            handler.post {
                tx.value = packet(OTA_RESPONSE, response)
                app?.onCharacteristicChanged(gatt, tx, tx.value)
            }
        } else if (type == FINALIZE_OTA_REQUEST && image.isNotEmpty() && nextOffset == image.size) {
            // the module reboots on the new image a moment later
            handler.postDelayed({ restart(gatt) }, 500)
        }
    }

    private fun restart(gatt: BluetoothGatt) {
        name = name.substringBefore(' ') + " " + String(image, 48, 16).trimEnd('\u0000')
        restarted = true
        shadowOf(gatt).notifyDisconnection(device.address)
        advertise()
    }

    private fun typeOf(packet: ByteArray): Int {
        if (packet.size < 8 || !packet.copyOf(4).contentEquals(HEADER)) return -1
        return (packet[4].toInt() and 0xFF) + (packet[5].toInt() and 0xFF) * 256
    }

    private fun packet(type: Int, data: ByteArray) =
        HEADER + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(type.toShort()).putShort(data.size.toShort()).array() + data

    /** Hands the shadows' callbacks on to the app's through the main looper, as the phone's Bluetooth stack does. */
    private inner class Relay : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { app?.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post { app?.onMtuChanged(gatt, minOf(mtu, this@PciModule.mtu), status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { app?.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handler.post { app?.onCharacteristicRead(gatt, characteristic, value, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            written(gatt, characteristic)
            handler.post { app?.onCharacteristicWrite(gatt, characteristic, status) }
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val CHALLENGE_UUID: UUID = UUID.fromString("F79364CD-4201-4B75-8FD8-1A154E048CC3")
        val TX_UUID: UUID = UUID.fromString("BBC94B12-7BBC-42CE-BB6F-757DA304199F")
        val FLASH_UUID: UUID = UUID.fromString("A24D64E6-9C77-487A-9BAE-765BE532AEFF")

        /** The secret shared with the app: 16 bytes, all zero. */
        val SECRET = ByteArray(16)
        val HEADER = byteArrayOf(0x42, 0x4C, 0x45, 0x00)

        const val VERSION_REQUEST = 2
        const val VERSION_RESPONSE = 3
        const val INITIALIZE_OTA_REQUEST = 4
        const val OTA_REQUEST = 6
        const val OTA_RESPONSE = 7
        const val FINALIZE_OTA_REQUEST = 8
    }
}
