package com.garrivik.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's driver (README), not a test: Robolectric, the launcher's host here, builds
 * MainActivity and brings it to resumed; this prints what the home screen shows and saves a
 * screenshot as target/home.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartLauncher {
    /**
     * The rule launches MainActivity and gives access to both the Compose tree and the activity
     * scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Composition must settle before the text nodes are read, or the list may be partial.
        rule.waitForIdle()
        println("MainActivity: " + rule.activityRule.scenario.state)
        // One node can hold several text entries, so they are flattened before printing.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  " + it.text) }
        // Made absolute so the printed path is the full one, resolved against the working
        // directory.
        val png = File("target/home.png").absoluteFile
        rule.activityRule.scenario.onActivity { a ->
            val view = a.window.decorView
            // The decor view must already be laid out, since createBitmap rejects a zero width or
            // height.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The host's part: the system draws the wallpaper (here plain navy) behind the window.
            Canvas(shot).also { it.drawColor(0xFF17304D.toInt()) }.let { view.draw(it) }
            // Quality is ignored for PNG, which is lossless.
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: $png")
    }
}
