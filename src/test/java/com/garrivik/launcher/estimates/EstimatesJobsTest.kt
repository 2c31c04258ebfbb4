/*
 * Drives the estimates screens end to end under Robolectric. Each test launches MainActivity,
 * takes its LauncherViewModel and switches it to the estimates layer. It then works the Compose UI
 * by visible text and reads state from vm.estimates. Outside work is answered by hand: results of
 * started activities go through the shadow activity, and WebView page loads and script results go
 * to the WebView's shadow. The till and relay come from StandIns, whose round and await calls move
 * messages between them and the view model. The before and after hooks clear FileProvider's cached
 * paths and close the scenario and StandIns, so no test inherits another's folders or activity.
 */
package com.garrivik.launcher.estimates

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.DecimaPdfWriter
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.MainActivity
import com.garrivik.launcher.estimates.EstimateRulesTest.Companion.profileText
import com.garrivik.launcher.relay.Journey
import com.garrivik.launcher.relay.StandIns
import com.google.zxing.client.android.Intents
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs, through MainActivity, its view model and the estimates screens. */
@RunWith(AndroidJUnit4::class)
class EstimatesJobsTest {
    /**
     * An empty compose rule, because start launches the activity through ActivityScenario and not
     * through the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The Robolectric application, used for EstimateBook, Documents and package and content
     * shadows.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by tests that call stand, so close shuts it only when it was used.
     */
    private var standIns: StandIns? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Assigned inside start's onActivity; reading it before start throws.
     */
    private lateinit var vm: LauncherViewModel
    /**
     * A getter, so it always reads the estimates state of the current vm.
     */
    private val st get() = vm.estimates
    /**
     * Matches nodes inside a dialog, to tell a dialog's fields and buttons from those on the
     * screen behind it.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /** FileProvider's paths are a static that keeps the first test's folders; each test has its
     *  own, and leaves none behind. */
    @Before fun freshStatics() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Clears the FileProvider cache again after closing, so the next test starts with no cached
     * paths.
     */
    @After fun close() {
        scenario?.close()
        standIns?.close()
        freshStatics()
    }

    /** Starts MainActivity on the estimates layer; with [unlocked] the owner PIN is set and entered. */
    private fun start(unlocked: Boolean = true, profile: String? = profileText("b1", true, true)) {
        // Saved before launch, so the estimates state starts with this profile; null leaves the
        // book without one.
        if (profile != null) EstimateBook(app).saveProfile(profile)
        // The view model is taken from the launched activity, so the test reads the same instance
        // the screens use.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        if (unlocked) st.setPin("2468")
        // The layer switch is a state change, and waitForIdle lets Compose draw the estimates
        // screen before any lookup.
        vm.layer = Layer.ESTIMATES
        compose.waitForIdle()
    }

    /**
     * Records the new StandIns so close can shut it.
     */
    private fun stand() = StandIns().also { standIns = it }

    /** A saved estimate for [name], one bag of cement, back on the list. */
    private fun saved(name: String): Quote {
        // A fresh draft gets a customer name and one line, priced from the first product of the
        // saved profile.
        st.newEstimate()
        st.draft = st.draft!!.copy(customerName = name, lines = listOf(Pricing.lineFor(st.profile!!.products[0], st.profile!!)))
        // saveDraft returns the saved Quote. The screen is set back to LIST so each test carries
        // on from the list.
        return st.saveDraft()!!.also { st.screen = EstScreen.LIST; compose.waitForIdle() }
    }

    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Scrolls first, so nodes in a scrolling list are reached. runCatching ignores the failure for
     * nodes that cannot scroll.
     */
    private fun click(t: String) = text(t).also { n -> runCatching { n.performScrollTo() } }.performClick()
    /**
     * The i-th editable field inside a dialog, counted in layout order.
     */
    private fun dialogField(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction() and inDialog)[i]
    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Waits for Compose first, so the toast from the last action has been shown.
     */
    private fun toast(): String? { compose.waitForIdle(); return ShadowToast.getTextOfLatestToast()?.toString() }

    /**
     * onActivity runs before it returns, so the lateinit is set when it is read.
     */
    private fun activity(): Activity { lateinit var a: Activity; scenario!!.onActivity { a = it }; return a }

    /** Answers the activity the screen started for a result. */
    private fun answer(data: Intent): Intent {
        // Takes the next intent started for a result and answers it with RESULT_OK and the given
        // data. The intent is returned so its action can be checked.
        val a = shadowOf(activity())
        val asked = a.nextStartedActivityForResult
        a.receiveResult(asked.intent, Activity.RESULT_OK, data)
        return asked.intent
    }

