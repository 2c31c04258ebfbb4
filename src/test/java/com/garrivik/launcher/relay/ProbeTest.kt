package com.garrivik.launcher.relay

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProbeTest {
    private fun probe(n: String) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val p = app.getSharedPreferences("relay", Context.MODE_PRIVATE)
        println("PROBE $n dir=${app.filesDir} url=${p.getString("url", null)} files=${app.filesDir.list()?.toList()}")
        p.edit().putString("url", "x-$n").commit()
        java.io.File(app.filesDir, "pulse").mkdirs()
    }
    @Test fun a() = probe("a")
    @Test fun b() = probe("b")
}
