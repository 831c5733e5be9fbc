package online.lorratro.app

import online.lorratro.phone.AppProcess
import online.lorratro.phone.KeyStoreStandIn
import online.lorratro.vps.Vps
import org.junit.rules.ExternalResource

/** What the app finds on a phone before MainActivity starts: the keystore, and the VPS's address. */
class Phone : ExternalResource() {
    override fun before() {
        KeyStoreStandIn.register()
        System.setProperty("lorratro.vps", vps.address)
    }

    override fun after() = AppProcess.end()

    companion object {
        const val INVITATION = "INVITE-TEST"
        val vps by lazy { Vps(setOf(INVITATION), watchMillis = 1_000) }
    }
}
