package com.example.pciupdater

import android.util.Log

/**
 * BLE Command Protocol Implementation
 * - Note: All protocols follow the same data packet transmission structure, as indicated below.
 *   The packet begins with the first 4 bytes (i.e., #1 to #4) being serialized characters of "BLE" and a null.
 *   The 2-byte (i.e., #5 and #6) unsigned short represents the packet type.
 *   The following 2-byte (i.e., #7 and #8) unsigned short represents the length of the data (i.e. data field)
 *   which we referred as dataLength for the ease of references in the project.
 *   All data (if applicable), are placed on the data field whose length is dependent on the packet type.
 * Table 1. Message Structure Common to all Protocol Packets
 * | #1 | #2 | #3 | #4 | #5, #6 | #7, #8 | Data Field...
 * |----|----|----|----|--------|--------|----------------
 * | B  | L  | E  |\0  | <BLE Packet Type>  | <Length>    | <Data> (dataLength)...
 * <Length> (bytes, dataLength) of <Data> excluding the first 8 bytes of the Message Structure
 * Packet Type Code
 * | 0x0000 BLE_NONE                     | not used
 * | 0x0001 BLE_KEEP_ALIVE               | No Data is encoded
 * | 0x0002 BLE_VERSION_REQUEST          | No Data is encoded
 * | 0x0003 BLE_VERSION_RESPONSE         | Version string UTF-8 encoded
 * | 0x0004 BLE_INITIALIZE_OTA_REQUEST
 * | 0x0005 BLE_INITIALIZE_OTA_RESPONSE
 * | 0x0006 BLE_OTA_REQUEST
 * | 0x0007 BLE_OTA_RESPONSE             | UnsignedInt16, UnsignedInt32
 * | 0x0008 BLE_FINALIZE_OTA_REQUEST     | No Data is encoded
 * | 0x0009 BLE_FINALIZE_OTA_RESPONSE
 * Data Field Description
 * | Type | Name          | Data Bytes                                                                      |
 * |------|---------------|---------------------------------------------------------------------------------|
 * | String | UTF-8 Encoded | Version string to identify the firmware                                       |
 * | UnsignedInt32 | Image Size    | Firmware image size                                                             |
 * | UnsignedInt32 | Start Offset  | firmware image offset                                                           |
 * | UnsignedInt8 | Chunk Byte 1  | Chunk Bytes                                                                     |
 * | UnsignedInt8 | Chunk Byte N  | Chunk Bytes                                                                     |
 * | UnsignedInt16 | Status        | Non zero value indicates an error                                               |
 * | UnsignedInt32 | Next Offset   | Next total offset of bytes to be sent for successful transfer                   |
 */
class BleCommandProtocol {

