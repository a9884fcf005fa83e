package com.brinetix.android.onedns.authentication

import com.brinetix.android.onedns.authentication.explicit.ExplicitLoginManager
import com.brinetix.android.onedns.authentication.implicit.ImplicitLoginManager
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import servers.LoginServerStandIn
import servers.StandInServers

/**
 * The login server for a test: the stand-in (stubs/servers), or, after script(), scripted answers
 * for what the stand-in doesn't give, over TLS on 443 and plain http on 80 of the same host.
 */
class LoginServer : ExternalResource() {
    private val standIn = LoginServerStandIn()
    private var scripted = false
    val https = MockWebServer()
    val http = MockWebServer()

    override fun before() {
        standIn.start()
        // The login library keeps its managers, and their clients, for the whole process: each
        // test builds them anew, as the app's start does, once the certificates are trusted.
        resetLoginManagers()
        LoginDataManager.getInstance(RuntimeEnvironment.getApplication())
    }

    /** Scripted answers in place of the stand-in. */
    fun script() {
        standIn.stop()
        scripted = true
        https.useHttps(scriptedTls.socketFactory, false)
        https.start(InetAddress.getByName(LoginServerStandIn.HOST), 443)
        http.start(InetAddress.getByName(LoginServerStandIn.HOST), 80)
    }

    override fun after() {
        if (scripted) {
            https.shutdown()
            http.shutdown()
        } else {
            standIn.stop()
        }
    }

    companion object {
        const val REDIRECT = "https://www.provider.example/login/callback"

        private val scriptedTls =
            StandInServers.serverContext(StandInServers.trustedCertificate(LoginServerStandIn.HOST))

        /** Forgets the login library's managers, as a new process would. */
        @JvmStatic
        fun resetLoginManagers() {
            for (type in listOf(LoginDataManager::class.java, ExplicitLoginManager::class.java, ImplicitLoginManager::class.java)) {
                type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
        }

        /** Runs an asynchronous call and waits for the one value it hands back. */
        fun <T> await(call: ((T) -> Unit) -> Unit): T {
            val answers = LinkedBlockingQueue<Any?>()
            call { answers.put(it) }
            @Suppress("UNCHECKED_CAST")
            return answers.poll(20, TimeUnit.SECONDS) as T
        }
    }
}
