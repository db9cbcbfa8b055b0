/*
 * Tests the Sync plugin's three ways of reaching a peer: NSD discovery of _peach-sync._tcp.
 * services, a pairing code answered by a beacon over loopback, and a TCP pairing channel carrying
 * Base64 chunks both ways. Discovery is driven through ShadowNsdManager by calling the plugin's
 * own discovery and resolve listeners, while the pairing tests use real loopback sockets. Each
 * feature is stopped at the end, so the Wi-Fi lock, beacon and server do not outlive the test.
 */
package com.galbevan.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.getcapacitor.PluginConfig
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Bytes 0 to 31, so keyHex reads 000102 up to 1f, 64 characters, the hex form the plugin
     * reports keys in.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val keyHex = key.joinToString("") { "%02x".format(it) }

    /**
     * Every service built here sits on loopback port 7000 and carries the given TXT attributes.
     */
    private fun service(name: String, vararg attributes: Pair<String, String>) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_peach-sync._tcp."
        host = InetAddress.getLoopbackAddress()
        port = 7000
        attributes.forEach { (k, v) -> setAttribute(k, v) }
    }

    @Test
    fun discoveryReportsResolvedPeersUntilLostOrStopped() {
        val app = WebApp()
        val found = app.listen("Sync", "peerDiscovered")
        val lost = app.listen("Sync", "peerLost")
        app.resolve("Sync", "startDiscovery")
        val wifi = shadowOf(app.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // Discovery holds one Wi-Fi lock while it runs.
        assertEquals(1, wifi.activeLockCount)
        // A second start is answered with alreadyDiscovering instead of starting again.
        assertTrue(app.resolve("Sync", "startDiscovery").getBoolean("alreadyDiscovering"))

        // The host's NSD finds the services and resolves them with their TXT records
        val nsd: ShadowNsdManager = Shadow.extract(app.activity.applicationContext.getSystemService(NsdManager::class.java))
        // The plugin registered exactly one discovery listener for its service type.
        val discovery = nsd.getDiscoveryListeners("_peach-sync._tcp.")!!.single()
        val laptop = service("laptop")
        val noKey = service("phone")
        listOf(laptop, noKey).forEach(discovery::onServiceFound)
        // NSD resolves one service at a time and fails the others as already active; those are tried again
        nsd.getResolveListeners(laptop)!!.single().onResolveFailed(laptop, NsdManager.FAILURE_ALREADY_ACTIVE)
        // One second of main-looper time lets the delayed retry run, which registers a second
        // resolve listener for the laptop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, nsd.getResolveListeners(laptop)!!.size)
        // The laptop's TXT record: pk is the key in URL-safe Base64 without padding, did a device
        // id in standard Base64, pair 1 for pairing mode, and wsport the port reported as wsPort.
        nsd.getResolveListeners(laptop)!!.last().onServiceResolved(service(
            "laptop",
            "pk" to Base64.getUrlEncoder().withoutPadding().encodeToString(key),
            "did" to "+/+/AQ==", "name" to "Laptop", "pair" to "1", "wsport" to "8443",
        ))
        // The phone resolves without a pk attribute and is never reported, so only one peer is
        // listed.
        nsd.getResolveListeners(noKey)!!.single().onServiceResolved(service("phone", "did" to "AQ=="))

        val peer = app.event(found)
        // The device id comes back in URL-safe form without padding, and the key as the hex of its
        // bytes.
        assertEquals("-_-_AQ", peer.getString("deviceId"))
        assertEquals(keyHex, peer.getString("x25519PublicKey"))
        assertEquals("127.0.0.1:7000 ws 8443 Laptop true", peer.run {
            "${getString("host")}:${getInt("port")} ws ${getInt("wsPort")} ${getString("deviceName")} ${getBoolean("pairing")}"
        })
        assertEquals(1, app.resolve("Sync", "getDiscoveredPeers").getJSONArray("peers").length())

        // Losing the laptop reports its device id on peerLost and emits nothing on peerDiscovered.
        discovery.onServiceLost(laptop)
        assertEquals("-_-_AQ", app.event(lost).getString("deviceId"))
        assertFalse(app.hasMessage(found))

        // Found and resolved again, the laptop is reported again; stopDiscovery then clears the
        // peer list and releases the Wi-Fi lock.
        discovery.onServiceFound(laptop)
        nsd.getResolveListeners(laptop)!!.last().onServiceResolved(service("laptop", "pk" to "AQ", "did" to "AQ=="))
        app.event(found)
        app.resolve("Sync", "stopDiscovery")
        assertEquals(0, app.resolve("Sync", "getDiscoveredPeers").getJSONArray("peers").length())
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun pairingCodeFindsTheBeaconOverLoopback() {
        val app = WebApp()
        // plugins.Sync.pairingBroadcastAddress of capacitor.config.json: no traffic leaves this machine
        val plugins = ReflectionHelpers.getField<MutableMap<String, PluginConfig>>(app.activity.bridge.config, "pluginsConfiguration")
        plugins["Sync"] = ReflectionHelpers.callConstructor(
            PluginConfig::class.java,
            ClassParameter.from(JSONObject::class.java, JSONObject().put("pairingBroadcastAddress", "127.0.0.1")),
        )

        val beacon = JSONObject().put("token", "424242").put("x25519PublicKey", keyHex).put("deviceId", "dev-1").put("name", "Laptop")
        // Without tcpPort the beacon is refused; put then adds the port to the same object for the
        // next call.
        assertEquals("token + tcpPort required", app.reject("Sync", "startPairingBeacon", beacon))
        app.resolve("Sync", "startPairingBeacon", beacon.put("tcpPort", 5123))
        // finally makes stopPairingServer run even when an assertion fails, so the beacon cannot
        // answer a later test.
        try {
            assertEquals("token required", app.reject("Sync", "resolvePeerByCode"))
            // The matching code returns the beacon's address, TCP port, key, id and name, and no
            // wsPort since the beacon set none.
            val peer = app.resolve("Sync", "resolvePeerByCode", JSONObject().put("token", "424242"))
            assertEquals("127.0.0.1 5123 $keyHex dev-1 Laptop false", peer.run {
                "${getString("host")} ${getInt("tcpPort")} ${getString("x25519PublicKey")} ${getString("deviceId")} ${getString("name")} ${has("wsPort")}"
            })

            // A code nobody answers, with a 300 ms timeout, must reject well within four seconds,
            // so the given timeout is what ends the wait.
            val started = System.currentTimeMillis()
            val wrong = JSONObject().put("token", "000000").put("timeoutMs", 300)
            assertEquals("no peer responded to pairing code", app.reject("Sync", "resolvePeerByCode", wrong))
            assertTrue(System.currentTimeMillis() - started < 4_000)
        } finally {
            app.resolve("Sync", "stopPairingServer")
        }
    }

    @Test
    fun pairingChannelCarriesBytesBothWays() {
        val app = WebApp()
        val connected = app.listen("Sync", "pairingConnected")
        val chunks = app.listen("Sync", "pairingChunk")
        val ended = app.listen("Sync", "pairingEnded")
        // The server picks its port and reports it; a second start while it runs is rejected with
        // a fixed code.
        val port = app.resolve("Sync", "startPairingTcpServer").getInt("tcpPort")
        assertEquals("pairing_server_already_running", app.reject("Sync", "startPairingTcpServer"))

        Socket(InetAddress.getLoopbackAddress(), port).use { client ->
            assertEquals("127.0.0.1", app.event(connected).getString("peerAddr"))
            // Connecting emitted pairingConnected with the client's address, and the client's
            // bytes now arrive Base64-encoded in pairingChunk events.
            client.getOutputStream().write("hello".toByteArray())
            assertEquals("hello", String(Base64.getDecoder().decode(app.event(chunks).getString("dataBase64"))))
            // sendPairingChunk decodes its Base64 and writes the raw bytes to the connected
            // client.
            app.resolve("Sync", "sendPairingChunk", JSONObject().put("dataBase64", Base64.getEncoder().encodeToString("world".toByteArray())))
            assertEquals("world", String(client.getInputStream().readNBytes(5)))
            // Stopping the server emits pairingEnded while the client socket is still open.
            app.resolve("Sync", "stopPairingServer")
            app.event(ended)
        }
        // A stopped server can be started again.
        app.resolve("Sync", "startPairingTcpServer")
        app.resolve("Sync", "stopPairingServer")
    }
}