    data class BLEPacket(
        val packetType: Short,
        val dataLength: Short,
        val data: ByteArray
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as BLEPacket

            if (packetType != other.packetType) return false
            if (dataLength != other.dataLength) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = packetType.hashCode()
            result = 31 * result + dataLength
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    companion object {
        const val e_bleNone: Short = 0
        const val e_bleKeepAlive: Short = 1
        const val e_bleVersionRequest: Short = 2
        const val e_bleVersionResponse: Short = 3
        const val e_bleInitializeOTARequest: Short = 4
        const val e_bleInitializeOTAResponse: Short = 5
        const val e_bleOTARequest: Short = 6
        const val e_bleOTAResponse: Short = 7
        const val e_bleFinalizeOTARequest: Short = 8
        const val e_bleFinalizeOTAResponse: Short = 9

        var bResendPacket = false
        var uiResendOffset: UInt = 0u
        var Version: String = ""

        /**
         * Receive data from ble and process it
         * Returns packet type for UI to update
         */
        fun receiveData(data: ByteArray): Short {
            val packet = dataToPacket(data) ?: return e_bleNone

            return when (packet.packetType) {
                e_bleNone -> e_bleNone
                e_bleKeepAlive -> processKeepAlivePacket(packet)
                e_bleVersionRequest -> e_bleNone
                e_bleVersionResponse -> processVersionResponsePacket(packet)
                e_bleInitializeOTARequest -> e_bleNone
                e_bleInitializeOTAResponse -> e_bleNone
                e_bleOTARequest -> e_bleNone
                e_bleOTAResponse -> processOTAResponsePacket(packet)
                else -> e_bleNone
            }
        }

        /**
         * Helper function to covert data back to a ble packet
         */
        private fun dataToPacket(data: ByteArray): BLEPacket? {
            if (data.size < 8) return null

            val mutableData = data.toMutableList()

            // Check for BLE header (0x42, 0x4C, 0x45, 0x00)
            val headerByte1 = mutableData.removeFirst()
            val headerByte2 = mutableData.removeFirst()
            val headerByte3 = mutableData.removeFirst()
            val headerByte4 = mutableData.removeFirst()

            if (headerByte1 != 0x42.toByte() || headerByte2 != 0x4C.toByte() ||
                headerByte3 != 0x45.toByte() || headerByte4 != 0x00.toByte()) {
                return null // Invalid header
            }

            // Packet type (2 bytes, little endian)
            val pktByte1 = mutableData.removeFirst().toInt() and 0xFF
            val pktByte2 = mutableData.removeFirst().toInt() and 0xFF
            val packetType = (pktByte1 + (pktByte2 * 256)).toShort()

            // Data length (2 bytes, little endian)
            val lenByte1 = mutableData.removeFirst().toInt() and 0xFF
            val lenByte2 = mutableData.removeFirst().toInt() and 0xFF
            val dataLength = (lenByte1 + (lenByte2 * 256)).toShort()

            // Data field
            return BLEPacket(packetType, dataLength, mutableData.toByteArray())
        }

        /**
         * Helper function to process OTA response packet
         */
        private fun processOTAResponsePacket(packet: BLEPacket): Short {
            // Verify expected payload length (Status: 2 bytes + NextOffset: 4 bytes)
            val expectedLength = 6
            if (packet.dataLength != expectedLength.toShort() || packet.data.size != expectedLength) {
                return e_bleNone
            }

            // Extract Status (U16)
            val statusL = packet.data[0].toInt() and 0xFF
            val statusH = packet.data[1].toInt() and 0xFF
            val status = (statusL + (statusH * 256)).toShort()

            // Extract NextOffset (U32)
            val offsetB0 = packet.data[2].toInt() and 0xFF
            val offsetB1 = packet.data[3].toInt() and 0xFF
            val offsetB2 = packet.data[4].toInt() and 0xFF
            val offsetB3 = packet.data[5].toInt() and 0xFF

            val uintOffset = (offsetB0 + (offsetB1 shl 8) + (offsetB2 shl 16) + (offsetB3 shl 24)).toUInt()
            // Debug log status and offset
            Log.e("", "status ${status} next offset ${uintOffset}")

            if (status == 0.toShort()) {
                // Status zero: continue sending from NextOffset
                bResendPacket = true
                uiResendOffset = uintOffset
            }
            return e_bleOTAResponse
        }

        /**
         * Helper function to process version packet
         */
        private fun processVersionResponsePacket(packet: BLEPacket): Short {
            // Decode UTF-8 version string
            Version = String(packet.data, Charsets.UTF_8)
            return e_bleVersionResponse
        }

        /**
         * Generate initialize OTA request packet
         */
        fun generateInitializeOTARequestPacket(fileData: ByteArray, uiOffset: UInt, uiSize: UInt): ByteArray {
            val retPacket = mutableListOf<Byte>()

            // Add header and packet type
            retPacket.addAll(packetHeader(e_bleInitializeOTARequest))

            // Add packet size (2 bytes, little endian) = file data length + 8
            retPacket.addAll(uShortToByteArray((fileData.size.toUInt() + 8u).toUShort()))

            // Add uiOffset (4 bytes, little endian)
            retPacket.addAll(uIntToByteArray(uiOffset))

            // Add uiSize (4 bytes, little endian)
            retPacket.addAll(uIntToByteArray(uiSize))

            // Add file data
            retPacket.addAll(fileData.toList())

            return retPacket.toByteArray()
        }

        /**
         * generate ota packet
         */
        fun generateOTARequestPacket(fileData: ByteArray, uiOffset: UInt, uiSize: UInt): ByteArray {
            val retPacket = mutableListOf<Byte>()

            // Add header and packet type
            retPacket.addAll(packetHeader(e_bleOTARequest))

            // Add packet size (2 bytes, little endian) = file data length + 8
            retPacket.addAll(uShortToByteArray((fileData.size.toUInt() + 8u).toUShort()))

            // Add uiOffset (4 bytes, little endian)
            retPacket.addAll(uIntToByteArray(uiOffset))

            // Add uiSize (4 bytes, little endian)
            retPacket.addAll(uIntToByteArray(uiSize))

            // Add file data
            retPacket.addAll(fileData.toList())

            return retPacket.toByteArray()
        }
        /**
         * helper function to build the packet header: "BLE", a null and the packet type (little endian)
         */
        private fun packetHeader(packetType: Short): List<Byte> {
            val result = mutableListOf(0x42.toByte(), 0x4C.toByte(), 0x45.toByte(), 0x00.toByte())
            result.addAll(uShortToByteArray(packetType.toUShort()))
            return result
        }

        /**
         * helper function to transform an unsigned short to little endian format data
         */
        private fun uShortToByteArray(value: UShort): List<Byte> {
            val result = mutableListOf<Byte>()
            result.add((value.toUInt() and 0xFFu).toByte())
            result.add(((value.toUInt() and 0xFF00u) shr 8).toByte())
            return result
        }

        /**
         * helper function to transform a unsigned int to little endian format data
         */
        private fun uIntToByteArray(value: UInt): List<Byte> {
            val result = mutableListOf<Byte>()
            result.add((value.toInt() and 0xFF).toByte())
            result.add(((value.toInt() and 0xFF00) shr 8).toByte())
            result.add(((value.toInt() and 0xFF0000) shr 16).toByte())
            result.add(((value.toInt() and -0x1000000) shr 24).toByte())
            return result
        }

        /**
         * helper function to process keep alive packet
         */
        private fun processKeepAlivePacket(packet: BLEPacket): Short{
            // No further processing required
            return e_bleKeepAlive
        }

        /*
         * Generate finalize OTA request packet
         */
        fun generateFinalizeOTARequestPacket(): ByteArray {
            // Header and packet type, no data (length 0)
            return (packetHeader(e_bleFinalizeOTARequest) + uShortToByteArray(0u)).toByteArray()
        }

        /**
         * Generate version packet according to protocol
         */
        fun generateVersionRequestPacket(): ByteArray {
            // Header and packet type, no data (length 0)
            return (packetHeader(e_bleVersionRequest) + uShortToByteArray(0u)).toByteArray()
        }
    }
}
