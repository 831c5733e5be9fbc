/*
 * STAND-IN of the phone's network link to the VPS: a loopback relay that can be cut and restored.
 * When it goes or comes back, the phone's connectivity callbacks hear of it (NetworkCallbacks), as
 * Android tells apps. Used by the start command ("network off|on") and the tests.
 */
package online.lorratro.phone

import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment

class Network(target: String) {
    private val host = URI(target)
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = mutableListOf<Socket>()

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
        NetworkCallbacks.tellAll(RuntimeEnvironment.getApplication(), false)
    }

    fun restore(context: Context?) {
        up = true
        NetworkCallbacks.tellAll(context ?: return, true)
    }

    private fun relay(input: InputStream, output: OutputStream, vararg ends: Socket) = thread(isDaemon = true) {
        runCatching { input.copyTo(output) }
        ends.forEach { runCatching { it.close() } }
    }

    companion object {
        /** Whether the phone's network is up: the phone has one, whichever relay the app is pointed at. */
        @Volatile var up = true
            private set
    }
}
