/*
 * Checks that the SyncKey plugin returns a saved keypair intact, keeps no plain copy of it in its
 * preferences, clears it to empty strings, and rejects missing or short keys. Before each test the
 * key-store security provider is registered anew.
 */
package com.galbevan.app

import android.content.Context
import java.security.Security
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncKeyTest {
    /**
     * Both keys are 64 hex characters, the 32 bytes the length check demands.
     */
    private val privateHex = "0f".repeat(32)
    private val publicHex = "a1".repeat(32)

    @Before
    fun installKeyStore() {
        // Removing by name first keeps a single registration when several tests run in one JVM.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    @Test
    fun keypairIsKeptEncryptedUntilCleared() {
        val app = WebApp()
        app.resolve("SyncKey", "saveKeypair", JSONObject().put("privateKeyHex", privateHex).put("publicKeyHex", publicHex))
        val loaded = app.resolve("SyncKey", "loadKeypair")
        assertEquals(privateHex, loaded.getString("privateKeyHex"))
        assertEquals(publicHex, loaded.getString("publicKeyHex"))

        // The raw preference file must contain neither hex key nor the key name, so the values are
        // stored transformed.
        val stored = app.activity.getSharedPreferences("peach_sync_key", Context.MODE_PRIVATE).all.toString()
        assertFalse(stored, stored.contains(privateHex) || stored.contains(publicHex) || stored.contains("sync_private_key_hex"))

        app.resolve("SyncKey", "clearKeypair")
        val cleared = app.resolve("SyncKey", "loadKeypair")
        // Cleared keys load as empty strings rather than failing.
        assertEquals("", cleared.getString("privateKeyHex"))
        assertEquals("", cleared.getString("publicKeyHex"))
    }

    @Test
    fun saveRejectsMissingOrShortKeys() {
        val app = WebApp()
        // A two-character public key fails the length rule.
        assertEquals(
            "Keys must be 64 hex characters (32 bytes)",
            app.reject("SyncKey", "saveKeypair", JSONObject().put("privateKeyHex", privateHex).put("publicKeyHex", "a1")),
        )
        // A missing key is reported by its name.
        assertEquals("publicKeyHex required", app.reject("SyncKey", "saveKeypair", JSONObject().put("privateKeyHex", privateHex)))
    }
}
