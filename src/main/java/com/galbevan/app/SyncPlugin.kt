/*
 * Exposes LAN peer discovery and a pairing-code handshake to the JavaScript side as plugin methods
 * and events. Discovery browses DNS-SD through NsdManager and resolves each found service. It
 * turns the TXT attributes into a peer object, caches it in resolvedPeers by service name, and
 * emits peerDiscovered; losing a service emits peerLost. For pairing, the inviter calls
 * startPairingTcpServer to get a port, then startPairingBeacon with that port. The joiner's
 * resolvePeerByCode broadcasts a token query over UDP and takes the first matching reply. Bytes
 * then cross the TCP connection as pairingChunk events and sendPairingChunk writes, until
 * stopPairingServer closes every pairing socket.
 */
package com.galbevan.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * LAN discovery of sync peers through NsdManager (serviceType `_peach-sync._tcp`),
 * plus the pairing-code UDP beacon and the TCP pairing channel.
 */
@CapacitorPlugin(name = "Sync")
class SyncPlugin : Plugin() {

    companion object {
        private const val TAG = "PeachSync"
        /**
         * DNS-SD service type passed to discoverServices; the trailing dot is part of the string
         * as given.
         */
        private const val SERVICE_TYPE = "_peach-sync._tcp."
        /** UDP port of the pairing code beacon. */
        private const val PAIRING_BEACON_PORT = 44101
        /**
         * Both sides check the JSON "type" field against these values, so a query is never taken
         * for a response or the reverse.
         */
        private const val PAIRING_QUERY_TYPE = "PEACH_PAIR_QUERY"
        private const val PAIRING_RESPONSE_TYPE = "PEACH_PAIR_RESPONSE"
        /** Where the pairing query goes unless plugins.Sync.pairingBroadcastAddress says otherwise. */
        private const val PAIRING_BROADCAST_ADDRESS = "255.255.255.255"
        /**
         * Used when the call has no timeoutMs; it bounds only the receive loop, which starts after
         * the three query sends.
         */
        private const val PAIRING_DEFAULT_TIMEOUT_MS = 8_000L
        /**
         * Size of each receive buffer; a longer datagram is cut to this many bytes and is then
         * parsed as is.
         */
        private const val PAIRING_MAX_PACKET_BYTES = 1024
        /**
         * Wait before retrying a resolve that NSD refused because another resolve was still
         * running.
         */
        private const val RESOLVE_RETRY_DELAY_MS = 500L
    }

