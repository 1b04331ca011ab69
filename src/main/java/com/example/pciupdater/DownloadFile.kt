/*
 * Keeps one locally stored binary for each of 23 variants. Stored copies are loaded when the class
 * is constructed, and newer ones are fetched when a downloadFile_ method is called. Each variant
 * has its own block of seven fields, a download method, a loader and a validator, and no variant
 * shares state with another. A download reads the remote version text; if it differs from the
 * variant's accepted version, it streams the data file into a ".part" file, renames that over the
 * local copy and reloads it. Loading passes the whole file to the validator, which reads a version
 * string from header bytes 48 to 63 and checks its prefix; when the version is new, it records it
 * with the bytes and posts both to MainActivity on the main looper.
 */
package com.example.pciupdater

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL

class DownloadFile(private val storageLocation:String) {

    /**
     * Root for this variant's two remote files. Each remote name is appended with no separator, so
     * the string has to end with a slash.
     */
    private val baseUrlStr_53100 = "https://updates.example/53-100/"
    /**
     * Remote text file whose whole content is taken as the available version. downloadFile_53100
     * compares it with fileVersionString_53100 before deciding whether to fetch the binary.
     */
    private val versionFileName_53100 = "version53100.txt"
    /**
     * Remote name of the binary. It is stored locally under fileName_53100 instead, so the two
     * names need not match.
     */
    private val dataFileName_53100 = "ble_module.bin"
    /**
     * Local name of the accepted copy. A download first writes to this name with ".part" appended
     * and renames only once the stream has been fully written.
     */
    private val fileName_53100 = "file53100.bin"
    /**
     * Computed once from the constructor argument; for example, storageLocation "dir" gives
     * "dir/file53100.bin". Nothing in the class reassigns it, so every load and download of this
     * variant uses the same path.
     */
    private var localFileLocation_53100 = "${storageLocation}/${fileName_53100}"
    /**
     * Version string read from the header of the last accepted file. It starts empty and is
     * written only by ValidateFileData_53100. It is used both to skip unchanged downloads and to
     * suppress repeated callbacks.
     */
    private var fileVersionString_53100 =""
    /**
     * Full content of the last accepted file, kept together with its version. As a lateinit it
     * stays unset until a file passes validation, and the only read is in the callback posted
     * right after it is assigned.
     */
    private lateinit var downloadFileData_53100:ByteArray


    /**
     * Fields for 101_00, used the same way as the 53100 block. Only ValidateFileData_101_00 writes
     * its version and data fields.
     */
    private val baseUrlStr_101_00 = "https://updates.example/101_00_CustomerA/"
    private val versionFileName_101_00 = "version101_00.txt"
    private val dataFileName_101_00 = "spi_master101_00.bin"
    private val fileName_101_00 = "file101_00.bin"
    private var localFileLocation_101_00 = "${storageLocation}/${fileName_101_00}"
    private var fileVersionString_101_00 =""
    private lateinit var downloadFileData_101_00:ByteArray

    /**
     * Fields for 101_01, with the same roles as the 53100 block. An accepted version must begin
     * with "101.01".
     */
    private val baseUrlStr_101_01 = "https://updates.example/101_01_CustomerB/"
    private val versionFileName_101_01 = "version101_01.txt"
    private val dataFileName_101_01 = "spi_master101_01.bin"
    private val fileName_101_01 = "file101_01.bin"
    private var localFileLocation_101_01 = "${storageLocation}/${fileName_101_01}"
    private var fileVersionString_101_01 =""
    private lateinit var downloadFileData_101_01:ByteArray

    /**
     * Fields for 101_02. Their paths are used only by downloadFile_101_02 and LoadFile_101_02, and
     * accepted versions begin with "101.02".
     */
    private val baseUrlStr_101_02 = "https://updates.example/101_02/"
    private val versionFileName_101_02 = "version101_02.txt"
    private val dataFileName_101_02 = "spi_master101_02.bin"
    private val fileName_101_02 = "file101_02.bin"
    private var localFileLocation_101_02 = "${storageLocation}/${fileName_101_02}"
    private var fileVersionString_101_02 =""
    private lateinit var downloadFileData_101_02:ByteArray

    /**
     * Fields for 101_04, laid out like the blocks above. There is no 101_03 block in this class.
     */
    private val baseUrlStr_101_04 = "https://updates.example/101_04_Touch1/"
    private val versionFileName_101_04 = "version101_04.txt"
    private val dataFileName_101_04 = "spi_master101_04.bin"
    private val fileName_101_04 = "file101_04.bin"
    private var localFileLocation_101_04 = "${storageLocation}/${fileName_101_04}"
    private var fileVersionString_101_04 =""
    private lateinit var downloadFileData_101_04:ByteArray

    /**
     * Fields for 101_05. An accepted version must begin with "101.05".
     */
    private val baseUrlStr_101_05 = "https://updates.example/101_05_Touch2/"
    private val versionFileName_101_05 = "version101_05.txt"
    private val dataFileName_101_05 = "spi_master101_05.bin"
    private val fileName_101_05 = "file101_05.bin"
    private var localFileLocation_101_05 = "${storageLocation}/${fileName_101_05}"
    private var fileVersionString_101_05 =""
    private lateinit var downloadFileData_101_05:ByteArray

    /**
     * Fields for 101_06, which is the last block whose remote binary name starts with
     * "spi_master".
     */
    private val baseUrlStr_101_06 = "https://updates.example/101_06_CustomerC/"
    private val versionFileName_101_06 = "version101_06.txt"
    private val dataFileName_101_06 = "spi_master101_06.bin"
    private val fileName_101_06 = "file101_06.bin"
    private var localFileLocation_101_06 = "${storageLocation}/${fileName_101_06}"
    private var fileVersionString_101_06 =""
    private lateinit var downloadFileData_101_06:ByteArray

    /**
     * Fields for 104_01. Like 53100, its remote binary name starts with "ble_module", but it
     * carries the variant suffix.
     */
    private val baseUrlStr_104_01 = "https://updates.example/104_01_CustomerD/"
    private val versionFileName_104_01 = "version104_01.txt"
    private val dataFileName_104_01 = "ble_module104_01.bin"
    private val fileName_104_01 = "file104_01.bin"
    private var localFileLocation_104_01 = "${storageLocation}/${fileName_104_01}"
    private var fileVersionString_104_01 =""
    private lateinit var downloadFileData_104_01:ByteArray

