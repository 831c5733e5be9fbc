/*
 * STAND-IN of the phone's network link to the VPS: a loopback relay that can be cut and restored.
 * When it comes back, the phone's connectivity callbacks hear that a network is available, as
 * Android tells apps. Used by the start command ("network off|on") and the tests.
 */
package online.lorratro.phone

import android.content.Context
import android.net.ConnectivityManager
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class Network(target: String) {
    private val host = URI(target)
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = mutableListOf<Socket>()
    @Volatile private var up = true

    val address: String get() = "http://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                if (!up) {
                    client.close()
                    continue
                }
                val upstream = Socket(host.host, host.port)
                synchronized(open) { open += listOf(client, upstream) }
                relay(client.getInputStream(), upstream.getOutputStream(), client, upstream)
                relay(upstream.getInputStream(), client.getOutputStream(), client, upstream)
            }
        }
    }

    fun cut() {
        up = false
        synchronized(open) { open.forEach { it.close() }; open.clear() }
    }

    fun restore(context: Context?) {
        up = true
        val connectivity = context?.getSystemService(ConnectivityManager::class.java) ?: return
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    private fun relay(input: InputStream, output: OutputStream, vararg ends: Socket) = thread(isDaemon = true) {
        runCatching { input.copyTo(output) }
        ends.forEach { runCatching { it.close() } }
    }
}
