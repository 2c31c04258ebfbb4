/*
 * Drives the planner end to end inside a running MainActivity under Robolectric. Each test chooses
 * products through the view model, taps text on screen, and then checks the planner state, the
 * files Planner writes, or the intents the activity started. The helpers wait for nodes before
 * acting because clicks and state changes land on the next idle. tap presses the last match
 * because the planner layer is drawn above the home screen. RowsProvider is registered per test to
 * feed calendar and contact rows. Shadow package manager and permission calls take the place of
 * the system parts Robolectric does not run.
 */
package com.garrivik.launcher.coming

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.MainActivity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The planner's jobs, driven through the running launcher. */
@RunWith(AndroidJUnit4::class)
class PlannerJobsTest {

    /**
     * The rule launches MainActivity before each test and gives both semantics queries and the
     * activity scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The view model is looked up from the current activity on each read, so the test always gets
     * the activity's own LauncherViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[LauncherViewModel::class.java]
    /**
     * This is the planner's UI state: screen, tab, coming rows and the note being edited.
     */
    private val st get() = vm.planner

    /**
     * Products are chosen on the main thread once the UI idles; a call with no arguments passes an
     * empty set.
     */
    private fun products(vararg p: DecimaProduct) { rule.runOnIdle { vm.chooseProducts(p.toSet()) } }
    /**
     * Counts matching nodes without asserting anything, so zero is a valid answer.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    /**
     * Polls for up to 5 seconds and fails the test with a timeout if nothing matches by then.
     */
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(5_000) { count(m) > 0 }
    /** Checks again until it holds: clicks and state changes land when the UI next idles. */
    private fun eventually(check: () -> Unit) { runCatching { rule.waitUntil(5_000) { runCatching(check).isSuccess } }; check() }
    /** The last match: the planner layer is drawn over the home screen. */
    private fun tap(text: String) { waitFor(hasText(text)); press(rule.onAllNodes(hasText(text)).onLast()) }
    /**
     * Waits for idle after the click so the next lookup sees the recomposed UI.
     */
    private fun press(n: SemanticsNodeInteraction) { n.performClick(); rule.waitForIdle() }
    /**
     * Matches any node inside a dialog window, which tells dialog buttons apart from text of the
     * same name behind them.
     */
    private val inDialog = hasAnyAncestor(isDialog())
    private fun dialogText(text: String) = hasText(text) and inDialog
    /**
     * onNode needs exactly one match, so a dialog label that appears twice fails the press.
     */
    private fun pressIn(text: String) { waitFor(dialogText(text)); press(rule.onNode(dialogText(text))) }
    /** In the client dialog, whose body scrolls. */
    private fun scrollPress(m: SemanticsMatcher) { waitFor(m); press(rule.onNode(m).performScrollTo()) }
    /**
     * The first editable field in the open dialog, which these tests fill with a name or a link.
     */
    private fun dialogField() = rule.onAllNodes(hasSetTextAction() and inDialog)[0]
    /**
     * The last editable field on screen, which in the note tests is the note's editor.
     */
    private fun editor() = rule.onAllNodes(hasSetTextAction()).onLast()
    /**
     * Each call takes one recorded start, and it waits because the start happens only after the
     * click's handler runs.
     */
    private fun started(): Intent {
        var i: Intent? = null
        rule.waitUntil(5_000) { i = shadowOf(rule.activity).nextStartedActivity; i != null }
        return i!!
    }

    @Test
    fun comingUpCardShowsTheNextItemsAndOpensTheTabbedList() {
        products(DecimaProduct.POS)
        // The business is saved straight through the planner state, so the card has something to
        // show without the dialog.
        rule.runOnIdle { st.saveOwnBusiness(Client("own", "Moyo Hardware", null, Obligations.VatCategory.C, false, "12-31")) }
        waitFor(hasText("Moyo Hardware"))
        // The card's count is taken before the list opens and is the baseline for the later
        // comparisons.
        val onCard = count(hasText("Moyo Hardware"))
        tap("COMING UP")
        eventually { assertEquals(Layer.PLANNER, vm.layer); assertEquals(PlanScreen.COMING, st.screen) }
        waitFor(hasText("VAT 7", substring = true))
        // The list adds its own rows naming the business, so the count rises above the card's.
        assertTrue(count(hasText("Moyo Hardware")) > onCard)
        tap("Tax dates")
        eventually { assertEquals(ComingTab.TAX, st.tab) }
        tap("Calendar")
        // The Calendar tab holds no tax rows: only the card behind still names the business.
        eventually { assertEquals(ComingTab.MEETINGS, st.tab); assertEquals(onCard, count(hasText("Moyo Hardware"))) }
        tap("All")
        eventually { assertEquals(ComingTab.ALL, st.tab) }
    }

