/*
 * Exercises autofill end to end under Robolectric: real views are laid out in a plain activity,
 * captured as an AssistStructure, and handed to PeachAutofillService's fill and save entry points,
 * while the web app side is driven through Autofill plugin calls on a WebApp. A fill with the
 * vault locked yields one authentication dataset whose intent opens MainActivity, and that intent
 * then seeds the WebApp in the hand-off tests. VaultBridge is a process-wide object, so every test
 * relocks it afterwards. The last tests check AssistStructureParser and VaultBridge.findEntries
 * directly.
 */
package com.galbevan.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.provider.Settings
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.IAutoFillManager
import android.widget.EditText
import android.widget.LinearLayout
import com.android.internal.os.IResultReceiver
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AutofillTest {

    /** An input as a WebView reports it to autofill: with its page's domain and HTML type. */
    private class HtmlInput(context: Context, private val type: String, private val domain: String?) : EditText(context) {
        /**
         * Keeps the normal EditText structure and adds what a WebView input carries; the web
         * domain is set only when given, so a page can report it on one input alone.
         */
        override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
            super.onProvideAutofillStructure(structure, flags)
            domain?.let { structure.setWebDomain(it) }
            // AssistStructureParser.htmlType reads this type attribute.
            structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute("type", type).build())
        }
    }

    private companion object {
        /**
         * Named as the filled app's package in every captured structure, and expected back in
         * intents and pending requests.
         */
        const val SHOP = "com.example.shop"
    }

    /**
     * A set-up activity hosts the views whose structure is captured, and the service is created
     * once per test instance.
     */
    private val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val service = Robolectric.setupService(PeachAutofillService::class.java)

    /**
     * VaultBridge keeps its entries process-wide, so relocking after each test keeps one test's
     * unlocked vault from changing the next.
     */
    @After
    fun lock() = VaultBridge.lock()

    /** The structure Android captures of a screen showing these views. */
    private fun structureOf(vararg views: View): AssistStructure {
        // Each call replaces the activity's content with a new layout holding only the given
        // views.
        val layout = LinearLayout(screen)
        views.forEach { layout.addView(it) }
        screen.setContentView(layout)
        // Runs pending main-looper work so the new views are in place before the structure is
        // taken.
        shadowOf(Looper.getMainLooper()).idle()
        // Android names the filled app's activity in the structure it hands the service
        return AssistStructure(screen, true, 0).apply { setActivityComponent(ComponentName(SHOP, "$SHOP.Login")) }
    }

    /**
     * A plain text field by default; hints are set only when some are passed.
     */
    private fun text(text: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT, vararg hints: String) =
        EditText(screen).apply {
            this.inputType = inputType
            setText(text)
            if (hints.isNotEmpty()) setAutofillHints(*hints)
        }

    /**
     * JUnit makes a new test instance per test, so these two inputs are new each time; only the
     * username input reports a web domain, so the page's domain has to come from it.
     */
    private val username = HtmlInput(screen, "email", "example.com").apply { setText("alice@example.com") }
    private val password = HtmlInput(screen, "password", null).apply { setText("s3cret") }
    private fun loginPage() = structureOf(username, password)

    /**
     * answered records that the callback ran, which a null answer alone cannot show; the assert
     * needs onFillRequest to call back before it returns.
     */
    private fun fill(structure: AssistStructure): FillResponse? {
        var answer: FillResponse? = null
        var answered = false
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) {
                answered = true
                answer = response
            }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }, 1)
        // One fill context holding the captured structure, with the username input as the focused
        // id.
        val request = FillRequest(1, listOf(FillContext(1, structure, username.autofillId)), emptyList(), null, 0, null, null)
        service.onFillRequest(request, CancellationSignal(), callback)
        assertTrue(answered)
        return answer
    }

    private fun unlock(app: WebApp) {
        fun entry(title: String, user: String, domain: String) = JSONObject()
            .put("title", title).put("username", user).put("password", "$user-pw").put("domain", domain)
        val entries = JSONArray()
            .put(entry("Example", "alice", "example.com"))
            .put(entry("Example login", "bob", "WWW.Example.com"))
            .put(entry("Other", "carol", "other.org"))
        app.resolve("Autofill", "setVaultEntries", JSONObject().put("entries", entries))
    }

    private fun lockedFillIntent(): Intent {
        // With the vault locked the response holds exactly one dataset, gated by an authentication
        // IntentSender; Robolectric's RoboIntentSender exposes the intent it would start.
        val dataset = fill(loginPage())!!.datasets!!.single()
        return shadowOf((dataset.authentication as RoboIntentSender).pendingIntent).savedIntent
    }

    @Test
    fun fillWhileLockedOffersOneDatasetThatOpensMainActivity() {
        val intent = lockedFillIntent()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("example.com", intent.getStringExtra("autofill_domain"))
        assertEquals(SHOP, intent.getStringExtra("autofill_package"))
        assertEquals(username.autofillId, intent.getParcelableExtra<AutofillId>("autofill_username_id"))
        assertEquals(password.autofillId, intent.getParcelableExtra<AutofillId>("autofill_password_id"))
        // The framework starts it for a result, which a new task would cancel at once
        assertEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun fillWhileUnlockedOffersTheMatchingEntries() {
        unlock(WebApp())
        // Two datasets for the two matching entries; the first is alice's, filling username then
        // password into the fields the parser found.
        val datasets = fill(loginPage())!!.datasets!!
        assertEquals(listOf("alice", "alice-pw"), datasets[0].fieldValues!!.map { it.textValue.toString() })
        assertEquals(listOf(username.autofillId, password.autofillId), datasets[0].fieldIds)
        assertEquals(2, datasets.size)
        // The presentations are this app's layout, not the filled app's
        assertEquals("com.galbevan.app", datasets[0].getFieldPresentation(0)!!.`package`)

        // A page on unknown.net matches no entry, and the service then answers with null rather
        // than an empty response.
        val elsewhere = structureOf(HtmlInput(screen, "email", "unknown.net"), text(inputType = 0x81))
        assertNull(fill(elsewhere))
    }

    @Test
    fun mainActivityOpenedByTheServiceHandsTheRequestToTheWebAppOnce() {
        // The activity is started with the intent the locked fill produced.
        val app = WebApp(lockedFillIntent())
        val pending = app.resolve("Autofill", "consumePendingAutofillRequest").getJSONObject("pending")
        assertEquals("example.com", pending.getString("domain"))
        assertEquals(SHOP, pending.getString("package"))
        // A second read finds the request already taken: pending is present but null.
        val again = app.resolve("Autofill", "consumePendingAutofillRequest")
        assertTrue(again.has("pending") && again.isNull("pending"))
    }

    @Test
    fun completeAutofillAuthenticationAnswersTheFrameworkWithTheMatchingEntries() {
        val app = WebApp(lockedFillIntent())
        // Without a domain the call is rejected.
        assertEquals("domain required", app.reject("Autofill", "completeAutofillAuthentication"))
        unlock(app)
        // The shadow is taken once and read after each call, since both calls finish the same
        // activity.
        val result = shadowOf(app.activity)
        // No entry matches unknown.net, yet the activity still finishes with RESULT_OK, only
        // without a fill response extra.
        app.resolve("Autofill", "completeAutofillAuthentication", JSONObject().put("domain", "unknown.net"))
        assertTrue(app.activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertFalse(result.resultIntent.hasExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT))

        // login.example.com is a subdomain of both example.com entries, so alice and bob are
        // offered, in vault order.
        app.resolve("Autofill", "completeAutofillAuthentication", JSONObject().put("domain", "login.example.com"))
        val response = result.resultIntent.getParcelableExtra<FillResponse>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        assertEquals(listOf("alice", "bob"), response.datasets!!.map { it.fieldValues!![0].textValue.toString() })
    }

    @Test
    fun savedCredentialsReachTheWebAppOnce() {
        // SaveCallback has no public constructor, so the test builds it reflectively around a
        // callback that ignores both outcomes.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(intentSender: android.content.IntentSender?) {}
                override fun onFailure(message: CharSequence?) {}
            })
        // The save request carries the same login page; VaultBridge.offerSave keeps the
        // credentials in shared preferences, so a WebApp created afterwards can still read them.
        service.onSaveRequest(SaveRequest(arrayListOf(FillContext(1, loginPage(), username.autofillId)), null, null), callback)

        val app = WebApp()
        val saved = JSONObject(app.resolve("Autofill", "checkPendingSave").getString("pending"))
        assertEquals("example.com", saved.getString("domain"))
        assertEquals("alice@example.com", saved.getString("username"))
        assertEquals("s3cret", saved.getString("password"))
        // Reading consumes the pending save: the second call reports pending as null.
        val again = app.resolve("Autofill", "checkPendingSave")
        assertTrue(again.has("pending") && again.isNull("pending"))
    }

    @Test
    fun settingsAndServiceState() {
        val app = WebApp()
        // The settings request is aimed at this app's own package.
        app.resolve("Autofill", "openAutofillSettings")
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
        assertEquals("package:com.galbevan.app", started.dataString)

        // The system's autofill manager answers that this app's service is the enabled one
        val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAutoFillManager::class.java)) { _, method, args ->
            if (method.name == "isServiceEnabled") (args[2] as IResultReceiver).send(if (args[1] == "com.galbevan.app") 1 else 0, null)
            null
        }
        // The proxy answers only isServiceEnabled, through its result receiver with 1 when the
        // package asked about is this app's, and returns null for every other call; setting
        // mService makes the activity's AutofillManager talk to it.
        ReflectionHelpers.setField(app.activity.getSystemService(AutofillManager::class.java), "mService", system)
        assertTrue(app.resolve("Autofill", "isEnabledAsAutofillService").getBoolean("enabled"))
    }

    @Test
    fun parserFindsTheLoginFields() {
        // Hints alone pick both fields, one given as the constant and the other as the plain
        // string password.
        val byHint = structureOf(text("me", hints = arrayOf(View.AUTOFILL_HINT_USERNAME)), text("pw", hints = arrayOf("password")))
        assertEquals("me", AssistStructureParser(byHint).extractUsername())
        assertEquals("pw", AssistStructureParser(byHint).extractPassword())

        // Input types: a numeric password, and an email field
        val byType = structureOf(
            text("x"),
            text("me@x.org", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            text("1234", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD),
        )
        // The plain x field is passed over because the email field satisfies isUsername, so the
        // fallback never runs.
        assertEquals("me@x.org", AssistStructureParser(byType).extractUsername())
        assertEquals("1234", AssistStructureParser(byType).extractPassword())

        // Without a username field, the last text field before the password
        val before = text("second")
        // No field qualifies as a username, so the fallback takes second, the last text field
        // before the password; after lies beyond it and first is not the last.
        val fallback = structureOf(text("first"), before, HtmlInput(screen, "password", "x.org"), text("after"))
        assertEquals(before.autofillId, AssistStructureParser(fallback).getUsernameId())
        // Here the domain comes from the password input, the only node reporting one.
        assertEquals("x.org", AssistStructureParser(fallback).getWebDomain())

        // Both fields are empty, and empty text counts as absent, so both getters return null
        // whichever fields are picked.
        val empty = AssistStructureParser(structureOf(text(), text(inputType = 0x81)))
        assertNull(empty.extractUsername())
        assertNull(empty.extractPassword())
    }

    @Test
    fun vaultMatchesDomainsIgnoringCaseAndWwwAndSubdomains() {
        // One web-host entry stored with WWW and capitals, and one app-package entry.
        VaultBridge.unlock(listOf(VaultBridge.Entry("a", "u", "p", "WWW.Example.com"), VaultBridge.Entry("b", "u", "p", "com.bank.app")))
        assertEquals(1, VaultBridge.findEntries("example.COM").size)
        assertEquals(1, VaultBridge.findEntries("www.example.com").size)
        // mail.example.com ends with .example.com, so it counts as a subdomain.
        assertEquals(1, VaultBridge.findEntries("mail.example.com").size)
        assertEquals(1, VaultBridge.findEntries("com.bank.app").size)
        // Suffix matching needs the leading dot, so notexample.com fails, and example.com.evil.org
        // only starts with the domain.
        assertEquals(0, VaultBridge.findEntries("notexample.com").size)
        assertEquals(0, VaultBridge.findEntries("example.com.evil.org").size)
        // An empty request normalises to nothing and returns no entries at once.
        assertEquals(0, VaultBridge.findEntries("").size)
    }
}