    /**
     * Fields for 104_02. An accepted version must begin with "104.02".
     */
    private val baseUrlStr_104_02 = "https://updates.example/104_02_CustomerE/"
    private val versionFileName_104_02 = "version104_02.txt"
    private val dataFileName_104_02 = "ble_module104_02.bin"
    private val fileName_104_02 = "file104_02.bin"
    private var localFileLocation_104_02 = "${storageLocation}/${fileName_104_02}"
    private var fileVersionString_104_02 =""
    private lateinit var downloadFileData_104_02:ByteArray

    /**
     * Fields for 104_03, used only by the three 104_03 methods.
     */
    private val baseUrlStr_104_03 = "https://updates.example/104_03_CustomerF/"
    private val versionFileName_104_03 = "version104_03.txt"
    private val dataFileName_104_03 = "ble_module104_03.bin"
    private val fileName_104_03 = "file104_03.bin"
    private var localFileLocation_104_03 = "${storageLocation}/${fileName_104_03}"
    private var fileVersionString_104_03 =""
    private lateinit var downloadFileData_104_03:ByteArray

    /**
     * Fields for 104_05. There is no 104_04 block.
     */
    private val baseUrlStr_104_05 = "https://updates.example/104_05_CustomerG/"
    private val versionFileName_104_05 = "version104_05.txt"
    private val dataFileName_104_05 = "ble_module104_05.bin"
    private val fileName_104_05 = "file104_05.bin"
    private var localFileLocation_104_05 = "${storageLocation}/${fileName_104_05}"
    private var fileVersionString_104_05 =""
    private lateinit var downloadFileData_104_05:ByteArray

    /**
     * Fields for 104_06. An accepted version must begin with "104.06".
     */
    private val baseUrlStr_104_06 = "https://updates.example/104_06_CustomerA/"
    private val versionFileName_104_06 = "version104_06.txt"
    private val dataFileName_104_06 = "ble_module104_06.bin"
    private val fileName_104_06 = "file104_06.bin"
    private var localFileLocation_104_06 = "${storageLocation}/${fileName_104_06}"
    private var fileVersionString_104_06 =""
    private lateinit var downloadFileData_104_06:ByteArray

    /**
     * Fields for 106, one of the two variants (with 53100) whose suffix has no underscore. Its
     * prefix check ends with a dot.
     */
    private val baseUrlStr_106 = "https://updates.example/106/"
    private val versionFileName_106 = "version106.txt"
    private val dataFileName_106 = "ble_module106.bin"
    private val fileName_106 = "file106.bin"
    private var localFileLocation_106 = "${storageLocation}/${fileName_106}"
    private var fileVersionString_106 =""
    private lateinit var downloadFileData_106:ByteArray

    /**
     * Fields for 107_00. An accepted version must begin with "107.00".
     */
    private val baseUrlStr_107_00 = "https://updates.example/107_00/"
    private val versionFileName_107_00 = "version107_00.txt"
    private val dataFileName_107_00 = "ble_module107_00.bin"
    private val fileName_107_00 = "file107_00.bin"
    private var localFileLocation_107_00 = "${storageLocation}/${fileName_107_00}"
    private var fileVersionString_107_00 =""
    private lateinit var downloadFileData_107_00:ByteArray

    /**
     * Fields for 107_01, with the same seven roles as the other blocks.
     */
    private val baseUrlStr_107_01 = "https://updates.example/107_01/"
    private val versionFileName_107_01 = "version107_01.txt"
    private val dataFileName_107_01 = "ble_module107_01.bin"
    private val fileName_107_01 = "file107_01.bin"
    private var localFileLocation_107_01 = "${storageLocation}/${fileName_107_01}"
    private var fileVersionString_107_01 =""
    private lateinit var downloadFileData_107_01:ByteArray

    /**
     * Fields for 114_11. An accepted version must begin with "114.11".
     */
    private val baseUrlStr_114_11 = "https://updates.example/114_11/"
    private val versionFileName_114_11 = "version114_11.txt"
    private val dataFileName_114_11 = "ble_module114_11.bin"
    private val fileName_114_11 = "file114_11.bin"
    private var localFileLocation_114_11 = "${storageLocation}/${fileName_114_11}"
    private var fileVersionString_114_11 =""
    private lateinit var downloadFileData_114_11:ByteArray

    /**
     * Fields for 114_13. There is no 114_12 block.
     */
    private val baseUrlStr_114_13 = "https://updates.example/114_13/"
    private val versionFileName_114_13 = "version114_13.txt"
    private val dataFileName_114_13 = "ble_module114_13.bin"
    private val fileName_114_13 = "file114_13.bin"
    private var localFileLocation_114_13 = "${storageLocation}/${fileName_114_13}"
    private var fileVersionString_114_13 =""
    private lateinit var downloadFileData_114_13:ByteArray

    /**
     * Fields for 116_01, the first of six 116 blocks.
     */
    private val baseUrlStr_116_01 = "https://updates.example/116_01/"
    private val versionFileName_116_01 = "version116_01.txt"
    private val dataFileName_116_01 = "ble_module116_01.bin"
    private val fileName_116_01 = "file116_01.bin"
    private var localFileLocation_116_01 = "${storageLocation}/${fileName_116_01}"
    private var fileVersionString_116_01 =""
    private lateinit var downloadFileData_116_01:ByteArray

    /**
     * Fields for 116_02. An accepted version must begin with "116.02".
     */
    private val baseUrlStr_116_02 = "https://updates.example/116_02/"
    private val versionFileName_116_02 = "version116_02.txt"
    private val dataFileName_116_02 = "ble_module116_02.bin"
    private val fileName_116_02 = "file116_02.bin"
    private var localFileLocation_116_02 = "${storageLocation}/${fileName_116_02}"
    private var fileVersionString_116_02 =""
    private lateinit var downloadFileData_116_02:ByteArray

    /**
     * Fields for 116_03, used only by the 116_03 methods.
     */
    private val baseUrlStr_116_03 = "https://updates.example/116_03/"
    private val versionFileName_116_03 = "version116_03.txt"
    private val dataFileName_116_03 = "ble_module116_03.bin"
    private val fileName_116_03 = "file116_03.bin"
    private var localFileLocation_116_03 = "${storageLocation}/${fileName_116_03}"
    private var fileVersionString_116_03 =""
    private lateinit var downloadFileData_116_03:ByteArray

    /**
     * Fields for 116_11. An accepted version must begin with "116.11".
     */
    private val baseUrlStr_116_11 = "https://updates.example/116_11/"
    private val versionFileName_116_11 = "version116_11.txt"
    private val dataFileName_116_11 = "ble_module116_11.bin"
    private val fileName_116_11 = "file116_11.bin"
    private var localFileLocation_116_11 = "${storageLocation}/${fileName_116_11}"
    private var fileVersionString_116_11 =""
    private lateinit var downloadFileData_116_11:ByteArray

