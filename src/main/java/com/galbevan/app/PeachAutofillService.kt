/*
 * Answers Android autofill requests from the vault and passes captured logins back to it.
 * onFillRequest reads the latest fill context through AssistStructureParser: while VaultBridge
 * reports the vault locked, it returns a single dataset that requires authentication and opens
 * MainActivity with the request's domain, package and field ids; once unlocked, it builds up to
 * three datasets from matching entries. onSaveRequest extracts a username and password from the
 * same kind of structure and hands them to VaultBridge.offerSave only when both are present.
 */
package com.galbevan.app

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

class PeachAutofillService : AutofillService() {
    override fun onCreate() {
        super.onCreate()
        // Android may start this process for the service alone, so VaultBridge gets its
        // context here to store offered saves.
        VaultBridge.init(this)
    }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // The last FillContext holds the most recent screen structure; with none, onSuccess(null)
        // answers that there is nothing to offer.
        val structure = request.fillContexts.lastOrNull()?.structure ?: run {
            callback.onSuccess(null)
            return
        }

        val parser = AssistStructureParser(structure)
        val domain = parser.getWebDomain()
        // The filled app's package; the presentations use this.packageName, this app's own,
        // where R.layout.autofill_item exists.
        val packageName = parser.getPackageName()

        // If vault is locked, prompt user to authenticate via the app
        if (!VaultBridge.isUnlocked()) {
            // The extras carry what the parser found, so the activity opened for unlocking
            // receives this request's domain, package and field ids; an id extra is left out when
            // the parser finds no such field.
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("autofill_domain", domain)
                putExtra("autofill_package", packageName)
                parser.getUsernameId()?.let { putExtra("autofill_username_id", it) }
                parser.getPasswordId()?.let { putExtra("autofill_password_id", it) }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes each locked request reuse one
            // PendingIntent and replace its extras with the newest ones.
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Build a minimal response with authentication pending
            val presentation = RemoteViews(this.packageName, R.layout.autofill_item)
            presentation.setTextViewText(R.id.autofill_label, "Unlock Peach to autofill")

            // The authentication dataset has to be attached to a field, so without a username id
            // the request gets no response.
            val usernameId = parser.getUsernameId() ?: run {
                callback.onSuccess(null)
                return
            }
            // The null value means nothing is filled yet; picking this entry only launches the
            // pending intent's sender.
            val dataset = Dataset.Builder()
                .setAuthentication(pendingIntent.intentSender)
                .setValue(usernameId, null, presentation)
                .build()
            callback.onSuccess(FillResponse.Builder().addDataset(dataset).build())
            return
        }

        // Vault unlocked — query matching entries
        val entries = VaultBridge.findEntries(domain ?: packageName ?: "")
        // No matching entries leads to a null response, so no suggestion list is shown.
        if (entries.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        val responseBuilder = FillResponse.Builder()

        // Only the first three entries, in the order findEntries returns them, become datasets.
        for (entry in entries.take(3)) {
            val presentation = RemoteViews(this.packageName, R.layout.autofill_item)
            presentation.setTextViewText(R.id.autofill_label, entry.title)
            presentation.setTextViewText(R.id.autofill_subtitle, entry.username)

            val datasetBuilder = Dataset.Builder()

            // Each field gets a value only if the parser found its id, so a page with just a
            // password field still receives the password.
            parser.getUsernameId()?.let { usernameId ->
                datasetBuilder.setValue(
                    usernameId,
                    AutofillValue.forText(entry.username),
                    presentation,
                )
            }
            // The password field gets its own presentation with a masked subtitle, so the
            // suggestion never shows the password text.
            parser.getPasswordId()?.let { passwordId ->
                val passwordPresentation = RemoteViews(this.packageName, R.layout.autofill_item)
                passwordPresentation.setTextViewText(R.id.autofill_label, entry.title)
                passwordPresentation.setTextViewText(R.id.autofill_subtitle, "••••••••")
                datasetBuilder.setValue(
                    passwordId,
                    AutofillValue.forText(entry.password),
                    passwordPresentation,
                )
            }

            responseBuilder.addDataset(datasetBuilder.build())
        }

        callback.onSuccess(responseBuilder.build())
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val structure = request.fillContexts.lastOrNull()?.structure ?: run {
            callback.onSuccess()
            return
        }

        val parser = AssistStructureParser(structure)
        val username = parser.extractUsername()
        val password = parser.extractPassword()
        val domain = parser.getWebDomain()

        // Nothing is offered unless both a username and a password were extracted; a missing
        // domain is passed as an empty string.
        if (username != null && password != null) {
            // Offer to save the captured credentials to the app
            VaultBridge.offerSave(
                domain ?: "",
                username,
                password,
            )
        }

        // The callback is completed in every case, whether or not anything was offered.
        callback.onSuccess()
    }
}
