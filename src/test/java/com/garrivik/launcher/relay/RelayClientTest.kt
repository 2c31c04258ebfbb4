package com.garrivik.launcher.relay

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.RelayStub

@RunWith(AndroidJUnit4::class)
class RelayClientTest {

    /**
     * Each (refresh token, user) pair that a client hands to its callback, in order.
     */
    private val saved = mutableListOf<Pair<String, String?>>()

    private fun client(url: String, key: String = "sb_publishable_stub", refresh: String? = null) =
        RelayClient(url, key, refresh) { r, user -> saved += r to user }

    private fun register(c: RelayClient) = c.rpc("register_device", JSONObject().put("p_kind", "phone")
        .put("p_sign_pub", Seal.b64(ByteArray(32))).put("p_box_pub", Seal.b64(ByteArray(32))))

    /**
     * Fails unless the block throws RelayClient.Refused. A block that returns normally gives null,
     * which is not Refused, so the check fails.
     */
    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()
        .also { assertTrue("not a refusal: $it", it is RelayClient.Refused) }?.message

    @Test
    fun tokenIsReusedUntilItsLastMinute() {
        RelayStub().use { relay ->
            val c = client(relay.url)
            register(c)
            // These calls reuse the token from the sign-up above.
            c.get("/rest/v1/packages?select=id&order=seq.asc")
            c.delete("/rest/v1/packages?id=eq.none")
            // One sign-up served all three calls, and its refresh token and user were handed on.
            assertEquals(1, relay.requests.count { it.startsWith("POST /auth/") })
            assertEquals(1, saved.size)
            val (firstRefresh, user) = saved[0]
            assertNotEquals(null, user)

            // A later client starts from the stored refresh token and never signs up again.
            val later = client(relay.url, refresh = firstRefresh)
            later.token()
            assertEquals("POST /auth/v1/token?grant_type=refresh_token", relay.requests.last())
            assertEquals(user, saved[1].second)
        }
        // With expiresIn = 60, every token is already in its last minute.
        RelayStub(expiresIn = 60).use { relay ->
            // A token of a minute is never reused: every call refreshes with the newest token.
            val c = client(relay.url)
            register(c)
            register(c)
            // The second call refreshes instead of signing up again.
            assertEquals(listOf("POST /auth/v1/signup", "POST /rest/v1/rpc/register_device",
                "POST /auth/v1/token?grant_type=refresh_token", "POST /rest/v1/rpc/register_device"), relay.requests)
        }
    }

    @Test
    fun refusalsCarryTheRelaysReason() {
        RelayStub().use { relay ->
            // A used refresh token is refused with GoTrue's msg, and no new identity is made.
            client(relay.url).token()
            val stale = saved.last().first
            // This refresh consumes the stale token, so the next use of it is refused.
            client(relay.url, refresh = stale).token()
            assertEquals("The Decima relay: Invalid Refresh Token: Refresh Token Not Found",
                message { client(relay.url, refresh = stale).token() })
            assertEquals(1, relay.requests.count { it == "POST /auth/v1/signup" })
        }
        // An error body without a message gives the status.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        try {
            assertEquals("The Decima relay refused the request (404).",
                message { client("http://127.0.0.1:${bare.address.port}").token() })
        } finally {
            bare.stop(0)
        }
        // Nothing listening: the connection itself fails.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals("The phone could not reach the Decima relay. Check the internet connection.",
            message { client("https://127.0.0.1:$port").token() })
    }
}
