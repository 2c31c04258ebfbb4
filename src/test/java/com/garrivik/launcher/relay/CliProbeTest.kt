package com.garrivik.launcher.relay

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.LauncherViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import stubs.RelayStub
import stubs.TillStub

@RunWith(AndroidJUnit4::class)
class CliProbeTest {
    @Test fun cli() {
        val relay = RelayStub()
        val pulse = File.createTempFile("pulse", ".json").apply { writeText("""{"kind":"decima.shop-pulse","version":1,"at":"2026-12-12T10:00:00Z","date":"2026-12-12","business":"Corner Shop","takingsMinor":12345,"salesCount":9}""") }
        val buf = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(buf, true))
        Thread { TillStub.main(arrayOf("relay=${relay.url}", "shop=shop-1", "name=Corner", "pulse=$pulse", "refuse=No stock", "every=1")) }.apply { isDaemon = true }.start()
        fun text() = synchronized(buf) { buf.toString() }
        var code: String? = null
        repeat(100) { if (code == null) { code = text().lines().let { l -> l.indexOf("Link code:").takeIf { it >= 0 }?.let { l.getOrNull(it + 1) } }?.takeIf { it.isNotBlank() }; Thread.sleep(100) } }
        val vm = LauncherViewModel(ApplicationProvider.getApplicationContext())
        val s = StandIns()
        vm.relay.link(code); s.await(vm)
        Thread.sleep(4000)
        s.round(vm)
        old.println("CLIPROBE pulse " + vm.relay.pulses)
        val note = com.garrivik.launcher.site.SiteNotes.note("send-out", "r9", "2026-12-12T10:00", "Sam", emptyList(), null)
        vm.relay.sendSite("shop-1", note, "Note"); s.await(vm)
        Thread.sleep(3000)
        s.round(vm)
        old.println("CLIPROBE notes " + vm.relay.siteNotes)
        old.println("CLIPROBE out\n" + text())
        System.setOut(old)
    }
}
