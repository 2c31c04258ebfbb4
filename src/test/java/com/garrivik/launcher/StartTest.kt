/*
 * Checks that the owner PIN stays unlocked after a short absence and locks after a longer one. The
 * test takes the view model from the activity, sets a PIN, and then stops the activity to CREATED,
 * moves Robolectric's clock forward and resumes it. The estimates' lock state is therefore read
 * after a stop and restart separated by a known stretch of clock time.
 */
package com.garrivik.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The launcher's start: MainActivity, its view model, and the owner PIN's lock across stops. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun ownerPinLocksAfterFiveMinutesAway() {
        val scenario = rule.activityRule.scenario
        lateinit var vm: LauncherViewModel
        // ViewModelProvider on the activity returns the instance the activity itself holds, so vm
        // sees the running launcher's state.
        scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        vm.estimates.setPin("2468")
        fun away(minutes: Long) {
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
        away(4)
        assertTrue(vm.estimates.unlocked)
        away(6)
        assertFalse(vm.estimates.unlocked)
    }
}
