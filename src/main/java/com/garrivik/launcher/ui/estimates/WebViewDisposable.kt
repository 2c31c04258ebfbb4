/*
 * Destroys the given WebView when the Compose effect that owns it is disposed.
 */
package com.garrivik.launcher.ui.estimates

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposable(private val web: WebView) : DisposableEffectResult {
    override fun dispose() = web.destroy()
}
