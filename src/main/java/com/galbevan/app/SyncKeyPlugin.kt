/*
 * Gives the web layer, through a Capacitor plugin named SyncKey, calls to load, save and clear a
 * sync keypair held as two hex strings in EncryptedSharedPreferences. Each method opens the
 * encrypted file again through encryptedPrefs, and any exception thrown while opening, reading or
 * writing becomes a rejected call that carries the exception message.
 */
package com.galbevan.app

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "SyncKey")
class SyncKeyPlugin : Plugin() {

    companion object {
        private const val PREFS_FILE = "peach_sync_key"
        private const val KEY_PRIVATE = "sync_private_key_hex"
        private const val KEY_PUBLIC = "sync_public_key_hex"
    }

    /**
     * The master key uses AES256_GCM; preference names are encrypted with AES256_SIV, which is
     * deterministic so lookups by name still work, and values with AES256_GCM.
     */
    private fun encryptedPrefs(): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_FILE,
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    @PluginMethod
    fun loadKeypair(call: PluginCall) {
        try {
            val prefs = encryptedPrefs()
            // A missing key comes back as an empty string, so a device with no saved keypair
            // resolves with two empty strings rather than an error.
            val privateHex = prefs.getString(KEY_PRIVATE, "") ?: ""
            val publicHex = prefs.getString(KEY_PUBLIC, "") ?: ""
            call.resolve(JSObject().put("privateKeyHex", privateHex).put("publicKeyHex", publicHex))
        } catch (e: Exception) {
            call.reject("Failed to load sync keypair: ${e.message}")
        }
    }

    @PluginMethod
    fun saveKeypair(call: PluginCall) {
        val privateHex = call.getString("privateKeyHex") ?: run { call.reject("privateKeyHex required"); return }
        val publicHex = call.getString("publicKeyHex") ?: run { call.reject("publicKeyHex required"); return }

        // Only the length is checked: 64 characters encode 32 bytes, and the characters themselves
        // are not verified to be hex.
        if (privateHex.length != 64 || publicHex.length != 64) {
            call.reject("Keys must be 64 hex characters (32 bytes)")
            return
        }

        try {
            // apply() writes asynchronously, so resolve runs before the values are certain to be
            // on disk.
            encryptedPrefs().edit()
                .putString(KEY_PRIVATE, privateHex)
                .putString(KEY_PUBLIC, publicHex)
                .apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to save sync keypair: ${e.message}")
        }
    }

    @PluginMethod
    fun clearKeypair(call: PluginCall) {
        try {
            // Removing keys that were never stored is not an error, so clearing an empty store
            // still resolves.
            encryptedPrefs().edit()
                .remove(KEY_PRIVATE)
                .remove(KEY_PUBLIC)
                .apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to clear sync keypair: ${e.message}")
        }
    }
}
