package com.garrivik.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.garrivik.launcher.ui.DecimaTheme
import com.garrivik.launcher.ui.LauncherRoot

/**
 * The launcher's one activity: the home screen and every layer above it, drawn edge to edge over
 * the wallpaper.
 */
class MainActivity : ComponentActivity() {
    private val vm: LauncherViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { DecimaTheme { LauncherRoot(vm) } }
    }

    /** Polls the relay while the launcher is started, and locks the owner PIN after a long absence. */
    override fun onStart() {
        super.onStart()
        vm.startRounds()
        vm.estimates.returning()
    }

    override fun onStop() {
        vm.stopRounds()
        vm.estimates.leaving()
        super.onStop()
    }
}