    /**
     * Background work needs real time as well as an idled main looper. This polls every 10 ms for
     * up to 3000 rounds, about 30 seconds, then fails the test.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("Timed out.")
    }

    /**
     * Depth-first search of the view tree for the first WebView, used to reach the preview page.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * A fresh install asks for a new PIN, and setting it opens the list. After locking, a wrong
     * PIN keeps the screen locked and the right one opens it.
     */
    @Test
    fun ownerPinIsSetThenUnlocksAndRefusesAWrongOne() {
        start(unlocked = false)
        text("Set the owner PIN").assertExists()
        field(0).performTextInput("2468")
        click("Set PIN")
        assertTrue(st.unlocked)
        text("No estimates here yet.").assertExists()

        st.lockNow()
        compose.waitForIdle()
        text("Owner PIN").assertExists()
        field(0).performTextInput("1357")
        click("Unlock")
        text("That is not the PIN.").assertExists()
        assertFalse(st.unlocked)
        // performTextInput appends text, so this unlocks only if the field was emptied after the
        // refusal.
        field(0).performTextInput("2468")
        click("Unlock")
        assertTrue(st.unlocked)
        text("No estimates here yet.").assertExists()
    }

    /**
     * The business profile is copied three ways: from a picked file, from the till's scanned code
     * and from a relay message. Refusals and the changes note are checked on the way.
     */
    @Test
    fun businessProfileFromAFileTheTillsCodeAndTheRelay() {
        start(profile = null)
        click("Profile")
        // A file in the cache folder, rewritten between picks and returned as a file URI.
        val picked = File(app.cacheDir, "picked.json")

        // From a file: one that is not a profile is refused, a profile is taken.
        picked.writeText("not json")
        click("Open a file")
        // The picker is an open-document request, and its answer is the file written above.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Intent().setData(Uri.fromFile(picked))).action)
        assertEquals("This file could not be read. Save it from Decima POS again.", toast())
        // A refused file leaves no profile behind.
        assertNull(st.profile)
        picked.writeText(profileText("b1", true, true))
        click("Open a file")
        answer(Intent().setData(Uri.fromFile(picked)))
        assertEquals("Profile copied: Moyo Hardware, 2 products.", toast())
        text("Price list, 2 items").assertExists()

        // From the till's Wi-Fi code, with a third product; an older code has lapsed.
        val till = stand().till()
        val products = JSONObject(profileText("b1", true, true)).getJSONArray("products")
            .put(JSONObject().put("id", "p3").put("name", "Nails").put("selling_price", 250))
        // Serving a second profile makes this first code lapse, as its refusal below shows.
        val lapsed = till.serveProfile(profileText("b1", true, true))
        val code = till.serveProfile(profileText("b1", true, true, products))
        click("Scan the till's code")
        // The code is passed in the scanner's result extra.
        answer(Intent().putExtra(Intents.Scan.RESULT, code))
        // The copy runs in the background, and copying turns false when it ends.
        idleUntil { !st.copying }
        assertEquals("Profile copied: Moyo Hardware, 3 products.", toast())
        st.copyFromCode(lapsed)
        idleUntil { !st.copying }
        assertEquals("The code has lapsed. Show a new one at the till.", toast())

        // From the till through the relay: what changed is noted; another business is refused.
        val s = standIns!!
        // Links the view model to the same till that served the code.
        s.link(vm, till)
        // One price goes from 1155 to 1200 and one product is added, the two changes the note
        // reports.
        products.getJSONObject(0).put("selling_price", 1200)
        products.put(JSONObject().put("id", "p4").put("name", "Paint").put("selling_price", 900))
        till.send("profile", profileText("b1", true, true, products))
        // One round delivers the sent profile to the view model.
        s.round(vm)
        val note = st.profileNote!!
        // The till's shop name starts the note, and the counts end it; the text in between is not
        // checked.
        assertTrue(note, note.startsWith("From Corner Shop's till, "))
        assertTrue(note, note.endsWith(": 1 price changed, 1 added, banking details unchanged."))
        assertEquals(4, st.profile!!.products.size)
        text(note).assertExists()
        // A profile for another business that arrives through the relay is ignored, so the stored
        // profile stays b1.
        till.send("profile", profileText("b2", true, true))
        s.round(vm)
        assertEquals("b1", st.profile!!.businessId)

        // A file for another business is taken, with a warning.
        picked.writeText(profileText("b2", false, true))
        click("Open a file")
        answer(Intent().setData(Uri.fromFile(picked)))
        assertEquals("This is a different business from the last profile. Estimates already written keep their own details.", toast())
        assertEquals("b2", st.profile!!.businessId)
    }

