package com.brinetix.android.onedns.authentication

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

/**
 * The login server's stand-in: the configured host (mapped to 127.0.0.1 by src/test/resources/hosts)
 * over TLS on 443, and over plain http on 80 for the implicit flow's authorize request. The test's
 * certificate is made trusted through the JVM's default trust store, which the clients read.
 */
class LoginServer : ExternalResource() {
    val https = MockWebServer()
    val http = MockWebServer()

    override fun before() {
        https.useHttps(serverCertificates.sslSocketFactory(), false)
        https.start(InetAddress.getByName("127.0.0.1"), 443)
        http.start(InetAddress.getByName("127.0.0.1"), 80)
    }

    override fun after() {
        https.shutdown()
        http.shutdown()
    }

    companion object {
        const val HOST = "login.provider.example"
        const val REDIRECT = "https://www.provider.example/login/callback"

        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
        private val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

        init {
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry(HOST, certificate.certificate)
            }
            val file = File.createTempFile("login-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { trustStore.store(it, "test".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "test")
        }

        fun tokens(access: String, refresh: String): MockResponse = MockResponse().setBody(
            """{"access_token":"$access","refresh_token":"$refresh","id_token":"id","expires_in":300}"""
        )

        /** Runs an asynchronous call and waits for the one value it hands back. */
        fun <T> await(call: ((T) -> Unit) -> Unit): T {
            val answers = LinkedBlockingQueue<Any?>()
            call { answers.put(it) }
            @Suppress("UNCHECKED_CAST")
            return answers.poll(20, TimeUnit.SECONDS) as T
        }
    }
}
