package com.galbevan.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Native biometric authentication via AndroidX BiometricPrompt.
 * Availability is checked for BIOMETRIC_STRONG.
 */
@CapacitorPlugin(name = "Biometric")
class BiometricPlugin : Plugin() {

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val biometricManager = BiometricManager.from(context)
        // Only strong biometrics count, so a device with just weak biometrics or a screen lock
        // reports available false.
        val canAuth = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        val result = JSObject()
        result.put("available", canAuth == BiometricManager.BIOMETRIC_SUCCESS)
        call.resolve(result)
    }

    @PluginMethod
    fun authenticate(call: PluginCall) {
        val executor = ContextCompat.getMainExecutor(context)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Success resolves with verified true, and the result's crypto object is not used.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val jsResult = JSObject()
                    jsResult.put("verified", true)
                    call.resolve(jsResult)
                }

                // User cancel and the "Use password instead" button also arrive here as errors, so
                // both reject with the error text.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    call.reject("Biometric authentication failed: $errString")
                }

                // An unrecognised biometric leaves the prompt open for another try, so only
                // success or an error settles the call.
                override fun onAuthenticationFailed() {}
            }
        )

        // A negative button text is required because device credential is not allowed as a
        // fallback.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Peach")
            .setSubtitle("Use biometrics to access your vault")
            .setNegativeButtonText("Use password instead")
            .build()

        // BiometricPrompt shows itself by a fragment transaction, which must run on the main
        // thread; plugin methods run on Capacitor's own thread.
        activity.runOnUiThread { biometricPrompt.authenticate(promptInfo) }
    }
}
