package com.example.pciupdater

import android.app.Activity
import android.widget.TextView
import java.io.File
import java.lang.reflect.Modifier

/** Clears the app's state that outlives one test's activities: MainActivity's and BleCommandProtocol's companions. */
fun resetAppState() {
    for (field in MainActivity::class.java.declaredFields) {
        if (Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers)) {
            field.isAccessible = true
            field.set(null, null)
        }
    }
    BleCommandProtocol.Version = ""
    BleCommandProtocol.bResendPacket = false
    BleCommandProtocol.uiResendOffset = 0u
}

/** A firmware file of [size] bytes holding [version] at bytes 48-63, NUL-padded. */
fun firmware(version: String, size: Int = 300): ByteArray {
    val data = ByteArray(size) { (it * 7 + 3).toByte() }
    ByteArray(16).also { version.toByteArray().copyInto(it) }.copyInto(data, 48)
    return data
}

/** Puts [data] at [path] in the update server's folder. */
fun File.serve(path: String, data: ByteArray) = File(this, path).apply { parentFile.mkdirs() }.writeBytes(data)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
