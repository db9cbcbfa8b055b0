package com.galbevan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Bridges Android autofill requests to the app's WebView: hands pending
 * autofill and save requests to JS and returns the selected credentials
 * to the autofill framework.
 */
@CapacitorPlugin(name = "Autofill")
class AutofillPlugin : Plugin() {

    /**
     * Check if there's a pending credential save stored in SharedPreferences.
     * Returns { pending: <stored value> } and clears it, or { pending: null }.
     */
    @PluginMethod
    fun checkPendingSave(call: PluginCall) {
        // "CapacitorStorage" is the shared-preferences file read here, so the key must be written
        // to that same file or no pending save is ever found.
        val prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        val pending = prefs.getString("peach_pending_save", null)
        if (pending != null) {
            // The key is removed before resolving, so each stored save is returned at most once
            // and a repeat call gets pending null.
            prefs.edit().remove("peach_pending_save").apply()
            val result = JSObject()
            result.put("pending", pending)
            call.resolve(result)
        } else {
            val result = JSObject()
            // JSONObject.NULL keeps the key, so JS sees pending as null rather than absent; a
            // Kotlin null would remove it.
            result.put("pending", JSONObject.NULL)
            call.resolve(result)
        }
    }

    /**
     * Open Android Settings to enable Peach as the autofill service.
     */
    @PluginMethod
    fun openAutofillSettings(call: PluginCall) {
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
        // The package URI tells the settings screen which service to offer for selection.
        intent.data = Uri.parse("package:${context.packageName}")
        activity.startActivity(intent)
        call.resolve()
    }

    /**
     * Check if Peach is enabled as an autofill service.
     */
    @PluginMethod
    fun isEnabledAsAutofillService(call: PluginCall) {
        val afm = context.getSystemService(AutofillManager::class.java)
        val result = JSObject()
        val isEnabled = afm?.hasEnabledAutofillServices() == true
        result.put("enabled", isEnabled)
        call.resolve(result)
    }

    /**
     * Called by the WebView to consume a pending autofill request passed in
     * the activity intent. Returns the domain and package for credential lookup.
     */
    @PluginMethod
    fun consumePendingAutofillRequest(call: PluginCall) {
        val intent = activity?.intent
        val domain = intent?.getStringExtra("autofill_domain")
        val packageName = intent?.getStringExtra("autofill_package")
        // Either extra alone counts as a pending request, and the missing one is sent as an empty
        // string.
        if (domain != null || packageName != null) {
            // Both extras are cleared so the same request reaches JS only once, even if the
            // WebView asks again while this activity lives.
            intent?.removeExtra("autofill_domain")
            intent?.removeExtra("autofill_package")
            val result = JSObject()
            val data = JSObject()
            data.put("domain", domain ?: "")
            data.put("package", packageName ?: "")
            result.put("pending", data)
            call.resolve(result)
        } else {
            val result = JSObject()
            result.put("pending", JSONObject.NULL)
            call.resolve(result)
        }
    }

    /**
     * Called by the WebView after the user selects a credential.
     * Builds a Dataset response and passes it back to the autofill framework,
     * then closes the activity.
     */
    @PluginMethod
    fun completeAutofillAuthentication(call: PluginCall) {
        val domain = call.getString("domain")
        if (domain == null) {
            call.reject("domain required")
            return
        }

        val currentActivity = activity
        if (currentActivity == null) {
            call.reject("no activity")
            return
        }

        // Retrieve stored autofill field IDs from the activity intent as Parcelable
        val originalIntent = currentActivity.intent
        val usernameFieldId = originalIntent?.getParcelableExtra<AutofillId>("autofill_username_id")
        val passwordFieldId = originalIntent?.getParcelableExtra<AutofillId>("autofill_password_id")

        // With no field IDs there is nothing to fill, so the activity closes with RESULT_OK and no
        // authentication result.
        if (usernameFieldId == null && passwordFieldId == null) {
            currentActivity.setResult(Activity.RESULT_OK)
            currentActivity.finish()
            call.resolve()
            return
        }

        // Find matching credentials from VaultBridge
        val entries = VaultBridge.findEntries(domain)

        // Build fill response with one dataset per entry, at most three
        val responseBuilder = FillResponse.Builder()
        // At most three matches become datasets; a response needs one, so an empty match list
        // gives no authentication result.
        for (entry in entries.take(3)) {
            val presentation = RemoteViews(currentActivity.packageName, R.layout.autofill_item)
            presentation.setTextViewText(R.id.autofill_label, entry.title)
            presentation.setTextViewText(R.id.autofill_subtitle, entry.username)

            val datasetBuilder = Dataset.Builder()
            if (usernameFieldId != null) {
                datasetBuilder.setValue(usernameFieldId, AutofillValue.forText(entry.username), presentation)
            }
            if (passwordFieldId != null) {
                // The password field gets its own presentation so its suggestion shows a masked
                // subtitle instead of the username.
                val pwPresentation = RemoteViews(currentActivity.packageName, R.layout.autofill_item)
                pwPresentation.setTextViewText(R.id.autofill_label, entry.title)
                pwPresentation.setTextViewText(R.id.autofill_subtitle, "••••••••")
                datasetBuilder.setValue(passwordFieldId, AutofillValue.forText(entry.password), pwPresentation)
            }
            responseBuilder.addDataset(datasetBuilder.build())
        }

        // Set result for the autofill framework and close
        val replyIntent = Intent()
        // setResult must come before finish, or the framework never receives the response.
        if (entries.isNotEmpty()) replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, responseBuilder.build())
        currentActivity.setResult(Activity.RESULT_OK, replyIntent)
        currentActivity.finish()
        call.resolve()
    }

    /**
     * Called by the WebView when the vault unlocks: hands VaultBridge the entries
     * ({title, username, password, domain}) that autofill may offer, replacing any before.
     */
    @PluginMethod
    fun setVaultEntries(call: PluginCall) {
        val array = call.getArray("entries")
        if (array == null) {
            call.reject("entries required")
            return
        }
        val entries = (0 until array.length()).map { i ->
            val entry = array.getJSONObject(i)
            VaultBridge.Entry(
                entry.optString("title"),
                entry.optString("username"),
                entry.optString("password"),
                entry.optString("domain"),
            )
        }
        VaultBridge.unlock(entries)
        call.resolve()
    }

    /**
     * Called by the WebView when the vault locks, so autofill asks to unlock again.
     */
    @PluginMethod
    fun lockVault(call: PluginCall) {
        VaultBridge.lock()
        call.resolve()
    }
}