    @Test
    fun allowingTheCalendarFromTheCardOrTheBannerBringsInMeetings() {
        // The event is set for tomorrow at 10:00 local time, so it lies ahead of whatever day the
        // test runs.
        val at = LocalDate.now().plusDays(1).atTime(10, 0)
        // These keys are the columns the app's calendar query reads; any column it asks for that
        // is missing here comes back null.
        RowsProvider.rows[CalendarContract.AUTHORITY] = listOf(mapOf("title" to "Site meeting",
            "begin" to at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "allDay" to 0, "eventLocation" to "Borrowdale"))
        // Registers the fake under the calendar authority, so resolver queries for that authority
        // reach it.
        Robolectric.setupContentProvider(RowsProvider::class.java, CalendarContract.AUTHORITY)
        products()
        // The card's button only asks the system for access, and the shadow activity records the
        // request.
        tap("Allow calendar")
        eventually { assertArrayEquals(arrayOf(Manifest.permission.READ_CALENDAR), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions) }
        tap("COMING UP")
        // Granted at the system's prompt, which Robolectric cannot show: the banner's Allow then reloads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        tap("Allow")
        // The row's detail joins the start time and the location.
        waitFor(hasText("10:00, Borrowdale"))
        assertTrue(st.hasCalendar)
        // No business is saved, so the meeting is the only coming item.
        assertEquals(listOf(ComingItem(at.toLocalDate(), "Site meeting", "Borrowdale", false, at)), st.coming)
        // Once access is held, no Allow prompt stays on screen.
        eventually { assertEquals(0, count(hasText("Allow"))) }
    }

    @Test
    fun yourBusinessIsSetUpAndItsTaxDatesAppear() {
        products(DecimaProduct.POS)
        tap("Your business")
        eventually { assertEquals(PlanScreen.BUSINESS, st.screen) }
        waitFor(hasSetTextAction() and inDialog)
        // Types the business name into the dialog's first field.
        dialogField().performTextInput("Moyo Hardware")
        scrollPress(dialogText("C"))
        // scrollPress goes through onNode, so this only works while the dialog has a single
        // toggle; it sets operatesPayroll.
        scrollPress(isToggleable() and inDialog)
        // Choosing Sep stores the year end as 09-30.
        scrollPress(dialogText("Sep"))
        pressIn("Save")
        eventually {
            // A new Planner reads back from storage, which shows the save reached disk and not
            // only memory.
            val own = Planner(app).ownBusiness()!!
            assertEquals(listOf("Moyo Hardware", Obligations.VatCategory.C, true, "09-30"),
                listOf(own.name, own.vatCategory, own.operatesPayroll, own.yearEnd))
        }
        // Saving returns to the coming list.
        assertEquals(PlanScreen.COMING, st.screen)
        // A payroll business adds PAYE rows that carry the business name as their title and the
        // head first in the detail.
        eventually { assertTrue(st.coming.any { it.isTax && it.title == "Moyo Hardware" && it.detail.startsWith("PAYE (P2)") }) }
        waitFor(hasText("VAT 7", substring = true))
    }

    @Test
    fun clientsAreAddedEditedAndRemoved() {
        // One contact row: data1 holds the number and display_name holds the name.
        RowsProvider.rows[ContactsContract.AUTHORITY] = listOf(mapOf("data1" to "077 123 4567", "display_name" to "Banda Bros"))
        Robolectric.setupContentProvider(RowsProvider::class.java, ContactsContract.AUTHORITY)
        products(DecimaProduct.PRACTICE)
        tap("Add clients")
        eventually { assertEquals(PlanScreen.CLIENTS, st.screen) }
        tap("+ Add")
        // The picker is a real ACTION_PICK, which Robolectric records instead of opening contacts.
        scrollPress(dialogText("Choose from contacts"))
        eventually { assertEquals(Intent.ACTION_PICK, shadowOf(rule.activity).peekNextStartedActivityForResult().intent.action) }
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        // The fake ignores the path, so any data Uri under the contacts authority resolves to its
        // single row.
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        scrollPress(dialogText("C"))
        pressIn("Save")
        // The client row joins phone, VAT category and year end with middle dots.
        waitFor(hasText("077 123 4567 · VAT category C · Year end 31 Dec"))
        assertEquals(listOf("Banda Bros" to "077 123 4567"), Planner(app).clients().map { it.name to it.phone })
        eventually { assertTrue(st.coming.any { it.isTax && it.title == "Banda Bros" }) }

        tap("Banda Bros")
        waitFor(hasSetTextAction() and inDialog)
        // performTextReplacement swaps the whole name instead of appending to it.
        dialogField().performTextReplacement("Banda & Sons")
        scrollPress(dialogText("D"))
        pressIn("Save")
        // Still one client after the edit: saving under the same id replaces it.
        eventually { assertEquals(listOf("Banda & Sons"), Planner(app).clients().map { it.name }) }
        // Category D has no VAT dates, and the row says why.
        waitFor(hasText("Their VAT periods are a special period set by the Commissioner, which cannot be worked out here."))

        tap("Banda & Sons")
        scrollPress(dialogText("Remove this client"))
        // The empty-list text appears once the last client is removed.
        waitFor(hasText("No clients yet", substring = true))
        assertTrue(Planner(app).clients().isEmpty())
    }

