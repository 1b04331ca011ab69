// Stand-in for the update server (https://updates.example/): an HTTPS static file server on
// 127.0.0.1:443 serving a folder whose paths mirror the server's URLs, 404 for anything else.
// Its key store is the one that the test JVM trusts (javax.net.ssl.trustStore).
package com.example.pciupdater.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** [dropAfter], when set: a file longer than that many bytes has its connection dropped after them, mid-download. */
class UpdateServer(folder: File, private val dropAfter: Int? = null) : AutoCloseable {

    private val root = folder.canonicalFile
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)
        // set up the TLS engine now: lazily, under Robolectric's providers, it fails on the server thread
        sslContext.createSSLEngine()
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            val data = if (file.isFile && file.toPath().startsWith(root.toPath())) file.readBytes() else null
            if (data != null && dropAfter != null && data.size > dropAfter) {
                // chunked, so that the client sees the response end early; throwing closes the connection
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(data, 0, dropAfter)
                exchange.responseBody.flush()
                throw IOException("connection dropped")
            }
            exchange.sendResponseHeaders(if (data == null) 404 else 200, data?.size?.takeIf { it > 0 }?.toLong() ?: -1)
            data?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
