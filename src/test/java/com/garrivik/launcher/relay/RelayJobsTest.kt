/*
 * Drives linking, forgetting, package rounds, scheduled and manual checks, and site notes end to
 * end. Each test launches MainActivity, takes its LauncherViewModel, and acts through the Compose
 * UI or through vm.relay. The StandIns field `s` holds an in-process relay and till for the whole
 * test. Its link, round and await helpers start relay work, then idle the main looper until
 * vm.relay.busy clears, so asserts must come after an await. The phone opens a till's sent
 * packages during a round, which linking, the schedule and "Check now" all run.
 */
package com.garrivik.launcher.relay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.MainActivity
import com.garrivik.launcher.site.SiteNotes
import com.google.zxing.client.android.Intents
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.RelayStub

/** The jobs, through MainActivity and its view model against the relay and till stand-ins. */
@RunWith(AndroidJUnit4::class)
class RelayJobsTest {
    /**
     * An empty rule, because each test launches its activity through ActivityScenario rather than
     * through the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val s = StandIns()
    /**
     * Nullable so close() still works when a test fails before the activity is launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The activity is closed first, then the relay and every till that StandIns created.
     */
    @After fun close() {
        scenario?.close()
        s.close()
    }

    /** Starts MainActivity (the POS product chosen) and returns the view model it holds. */
    private fun start(): LauncherViewModel {
        // Assigned inside onActivity, which runs before launch returns, so vm is set by the time
        // it is read below.
        lateinit var vm: LauncherViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        // Adds POS only when it is missing, so an existing product choice stays.
        // roundsRunOnScheduleAndOnCheckNow shows that without POS no scheduled round runs.
        if (!vm.usesPos) vm.chooseProducts(setOf(DecimaProduct.POS))
        return vm
    }

    /**
     * A pulse for today with takings in minor units. `at` defaults to now so the pulse is not
     * late, and its fiscal block has nothing waiting, which the Shops layer shows as "All sent".
     */
    private fun pulse(takings: Long, at: Instant = Instant.now()) = JSONObject()
        .put("kind", "decima.shop-pulse").put("version", 1).put("at", at.toString())
        .put("date", LocalDate.now().toString()).put("business", "Corner Shop Ltd")
        .put("takingsMinor", takings).put("salesCount", 3)
        .put("fiscal", JSONObject().put("dayNo", 4).put("dayOpen", true).put("receiptsWaiting", 0))
        .toString()

    /**
     * A phone profile whose business id, biz-1, is expected on the linked shop and in vm.estimates
     * after a round.
     */
    private val profile = JSONObject()
        .put("kind", "decima.phone-profile").put("version", 1)
        .put("business", JSONObject().put("id", "biz-1").put("name", "Corner Shop Ltd"))
        .put("branch", JSONObject().put("name", "Main"))
        .put("products", org.json.JSONArray().put(JSONObject().put("id", "p1").put("name", "Cement").put("selling_price", 1250)))
        .toString()

    /**
     * The device id the phone stored in the "relay" preferences when it registered; the !! fails
     * the test if it never registered.
     */
    private fun device(): String = app.getSharedPreferences("relay", Context.MODE_PRIVATE).getString("device", null)!!