    /**
     * Saved estimates start as Open. The first tab shows the open one but not the accepted one,
     * the Accepted tab shows the reverse, and All shows the accepted one too.
     */
    @Test
    fun estimatesAreBrowsedByTabAndOpened() {
        start()
        val open = saved("Tendai")
        st.setStatus(saved("Chipo"), QuoteStatus.ACCEPTED)
        st.screen = EstScreen.LIST
        compose.waitForIdle()
        text("Tendai").assertExists()
        text("Chipo").assertDoesNotExist()
        compose.onAllNodesWithText("Accepted")[0].performClick()
        text("Chipo").assertExists()
        text("Tendai").assertDoesNotExist()
        click("All")
        text("Chipo").assertExists()
        // Tapping a row opens the preview with that quote showing.
        click("Tendai")
        assertEquals(EstScreen.PREVIEW, st.screen)
        assertEquals(open, st.showing)
        // The first estimate saved takes number 1.
        text("EST-M-000001").assertExists()
    }

    /**
     * An estimate is written through the editor, checking the item dialog's refusals, the customer
     * dialog and the expiry picker. The saved record is checked next, then the script input the
     * preview builds and the buttons that wait for the page.
     */
    @Test
    fun anEstimateIsWrittenSavedNumberedAndLaidOut() {
        start()
        click("New estimate")
        field(0).performTextInput("Chiedza Builders")

        // An item from the price list, then its quantity, price and discount.
        click("+ Add an item")
        // Picks the product inside the item dialog, not other text that matches.
        compose.onNode(hasText("Cement") and inDialog).performClick()
        // Dialog fields in order: quantity, price, discount.
        dialogField(0).performTextReplacement("0")
        text("Enter a quantity above nought.").assertExists()
        dialogField(0).performTextReplacement("2.5")
        dialogField(1).performTextReplacement("10.00")
        // 2.5 x 10.00 is 25.00, so a discount of 30 exceeds the line.
        dialogField(2).performTextReplacement("30")
        text("The discount is more than the line.").assertExists()
        text("Apply").assertIsNotEnabled()
        // A negative discount is refused with its own message.
        dialogField(2).performTextReplacement("-1")
        text("Enter the discount as an amount, such as 2.00, or leave it empty.").assertExists()
        dialogField(2).performTextReplacement("1.00")
        click("Apply")
        // With VAT included at 15.5%: 25.00 - 1.00 = 24.00 gross, of which VAT is 3.22 (2400 x
        // 1550 / 11550, rounded) and net is 20.78.
        text("2.5 x 10.00, less 1.00  VAT 15.5 per cent included").assertExists()
        text("20.78").assertExists()
        text("3.22").assertExists()
        text("USD 24.00").assertExists()

        // A new customer, with a TIN and VAT number.
        click("+ New customer")
        // The sixth and seventh dialog fields take a ten-digit TIN and a nine-digit VAT number,
        // lengths that pass the checks.
        dialogField(5).performTextInput("1234567890")
        dialogField(6).performTextInput("123456789")
        click("Save")
        text("Chiedza Builders").assertExists()
        text("VAT 123456789").assertExists()

        // Valid until: none, then a date from the picker; lead time and notes.
        click("None")
        click("No stated expiry")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months count from zero, so 11 is December.
            updateDate(2026, 11, 12)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        text("12 December 2026").assertExists()
        // With the customer chosen, the first two editable fields are lead time and notes, as the
        // saved record below confirms.
        field(0).performTextInput("2 days from deposit")
        field(1).performTextInput("Delivery to site included")

        // Saved: numbered on first save, and shown in the preview.
        click("Save and preview")
        // Saving assigns the number and opens the preview with the saved quote.
        val q = st.showing!!
        assertEquals(EstScreen.PREVIEW, st.screen)
        assertEquals("EST-M-000001", q.number)
        // The book holds the same quote the preview shows.
        assertEquals(q, st.book.quote(q.id))
        assertEquals(listOf("Chiedza Builders", "1234567890", "123456789", "2026-12-12", "2 days from deposit", "Delivery to site included"),
            listOf(q.who, q.customer!!.tin, q.customer!!.vatNumber, q.validUntil, q.leadTime, q.notes))
        // Total 24.00 and VAT 3.22, matching the line in the editor.
        assertEquals(listOf(2400L, 322L), listOf(q.total, q.vat))
        // The new customer is kept in the customer list.
        assertEquals(listOf("Chiedza Builders"), st.customers.map { it.name })
        text("EST-M-000001").assertExists()

        // estimate.js is run in the WebView on the input Documents.modelInput builds.
        val web = find(activity().window.decorView)!!
        val page = shadowOf(web)
        // Email is disabled until the rendered page has loaded.
        text("Email").assertIsNotEnabled()
        // The blank page has loaded: the host WebView does not report it, so it is reported here.
        page.webViewClient.onPageFinished(web, null)
        // The evaluated script is the estimate.js asset followed by a call to decimaEstimateHtml
        // with the input as a string literal.
        val js = page.lastEvaluatedJavascript
        assertTrue(js.startsWith(app.assets.open("estimate.js").bufferedReader().readText()))
        // The argument is a quoted JSON string, so JSONTokener unquotes it first and JSONObject
        // then parses its contents.
        val input = JSONObject(JSONTokener(js.substringAfter("\n;decimaEstimateHtml(").removeSuffix(")")).nextValue() as String)
        assertEquals("EST-M-000001", input.getJSONObject("estimate").getString("number"))
        assertEquals("b1", input.getJSONObject("business").getString("id"))
        assertEquals("1234567890", input.getJSONObject("buyer").getString("tin"))
        // The input carries today as EstimateBook.today gives it.
        assertEquals(EstimateBook.today(), input.getString("today"))
        // Payment details are passed through from the profile.
        assertEquals("CBZ", input.getJSONArray("paymentDetails").getJSONObject(0).getString("bank"))
        // The host has no JavaScript engine: the script's answer is handed back as the WebView would.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("<html><head></head><body>EST-M-000001</body></html>"))
        // The returned HTML is loaded with screen styling added. A second page-finished then marks
        // the preview ready.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("@media screen"))
        page.webViewClient.onPageFinished(web, null)
        compose.waitForIdle()
        text("Email").assertIsEnabled()
        text("Save PDF").assertIsEnabled()
    }