    @Test
    fun notesAreWrittenKeptOpenedAndDeleted() {
        products()
        tap("+ Note")
        eventually { assertEquals(Layer.PLANNER, vm.layer) }
        waitFor(hasText("New note"))
        // The newline is kept in the stored text, and the list shows the note by its first line,
        // which the later tap relies on.
        editor().performTextInput("Buy cement\nfor the site")
        tap("‹ Done")
        eventually { assertEquals(listOf("Buy cement\nfor the site"), Planner(app).notes().map { it.text }) }
        // Reopened and emptied, the note is deleted.
        tap("Buy cement")
        // An existing note opens titled Note, and a new one opens titled New note.
        waitFor(hasText("Note"))
        editor().performTextClearance()
        tap("‹ Done")
        // Emptying the text and closing deletes the note and also clears st.editing.
        eventually { assertTrue(Planner(app).notes().isEmpty()); assertNull(st.editing) }
        // A new note left blank is never kept.
        tap("+ New note")
        waitFor(hasText("New note"))
        tap("‹ Done")
        eventually { assertNull(st.editing) }
        assertTrue(Planner(app).notes().isEmpty())
        tap("+ New note")
        waitFor(hasText("New note"))
        editor().performTextInput("Call the bank")
        tap("‹ Done")
        eventually { assertEquals(1, Planner(app).notes().size) }
        waitFor(hasContentDescription("Delete"))
        // The row's Delete icon removes the note without opening it; the last match is used
        // because of the layers.
        press(rule.onAllNodes(hasContentDescription("Delete")).onLast())
        eventually { assertTrue(Planner(app).notes().isEmpty()) }
    }

    @Test
    fun whatsAppAndCallAClientOrAnotherNumber() {
        val spm = shadowOf(app.packageManager)
        val main = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // Installs a fake WhatsApp package with a launcher activity, so the app finds it installed
        // and can open its main screen.
        spm.installPackage(PackageInfo().apply { packageName = "com.whatsapp"; applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" } })
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        products(DecimaProduct.PRACTICE)
        rule.runOnIdle {
            st.saveClient(Client("b", "Banda Bros", "077 123 4567", null, false, "12-31"))
            // Zulu has no phone, so the call list must leave him out.
            st.saveClient(Client("z", "Zulu", null, null, false, "12-31"))
        }
        tap("WhatsApp a client")
        pressIn("Banda Bros")
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The local number is rewritten into waNumber's form inside a wa.me link, and the
            // intent is aimed at the WhatsApp package.
            assertEquals("https://wa.me/263771234567", it.dataString)
            assertEquals("com.whatsapp", it.`package`)
        }
        tap("Call a client")
        // Only clients with a phone are offered.
        waitFor(dialogText("Banda Bros"))
        assertEquals(0, count(dialogText("Zulu")))
        pressIn("Banda Bros")
        // The dial Uri keeps the digits, including the leading 0, without spaces.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0771234567", it.dataString) }
        tap("Call a client")
        pressIn("OTHER NUMBER")
        // OTHER NUMBER opens the dialer with no number in it.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertNull(it.data) }
        tap("WhatsApp a client")
        pressIn("OTHER NUMBER")
        // Without a client number, WhatsApp opens at its launcher activity.
        assertEquals(main, started().component)
    }

    @Test
    fun theCommunityLinkIsSetOpenedAndAskedForAgainWhenItWillNotOpen() {
        products()
        tap("Community")
        waitFor(hasSetTextAction() and inDialog)
        // Surrounding spaces are trimmed before the link is stored and opened.
        dialogField().performTextInput("  https://chat.whatsapp.com/AbC  ")
        pressIn("Save")
        val link = "https://chat.whatsapp.com/AbC"
        assertEquals(link, started().dataString)
        // The link is kept in the planner shared preferences under the key community.
        assertEquals(link, app.getSharedPreferences("planner", 0).getString("community", null))
        eventually { assertEquals(0, count(inDialog)) }
        tap("Community")
        // With a stored link, the tap opens it directly and shows no dialog.
        assertEquals(link, started().dataString)
        assertEquals(0, count(inDialog))
        // Nothing can open it now: the dialog comes back with the link in it.
        shadowOf(app).checkActivities(true)
        tap("Community")
        waitFor(hasText(link) and inDialog)
    }

    @Test
    fun newEstimateOpensTheEstimatesBehindTheOwnerPin() {
        products(DecimaProduct.POS)
        tap("New estimate")
        eventually { assertEquals(Layer.ESTIMATES, vm.layer) }
        // The estimates open locked.
        assertFalse(vm.estimates.unlocked)
        // No POS profile yet, so no draft is started: the estimates' own page asks for one.
        assertNull(vm.estimates.draft)
    }
}
