package com.galbevan.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web app of a MainActivity started as Android starts it: posts the messages
 * that `Capacitor.Plugins.<Name>.<method>(options)` sends to the bridge, and reads the
 * replies the bridge evaluates on the WebView as `window.Capacitor.fromNative({...})`.
 */
class WebApp(intent: Intent? = null) {
    init {
        // Capacitor's bridge checks the installed WebView before it loads the app.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    private val webView = activity.bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val received = mutableListOf<JSONObject>()
    private var lastScript: String? = null
    private var nextId = 0

    /** Posts a plugin call and returns its callbackId. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "$plugin.$method.${nextId++}"
        val message = JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options)
        handler.postMessage(message.toString())
        return callbackId
    }

    /** A plugin call's reply: `{success, data | error}`. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        next(post(plugin, method, options))

    /** The data a call resolved with; fails when it rejected. */
    fun resolve(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val reply = call(plugin, method, options)
        if (!reply.getBoolean("success")) fail("$plugin.$method rejected: $reply")
        return reply.optJSONObject("data") ?: JSONObject()
    }

    /** The message a call rejected with; fails when it resolved. */
    fun reject(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val reply = call(plugin, method, options)
        if (reply.getBoolean("success")) fail("$plugin.$method resolved: $reply")
        return reply.getJSONObject("error").getString("message")
    }

    /** Adds a listener the way `addListener(eventName, ...)` does; events come with its callbackId. */
    fun listen(plugin: String, eventName: String): String {
        val callbackId = post(plugin, "addListener", JSONObject().put("eventName", eventName))
        runMainLooper()
        return callbackId
    }

    /** The next message for callbackId, running the main looper until it comes. */
    fun next(callbackId: String, timeoutMs: Long = 10_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            received.firstOrNull { it.getString("callbackId") == callbackId }?.let {
                received.remove(it)
                return it
            }
            if (System.currentTimeMillis() > deadline) fail("no message for $callbackId; got $received")
            step()
        }
    }

    /** The data of the next event for a listener's callbackId. */
    fun event(callbackId: String, timeoutMs: Long = 10_000): JSONObject =
        next(callbackId, timeoutMs).getJSONObject("data")

    /** Whether a message for callbackId came, after running the main looper for a while. */
    fun hasMessage(callbackId: String, waitMs: Long = 300): Boolean {
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) step()
        return received.any { it.getString("callbackId") == callbackId }
    }

    fun runMainLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) step()
    }

    // ShadowWebView keeps only the last evaluated script, so it is read after every task.
    private fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            val prefix = "window.Capacitor.fromNative("
            if (script.startsWith(prefix)) {
                received.add(JSONObject(script.substring(prefix.length, script.length - 1)))
            }
        }
    }
}