    /**
     * Set on the first successful start and kept after stop; resolveService does nothing while it
     * is null.
     */
    private var nsdManager: NsdManager? = null
    /**
     * Non-null means discovery is running; it blocks a second start and permits resolve retries.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Held for the whole discovery session; always nulled after release so a later path does not
     * release it twice.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    @PluginMethod
    fun startDiscovery(call: PluginCall) {
        val ctx = context.applicationContext
        // A second start while running resolves with alreadyDiscovering instead of registering
        // another listener.
        if (discoveryListener != null) {
            val ret = JSObject()
            ret.put("alreadyDiscovering", true)
            call.resolve(ret)
            return
        }

        // The safe cast yields null when the service is missing, which rejects the call before any
        // lock is taken.
        val manager = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (manager == null) {
            call.reject("NsdManager unavailable")
            return
        }
        nsdManager = manager

        // Hold a MulticastLock so that mDNS multicast packets are received.
        try {
            // Without a WifiManager the lock stays null and discovery proceeds without it.
            val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            multicastLock = wifi?.createMulticastLock("peach-sync")
            // With reference counting each acquire needs one release; this lock is acquired once
            // and released once, on stop or failure.
            multicastLock?.setReferenceCounted(true)
            multicastLock?.acquire()
        } catch (e: Exception) {
            Log.w(TAG, "MulticastLock acquire failed: ${e.message}")
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                Log.w(TAG, "discovery start failed: $errorCode")
                notifyError("discovery_start_failed", errorCode)
                // Discovery never ran, so the next start may try again.
                discoveryListener = null
                try { multicastLock?.release() } catch (_: Exception) {}
                multicastLock = null
            }
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                Log.w(TAG, "discovery stop failed: $errorCode")
            }
            override fun onDiscoveryStarted(serviceType: String?) {
                Log.i(TAG, "discovery started for $serviceType")
            }
            override fun onDiscoveryStopped(serviceType: String?) {
                Log.i(TAG, "discovery stopped")
            }
            override fun onServiceFound(service: NsdServiceInfo) {
                // Resolve to get IP and TXT record
                resolveService(service)
            }
            override fun onServiceLost(service: NsdServiceInfo) {
                // The service name is the cache key, so an unnamed lost service is ignored.
                val key = service.serviceName ?: return
                // Only resolved services were cached, so losing one that never resolved (or was
                // dropped in parsing) emits nothing.
                val lostPeer = resolvedPeers.remove(key) ?: return
                val deviceId = lostPeer.optString("deviceId", "")
                if (deviceId.isNotEmpty()) {
                    notifyListeners("peerLost", JSObject().put("deviceId", deviceId))
                }
            }
        }

        try {
            // discoveryListener is assigned only after discoverServices returns without throwing.
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            discoveryListener = listener
            call.resolve()
        } catch (e: Exception) {
            // The listener was never stored, so a later startDiscovery may try again from scratch.
            multicastLock?.release()
            multicastLock = null
            call.reject("discoverServices failed: ${e.message}")
        }
    }

    @PluginMethod
    fun stopDiscovery(call: PluginCall) {
        val manager = nsdManager
        val listener = discoveryListener
        if (manager != null && listener != null) {
            try {
                // A failed stop is only logged; local state is cleared regardless.
                manager.stopServiceDiscovery(listener)
            } catch (e: Exception) {
                Log.w(TAG, "stopServiceDiscovery failed: ${e.message}")
            }
        }
        discoveryListener = null
        // Peers cleared here get no peerLost events, so the JavaScript side must drop its own list
        // after stopping.
        resolvedPeers.clear()
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null
        call.resolve()
    }

    @PluginMethod
    fun getDiscoveredPeers(call: PluginCall) {
        // Snapshot of the cache; ConcurrentHashMap gives no particular order, so peers come back
        // in no fixed order.
        val list = JSArray()
        for (peer in resolvedPeers.values) {
            list.put(peer)
        }
        call.resolve(JSObject().put("peers", list))
    }

    /** Cached resolved peers keyed by NSD service name. */
    private val resolvedPeers = ConcurrentHashMap<String, JSObject>()

    /**
     * Each call builds its own ResolveListener, so a retry starts a fresh resolve for the same
     * NsdServiceInfo.
     */
    private fun resolveService(service: NsdServiceInfo) {
        val manager = nsdManager ?: return
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                Log.w(TAG, "resolve failed: $errorCode")
                // NSD resolves one service at a time, so one refused as already active is tried
                // again shortly while discovery runs.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && discoveryListener != null) {
                    // The retry runs on the main looper. It repeats every 500 ms for as long as
                    // NSD reports FAILURE_ALREADY_ACTIVE and discovery is still running when the
                    // failure arrives.
                    Handler(Looper.getMainLooper()).postDelayed({ resolveService(service) }, RESOLVE_RETRY_DELAY_MS)
                }
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Reading attributes may throw or return null; either way an empty map results,
                // and the missing pk then drops the service.
                val attrs = runCatching { serviceInfo.attributes ?: emptyMap() }.getOrDefault(emptyMap())
                fun attributeText(key: String): String? = attrs[key]?.let { String(it, Charsets.UTF_8) }

                // pk and did are required; a service lacking either is never cached or announced.
                val pkB64Url = attributeText("pk") ?: return
                val didB64 = attributeText("did") ?: return
                val deviceName = attributeText("name") ?: ""
                // Only the exact text "1" marks the peer as pairing; any other value or absence
                // gives false.
                val pairing = attributeText("pair") == "1"
                // A missing or non-numeric wsport becomes null, and wsPort is then left out of the
                // peer object.
                val wsPort = attributeText("wsport")?.toIntOrNull()