    /**
     * Fields for 116_12. An accepted version must begin with "116.12".
     */
    private val baseUrlStr_116_12 = "https://updates.example/116_12/"
    private val versionFileName_116_12 = "version116_12.txt"
    private val dataFileName_116_12 = "ble_module116_12.bin"
    private val fileName_116_12 = "file116_12.bin"
    private var localFileLocation_116_12 = "${storageLocation}/${fileName_116_12}"
    private var fileVersionString_116_12 =""
    private lateinit var downloadFileData_116_12:ByteArray

    /**
     * Fields for 116_13, the last block; its loader is also the last call in init.
     */
    private val baseUrlStr_116_13 = "https://updates.example/116_13/"
    private val versionFileName_116_13 = "version116_13.txt"
    private val dataFileName_116_13 = "ble_module116_13.bin"
    private val fileName_116_13 = "file116_13.bin"
    private var localFileLocation_116_13 = "${storageLocation}/${fileName_116_13}"
    private var fileVersionString_116_13 =""
    private lateinit var downloadFileData_116_13:ByteArray



    /**
     * Runs in the constructor, so stored copies are loaded synchronously on the constructing
     * thread before any download can run. Each loader skips a variant whose file is missing, and
     * the callbacks posted by the validators run later on the main looper in this order. An I/O
     * error while reading a stored file is not caught here, so the constructor throws that
     * exception.
     */
    init {
        LoadFile_53100()
        LoadFile_101_00()
        LoadFile_101_01()
        LoadFile_101_02()
        LoadFile_101_04()
        LoadFile_101_05()
        LoadFile_101_06()
        LoadFile_104_01()
        LoadFile_104_02()
        LoadFile_104_03()
        LoadFile_104_05()
        LoadFile_104_06()
        LoadFile_106()
        LoadFile_107_00()
        LoadFile_107_01()
        LoadFile_114_11()
        LoadFile_114_13()
        LoadFile_116_01()
        LoadFile_116_02()
        LoadFile_116_03()
        LoadFile_116_11()
        LoadFile_116_12()
        LoadFile_116_13()
    }