    @Test
    fun linkAShopFromTheScannedCode() {
        val vm = start()
        vm.layer = Layer.SETTINGS
        val till = s.till()
        // The click starts the scanner for a result; the block below answers it.
        compose.onNodeWithText("Link a shop").performScrollTo().performClick()
        // The scanner answers with the text of the till's code.
        scenario!!.onActivity {
            // Takes the scanner intent the click started and answers it with the till's link code
            // as the scan text.
            val scan = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, till.linkCode()))
        }
        // Sign-up, device registration and the claim run off the main thread, so the test waits
        // until vm.relay.busy clears.
        s.await(vm)
        val shop = vm.relay.shops.single()
        // The saved shop carries the shop id and name from the code, plus the till's id and its
        // two public keys.
        assertEquals(listOf("shop-1", "Corner Shop", till.deviceId, till.signPub, till.boxPub),
            listOf(shop.shopId, shop.name, shop.tillId, shop.tillSignPub, shop.tillBoxPub))
        // The till's claim records this phone's device id, as read back from preferences.
        assertEquals(device(), till.claimed()!!.deviceId)
        // containsAll rather than equality, so any further calls made after linking do not fail
        // the test.
        assertTrue(s.relay.requests.containsAll(listOf("POST /auth/v1/signup", "POST /rest/v1/rpc/register_device",
            "POST /rest/v1/rpc/claim_link")))
        // With a shop linked, the button reads "Link another shop".
        compose.onNodeWithText("Link another shop").assertExists()

        // A code from a second relay is refused: one relay per phone.
        RelayStub().use { other ->
            val elsewhere = stubs.TillStub(other.url, other.apiKey, "shop-2", "Far Shop")
            // A code pointing at a second relay, given while linked through the first, is refused.
            vm.relay.link(elsewhere.linkCode())
            s.await(vm)
            assertEquals("This phone is linked through a different relay. Update Decima Launcher, then try again.",
                vm.relay.message)
            // The other relay never receives a claim, and the list still holds only the first
            // shop.
            assertTrue(other.requests.none { it.contains("claim_link") })
            assertEquals(1, vm.relay.shops.size)
        }
    }

    @Test
    fun forgetAShop() {
        val vm = start()
        val till = s.link(vm)
        till.send("pulse", pulse(5000))
        // The round opens the pulse and stores it under the shop id.
        s.round(vm)
        assertTrue(vm.relay.pulses.containsKey("shop-1"))
        vm.layer = Layer.SETTINGS
        // Forget drops the shop and its pulse, deletes the cached pulse file and writes an empty
        // list to the "shops" preference, as the next lines check.
        compose.onNodeWithText("Forget").performScrollTo().performClick()
        assertTrue(vm.relay.shops.isEmpty())
        assertTrue(vm.relay.pulses.isEmpty())
        assertTrue(!File(app.filesDir, "pulse/shop-1.json").exists())
        assertEquals("[]", app.getSharedPreferences("relay", Context.MODE_PRIVATE).getString("shops", null))
        compose.onNodeWithText("Link a shop").assertExists()

        // Linked again while a package of its till waits: the round that linking runs opens it,
        // though the main thread has not yet saved the shop.
        till.send("pulse", pulse(777))
        // Linking again runs a round, which must open this waiting pulse even though the main
        // thread saves the shop only afterwards.
        vm.relay.link(till.linkCode())
        // Waits up to about 30 seconds for the mailbox to empty; once it is empty, the remaining
        // iterations pass without sleeping.
        repeat(3000) { if (s.relay.waiting(device()).isNotEmpty()) Thread.sleep(10) }
        s.await(vm)
        // The phone now holds the waiting 777 pulse, not the forgotten 5000 one.
        assertEquals(777L, vm.relay.pulses["shop-1"]?.takingsMinor)
    }

    @Test
    fun aRoundOpensTheTillsPackages() {
        val vm = start()
        val till = s.link(vm)
        // After these two packages, lastSeq reads 2 below.
        till.send("profile", profile)
        till.send("pulse", pulse(12345))
        s.round(vm)
        // The round deletes what it read, so nothing stays waiting for this device.
        assertTrue(s.relay.waiting(device()).isEmpty())
        assertEquals(12345L, vm.relay.pulses["shop-1"]!!.takingsMinor)
        // businessId comes from the profile, lastSeq from the packages accepted.
        assertEquals("biz-1" to 2L, vm.relay.shops.single().let { it.businessId to it.lastSeq })
        assertEquals("biz-1", vm.estimates.profile?.businessId)

        // The home card, and the Shops layer behind the owner PIN.
        vm.layer = Layer.HOME
        compose.onNodeWithText("SHOPS TODAY").assertExists()
        // While locked, the home card shows only "Tap for figures".
        compose.onNodeWithText("Tap for figures").assertExists()
        // Tapping the business name opens the Shops layer, still locked until a PIN is set.
        compose.onNodeWithText("Corner Shop Ltd").performClick()
        assertEquals(Layer.SHOPS, vm.layer)
        compose.onNodeWithText("Shops today").assertDoesNotExist()
        vm.estimates.setPin("2468")
        compose.onNodeWithText("Shops today").assertExists()
        // The figures show on the Shops layer and, now unlocked, on the home card beneath it.
        compose.onAllNodesWithText("$123.45").assertCountEquals(2)
        compose.onAllNodesWithText("All sent").assertCountEquals(2)

        // From another device, or with a seq already taken: deleted unread. A bad seal waits.
        s.relay.inject("shop-1", "someone-else", device(), "pulse", 10, till.seal("pulse", 10, pulse(999)))
        till.send("pulse", pulse(888), seq = 2)
        s.relay.inject("shop-1", till.deviceId, device(), "pulse", 11, Seal.b64(ByteArray(120)))
        s.round(vm)
        // Takings and lastSeq stay put, so neither seq 10 nor the repeated seq 2 was applied.
        assertEquals(12345L, vm.relay.pulses["shop-1"]!!.takingsMinor)
        assertEquals(2L, vm.relay.shops.single().lastSeq)
        // Only the unopenable seal is left waiting; the other two were deleted unread.
        assertEquals(1, s.relay.waiting(device()).size)
    }

    @Test
    fun roundsRunOnScheduleAndOnCheckNow() {
        // Linked earlier, last round long ago, the POS product not chosen yet.
        val till = s.link(LauncherViewModel(app))
        // lastRound 0 makes the next round overdue; commit writes it before the activity reads it.
        app.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().putLong("lastRound", 0).commit()
        till.send("pulse", pulse(100))
        // Counts package fetches, one per round.
        val rounds = { s.relay.requests.count { it.startsWith("GET /rest/v1/packages") } }
        // Taken after linking, so the round that linking ran is not counted.
        val before = rounds()
        lateinit var vm: LauncherViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        val looper = shadowOf(Looper.getMainLooper())
        // A minute of idle main looper with POS unchosen runs no round.
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(before, rounds())

        // With the POS product the next tick runs the overdue round, and none until the next is due.
        vm.chooseProducts(setOf(DecimaProduct.POS))
        // Within 30 seconds the next tick runs the overdue round, exactly once.
        looper.idleFor(Duration.ofSeconds(30))
        s.await(vm)
        assertEquals(before + 1, rounds())
        assertEquals(100L, vm.relay.pulses["shop-1"]!!.takingsMinor)
        // Five more minutes bring no further round, because the next one is not due yet.
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(before + 1, rounds())

        // "Check now" on the Shops layer runs one at once.
        till.send("pulse", pulse(200))
        // "Check now" sits on the Shops layer, which needs the PIN.
        vm.estimates.setPin("2468")
        vm.layer = Layer.SHOPS
        compose.onNodeWithText("Check now").performClick()
        s.await(vm)
        assertEquals(200L, vm.relay.pulses["shop-1"]!!.takingsMinor)
    }

    @Test
    fun siteNotesGoOutAndTheirReceiptsComeBack() {
        val vm = start()
        val till = s.link(vm)
        val note = SiteNotes.note("send-out", "ref-1", Instant.now().toString(), "Sam", emptyList(), null)
        // The label given here is the one the message quotes.
        vm.relay.sendSite("shop-1", note, "Send-out to Site 4")
        s.await(vm)
        assertEquals("Send-out to Site 4 is on its way to the till.", vm.relay.message)
        // The till gets exactly one package, of kind "site", carrying the note's ref.
        val got = till.collect().single()
        assertEquals("site" to "ref-1", got.kind to JSONObject(got.content).getString("ref"))
        // A plain answer is a "taken" receipt; the next round applies it and gives the note the
        // till's number.
        till.answer(got)
        s.round(vm)
        val entry = vm.relay.siteNotes.single()
        assertEquals("taken" to "SN-000001", entry.answer to entry.number)
        assertTrue(!vm.relay.siteWaiting)

        // A relay not set up for site notes keeps them, and the round after says so and keeps it.
        s.relay.sendsSite = false
        vm.relay.sendSite("shop-1", SiteNotes.note("send-out", "ref-2", Instant.now().toString(), "Sam", emptyList(), null), "Send-out")
        s.await(vm)
        val line = "The relay has not been set up for site notes yet. They wait on this phone until it is."
        assertEquals(line, vm.relay.message)
        // After the next round, problem holds the same line.
        s.round(vm)
        assertEquals(line, vm.relay.problem)
        // The note stays on the phone with sentAt still null.
        assertNull(vm.relay.siteNotes.first { it.ref == "ref-2" }.sentAt)
    }
}
