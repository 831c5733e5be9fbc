/*
 * STAND-IN of the phone's network callbacks, which Robolectric's connectivity manager never calls on its own:
 * as Android does, a callback that registers while the phone's network is up hears of that network at once
 * (onAvailable, then onCapabilitiesChanged with INTERNET and VALIDATED), and Network's "on" and "off" tell
 * every registered callback (onLost for "off"). WorkManager waits for these before it runs work that needs a
 * network. Registered for the start command and the tests in src/test/resources/robolectric.properties.
 */
package online.lorratro.phone

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class NetworkCallbacks : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest?, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        if (Network.up) tell(callback, true)
    }

    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        if (Network.up) tell(callback, true)
    }

    /** Android calls back on its own connectivity thread, in order, and only callbacks still registered. */
    private fun tell(callback: ConnectivityManager.NetworkCallback, up: Boolean) = connectivityThread.execute {
        val network = activeNetwork
        if (network == null || callback !in networkCallbacks) return@execute
        if (!up) return@execute callback.onLost(network)
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build())
    }

    companion object {
        private val connectivityThread = Executors.newSingleThreadExecutor { Thread(it, "ConnectivityThread").apply { isDaemon = true } }

        /** The phone's network came back (up) or went: every registered callback hears of it. */
        fun tellAll(context: Context, up: Boolean) {
            val shadow = Shadow.extract<NetworkCallbacks>(context.getSystemService(ConnectivityManager::class.java))
            shadow.networkCallbacks.toList().forEach { shadow.tell(it, up) }
        }
    }
}
