/*
 * Exercises MainActivity's firmware download at startup against an UpdateServer that serves a
 * TemporaryFolder. For each model the activity fetches a version text file and a binary, keeps an
 * accepted binary in the app's private "tempDir" and publishes its version and data through
 * MainActivity's companion fields. startMainActivity returns only after the download thread ends,
 * so the assertions see the final state. The tests cover a fresh download, files that are
 * rejected, a stored file the server has no newer version for, and a download that breaks off.
 */
package com.example.pciupdater

import android.content.Context
import com.example.pciupdater.stubs.UpdateServer
import com.example.pciupdater.stubs.startMainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadFileTest {

    /**
     * Its root serves as the server's folder; serve writes each file at a path relative to it.
     */
    @get:Rule
    val updates = TemporaryFolder()

    /**
     * This is where model 116_13's accepted binary is kept between runs. Tests preload it or read
     * it back.
     */
    private val storedFile = File(RuntimeEnvironment.getApplication().getDir("tempDir", Context.MODE_PRIVATE), "file116_13.bin")

    @Before
    fun reset() = resetAppState()

    @Test
    fun newFirmwareIsDownloadedStoredAndHandedToMainActivity() {
        val data = firmware("116.13.005")
        // Each model has its own folder with a version text file and a binary. The binary carries
        // its version at bytes 48-63 (see firmware).
        updates.root.serve("116_13/version116_13.txt", "116.13.005".toByteArray())
        updates.root.serve("116_13/ble_module116_13.bin", data)
        // use closes the server only after startMainActivity has waited out the download thread,
        // so every request is made while it runs.
        val activity = UpdateServer(updates.root).use { startMainActivity() }
        assertEquals("116.13.005", MainActivity.fileVersion_116_13)
        assertArrayEquals(data, MainActivity.fileData_116_13)
        // Once a file has been accepted, the status moves on to scanning. With none accepted, as
        // in the next test, it stays at checking.
        assertEquals("Scanning for nearby devices", activity.text(R.id.textViewStatus))
        assertArrayEquals(data, storedFile.readBytes())
    }

    @Test
    fun shortWrongOrMissingFilesAreRejected() {
        updates.root.serve("53-100/version53100.txt", "53.0.05".toByteArray())
        // 63 bytes is one short of the 64 needed to hold the whole version field at bytes 48-63.
        updates.root.serve("53-100/ble_module.bin", firmware("53.0.05", 64).copyOf(63))
        // a file for another model
        updates.root.serve("104_01_CustomerD/version104_01.txt", "116.13.005".toByteArray())
        // Served in 104_01's folder, but both the text and the binary name a 116_13 version; the
        // test expects 104_01 to get no file.
        updates.root.serve("104_01_CustomerD/ble_module104_01.bin", firmware("116.13.005"))
        val activity = UpdateServer(updates.root).use { startMainActivity() }
        assertNull(MainActivity.fileVersion_53100)
        assertNull(MainActivity.fileVersion_104_01)
        // Nothing is served for 116_13 at all.
        assertNull(MainActivity.fileVersion_116_13)
        assertEquals("Checking Software Version", activity.text(R.id.textViewStatus))
    }

    @Test
    fun storedFileIsLoadedAndKeptWhenTheServerHasItsVersion() {
        val stored = firmware("116.13.005")
        storedFile.writeBytes(stored)
        updates.root.serve("116_13/version116_13.txt", "116.13.005".toByteArray())
        // The served binary holds 116.13.006, unlike the stored file. Finding the stored bytes
        // unchanged shows no new binary was saved when the version text matched the stored file.
        updates.root.serve("116_13/ble_module116_13.bin", firmware("116.13.006"))
        UpdateServer(updates.root).use { startMainActivity() }
        assertEquals("116.13.005", MainActivity.fileVersion_116_13)
        assertArrayEquals(stored, storedFile.readBytes())
    }

    @Test
    fun downloadThatDropsMidwayKeepsTheStoredFile() {
        val stored = firmware("116.13.004")
        storedFile.writeBytes(stored)
        updates.root.serve("116_13/version116_13.txt", "116.13.005".toByteArray())
        updates.root.serve("116_13/ble_module116_13.bin", firmware("116.13.005"))
        // Here the server breaks off the binary partway through its transfer.
        UpdateServer(updates.root, dropAfter = 100).use { startMainActivity() }
        assertEquals("116.13.004", MainActivity.fileVersion_116_13)
        // The partial download must not overwrite the stored file or replace the version in use.
        assertArrayEquals(stored, storedFile.readBytes())
    }
}