    /**
     * Fetches this variant's binary only when the remote version text differs from the accepted
     * version, then installs and reloads it. All network and file work blocks the caller. On
     * Android's main thread the network access would raise NetworkOnMainThreadException, which the
     * catch below would print and swallow. The method returns nothing, so callers learn of a new
     * file only through the validator's callback.
     */
    fun downloadFile_53100(){
        try {
            // Joins the base and the file name, giving the base followed directly by
            // "version53100.txt". The data address below is built the same way.
            val versionUrlStr = "$baseUrlStr_53100$versionFileName_53100"
            val dataUrlStr = "$baseUrlStr_53100$dataFileName_53100"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            // Logs the remote text exactly as read, including any line break it ends with.
            Log.i("File","Available file 53100 Version $versionInputString")
            // Exact string comparison with the header version accepted earlier. Nothing is
            // trimmed, so the remote text must match character for character, including trailing
            // whitespace, for the download to be skipped.
            if(versionInputString!= fileVersionString_53100) {
                val urlConnection = URL(dataUrlStr).openConnection()
                // Timeouts are in milliseconds: 60 s between reads and 10 s to connect. They apply
                // only to this data connection; the version read above uses readText with the
                // connection defaults.
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                // For an HTTP error status, getInputStream throws an IOException. The method then
                // ends in the catch before any local file is touched.
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                // 5*1024 = 5120 bytes, the same size as the chunk array below, so each read can be
                // served from one buffer fill.
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_53100.part")
                // A failed earlier attempt leaves its ".part" file behind, because the finally
                // block closes the streams but removes nothing. It is cleared here so the new
                // download starts from an empty file.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    // read returns -1 only at end of stream, which ends the loop. A return of 0
                    // writes nothing and reads again. For a 12000-byte body the reads could return
                    // 5120, 5120 and 1760 bytes, then -1.
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    // Closing the BufferedInputStream also closes the connection stream it wraps.
                    // Both closes run even when a read or write throws.
                    bufferedstream.close()
                }
                // Reached only when every byte has been written and both streams are closed, so an
                // interrupted transfer never replaces the previous local copy.
                file.renameTo(File(localFileLocation_53100))
                // Reloading sends the new file through ValidateFileData_53100. If its header
                // version does not start with "53.", the file stays on disk but the accepted
                // version is unchanged, so the next call downloads it again.
                LoadFile_53100()
            }
        }
        catch (e: Exception) {
            // Any failure, whether network, timeout or file I/O, is printed, and the method
            // returns normally with the accepted version untouched.
            e.printStackTrace()
        }
    }
    /**
     * Same flow as downloadFile_53100, applied to 101_00: read the version text, compare, stream
     * to ".part", rename, then reload through ValidateFileData_101_00.
     */
    fun downloadFile_101_00(){
        try {
            val versionUrlStr = "$baseUrlStr_101_00$versionFileName_101_00"
            val dataUrlStr = "$baseUrlStr_101_00$dataFileName_101_00"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_00 Version $versionInputString")
            // The comparison target is the version taken from the stored file's header, not an
            // earlier copy of the remote text. To avoid repeat downloads, the remote version file
            // must therefore hold the same string the binary carries at bytes 48 to 63.
            if(versionInputString!= fileVersionString_101_00) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_00.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Only after the copy loop has finished without an exception does the part file
                // take the local name.
                file.renameTo(File(localFileLocation_101_00))
                LoadFile_101_00()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Downloads 101_01 when its remote version text differs from fileVersionString_101_01. Any
     * exception ends the method with the local copy as it was.
     */
    fun downloadFile_101_01(){
        try {
            val versionUrlStr = "$baseUrlStr_101_01$versionFileName_101_01"
            val dataUrlStr = "$baseUrlStr_101_01$dataFileName_101_01"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_01 Version $versionInputString")
            if(versionInputString!= fileVersionString_101_01) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_01.part")
                if (file.exists()) {
                    file.delete()
                }
                // Runs after any stale ".part" file has been deleted, so the file starts empty,
                // and FileOutputStream writes from its start.
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Once renamed, the new bytes are what LoadFile_101_01 reads from
                // localFileLocation_101_01, both immediately below and at the next construction.
                file.renameTo(File(localFileLocation_101_01))
                LoadFile_101_01()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 101_02, writing through "file101_02.bin.part" into file101_02.bin.
     */
    fun downloadFile_101_02(){
        try {
            val versionUrlStr = "$baseUrlStr_101_02$versionFileName_101_02"
            val dataUrlStr = "$baseUrlStr_101_02$dataFileName_101_02"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_02 Version $versionInputString")
            // For example, remote text "101.02.3" against an accepted "101.02.2" starts a
            // download, while "101.02.3" against "101.02.3" skips it.
            if(versionInputString!= fileVersionString_101_02) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_02.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        // Writes exactly bytesRead bytes from each chunk, so leftover bytes in the
                        // array from a longer earlier read never reach the file.
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_101_02))
                LoadFile_101_02()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 101_04. It only changes local state when the remote text differs from the
     * accepted header version.
     */
    fun downloadFile_101_04(){
        try {
            val versionUrlStr = "$baseUrlStr_101_04$versionFileName_101_04"
            val dataUrlStr = "$baseUrlStr_101_04$dataFileName_101_04"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_04 Version $versionInputString")
            if(versionInputString!= fileVersionString_101_04) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                // Opening the stream performs the actual request, so both timeouts set above must
                // be in place before this call.
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_04.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Rename and reload happen together. A rejected header leaves file101_04.bin
                // replaced but the accepted fields unchanged.
                file.renameTo(File(localFileLocation_101_04))
                LoadFile_101_04()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 101_05, identical in structure to the other variants apart from its field
     * set.
     */
    fun downloadFile_101_05(){
        try {
            val versionUrlStr = "$baseUrlStr_101_05$versionFileName_101_05"
            val dataUrlStr = "$baseUrlStr_101_05$dataFileName_101_05"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_05 Version $versionInputString")
            // Every call whose remote text differs repeats the full transfer, because nothing
            // records the remote text itself.
            if(versionInputString!= fileVersionString_101_05) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_05.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    // Flushes before the finally block closes the file. FileOutputStream has no
                    // buffer of its own, so the bytes are already handed to the file by each
                    // write.
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_101_05))
                LoadFile_101_05()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 101_06, the last of the 101 variants.
     */
    fun downloadFile_101_06(){
        try {
            val versionUrlStr = "$baseUrlStr_101_06$versionFileName_101_06"
            val dataUrlStr = "$baseUrlStr_101_06$dataFileName_101_06"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 101_06 Version $versionInputString")
            // Equality here means no data connection is opened at all, so an unchanged version
            // costs only the small text read.
            if(versionInputString!= fileVersionString_101_06) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_101_06.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    // Runs from the finally block, so the connection is released even when the
                    // copy loop throws partway through.
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_101_06))
                LoadFile_101_06()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 104_01. Its remote binary is "ble_module104_01.bin", stored locally as
     * file104_01.bin.
     */
    fun downloadFile_104_01(){
        try {
            val versionUrlStr = "$baseUrlStr_104_01$versionFileName_104_01"
            val dataUrlStr = "$baseUrlStr_104_01$dataFileName_104_01"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 104_01 Version $versionInputString")
            if(versionInputString!= fileVersionString_104_01) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_104_01.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // The destination file is replaced only after the whole transfer, so a failed
                // rename or earlier exception leaves the previous copy in place.
                file.renameTo(File(localFileLocation_104_01))
                LoadFile_104_01()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 104_02. Failures are printed, not rethrown, so the caller cannot tell a
     * skipped download from a failed one.
     */
    fun downloadFile_104_02(){
        try {
            val versionUrlStr = "$baseUrlStr_104_02$versionFileName_104_02"
            val dataUrlStr = "$baseUrlStr_104_02$dataFileName_104_02"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 104_02 Version $versionInputString")
            // Compares the remote text with the header version accepted from the current copy,
            // exactly and without trimming.
            if(versionInputString!= fileVersionString_104_02) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_104_02.part")
                if (file.exists()) {
                    file.delete()
                }
                // Gives the download a fresh empty part file. The local name proper is untouched
                // until the rename below.
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_104_02))
                LoadFile_104_02()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 104_03, writing through a ".part" file next to file104_03.bin.
     */
    fun downloadFile_104_03(){
        try {
            val versionUrlStr = "$baseUrlStr_104_03$versionFileName_104_03"
            val dataUrlStr = "$baseUrlStr_104_03$dataFileName_104_03"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 104_03 Version $versionInputString")
            if(versionInputString!= fileVersionString_104_03) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_104_03.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    // The also block stores each read count before the test, so the write below
                    // uses the count from this same read.
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_104_03))
                // Reloads so that ValidateFileData_104_03 can accept the new header version and
                // post it to MainActivity.
                LoadFile_104_03()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 104_05. Like the others, it reads the remote version text on every call,
     * even when nothing has changed.
     */
    fun downloadFile_104_05(){
        try {
            val versionUrlStr = "$baseUrlStr_104_05$versionFileName_104_05"
            val dataUrlStr = "$baseUrlStr_104_05$dataFileName_104_05"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 104_05 Version $versionInputString")
            if(versionInputString!= fileVersionString_104_05) {
                val urlConnection = URL(dataUrlStr).openConnection()
                // Read timeout of 60000 ms means a stalled transfer throws after one minute
                // without data, landing in the catch with the part file left behind.
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_104_05.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Reached only after a complete copy, so file104_05.bin is either the old file or
                // the full new one.
                file.renameTo(File(localFileLocation_104_05))
                LoadFile_104_05()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 104_06, mirroring downloadFile_104_01 with its own fields.
     */
    fun downloadFile_104_06(){
        try {
            val versionUrlStr = "$baseUrlStr_104_06$versionFileName_104_06"
            val dataUrlStr = "$baseUrlStr_104_06$dataFileName_104_06"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 104_06 Version $versionInputString")
            if(versionInputString!= fileVersionString_104_06) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_104_06.part")
                // Removes a part file left by an earlier failed 104_06 attempt, so leftover bytes
                // cannot be appended to.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_104_06))
                // Validation of the reloaded file decides whether fileVersionString_104_06 changes
                // and whether MainActivity hears about it.
                LoadFile_104_06()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 106. Its remote version file is "version106.txt" and its binary
     * "ble_module106.bin".
     */
    fun downloadFile_106(){
        try {
            val versionUrlStr = "$baseUrlStr_106$versionFileName_106"
            val dataUrlStr = "$baseUrlStr_106$dataFileName_106"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 106 Version $versionInputString")
            // A stored 106 file only counts as accepted once its header begins with "106.", so
            // until then this test differs from any non-empty remote text.
            if(versionInputString!= fileVersionString_106) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_106.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Puts the completed transfer at localFileLocation_106, the only path LoadFile_106
                // reads.
                file.renameTo(File(localFileLocation_106))
                LoadFile_106()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 107_00.
     */
    fun downloadFile_107_00(){
        try {
            val versionUrlStr = "$baseUrlStr_107_00$versionFileName_107_00"
            val dataUrlStr = "$baseUrlStr_107_00$dataFileName_107_00"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 107_00 Version $versionInputString")
            // Exact equality: for example, "107.00.1" and "107.00.1\n" differ, so such a pair
            // still downloads.
            if(versionInputString!= fileVersionString_107_00) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_107_00.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    // All writes are complete before this point. The flush is the last step inside
                    // the try before the streams close.
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_107_00))
                LoadFile_107_00()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 107_01. The result is visible only through the fields and callback updated
     * by ValidateFileData_107_01.
     */
    fun downloadFile_107_01(){
        try {
            val versionUrlStr = "$baseUrlStr_107_01$versionFileName_107_01"
            val dataUrlStr = "$baseUrlStr_107_01$dataFileName_107_01"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 107_01 Version $versionInputString")
            if(versionInputString!= fileVersionString_107_01) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                // Connection failures such as an unreachable host or a connect timeout are thrown
                // here and end the method in the catch.
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_107_01.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_107_01))
                // Reloading an accepted, changed file posts fileDownloadedCallback_107_01 on the
                // main looper. A same-version file posts nothing.
                LoadFile_107_01()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 114_11.
     */
    fun downloadFile_114_11(){
        try {
            val versionUrlStr = "$baseUrlStr_114_11$versionFileName_114_11"
            val dataUrlStr = "$baseUrlStr_114_11$dataFileName_114_11"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 114_11 Version $versionInputString")
            // Skips the transfer when the remote text already equals the accepted header version.
            if(versionInputString!= fileVersionString_114_11) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_114_11.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // The part file becomes file114_11.bin only after both streams have closed.
                file.renameTo(File(localFileLocation_114_11))
                LoadFile_114_11()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 114_13, with its own part file, so it never interferes with another
     * variant's download.
     */
    fun downloadFile_114_13(){
        try {
            val versionUrlStr = "$baseUrlStr_114_13$versionFileName_114_13"
            val dataUrlStr = "$baseUrlStr_114_13$dataFileName_114_13"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 114_13 Version $versionInputString")
            if(versionInputString!= fileVersionString_114_13) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_114_13.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                // Chunk array of 5120 bytes. Each iteration copies at most this many bytes to the
                // file.
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_114_13))
                // Passes the new file to ValidateFileData_114_13, which requires the prefix
                // "114.13".
                LoadFile_114_13()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_01, the first 116 variant.
     */
    fun downloadFile_116_01(){
        try {
            val versionUrlStr = "$baseUrlStr_116_01$versionFileName_116_01"
            val dataUrlStr = "$baseUrlStr_116_01$dataFileName_116_01"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_01 Version $versionInputString")
            // Comparison against fileVersionString_116_01, which only ValidateFileData_116_01
            // sets.
            if(versionInputString!= fileVersionString_116_01) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_01.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_116_01))
                // Reload after rename, the same order as every other variant: the file must be
                // complete at its final path before LoadFile_116_01 reads it.
                LoadFile_116_01()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_02.
     */
    fun downloadFile_116_02(){
        try {
            val versionUrlStr = "$baseUrlStr_116_02$versionFileName_116_02"
            val dataUrlStr = "$baseUrlStr_116_02$dataFileName_116_02"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_02 Version $versionInputString")
            // For example, accepted "116.02.4" with remote text "116.02.5" starts a transfer; the
            // comparison is textual, not numeric, so any difference counts.
            if(versionInputString!= fileVersionString_116_02) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_02.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Swaps in the complete download for file116_02.bin.
                file.renameTo(File(localFileLocation_116_02))
                LoadFile_116_02()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_03.
     */
    fun downloadFile_116_03(){
        try {
            val versionUrlStr = "$baseUrlStr_116_03$versionFileName_116_03"
            val dataUrlStr = "$baseUrlStr_116_03$dataFileName_116_03"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_03 Version $versionInputString")
            if(versionInputString!= fileVersionString_116_03) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_03.part")
                if (file.exists()) {
                    file.delete()
                }
                // The part file is recreated empty on each attempt, so a retry never resumes from
                // an earlier partial transfer.
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_116_03))
                // The reload can post a callback to MainActivity only if the new header starts
                // with "116.03" and differs from the accepted version.
                LoadFile_116_03()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_11.
     */
    fun downloadFile_116_11(){
        try {
            val versionUrlStr = "$baseUrlStr_116_11$versionFileName_116_11"
            val dataUrlStr = "$baseUrlStr_116_11$dataFileName_116_11"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_11 Version $versionInputString")
            // When the texts match, the method ends after logging, with no connection to the data
            // file.
            if(versionInputString!= fileVersionString_116_11) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_11.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                // Completed transfers only reach file116_11.bin through this rename.
                file.renameTo(File(localFileLocation_116_11))
                LoadFile_116_11()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_12.
     */
    fun downloadFile_116_12(){
        try {
            val versionUrlStr = "$baseUrlStr_116_12$versionFileName_116_12"
            val dataUrlStr = "$baseUrlStr_116_12$dataFileName_116_12"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_12 Version $versionInputString")
            if(versionInputString!= fileVersionString_116_12) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_12.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    // Ends on -1 from read. Zero-length reads keep the loop going without writing.
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_116_12))
                // Revalidates the freshly written file so the accepted fields for 116_12 follow
                // it.
                LoadFile_116_12()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Download flow for 116_13, the last variant.
     */
    fun downloadFile_116_13(){
        try {
            val versionUrlStr = "$baseUrlStr_116_13$versionFileName_116_13"
            val dataUrlStr = "$baseUrlStr_116_13$dataFileName_116_13"
            var versionInputString:String?
            //read the internet file version
            versionInputString = (URL(versionUrlStr)).readText()
            Log.i("File","Available file 116_13 Version $versionInputString")
            // The same exact comparison as the other variants, against fileVersionString_116_13.
            if(versionInputString!= fileVersionString_116_13) {
                val urlConnection = URL(dataUrlStr).openConnection()
                urlConnection.readTimeout = 60000
                urlConnection.connectTimeout = 10000
                val inputStream = urlConnection.getInputStream() //open the stream to the file
                val bufferedstream = BufferedInputStream(inputStream, 5*1024)
                // download into a part file: the stored file is replaced only once the download is complete
                val file = File("$localFileLocation_116_13.part")
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()

                val outputStream = FileOutputStream(file)
                val data = ByteArray(5*1024)

                var bytesRead: Int
                try {
                    while (bufferedstream.read(data).also { bytesRead = it } >= 0) {
                        outputStream.write(data, 0, bytesRead)
                    }
                    outputStream.flush()
                } finally {
                    // close streams
                    outputStream.close()
                    bufferedstream.close()
                }
                file.renameTo(File(localFileLocation_116_13))
                LoadFile_116_13()
            }
        }
        catch (e: Exception) {
            // Prints any exception and returns, so a failed 116_13 download leaves both the local
            // file and the accepted fields as they were.
            e.printStackTrace()
        }
    }

    /**
     * Reads the whole stored file into memory and hands it to the validator, doing nothing when
     * the file does not exist. It is called from init and after each completed download. The
     * validator's Boolean result is ignored, so its only effects are the fields it sets and the
     * callback it posts.
     */
    private fun LoadFile_53100() {
        val file = File(localFileLocation_53100)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            // readBytes reads to end of stream, so the array length equals the file size. An empty
            // file gives a zero-length array, which the validator rejects as too short.
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            // Logs the byte count before validation, so a file that is then rejected still shows
            // its size in the log.
            Log.i("File","storage file 53100 size ${inputData.size}")
            ValidateFileData_53100(inputData)
        }
    }
    /**
     * Loads the stored 101_00 copy, if there is one, for ValidateFileData_101_00.
     */
    private fun LoadFile_101_00() {
        val file = File(localFileLocation_101_00)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_00 size ${inputData.size}")
            ValidateFileData_101_00(inputData)
        }
    }
    /**
     * Reads the 101_01 copy whole. A missing file leaves the variant's fields as they were.
     */
    private fun LoadFile_101_01() {
        val file = File(localFileLocation_101_01)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_01 size ${inputData.size}")
            ValidateFileData_101_01(inputData)
        }
    }
    /**
     * Loader for 101_02. It runs at construction and again after each completed download.
     */
    private fun LoadFile_101_02() {
        val file = File(localFileLocation_101_02)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_02 size ${inputData.size}")
            ValidateFileData_101_02(inputData)
        }
    }
    /**
     * Loader for 101_04. The whole file is held in memory, and the array is passed on unchanged.
     */
    private fun LoadFile_101_04() {
        val file = File(localFileLocation_101_04)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_04 size ${inputData.size}")
            ValidateFileData_101_04(inputData)
        }
    }
    /**
     * Loader for 101_05. Existence is checked first, so a variant never downloaded produces no log
     * or callback.
     */
    private fun LoadFile_101_05() {
        val file = File(localFileLocation_101_05)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_05 size ${inputData.size}")
            ValidateFileData_101_05(inputData)
        }
    }
    /**
     * Loader for 101_06, with the same read, log and validate steps.
     */
    private fun LoadFile_101_06() {
        val file = File(localFileLocation_101_06)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 101_06 size ${inputData.size}")
            ValidateFileData_101_06(inputData)
        }
    }
    /**
     * Loader for 104_01.
     */
    private fun LoadFile_104_01() {
        val file = File(localFileLocation_104_01)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 104_01 size ${inputData.size}")
            ValidateFileData_104_01(inputData)
        }
    }
    /**
     * Loader for 104_02. The array read here is the one stored in downloadFileData_104_02 if
     * accepted.
     */
    private fun LoadFile_104_02() {
        val file = File(localFileLocation_104_02)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 104_02 size ${inputData.size}")
            ValidateFileData_104_02(inputData)
        }
    }
    /**
     * Loader for 104_03.
     */
    private fun LoadFile_104_03() {
        val file = File(localFileLocation_104_03)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 104_03 size ${inputData.size}")
            ValidateFileData_104_03(inputData)
        }
    }
    /**
     * Loader for 104_05.
     */
    private fun LoadFile_104_05() {
        val file = File(localFileLocation_104_05)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 104_05 size ${inputData.size}")
            ValidateFileData_104_05(inputData)
        }
    }
    /**
     * Loader for 104_06.
     */
    private fun LoadFile_104_06() {
        val file = File(localFileLocation_104_06)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 104_06 size ${inputData.size}")
            ValidateFileData_104_06(inputData)
        }
    }
    /**
     * Loader for 106. Its validator checks for the prefix "106.".
     */
    private fun LoadFile_106() {
        val file = File(localFileLocation_106)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 106 size ${inputData.size}")
            ValidateFileData_106(inputData)
        }
    }
    /**
     * Loader for 107_00.
     */
    private fun LoadFile_107_00() {
        val file = File(localFileLocation_107_00)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 107_00 size ${inputData.size}")
            ValidateFileData_107_00(inputData)
        }
    }
    /**
     * Loader for 107_01.
     */
    private fun LoadFile_107_01() {
        val file = File(localFileLocation_107_01)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 107_01 size ${inputData.size}")
            ValidateFileData_107_01(inputData)
        }
    }
    /**
     * Loader for 114_11.
     */
    private fun LoadFile_114_11() {
        val file = File(localFileLocation_114_11)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 114_11 size ${inputData.size}")
            ValidateFileData_114_11(inputData)
        }
    }
    /**
     * Loader for 114_13.
     */
    private fun LoadFile_114_13() {
        val file = File(localFileLocation_114_13)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 114_13 size ${inputData.size}")
            ValidateFileData_114_13(inputData)
        }
    }
    /**
     * Loader for 116_01.
     */
    private fun LoadFile_116_01() {
        val file = File(localFileLocation_116_01)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_01 size ${inputData.size}")
            ValidateFileData_116_01(inputData)
        }
    }
    /**
     * Loader for 116_02.
     */
    private fun LoadFile_116_02() {
        val file = File(localFileLocation_116_02)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_02 size ${inputData.size}")
            ValidateFileData_116_02(inputData)
        }
    }
    /**
     * Loader for 116_03.
     */
    private fun LoadFile_116_03() {
        val file = File(localFileLocation_116_03)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_03 size ${inputData.size}")
            ValidateFileData_116_03(inputData)
        }
    }
    /**
     * Loader for 116_11.
     */
    private fun LoadFile_116_11() {
        val file = File(localFileLocation_116_11)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_11 size ${inputData.size}")
            ValidateFileData_116_11(inputData)
        }
    }
    /**
     * Loader for 116_12.
     */
    private fun LoadFile_116_12() {
        val file = File(localFileLocation_116_12)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_12 size ${inputData.size}")
            ValidateFileData_116_12(inputData)
        }
    }
    /**
     * Loader for 116_13, the last variant loaded in init.
     */
    private fun LoadFile_116_13() {
        val file = File(localFileLocation_116_13)
        if (file.exists()) {
            val inputFileStream = FileInputStream(file)
            val inputData = inputFileStream.readBytes()
            inputFileStream.close()
            Log.i("File","storage file 116_13 size ${inputData.size}")
            ValidateFileData_116_13(inputData)
        }
    }

    /**
     * Accepts a stored file only when it is at least 64 bytes long and its header version begins
     * with "53.". An accepted version that differs from the current one replaces
     * fileVersionString_53100 and downloadFileData_53100 and is posted to MainActivity. Every path
     * returns false.
     */
    private fun ValidateFileData_53100(bytes: ByteArray):Boolean{
        // The version field spans indices 48 to 63 inclusive, so a file shorter than 64 bytes is
        // rejected before the loop could index past its end.
        if(bytes.size<64){
            Log.e("File","Incorrect file 53100 length ${bytes.size}")
            return false
        }
        var version = ""
        // Reads at most 16 header bytes and stops at the first zero byte. With no zero byte in the
        // range, all 16 bytes become the version.
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            // Each byte becomes the character with the same numeric value; for example, the bytes
            // for "53.7" followed by a zero give the version "53.7".
            version += bytes[i].toChar()
        }
        Log.i("File","File 53100 Version $version")
        // A prefix check only: "53.7" and "53.10-x" pass, while "530.1" and "5.3" fail. A failed
        // check logs the version but changes nothing.
        if(version.startsWith("53."))
        {
            // Reloading a file whose version is already accepted posts no second callback, so a
            // download that brings the same header version stays silent.
            if(version != fileVersionString_53100) {
                fileVersionString_53100 = version
                downloadFileData_53100 = bytes
                // The posted lambda reads the two fields when it runs on the main thread, not when
                // it is posted. If this method runs again before then, the callback sees the newer
                // values.
                Handler(Looper.getMainLooper()).post {
                    // When MainActivity.thisActivity is null the callback is skipped, but the
                    // version has already been recorded above, so the same file will not post
                    // again later.
                    MainActivity.thisActivity?.fileDownloadedCallback_53100(fileVersionString_53100, downloadFileData_53100)
                }
            }
        }
        return false
    }
    /**
     * Same length check and header parsing as ValidateFileData_53100; only the prefix test
     * differs.
     */
    private fun ValidateFileData_101_00(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_00 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_00 Version $version")
        if(version.startsWith("101.0.0") || version.startsWith("101.00"))
        {
            if(version != fileVersionString_101_00) {
                fileVersionString_101_00 = version
                downloadFileData_101_00 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_00(fileVersionString_101_00, downloadFileData_101_00)
                }
            }
        }
        return false
    }
    /**
     * Validator for 101_01: a 64-byte minimum, a zero-terminated version at bytes 48 to 63, the
     * prefix "101.01" and a callback only on change.
     */
    private fun ValidateFileData_101_01(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_01 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_01 Version $version")
        // startsWith accepts any continuation, so "101.01" and "101.015" both pass.
        if(version.startsWith("101.01"))
        {
            if(version != fileVersionString_101_01) {
                fileVersionString_101_01 = version
                downloadFileData_101_01 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_01(fileVersionString_101_01, downloadFileData_101_01)
                }
            }
        }
        return false
    }
    /**
     * Validator for 101_02, following the same steps as the other validators.
     */
    private fun ValidateFileData_101_02(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_02 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_02 Version $version")
        // For example, a header of "101.02.1" passes, while a 101_01 image with "101.01.1" placed
        // at this variant's path is rejected.
        if(version.startsWith("101.02"))
        {
            if(version != fileVersionString_101_02) {
                fileVersionString_101_02 = version
                downloadFileData_101_02 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_02(fileVersionString_101_02, downloadFileData_101_02)
                }
            }
        }
        return false
    }
    /**
     * Validator for 101_04.
     */
    private fun ValidateFileData_101_04(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_04 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_04 Version $version")
        // Only versions beginning "101.04" reach the comparison with fileVersionString_101_04.
        if(version.startsWith("101.04"))
        {
            if(version != fileVersionString_101_04) {
                fileVersionString_101_04 = version
                downloadFileData_101_04 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_04(fileVersionString_101_04, downloadFileData_101_04)
                }
            }
        }
        return false
    }
    /**
     * Validator for 101_05.
     */
    private fun ValidateFileData_101_05(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_05 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_05 Version $version")
        if(version.startsWith("101.05"))
        {
            // A changed version replaces both fields before the post, so the callback receives the
            // newly accepted pair.
            if(version != fileVersionString_101_05) {
                fileVersionString_101_05 = version
                downloadFileData_101_05 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_05(fileVersionString_101_05, downloadFileData_101_05)
                }
            }
        }
        return false
    }
    /**
     * Validator for 101_06.
     */
    private fun ValidateFileData_101_06(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 101_06 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 101_06 Version $version")
        // Files carrying another variant's prefix are logged and ignored, leaving the accepted
        // 101_06 state as it was.
        if(version.startsWith("101.06"))
        {
            if(version != fileVersionString_101_06) {
                fileVersionString_101_06 = version
                downloadFileData_101_06 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_101_06(fileVersionString_101_06, downloadFileData_101_06)
                }
            }
        }
        return false
    }
    /**
     * Validator for 104_01.
     */
    private fun ValidateFileData_104_01(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 104_01 length ${bytes.size}")
            // Returns before the header loop, so a truncated download cannot throw an index error
            // here.
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 104_01 Version $version")
        // Requires the prefix "104.01". For example, "104.01.7" passes and "104.02.7" does not.
        if(version.startsWith("104.01"))
        {
            if(version != fileVersionString_104_01) {
                fileVersionString_104_01 = version
                downloadFileData_104_01 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_104_01(fileVersionString_104_01, downloadFileData_104_01)
                }
            }
        }
        return false
    }
    /**
     * Validator for 104_02.
     */
    private fun ValidateFileData_104_02(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 104_02 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 104_02 Version $version")
        // Requires the prefix "104.02" on the parsed header string.
        if(version.startsWith("104.02"))
        {
            if(version != fileVersionString_104_02) {
                fileVersionString_104_02 = version
                downloadFileData_104_02 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_104_02(fileVersionString_104_02, downloadFileData_104_02)
                }
            }
        }
        return false
    }
    /**
     * Validator for 104_03.
     */
    private fun ValidateFileData_104_03(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 104_03 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 104_03 Version $version")
        if(version.startsWith("104.03"))
        {
            if(version != fileVersionString_104_03) {
                fileVersionString_104_03 = version
                downloadFileData_104_03 = bytes
                // Posts to the main looper rather than calling MainActivity directly, so the
                // callback runs on the main thread even when a download on another thread
                // triggered this.
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_104_03(fileVersionString_104_03, downloadFileData_104_03)
                }
            }
        }
        return false
    }
    /**
     * Validator for 104_05.
     */
    private fun ValidateFileData_104_05(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 104_05 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 104_05 Version $version")
        // Requires the prefix "104.05".
        if(version.startsWith("104.05"))
        {
            if(version != fileVersionString_104_05) {
                fileVersionString_104_05 = version
                downloadFileData_104_05 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_104_05(fileVersionString_104_05, downloadFileData_104_05)
                }
            }
        }
        return false
    }
    /**
     * Validator for 104_06.
     */
    private fun ValidateFileData_104_06(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 104_06 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 104_06 Version $version")
        if(version.startsWith("104.06"))
        {
            // Same-version reloads fall through to the final return without posting.
            if(version != fileVersionString_104_06) {
                fileVersionString_104_06 = version
                downloadFileData_104_06 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_104_06(fileVersionString_104_06, downloadFileData_104_06)
                }
            }
        }
        return false
    }
    /**
     * Validator for 106.
     */
    private fun ValidateFileData_106(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 106 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 106 Version $version")
        // The prefix includes the dot, so "106.3" passes but "1060.1" does not.
        if(version.startsWith("106."))
        {
            if(version != fileVersionString_106) {
                fileVersionString_106 = version
                downloadFileData_106 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_106(fileVersionString_106, downloadFileData_106)
                }
            }
        }
        return false
    }
    /**
     * Validator for 107_00.
     */
    private fun ValidateFileData_107_00(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 107_00 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 107_00 Version $version")
        // Requires the prefix "107.00".
        if(version.startsWith("107.00"))
        {
            if(version != fileVersionString_107_00) {
                fileVersionString_107_00 = version
                downloadFileData_107_00 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_107_00(fileVersionString_107_00, downloadFileData_107_00)
                }
            }
        }
        return false
    }
    /**
     * Validator for 107_01.
     */
    private fun ValidateFileData_107_01(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 107_01 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 107_01 Version $version")
        if(version.startsWith("107.01"))
        {
            if(version != fileVersionString_107_01) {
                fileVersionString_107_01 = version
                downloadFileData_107_01 = bytes
                Handler(Looper.getMainLooper()).post {
                    // Passes the accepted version and full file content. It is skipped when
                    // MainActivity.thisActivity is null.
                    MainActivity.thisActivity?.fileDownloadedCallback_107_01(fileVersionString_107_01, downloadFileData_107_01)
                }
            }
        }
        return false
    }
    /**
     * Validator for 114_11.
     */
    private fun ValidateFileData_114_11(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 114_11 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 114_11 Version $version")
        // Requires the prefix "114.11".
        if(version.startsWith("114.11"))
        {
            if(version != fileVersionString_114_11) {
                fileVersionString_114_11 = version
                downloadFileData_114_11 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_114_11(fileVersionString_114_11, downloadFileData_114_11)
                }
            }
        }
        return false
    }
    /**
     * Validator for 114_13.
     */
    private fun ValidateFileData_114_13(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 114_13 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 114_13 Version $version")
        // Requires the prefix "114.13". A 114_11 file placed at this path would be rejected here.
        if(version.startsWith("114.13"))
        {
            if(version != fileVersionString_114_13) {
                fileVersionString_114_13 = version
                downloadFileData_114_13 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_114_13(fileVersionString_114_13, downloadFileData_114_13)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_01.
     */
    private fun ValidateFileData_116_01(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_01 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_01 Version $version")
        // Requires the prefix "116.01".
        if(version.startsWith("116.01"))
        {
            if(version != fileVersionString_116_01) {
                fileVersionString_116_01 = version
                downloadFileData_116_01 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_01(fileVersionString_116_01, downloadFileData_116_01)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_02.
     */
    private fun ValidateFileData_116_02(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_02 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_02 Version $version")
        // Requires the prefix "116.02".
        if(version.startsWith("116.02"))
        {
            if(version != fileVersionString_116_02) {
                fileVersionString_116_02 = version
                downloadFileData_116_02 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_02(fileVersionString_116_02, downloadFileData_116_02)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_03.
     */
    private fun ValidateFileData_116_03(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_03 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_03 Version $version")
        // Requires the prefix "116.03".
        if(version.startsWith("116.03"))
        {
            if(version != fileVersionString_116_03) {
                fileVersionString_116_03 = version
                downloadFileData_116_03 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_03(fileVersionString_116_03, downloadFileData_116_03)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_11.
     */
    private fun ValidateFileData_116_11(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_11 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_11 Version $version")
        // Requires the prefix "116.11".
        if(version.startsWith("116.11"))
        {
            if(version != fileVersionString_116_11) {
                fileVersionString_116_11 = version
                downloadFileData_116_11 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_11(fileVersionString_116_11, downloadFileData_116_11)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_12.
     */
    private fun ValidateFileData_116_12(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_12 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_12 Version $version")
        // Requires the prefix "116.12".
        if(version.startsWith("116.12"))
        {
            if(version != fileVersionString_116_12) {
                fileVersionString_116_12 = version
                downloadFileData_116_12 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_12(fileVersionString_116_12, downloadFileData_116_12)
                }
            }
        }
        return false
    }
    /**
     * Validator for 116_13, the last variant.
     */
    private fun ValidateFileData_116_13(bytes: ByteArray):Boolean{
        if(bytes.size<64){
            Log.e("File","Incorrect file 116_13 length ${bytes.size}")
            return false
        }
        var version = ""
        for(i in 48..63){
            if(bytes[i]==0x00.toByte()){
                break;
            }
            version += bytes[i].toChar()
        }
        Log.i("File","File 116_13 Version $version")
        // Requires the prefix "116.13".
        if(version.startsWith("116.13"))
        {
            if(version != fileVersionString_116_13) {
                fileVersionString_116_13 = version
                downloadFileData_116_13 = bytes
                Handler(Looper.getMainLooper()).post {
                    MainActivity.thisActivity?.fileDownloadedCallback_116_13(fileVersionString_116_13, downloadFileData_116_13)
                }
            }
        }
        // Returns false here too, as on the rejection paths. Acceptance shows only in the fields
        // and the posted callback.
        return false
    }
}