                // Normalize Base64url to lowercase hex
                val x25519Hex = base64UrlToHex(pkB64Url) ?: return

                val host = serviceInfo.host ?: return
                val hostAddress = host.hostAddress ?: return
                val port = serviceInfo.port

                val peer = JSObject()
                // did arrives as standard Base64 and is stored URL-safe, e.g. "ab+/cd==" becomes
                // "ab-_cd".
                peer.put("deviceId", base64ToBase64Url(didB64))
                peer.put("deviceName", deviceName)
                peer.put("host", hostAddress)
                peer.put("port", port)
                if (wsPort != null) peer.put("wsPort", wsPort)
                peer.put("x25519PublicKey", x25519Hex)
                peer.put("pairing", pairing)

                // Resolving the same service again overwrites its entry and emits peerDiscovered a
                // second time.
                val key = serviceInfo.serviceName ?: base64ToBase64Url(didB64)
                resolvedPeers[key] = peer
                notifyListeners("peerDiscovered", peer)
            }
        }
        try {
            // A synchronous failure here is only logged, and no retry is scheduled.
            manager.resolveService(service, listener)
        } catch (e: Exception) {
            Log.w(TAG, "resolveService failed: ${e.message}")
        }
    }

    /**
     * Sends NSD failures to JavaScript as syncError events with a string code and the numeric NSD
     * error.
     */
    private fun notifyError(code: String, errorCode: Int) {
        val payload = JSObject()
            .put("code", code)
            .put("errorCode", errorCode)
        notifyListeners("syncError", payload)
    }

    /** Decode URL-safe unpadded Base64 → lowercase hex. */
    private fun base64UrlToHex(value: String): String? {
        return try {
            val standard = value
                .replace('-', '+')
                .replace('_', '/')
            // Padding restores a length that is a multiple of four, e.g. "AAE" (length 3) gets one
            // "=" to become "AAE=", which decodes to bytes 00 01 and the hex "0001". A length with
            // remainder 1 gets three "=" and fails to decode, giving null.
            val pad = (4 - (standard.length % 4)) % 4
            val padded = standard + "=".repeat(pad)
            val bytes = Base64.decode(padded, Base64.DEFAULT)
            // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints as
            // "ff".
            bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } catch (e: Exception) {
            Log.w(TAG, "base64url decode failed: ${e.message}")
            null
        }
    }

    /** Re-encode STANDARD Base64 (with padding) → URL-safe unpadded. */
    private fun base64ToBase64Url(value: String): String {
        // Swaps the two alphabet characters and strips every trailing "=".
        return value.replace('+', '-').replace('/', '_').trimEnd('=')
    }

    // ------------------------------------------------------------------
    // Pairing code mechanism.
    //
    // The pairing TCP/UDP sockets are bound only while pairing and are
    // closed again by stopPairingServer.
    // ------------------------------------------------------------------

    private var pairingServerSocket: ServerSocket? = null
    /**
     * Written by the accept thread and read by sendPairingChunk and stopPairingServer.
     */
    private var pairingClientSocket: Socket? = null
    /**
     * Owned by the beacon thread, which closes it when its loop ends; stopPairingServer closes it
     * to end that loop.
     */
    private var pairingBeaconSocket: DatagramSocket? = null
    private var pairingBeaconLock: WifiManager.MulticastLock? = null
    /**
     * Guards only startPairingTcpServer and is cleared only by a bind failure or
     * stopPairingServer, not when a connection ends.
     */
    private val pairingActive = AtomicBoolean(false)

    /**
     * Beacon/client role: broadcast-query UDP/44101 for a pairing code and
     * discover the inviter's TCP ephemeral port + X25519 public key.
     *
     * Resolves with one matching response (first wins). Rejects when the
     * timeout (8s by default) passes without response.
     */
    @PluginMethod
    fun resolvePeerByCode(call: PluginCall) {
        val token = call.getString("token")
        if (token.isNullOrEmpty()) {
            call.reject("token required")
            return
        }
        // A JS number such as 300 arrives as an Int, which getLong would not return.
        val timeoutMs = call.getInt("timeoutMs")?.toLong() ?: PAIRING_DEFAULT_TIMEOUT_MS
        val ctx = context.applicationContext
        val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Held for the whole exchange and released in the worker's finally block, whatever the
        // outcome.
        val lock: WifiManager.MulticastLock? = wifi?.createMulticastLock("peach-pair-resolve")?.also {
            it.setReferenceCounted(true)
            try {
                it.acquire()
            } catch (e: Exception) {
                Log.w(TAG, "MulticastLock acquire failed: ${e.message}")
            }
        }

        // Blocking socket work runs on its own thread, and the call is resolved or rejected from
        // that thread.
        Thread(Runnable {
            var socket: DatagramSocket? = null
            try {
                // An ephemeral local port is used; the one-second receive timeout lets the loop
                // recheck the deadline.
                socket = DatagramSocket().apply { broadcast = true; soTimeout = 1000 }
                val query = JSONObject()
                query.put("type", PAIRING_QUERY_TYPE)
                query.put("token", token)
                val data = query.toString().toByteArray(Charsets.UTF_8)
                // Read from plugin config on every call, so a changed address needs no restart; an
                // unresolvable value throws and rejects the call.
                val dest = InetAddress.getByName(config.getString("pairingBroadcastAddress", PAIRING_BROADCAST_ADDRESS))

                // Sends the query three times, 150 ms apart; a failed send is logged and the next
                // one still goes out.
                for (i in 0 until 3) {
                    try {
                        val pkt = DatagramPacket(data, data.size, dest, PAIRING_BEACON_PORT)
                        socket.send(pkt)
                    } catch (e: Exception) {
                        Log.w(TAG, "broadcast send failed: ${e.message}")
                    }
                    Thread.sleep(150)
                }

                var resolved: JSObject? = null
                val deadline = System.currentTimeMillis() + timeoutMs
                // One buffer is reused; each datagram is fully parsed into text before the next
                // receive overwrites it.
                val recvBuf = ByteArray(PAIRING_MAX_PACKET_BYTES)
                while (resolved == null && System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(recvBuf, recvBuf.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) { continue }
                    // Reading only packet.length bytes keeps leftovers from an earlier, longer
                    // datagram out of the text.
                    val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    val obj = try { JSONObject(text) } catch (e: Exception) { continue }
                    if (obj.optString("type") != PAIRING_RESPONSE_TYPE) continue
                    if (obj.optString("token") != token) continue
                    // A reply whose key does not decode is skipped, and the loop keeps waiting.
                    val pkHex = base64UrlToHex(obj.optString("x25519_public_key", "")) ?: continue
                    val deviceId = obj.optString("device_id", "")
                    val deviceName = obj.optString("name", "")
                    // A missing tcp_port becomes 0.
                    val tcpPort = obj.optInt("tcp_port", 0)
                    // An absent or explicit JSON null ws_port leaves wsPort out of the result.
                    val wsPort = if (obj.has("ws_port") && !obj.isNull("ws_port")) obj.optInt("ws_port", 0) else null
                    // The host comes from the datagram's source address, not from the payload.
                    val host = packet.address.hostAddress ?: continue
                    resolved = JSObject().apply {
                        put("host", host)
                        put("tcpPort", tcpPort)
                        if (wsPort != null) put("wsPort", wsPort)
                        put("x25519PublicKey", pkHex)
                        put("deviceId", deviceId)
                        put("name", deviceName)
                    }
                    // The first reply that passes every check wins; later replies are never read.
                    break
                }

                if (resolved != null) {
                    call.resolve(resolved)
                } else {
                    call.reject("no peer responded to pairing code")
                }
            } catch (e: Exception) {
                Log.w(TAG, "resolvePeerByCode failed: ${e.message}")
                call.reject("resolve failed: ${e.message}")
            } finally {
                try { socket?.close() } catch (_: Exception) {}
                try { lock?.release() } catch (_: Exception) {}
            }
        }, "peach-pair-resolve").start()
    }

    /**
     * Server/inviter role, TCP side. Binds TCP on an ephemeral port and accepts
     * ONE connection. Bytes received are emitted as `pairingChunk` events.
     */
    @PluginMethod
    fun startPairingTcpServer(call: PluginCall) {
        // Only one TCP server may exist at a time; a second call fails until stopPairingServer
        // resets the flag.
        if (!pairingActive.compareAndSet(false, true)) {
            call.reject("pairing_server_already_running")
            return
        }
        val server = try {
            // Port 0 asks for an ephemeral port, returned to JavaScript so it can be passed to
            // startPairingBeacon.
            ServerSocket(0)
        } catch (e: Exception) {
            pairingActive.set(false)
            call.reject("tcp_bind_failed: ${e.message}")
            return
        }
        pairingServerSocket = server
        val tcpPort = server.localPort

        Thread(Runnable {
            try {
                // Blocks until a client connects or stopPairingServer closes the server, which
                // throws and goes to finally.
                val client = server.accept()
                pairingClientSocket = client
                notifyListeners("pairingConnected", JSObject().put("peerAddr", client.inetAddress?.hostAddress ?: ""))
                val input = client.getInputStream()
                val buf = ByteArray(8192)
                // Each read becomes one pairingChunk, so chunk boundaries follow reads, not the
                // sender's writes.
                while (!client.isClosed) {
                    // A read error counts as end of stream, same as -1.
                    val read = try { input.read(buf) } catch (e: Exception) { -1 }
                    if (read <= 0) break
                    val b64 = Base64.encodeToString(buf.copyOfRange(0, read), Base64.NO_WRAP)
                    notifyListeners("pairingChunk", JSObject().put("dataBase64", b64))
                }
            } catch (e: Exception) {
                Log.w(TAG, "pairing accept loop ended: ${e.message}")
            } finally {
                // pairingEnded fires however the thread ends, even when accept never returned a
                // client.
                notifyListeners("pairingEnded", JSObject())
                try { pairingClientSocket?.close() } catch (_: Exception) {}
                pairingClientSocket = null
            }
        }, "peach-pair-tcp-accept").start()

        // Resolves at once with the port, before any client has connected.
        call.resolve(JSObject().put("tcpPort", tcpPort))
    }

    /** Write a Base64-encoded chunk to the active pairing TCP connection. */
    @PluginMethod
    fun sendPairingChunk(call: PluginCall) {
        val b64 = call.getString("dataBase64")
        if (b64.isNullOrEmpty()) {
            call.reject("dataBase64 required")
            return
        }
        // Taken once so the null check and the write use the same socket.
        val socket = pairingClientSocket
        if (socket == null || socket.isClosed) {
            call.reject("no_active_pairing_connection")
            return
        }
        try {
            // Invalid Base64 throws here and rejects the call with write_failed.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val out = socket.getOutputStream()
            out.write(bytes)
            out.flush()
            call.resolve()
        } catch (e: Exception) {
            Log.w(TAG, "sendPairingChunk failed: ${e.message}")
            call.reject("write_failed: ${e.message}")
        }
    }

    /**
     * Server/inviter role, UDP side. Bind UDP/44101 and respond to
     * PEACH_PAIR_QUERY packets whose token matches with our host info.
     */
    @PluginMethod
    fun startPairingBeacon(call: PluginCall) {
        val token = call.getString("token")
        // The TCP port must be positive; it is echoed to resolvers as tcp_port.
        val tcpPort = call.getInt("tcpPort") ?: 0
        val x25519Hex = call.getString("x25519PublicKey") ?: ""
        val deviceId = call.getString("deviceId") ?: ""
        val deviceName = call.getString("name") ?: ""
        if (token.isNullOrEmpty() || tcpPort <= 0) {
            call.reject("token + tcpPort required")
            return
        }
        val ctx = context.applicationContext
        val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock: WifiManager.MulticastLock? = wifi?.createMulticastLock("peach-pair-beacon")?.also {
            it.setReferenceCounted(true)
            try {
                it.acquire()
            } catch (e: Exception) {
                Log.w(TAG, "MulticastLock acquire (beacon) failed: ${e.message}")
            }
        }

        val socket = try {
            // Binds the fixed beacon port, so a second beacon on this device fails here while one
            // is running.
            DatagramSocket(PAIRING_BEACON_PORT).apply {
                broadcast = true
                soTimeout = 1000
            }
        } catch (e: Exception) {
            try { lock?.release() } catch (_: Exception) {}
            call.reject("udp_bind_failed: ${e.message}")
            return
        }
        // The lock is kept only once the bind succeeds, so a failed second start leaves the
        // running beacon's lock to stopPairingServer.
        pairingBeaconLock = lock
        pairingBeaconSocket = socket
        // Hex public key → URL-safe unpadded Base64
        val pkB64Url = try {
            // Each pair of hex digits becomes one byte, e.g. "0aff" gives 0x0a 0xff, encoded as
            // "Cv8" in URL-safe Base64 without padding.
            x25519Hex.let {
                val bytes = ByteArray(it.length / 2)
                for (i in bytes.indices) bytes[i] = ((Character.digit(it[i * 2], 16) shl 4) + Character.digit(it[i * 2 + 1], 16)).toByte()
                Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            }
        } catch (e: Exception) {
            ""
        }

        // The thread owns the socket and closes it in finally.
        Thread(Runnable {
            val recvBuf = ByteArray(PAIRING_MAX_PACKET_BYTES)
            try {
                while (!socket.isClosed) {
                    val packet = DatagramPacket(recvBuf, recvBuf.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) { continue }
                    catch (e: Exception) { break }

                    val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    val obj = try { JSONObject(text) } catch (e: Exception) { continue }
                    if (obj.optString("type") != PAIRING_QUERY_TYPE) continue
                    if (obj.optString("token") != token) continue

                    val response = JSONObject().apply {
                        put("type", PAIRING_RESPONSE_TYPE)
                        put("token", token)
                        put("tcp_port", tcpPort)
                        // Always null, so resolvers never get a wsPort from this beacon.
                        put("ws_port", JSONObject.NULL)
                        put("x25519_public_key", pkB64Url)
                        put("device_id", deviceId)
                        put("name", deviceName)
                    }
                    val bytes = response.toString().toByteArray(Charsets.UTF_8)
                    // The reply goes straight back to the querying socket's address and port,
                    // which resolvePeerByCode listens on.
                    val reply = DatagramPacket(bytes, bytes.size, packet.address, packet.port)
                    try {
                        socket.send(reply)
                    } catch (e: Exception) {
                        Log.w(TAG, "beacon reply failed: ${e.message}")
                    }
                }
            } finally {
                try { socket.close() } catch (_: Exception) {}
            }
        }, "peach-pair-beacon").start()

        call.resolve()
    }

    /** Close pairing TCP server + beacon servers. */
    @PluginMethod
    fun stopPairingServer(call: PluginCall) {
        // Closing the client ends the read loop and closing the server ends a pending accept; both
        // threads then emit pairingEnded.
        try { pairingClientSocket?.close() } catch (_: Exception) {}
        pairingClientSocket = null
        try { pairingServerSocket?.close() } catch (_: Exception) {}
        pairingServerSocket = null
        try { pairingBeaconSocket?.close() } catch (_: Exception) {}
        pairingBeaconSocket = null
        try { pairingBeaconLock?.release() } catch (_: Exception) {}
        pairingBeaconLock = null
        // Cleared last so a new startPairingTcpServer can run after the sockets are closed.
        pairingActive.set(false)
        call.resolve()
    }
}