    /** A print adapter that writes a fixed page, or fails its layout. */
    private class Pages(private val fail: Boolean) : PrintDocumentAdapter() {
        /**
         * Layout either fails with a message or reports one page, with content marked as changed.
         */
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            if (fail) callback.onLayoutFailed("No pages.")
            else callback.onLayoutFinished(PrintDocumentInfo.Builder("x.pdf").setPageCount(1).build(), true)
        }
        override fun onWrite(pages: Array<PageRange>, out: ParcelFileDescriptor, cancel: CancellationSignal,
                             callback: WriteResultCallback) {
            // Writes a fixed header to the descriptor, so the file's text can be compared.
            FileOutputStream(out.fileDescriptor).write("%PDF-1.4".toByteArray())
            callback.onWriteFinished(pages)
        }
    }

    /**
     * A PDF is written through DecimaPdfWriter, then shared to a messaging app, by email, and
     * saved to Downloads.
     */
    @Test
    fun thePdfIsWrittenSharedAndSavedToDownloads() {
        start()
        val q = saved("Tendai")
        val attrs = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        val file = File(Documents.shareDir(app), "${q.number}.pdf")
        var ok: Boolean? = null
        // write reports success or failure through its callback.
        DecimaPdfWriter(attrs).write(Pages(fail = false), file) { ok = it }
        assertEquals(true, ok)
        assertEquals("%PDF-1.4", file.readText())
        val never = File(Documents.shareDir(app), "never.pdf")
        // A failed layout reports false and leaves no file.
        DecimaPdfWriter(attrs).write(Pages(fail = true), never) { ok = it }
        assertEquals(false, ok)
        assertFalse(never.exists())

        // WhatsApp, the business app first, straight to it.
        assertNull(Documents.whatsApp(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        // With both installed, the business package is chosen.
        assertEquals("com.whatsapp.w4b", Documents.whatsApp(app))
        // Sharing with a package sends ACTION_SEND straight to it, without a chooser.
        Documents.share(app, file, "application/pdf", "Estimate", "Estimate ${q.number}", Documents.whatsApp(app))
        val wa = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp.w4b", "application/pdf"), listOf(wa.action, wa.`package`, wa.type))
        assertEquals(Documents.uriFor(app, file), wa.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Files in shareDir are served by the FileProvider under its shared path.
        assertEquals("content://com.garrivik.launcher.files/shared/EST-M-000001.pdf", Documents.uriFor(app, file).toString())

        // Email: a chooser limited to mail apps.
        Documents.share(app, file, "application/pdf", "Estimate", "Estimate ${q.number}", emailOnly = true)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("mailto:"), mail.selector!!.data)
        assertEquals("Estimate ${q.number}", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // Downloads: a MediaStore entry holding the file's bytes.
        val out = ByteArrayOutputStream()
        // Captures the bytes written to the first Downloads row, id 1.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        assertTrue(Documents.saveToDownloads(app, file, "application/pdf"))
        // The inserted row names the file and places it under Download.
        val values: ContentValues = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals(listOf("EST-M-000001.pdf", "Download"),
            listOf(values.getAsString(MediaStore.Downloads.DISPLAY_NAME), values.getAsString(MediaStore.Downloads.RELATIVE_PATH)))
        assertEquals("%PDF-1.4", out.toString())
    }

    /**
     * Status buttons on the preview store the change at once. Deleting asks first, then returns to
     * an empty list.
     */
    @Test
    fun anEstimateIsAcceptedDeclinedReopenedAndDeleted() {
        start()
        val q = saved("Tendai")
        click("Tendai")
        click("Accepted")
        assertEquals(QuoteStatus.ACCEPTED, st.book.quote(q.id)!!.status)
        click("Reopen")
        assertEquals(QuoteStatus.OPEN, st.showing!!.status)
        click("Declined")
        assertEquals(QuoteStatus.DECLINED, st.book.quote(q.id)!!.status)
        click("Delete this estimate")
        // The delete prompt warns that an unsent estimate has no copy at the till.
        text("It has not been sent to the till, so this is the only copy.").assertExists()
        click("Delete")
        assertEquals(EstScreen.LIST, st.screen)
        assertNull(st.book.quote(q.id))
        assertTrue(st.quotes.isEmpty())
    }

    /**
     * Without a relay link, sending shares a JSON till file. Once linked and given this business's
     * profile, sending goes through the relay; the estimate is refused, sent again and taken.
     */
    @Test
    fun sentToTheTillAsAFileAndThroughTheRelayWithItsReceipt() {
        start()
        val q = saved("Tendai")
        click("Tendai")

        // No linked shop for this business: the till file is shared.
        click("Send to the till")
        // The send is wrapped in a chooser whose EXTRA_INTENT holds the JSON share.
        val send = shadowOf(activity()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "application/json"), listOf(send.action, send.type))
        val tillFile = File(Documents.shareDir(app), "${q.number} for Decima POS.json")
        // The shared file holds exactly tillFile's JSON.
        assertEquals(q.tillFile().toString(), JSONObject(tillFile.readText()).toString())
        assertEquals(Journey.FILE, st.showing!!.journey())
        assertEquals("file", st.book.quote(q.id)!!.sentVia)

        // Linked to the business's till: sent sealed through the relay, refused, sent again, taken.
        val s = stand()
        // After linking, this business's profile is sent so the linked till belongs to the
        // estimate's business.
        val till = s.link(vm)
        till.send("profile", profileText("b1", true, true))
        s.round(vm)
        compose.waitForIdle()
        click("Send to the till")
        // await lets the send finish before the till collects it.
        s.await(vm)
        // single also fails if more or fewer than one message arrived.
        val got = till.collect().single()
        assertEquals("estimate", got.kind)
        assertEquals(q.id, JSONObject(got.content).getJSONObject("estimate").getString("id"))
        compose.onAllNodesWithText("Waiting for the till").onFirst().assertExists()
        // While the estimate waits, delete still warns that this is the only copy.
        click("Delete this estimate")
        text("It has not been sent to the till, so this is the only copy.").assertExists()
        click("Cancel")
        // The refusal reason is shown together with the prompt to correct it and send again.
        till.answer(got, refuse = "Cement is out of stock.")
        s.round(vm)
        compose.waitForIdle()
        text("Refused by the till").assertExists()
        text("Cement is out of stock. Put it right, save it, and send it again.").assertExists()
        click("Send again")
        s.await(vm)
        // An answer with no refusal marks the estimate as taken.
        till.answer(till.collect().single())
        s.round(vm)
        compose.waitForIdle()
        assertEquals(Journey.AT_TILL, st.book.quote(q.id)!!.journey())
        text("At the till").assertExists()
    }
}
