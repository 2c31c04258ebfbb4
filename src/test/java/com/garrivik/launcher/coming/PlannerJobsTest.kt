package com.garrivik.launcher.coming

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The planner's jobs, driven through the running launcher. */
@RunWith(AndroidJUnit4::class)
class PlannerJobsTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val vm get() = ViewModelProvider(rule.activity)[LauncherViewModel::class.java]
    private val st get() = vm.planner

    private fun products(vararg p: DecimaProduct) { rule.runOnIdle { vm.chooseProducts(p.toSet()) } }
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(5_000) { count(m) > 0 }
    /** The last match: the planner layer is drawn over the home screen. */
    private fun tap(text: String) = rule.onAllNodes(hasText(text)).onLast().performClick()
    private val inDialog = hasAnyAncestor(isDialog())
    private fun dialogText(text: String) = rule.onNode(hasText(text) and inDialog)
    private fun dialogField(i: Int = 0) = rule.onAllNodes(hasSetTextAction() and inDialog)[i]
    private fun editor() = rule.onAllNodes(hasSetTextAction()).onLast()
    private fun started() = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun comingUpCardShowsTheNextItemsAndOpensTheTabbedList() {
        products(DecimaProduct.POS)
        rule.runOnIdle { st.saveOwnBusiness(Client("own", "Moyo Hardware", null, Obligations.VatCategory.C, false, "12-31")) }
        waitFor(hasText("Moyo Hardware"))
        val onCard = count(hasText("Moyo Hardware"))
        assertTrue(onCard in 1..3)
        tap("COMING UP")
        assertEquals(Layer.PLANNER, vm.layer)
        assertEquals(PlanScreen.COMING, st.screen)
        waitFor(hasText("VAT 7", substring = true))
        assertTrue(count(hasText("Moyo Hardware")) > onCard)
        tap("Tax dates")
        assertEquals(ComingTab.TAX, st.tab)
        tap("Calendar")
        assertEquals(ComingTab.MEETINGS, st.tab)
        rule.waitForIdle()
        assertEquals(onCard, count(hasText("Moyo Hardware")))
        tap("All")
        assertEquals(ComingTab.ALL, st.tab)
    }

    @Test
    fun allowingTheCalendarFromTheCardOrTheBannerBringsInMeetings() {
        val at = LocalDate.now().plusDays(1).atTime(10, 0)
        RowsProvider.rows[CalendarContract.AUTHORITY] = listOf(mapOf("title" to "Site meeting",
            "begin" to at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "allDay" to 0, "eventLocation" to "Borrowdale"))
        Robolectric.setupContentProvider(RowsProvider::class.java, CalendarContract.AUTHORITY)
        products()
        tap("Allow calendar")
        assertArrayEquals(arrayOf(Manifest.permission.READ_CALENDAR), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        tap("COMING UP")
        tap("Allow")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        rule.runOnIdle {
            @Suppress("DEPRECATION")
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor(hasText("10:00, Borrowdale"))
        assertTrue(st.hasCalendar)
        assertEquals(listOf(ComingItem(at.toLocalDate(), "Site meeting", "Borrowdale", false, at)), st.coming)
        assertEquals(0, count(hasText("Allow")))
    }

    @Test
    fun yourBusinessIsSetUpAndItsTaxDatesAppear() {
        products(DecimaProduct.POS)
        println("DBG1 " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        tap("Your business")
        assertEquals(PlanScreen.BUSINESS, st.screen)
        dialogField().performTextInput("Moyo Hardware")
        dialogText("C").performClick()
        rule.onNode(isToggleable() and inDialog).performClick()
        dialogText("Sep").performClick()
        dialogText("Save").performClick()
        val own = Planner(app).ownBusiness()!!
        assertEquals(listOf("Moyo Hardware", Obligations.VatCategory.C, true, "09-30"),
            listOf(own.name, own.vatCategory, own.operatesPayroll, own.yearEnd))
        assertEquals(PlanScreen.COMING, st.screen)
        waitFor(hasText("PAYE (P2)", substring = true))
        assertTrue(count(hasText("VAT 7", substring = true)) > 0)
    }

    @Test
    fun clientsAreAddedEditedAndRemoved() {
        RowsProvider.rows[ContactsContract.AUTHORITY] = listOf(mapOf("data1" to "077 123 4567", "display_name" to "Banda Bros"))
        Robolectric.setupContentProvider(RowsProvider::class.java, ContactsContract.AUTHORITY)
        products(DecimaProduct.PRACTICE)
        tap("Add clients")
        assertEquals(PlanScreen.CLIENTS, st.screen)
        tap("+ Add")
        dialogText("Choose from contacts").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        dialogText("C").performClick()
        dialogText("Save").performClick()
        waitFor(hasText("077 123 4567 · VAT category C · Year end 31 Dec"))
        assertEquals(listOf("Banda Bros" to "077 123 4567"), Planner(app).clients().map { it.name to it.phone })
        rule.waitUntil(5_000) { st.coming.any { it.isTax && it.title == "Banda Bros" } }

        tap("Banda Bros")
        dialogField().performTextReplacement("Banda & Sons")
        dialogText("Save").performClick()
        assertEquals(listOf("Banda & Sons"), Planner(app).clients().map { it.name })

        tap("Banda & Sons")
        dialogText("Remove this client").performClick()
        waitFor(hasText("No clients yet", substring = true))
        assertTrue(Planner(app).clients().isEmpty())
    }

    @Test
    fun notesAreWrittenKeptOpenedAndDeleted() {
        products()
        tap("+ Note")
        assertEquals(Layer.PLANNER, vm.layer)
        editor().performTextInput("Buy cement\nfor the site")
        println("DBG2 " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        tap("‹ Done")
        assertEquals(listOf("Buy cement\nfor the site"), Planner(app).notes().map { it.text })
        // Reopened and emptied, the note is deleted.
        tap("Buy cement")
        assertNotNull(st.editing)
        editor().performTextClearance()
        tap("‹ Done")
        assertTrue(Planner(app).notes().isEmpty())
        // A new note left blank is never kept.
        tap("+ New note")
        tap("‹ Done")
        assertTrue(Planner(app).notes().isEmpty())
        tap("+ New note")
        editor().performTextInput("Call the bank")
        tap("‹ Done")
        assertEquals(1, Planner(app).notes().size)
        rule.onAllNodes(hasContentDescription("Delete")).onLast().performClick()
        assertTrue(Planner(app).notes().isEmpty())
        assertNull(st.editing)
    }

    @Test
    fun whatsAppAndCallAClientOrAnotherNumber() {
        val spm = shadowOf(app.packageManager)
        val main = ComponentName("com.whatsapp", "com.whatsapp.Main")
        spm.installPackage(PackageInfo().apply { packageName = "com.whatsapp"; applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" } })
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        products(DecimaProduct.PRACTICE)
        rule.runOnIdle {
            st.saveClient(Client("b", "Banda Bros", "077 123 4567", null, false, "12-31"))
            st.saveClient(Client("z", "Zulu", null, null, false, "12-31"))
        }
        tap("WhatsApp a client")
        assertEquals(0, count(hasText("Zulu") and inDialog))
        dialogText("Banda Bros").performClick()
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://wa.me/263771234567", it.dataString)
            assertEquals("com.whatsapp", it.`package`)
        }
        tap("Call a client")
        dialogText("Banda Bros").performClick()
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0771234567", it.dataString) }
        tap("Call a client")
        dialogText("OTHER NUMBER").performClick()
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertNull(it.data) }
        tap("WhatsApp a client")
        dialogText("OTHER NUMBER").performClick()
        assertEquals(main, started().component)
    }

    @Test
    fun theCommunityLinkIsSetOpenedAndAskedForAgainWhenItWillNotOpen() {
        products()
        tap("Community")
        println("DBG3 " + rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = false).printToString(Int.MAX_VALUE))
        dialogField().performTextInput("  https://chat.whatsapp.com/AbC  ")
        dialogText("Save").performClick()
        val link = "https://chat.whatsapp.com/AbC"
        assertEquals(link, app.getSharedPreferences("planner", 0).getString("community", null))
        assertEquals(link, started().dataString)
        assertEquals(0, count(inDialog))
        tap("Community")
        assertEquals(link, started().dataString)
        assertEquals(0, count(inDialog))
        // Nothing can open it now: the dialog comes back with the link in it.
        shadowOf(app).checkActivities(true)
        tap("Community")
        assertTrue(count(hasText(link) and inDialog) > 0)
    }

    @Test
    fun newEstimateOpensTheEstimatesBehindTheOwnerPin() {
        products(DecimaProduct.POS)
        tap("New estimate")
        assertEquals(Layer.ESTIMATES, vm.layer)
        assertFalse(vm.estimates.unlocked)
        // No POS profile yet, so no draft is started: the estimates' own page asks for one.
        assertNull(vm.estimates.draft)
    }
}
