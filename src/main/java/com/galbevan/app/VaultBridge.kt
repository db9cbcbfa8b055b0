package com.galbevan.app

import android.content.Context
import org.json.JSONObject

/**
 * Native side of the unlocked vault. The web app hands it the decrypted entries
 * (Autofill.setVaultEntries) and takes them back on lock (Autofill.lockVault);
 * PeachAutofillService and AutofillPlugin look credentials up here.
 */
object VaultBridge {

    class Entry(val title: String, val username: String, val password: String, val domain: String)

    /** null while the vault is locked. */
    @Volatile
    private var entries: List<Entry>? = null

    @Volatile
    private var appContext: Context? = null

    /** Called by PeachAutofillService, which may run in a process that has no activity. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun isUnlocked(): Boolean = entries != null

    fun unlock(newEntries: List<Entry>) {
        entries = newEntries
    }

    fun lock() {
        entries = null
    }

    /**
     * Entries whose domain (a web host or an app package) equals the asked one, ignoring case
     * and a leading "www.", or of which the asked host is a subdomain.
     */
    fun findEntries(domain: String): List<Entry> {
        val asked = normalize(domain)
        if (asked.isEmpty()) return emptyList()
        return entries.orEmpty().filter {
            val own = normalize(it.domain)
            own.isNotEmpty() && (asked == own || asked.endsWith(".$own"))
        }
    }

    /** Stores the captured credentials where Autofill.checkPendingSave reads them. */
    fun offerSave(domain: String, username: String, password: String) {
        val context = appContext ?: return
        val pending = JSONObject()
            .put("domain", domain)
            .put("username", username)
            .put("password", password)
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .edit()
            .putString("peach_pending_save", pending.toString())
            .apply()
    }

    private fun normalize(domain: String): String = domain.trim().lowercase().removePrefix("www.")
}
