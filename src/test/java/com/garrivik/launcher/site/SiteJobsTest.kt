/*
 * Drives the site and contracts screens end to end through MainActivity's view model and Compose.
 * start launches the activity, chooses POS, links a till and runs one round so a pulse from
 * SitePulse is on the phone. Notes made on a screen go to the till as packages. atTill waits for
 * the sending, checks that the phone returned to the site home, and opens the one package the till
 * collected. Receipts come back through till.answer and a round, which is how the outbox states
 * are tested. tap, field and type find controls by their visible text.
 */
package com.garrivik.launcher.site

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.MainActivity
import com.garrivik.launcher.SiteScreen
import com.garrivik.launcher.relay.StandIns
import com.google.zxing.client.android.Intents
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.TillStub

/** The jobs, through MainActivity and its view model, with pulses and receipts from the till stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SiteJobsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val s = StandIns()
    /**
     * All three are set by start, and close assumes start ran.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: LauncherViewModel
    private lateinit var till: TillStub

    @After fun close() {
        scenario.close()
        s.close()
    }

    /** MainActivity with the POS product, linked to the till, which has sent [pulse]. */
    private fun start(pulse: String = SitePulse.pulse("site", site = SitePulse.site())) {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        // Adds POS only when it is not already in use.
        if (!vm.usesPos) vm.chooseProducts(setOf(DecimaProduct.POS))
        // Links after the activity exists, so the round below fills the view model the screens
        // read.
        till = s.link(vm)
        till.send("pulse", pulse)
        // The pulse is opened now, so its site data is on the phone before any screen opens.
        s.round(vm)
    }

    private fun open(screen: SiteScreen) { vm.siteScreen = screen; vm.layer = Layer.SITE }
    /**
     * n picks among nodes sharing the text, in tree order; scrolling first lets off-screen
     * controls be clicked.
     */
    private fun tap(text: String, n: Int = 0) = compose.onAllNodesWithText(text)[n].performScrollTo().performClick()

    /** The text box that follows the label. */
    private fun field(label: String, n: Int = 0): SemanticsNodeInteraction {
        // Takes the label's node and, among its parent's later children, the first that accepts
        // SetText. It fails if there is none, then matches that node by id so it can be scrolled
        // to and typed into.
        val l = compose.onAllNodesWithText(label)[n].fetchSemanticsNode()
        val kids = l.parent!!.children
        val f = kids.drop(kids.indexOfFirst { it.id == l.id } + 1).first { SemanticsActions.SetText in it.config }
        return compose.onNode(SemanticsMatcher(label) { it.id == f.id }).performScrollTo()
    }
    /**
     * Clears first, so a prefilled value is replaced rather than added to.
     */
    private fun type(label: String, text: String, n: Int = 0) = field(label, n).run { performTextClearance(); performTextInput(text) }

    /**
     * A single swipe across the middle of the pad, left to right, draws one stroke.
     */
    private fun sign() = compose.onNodeWithText("Sign here").performScrollTo().performTouchInput { swipe(centerLeft, centerRight) }

    /** The note the till collects, after the phone's sending is done. */
    private fun atTill(): JSONObject {
        // Sending runs off the main thread, so the test waits for it before checking the screen
        // and the package.
        s.await(vm)
        // A sent note returns the site layer to its home screen.
        assertEquals(SiteScreen.HOME, vm.siteScreen)
        return JSONObject(till.collect().single().content)
    }

    @Test
    fun contractFiguresForTheOwner() {
        start(SitePulse.pulse("owner", contracts = SitePulse.contracts(), alerts = SitePulse.alerts()))
        // The locked card shows counts only, not job names.
        compose.onNodeWithText("2 jobs open, 2 need you").assertExists()
        compose.onNodeWithText("K-12 Harbour wall").assertDoesNotExist()
        compose.onNodeWithText("CONTRACTS").performClick()
        assertEquals(Layer.CONTRACTS, vm.layer)
        // The contracts layer stays locked until a PIN is set.
        compose.onNodeWithText("Needs you").assertDoesNotExist()
        vm.estimates.setPin("2468")
        compose.onNodeWithText("Needs you").assertExists()
        // The unlocked home card below shows the alerts and jobs too.
        compose.onAllNodesWithText("Certificate 4 is overdue").assertCountEquals(2)
        compose.onAllNodesWithText("-3.0%").assertCountEquals(2)
        compose.onNodeWithText("ZAR 160,000.00").assertExists()
        // The job's row is the node holding both its name and its state.
        compose.onNode(hasText("K-12 Harbour wall") and hasText("Owed by the client")).performScrollTo().performClick()
        for (t in listOf("ZAR 1,250,000.00", "Certified to date, Cert 3", "Owed, due 20 Mar", "11.2%", "ZAR 156,000.00, 12.5%",
                "Bill 2 Groundworks", "forecast ZAR 94,500.00 against ZAR 90,000.00, ZAR 4,500.00 over", "EX-01 Excavator",
                "since 1 Mar, DN-5", "Ours")) compose.onNodeWithText(t).assertExists()
        // Closes the job, then checks again with a pulse lacking the second contract and carrying
        // no alerts.
        vm.job = null
        till.send("pulse", SitePulse.pulse("owner", contracts = SitePulse.contracts().apply { remove(1) }))
        compose.onNodeWithText("Check now").performClick()
        s.await(vm)
        compose.onAllNodesWithText("K-14 Slipway").assertCountEquals(0)
        // The new pulse's alerts replace the old ones.
        assertTrue(vm.relay.siteFor("shop-1")!!.alerts.isEmpty())
    }

    @Test
    fun siteCardForASitePhone() {
        start()
        // A site pulse shows the SITE card and no CONTRACTS card.
        compose.onNodeWithText("CONTRACTS").assertDoesNotExist()
        compose.onNodeWithText("SITE").assertExists()
        // A reading note that the till refuses counts as "1 to look at".
        vm.relay.sendSite("shop-1", SiteNotes.note(SiteNotes.READING, "q1", "2025-03-10T09:00", null, emptyList(), null), "Meter")
        s.await(vm)
        till.answer(till.collect().single(), refuse = "No such line")
        s.round(vm)
        compose.onNodeWithText("1 to look at").assertExists()
        // Each door opens its site screen; goHome returns before the next door.
        for ((door, screen) in listOf("Send out" to SiteScreen.SEND_OUT, "Bring back" to SiteScreen.BRING_BACK,
                "Meter" to SiteScreen.METER, "Register" to SiteScreen.REGISTER)) {
            vm.goHome()
            compose.onNodeWithText(door).performClick()
            assertEquals(Layer.SITE to screen, vm.layer to vm.siteScreen)
        }
        // Back leaves the screen for the site home, then site mode for home.
        compose.onNodeWithText("Site register").assertExists()
        // The first back goes to the site home, where the pulse's counts show; the second leaves
        // site mode.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(SiteScreen.HOME, vm.siteScreen)
        compose.onNodeWithText("1 not signed for on site").assertExists()
        compose.onNodeWithText("1 on the hour meter").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Layer.HOME, vm.layer)
    }

    @Test
    fun theNameNotesAreRecordedBy() {
        start()
        open(SiteScreen.HOME)
        // Save is disabled while the box is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The surrounding spaces are trimmed before the name is saved.
        type("Your name, written on every note", "  Sam Dube ")
        tap("Save")
        assertEquals("Sam Dube", vm.siteBy)
        assertEquals("Sam Dube", app.getSharedPreferences("site", Context.MODE_PRIVATE).getString("by", null))
    }

    @Test
    fun sendPlantOut() {
        start()
        // This name goes on the note as "by".
        vm.saveSiteBy("Sam Dube")
        open(SiteScreen.SEND_OUT)
        tap("Scan a label")
        scenario.onActivity {
            val scan = shadowOf(it).nextStartedActivityForResult
            // The scanned label text selects the excavator.
            shadowOf(it).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "eq:ex-01"))
        }
        compose.onNodeWithText("EX-01 Excavator").assertExists()
        // A typed fleet number adds a counted item, and its quantity box names 30 in the yard.
        type("Or type a fleet number", "prop")
        tap("Add")
        type("How many, of 30 in the yard", "6")
        tap("1/2")
        // The customer picker; Bay Builders goes on the note as customerId c1.
        tap("Choose")
        tap("Bay Builders")
        type("Site", "Dock 3")
        type("Driver", "Joe")
        type("Received by", "Ann on site")
        sign()
        tap("Send it out")
        val note = atTill()
        assertEquals(listOf<Any>("dispatch", "Sam Dube", "customer", "c1", "Dock 3", "Joe", "Ann on site"),
            listOf("type", "by", "destKind", "customerId", "site", "driver", "receivedBy").map { note[it] })
        val lines = note.getJSONArray("lines")
        // The scanned machine goes out with qty 1, meter hours as tenths, the chosen fuel and no
        // condition. org.json writes the slash escaped.
        assertEquals("""{"equipmentId":"e1","qty":1,"hoursOutTenths":25280,"fuel":"1\/2","condition":null}""", lines[0].toString())
        // The typed item is equipment e4 with qty 6.
        assertEquals(listOf<Any>("e4", 6), listOf(lines.getJSONObject(1)["equipmentId"], lines.getJSONObject(1)["qty"]))
        assertEquals("Ann on site", note.getJSONObject("signature")["by"])
        // Until a receipt comes, the note is WAITING.
        assertEquals(NoteState.WAITING, vm.relay.siteNotes.single().state(Instant.now()))
        compose.onNodeWithText("Out: EX-01, prop x 6").assertExists()
    }

    @Test
    fun bringPlantBack() {
        start()
        open(SiteScreen.BRING_BACK)
        // Picks the dispatch whose lines come back.
        tap("DN-7, Bay Builders")
        // 530 hours is sent as 5300 tenths.
        type("Hours on the meter, out at 520", "530")
        // Clicked through its semantics action on the first such control, without scrolling.
        compose.onAllNodesWithText("Straight to repair")[0].performSemanticsAction(SemanticsActions.OnClick)
        // 8 of the 10 out come back, with qtyDamaged 0.
        type("Back now, of 10 out", "8")
        type("Collected by *", "Joe")
        type("Handed back by *", "Ann")
        tap("Bring it back")
        val note = atTill()
        assertEquals(listOf<Any>("returned", "d1", "Joe"), listOf(note["type"], note["dispatchId"], note["collectedBy"]))
        val l = note.getJSONArray("lines")
        assertEquals(listOf<Any>("l1", 1, 5300, true), listOf("dispatchLineId", "qty", "hoursInTenths", "toRepair").map { l.getJSONObject(0)[it] })
        assertEquals(listOf<Any>("l2", 8, 0), listOf("dispatchLineId", "qty", "qtyDamaged").map { l.getJSONObject(1)[it] })
        // No signature was drawn, so the note's signature is null.
        assertTrue(note.isNull("signature"))
    }

    @Test
    fun signForADeliveryOnSite() {
        start()
        open(SiteScreen.RECEIVED)
        // DN-8 is not offered for signing.
        compose.onNodeWithText("DN-8", substring = true).assertDoesNotExist()
        tap("DN-7, Bay Builders")
        compose.onNodeWithText("GEN-4, PROP x 10").assertExists()
        compose.onNodeWithText("Bay Builders, 12 Dock Rd").assertExists()
        type("Received by *", "Ann Site")
        // "Signed for" stays disabled until the pad has a stroke.
        compose.onNodeWithText("Signed for").assertIsNotEnabled()
        sign()
        tap("Signed for")
        val note = atTill()
        assertEquals("received" to "d1", note["type"] to note["dispatchId"])
        val sig = note.getJSONObject("signature")
        assertEquals("Ann Site", sig["by"])
        // The first stroke's points: at least a start and an end.
        val points = sig.getJSONArray("strokes").getJSONArray(0)
        assertTrue(points.length() >= 2)
        // Every point lies within Signature.WIDTH by Signature.HEIGHT.
        for (i in 0 until points.length()) points.getJSONArray(i).let { p ->
            assertTrue(p.getInt(0) in 0..Signature.WIDTH && p.getInt(1) in 0..Signature.HEIGHT)
        }
    }

    @Test
    fun readAnHourMeter() {
        start()
        open(SiteScreen.METER)
        tap("GEN-4 Generator")
        // The machine's dispatch and last reading show before a new reading is typed.
        compose.onNodeWithText("DN-7, 3 Mar").assertExists()
        compose.onNodeWithText("520 h").assertExists()
        // The grouping comma is accepted, and 5,225.5 hours goes out as 52255 tenths.
        type("Reading now", "5,225.5")
        tap("Send the reading")
        val note = atTill()
        assertEquals(listOf<Any>("reading", "l1", 52255), listOf(note["type"], note["dispatchLineId"], note["hoursTenths"]))
        compose.onNodeWithText("Meter: GEN-4 at 5,225.5").assertExists()
    }

    @Test
    fun theDailyLabourRegister() {
        start()
        open(SiteScreen.REGISTER)
        // Disabled until a contract and workers are chosen.
        compose.onNodeWithText("Send the register").assertIsNotEnabled()
        tap("Choose")
        tap("K-12 Harbour wall")
        tap("Choose")
        tap("Thandi M")
        tap("Not to a bill")
        // Puts the chosen worker's hours against bill 2.
        tap("Bill 2 Groundworks")
        tap("Add a worker")
        // n = 1 picks the second "A casual".
        tap("A casual", 1)
        type("Name", "Lindo")
        type("ID number", "8001")
        // The second Hours and Overtime boxes belong to the casual.
        type("Hours", "7.5", 1)
        type("Overtime", "1.5", 1)
        tap("Send the register")
        val note = atTill()
        assertEquals(listOf<Any>("register", "k1", LocalDate.now().toString()), listOf(note["type"], note["contractId"], note["day"]))
        val l = note.getJSONArray("lines")
        // The listed worker's hours were never typed, yet the line carries 80 tenths and billNo 2
        // from the chosen bill.
        assertEquals(listOf<Any>("w1", 2, 80, 0), listOf("employeeId", "billNo", "hoursTenths", "overtimeTenths").map { l.getJSONObject(0)[it] })
        // 7.5 and 1.5 hours become 75 and 15 tenths.
        assertEquals(listOf<Any>("Lindo", "8001", 75, 15), listOf("casualName", "casualIdNo", "hoursTenths", "overtimeTenths").map { l.getJSONObject(1)[it] })
    }

    @Test
    fun theOutbox() {
        start()
        open(SiteScreen.HOME)
        // Each ref also ends its note's time, so note 1 shows as 09:01.
        val note = { ref: String -> SiteNotes.note(SiteNotes.READING, ref, "2025-03-10T09:0$ref", null, emptyList(), null) }
        vm.relay.sendSite("shop-1", note("1"), "Taken note")
        vm.relay.sendSite("shop-1", note("2"), "Refused note")
        s.await(vm)
        compose.onAllNodesWithText("Waiting for the till").assertCountEquals(2)
        // Keyed by ref, so the test does not depend on the order collect returns.
        val got = till.collect().associateBy { JSONObject(it.content).getString("ref") }
        till.answer(got.getValue("1"))
        till.answer(got.getValue("2"), refuse = "That line is closed")
        s.round(vm)
        // The taken note shows its time and till number; the refused one shows its reason.
        for (t in listOf("At the till", "2025-03-10 09:01, written as SN-000001", "Refused", "That line is closed"))
            compose.onNodeWithText(t).assertExists()
        // The refused note is sent again, refused again, then discarded.
        tap("Send again")
        s.await(vm)
        // "Send again" sends only the refused note.
        val again = till.collect().single()
        assertEquals("2", JSONObject(again.content).getString("ref"))
        till.answer(again, refuse = "That line is closed")
        s.round(vm)
        // After the second refusal, Discard removes that note, leaving note 1.
        tap("Discard")
        assertEquals(listOf("1"), vm.relay.siteNotes.map { it.ref })
    }

    @Test
    fun photosForANote() {
        start()
        // With the camera permission granted, "+ Photo" goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open(SiteScreen.RECEIVED)
        tap("DN-7, Bay Builders")
        // The file that the capture intent's output Uri points at.
        val shot = File(app.cacheDir, "camera/site-photo.jpg")
        // Noise does not compress, so it must be made smaller to fit.
        val r = Random(7)
        val noise = Bitmap.createBitmap(IntArray(2400 * 1600) { r.nextInt() or (0xFF shl 24) }, 2400, 1600, Bitmap.Config.ARGB_8888)
        // Four shots, after which the add button is gone.
        repeat(4) { n ->
            tap("+ Photo")
            scenario.onActivity {
                val camera = shadowOf(it).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
                val uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                assertEquals("content://com.garrivik.launcher.files/camera/site-photo.jpg", uri.toString())
                // Writes the shot where the camera would, then returns OK.
                shot.outputStream().use { out -> noise.compress(Bitmap.CompressFormat.JPEG, 95, out) }
                shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
            }
            // Shrinking finishes later, so this waits up to 20 seconds for the n + 1th photo to
            // appear.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Photo, tap to remove").fetchSemanticsNodes().size == n + 1 }
            // The camera file is deleted once the photo is taken in.
            assertFalse(shot.exists())
        }
        compose.onNodeWithText("+ Photo").assertDoesNotExist()
        // Removing one of the four brings the add button back.
        compose.onAllNodesWithContentDescription("Photo, tap to remove").onFirst().performClick()
        compose.onNodeWithText("+ Photo").assertExists()
        type("Received by *", "Ann")
        sign()
        tap("Signed for")
        val photos = atTill().getJSONArray("photos")
        // Three photos remain after the removal.
        assertEquals(3, photos.length())
        val p = photos.getJSONObject(0)
        assertTrue(p.getString("data").length <= MAX_PHOTO_CHARS)
        // No caption, and `at` starts with today's date.
        assertTrue(p.isNull("caption") && p.getString("at").startsWith(LocalDate.now().toString()))
        val jpeg = Base64.getDecoder().decode(p.getString("data"))
        // The decoded bytes start as a JPEG does.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        // The thumbnail's longer side is at least 144 and under 288 pixels.
        assertTrue(PhotoShrink.thumbnail(p.getString("data"))!!.let { maxOf(it.width, it.height) } in 144 until 288)
    }
}
