package com.garrivik.launcher.relay

import android.os.Looper
import com.garrivik.launcher.LauncherViewModel
import java.io.Closeable
import org.robolectric.Shadows.shadowOf
import stubs.RelayStub
import stubs.TillStub

/**
 * In-process stand-ins for the relay and the till (stubs/RelayStub.kt, stubs/TillStub.kt), for
 * Robolectric tests whose job goes through the till: linking, rounds, estimates to the till and
 * their receipts, site notes and theirs, the profile by Wi-Fi. Both run in the test JVM on
 * 127.0.0.1; the relay speaks HTTPS with stubs/relay-stub.p12, which the JVM trusts through the
 * javax.net.ssl.trustStore setting in surefire's configuration.
 *
 *     StandIns().use { s ->
 *         val vm = LauncherViewModel(app)         // or the one MainActivity holds
 *         val till = s.link(vm)                   // a till for "shop-1" ("Corner Shop"), linked to vm.relay
 *         till.send("profile", profileJson)       // or "pulse"; the phone gets it at its next round
 *         s.round(vm)                             // vm.relay.round(), waited for
 *         vm.relay.send(quote); s.await(vm)       // any relay work from the phone, waited for
 *         val got = till.collect()                // the phone's packages, opened: kind, seq, content
 *         till.answer(got[0])                     // a receipt: taken, or answer(p, refuse = "reason")
 *         s.round(vm)                             // the phone applies the receipt
 *         val code = till.serveProfile(profileJson)  // profile code text for ProfileLink
 *     }
 *
 * StandIns(expiresIn = 60) gives access tokens of a minute (the phone then refreshes at every
 * call); StandIns(sendsSite = false), or s.relay.sendsSite = false at any point, plays a relay
 * whose send_package refuses site notes.
 * s.relay.requests lists every call the relay got ("POST /rest/v1/rpc/touch"), s.relay.waiting(id)
 * the package ids waiting for a device, s.relay.inject(...) puts a row in a mailbox unchecked.
 */
class StandIns(expiresIn: Long = 3600, sendsSite: Boolean = true) : Closeable {
    val relay = RelayStub(expiresIn = expiresIn, sendsSite = sendsSite)
    /**
     * Kept so that close() can stop each till.
     */
    private val tills = mutableListOf<TillStub>()

    /** A till signed in to the relay and registered, with no phone yet. */
    fun till(shopId: String = "shop-1", name: String = "Corner Shop"): TillStub =
        TillStub(relay.url, relay.apiKey, shopId, name).also { tills += it }

    /** Hands the till's link code to [vm]'s relay, as the scanner does, and waits for the link. */
    fun link(vm: LauncherViewModel, till: TillStub = till()): TillStub {
        vm.relay.link(till.linkCode())
        await(vm)
        // Reports the relay's own problem or message, if any, as the reason the claim did not
        // happen.
        checkNotNull(till.claimed()) { vm.relay.problem ?: vm.relay.message ?: "The phone did not claim the code." }
        return till
    }

    /** One round of [vm]'s relay, waited for. */
    fun round(vm: LauncherViewModel) {
        vm.relay.round()
        await(vm)
    }

    /** Idles the main looper until [vm]'s relay has no work left (at most about 30 s). */
    fun await(vm: LauncherViewModel) {
        val looper = shadowOf(Looper.getMainLooper())
        // 3000 passes of 10 ms cap the wait at about 30 s.
        repeat(3000) {
            // Idling first lets posted main-thread work run before busy is read.
            looper.idle()
            if (!vm.relay.busy) return
            Thread.sleep(10)
        }
        error("The relay's work did not finish in time.")
    }

    override fun close() {
        // The tills are closed before the relay they are signed in to.
        tills.forEach { it.close() }
        relay.close()
    }
}
