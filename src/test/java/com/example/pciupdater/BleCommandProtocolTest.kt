/*
 * Checks BleCommandProtocol's packet handling in both directions: receiveData reads a four-byte
 * header, a little-endian 16-bit type and a 16-bit data length, then returns an e_ble* code and
 * stores what it parsed in the object's fields (Version, bResendPacket, uiResendOffset). The
 * generate* methods are compared byte for byte against packets built by hand. Those fields outlive
 * a single test, so each test starts from resetAppState.
 */
package com.example.pciupdater

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleCommandProtocolTest {

    /**
     * Each Int is truncated by toByte, so 0xEC becomes -20. This lets the packets below be written
     * as unsigned byte values.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Every packet starts with these four bytes, then the type (2 bytes, little-endian), the data
     * length (2 bytes) and the data.
     */
    private val header = bytes(0x42, 0x4C, 0x45, 0x00)

    @Before
    fun reset() = resetAppState()

    @Test
    fun receiveDataParsesVersionKeepAliveAndOtaResponses() {
        val version = "116.13.004".toByteArray()
        // Type 3 is a version response. Its length field is version.size (10), and those 10 data
        // bytes become Version as text.
        assertEquals(BleCommandProtocol.e_bleVersionResponse, BleCommandProtocol.receiveData(header + bytes(3, 0, version.size, 0) + version))
        assertEquals("116.13.004", BleCommandProtocol.Version)

        // Type 1 with zero data is a keep-alive.
        assertEquals(BleCommandProtocol.e_bleKeepAlive, BleCommandProtocol.receiveData(header + bytes(1, 0, 0, 0)))

        // status 1: an error, the offset is not taken
        assertEquals(BleCommandProtocol.e_bleOTAResponse, BleCommandProtocol.receiveData(header + bytes(7, 0, 6, 0, 1, 0, 0xEC, 1, 0, 0)))
        // A non-zero status leaves the resend flag false, so a failed response requests no resend.
        assertFalse(BleCommandProtocol.bResendPacket)

        // status 0, next offset 0x000201EC
        assertEquals(BleCommandProtocol.e_bleOTAResponse, BleCommandProtocol.receiveData(header + bytes(7, 0, 6, 0, 0, 0, 0xEC, 1, 2, 0)))
        assertTrue(BleCommandProtocol.bResendPacket)
        // The data is a 2-byte status and then a 4-byte little-endian offset: 0xEC + 0x01·256 +
        // 0x02·65536 = 0x201EC.
        assertEquals(0x201ECu, BleCommandProtocol.uiResendOffset)
    }

    @Test
    fun receiveDataIgnoresMalformedPackets() {
        // The third header byte is 0x46, not 0x45, so the packet is rejected even though the rest
        // would be a valid version response.
        assertEquals(BleCommandProtocol.e_bleNone, BleCommandProtocol.receiveData(bytes(0x42, 0x4C, 0x46, 0, 3, 0, 1, 0, 0x31)))
        // Seven bytes are too few to hold the whole type and length fields.
        assertEquals(BleCommandProtocol.e_bleNone, BleCommandProtocol.receiveData(header + bytes(3, 0, 0)))
        // an OTA response with 5 bytes of data instead of 6
        assertEquals(BleCommandProtocol.e_bleNone, BleCommandProtocol.receiveData(header + bytes(7, 0, 5, 0, 0, 0, 0xEC, 1, 0)))
        // A rejected OTA response does not touch the resend state.
        assertFalse(BleCommandProtocol.bResendPacket)
    }

    @Test
    fun generatedPacketsCarryHeaderTypeAndLength() {
        // Requests with no data carry length 0: type 2 for the version request and type 8 for
        // finalize.
        assertArrayEquals(header + bytes(2, 0, 0, 0), BleCommandProtocol.generateVersionRequestPacket())
        assertArrayEquals(header + bytes(8, 0, 0, 0), BleCommandProtocol.generateFinalizeOTARequestPacket())
        // length 8 + chunk, offset, image size, chunk
        assertArrayEquals(
            header + bytes(4, 0, 11, 0, 0, 0, 0, 0, 0x2C, 1, 0, 0, 1, 2, 3),
            BleCommandProtocol.generateInitializeOTARequestPacket(bytes(1, 2, 3), 0u, 300u))
        // Type 6 has the same layout as type 4. The offset 492 is written as EC 01 00 00, the
        // third argument as 04 03 02 01, then the one-byte chunk, so the length is 8 + 1 = 9.
        assertArrayEquals(
            header + bytes(6, 0, 9, 0, 0xEC, 1, 0, 0, 4, 3, 2, 1, 9),
            BleCommandProtocol.generateOTARequestPacket(bytes(9), 492u, 0x01020304u))
    }
}
