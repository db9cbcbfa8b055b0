/*
 * Checks the Biometric plugin against Robolectric's biometric shadows: availability follows the
 * reported authenticator strength, and an authenticate call stays unanswered until the prompt ends
 * in success or error.
 */
package com.galbevan.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricTest {

    @Test
    fun availableOnlyWithStrongBiometrics() {
        val app = WebApp()
        // The shadow decides what the manager reports for canAuthenticate and for which
        // authenticator type.
        val host: ShadowBiometricManager = Shadow.extract(app.activity.getSystemService(BiometricManager::class.java))
        host.setCanAuthenticate(true)
        host.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        assertTrue(app.resolve("Biometric", "isAvailable").getBoolean("available"))
        // Weak biometrics alone do not count as available.
        host.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        assertFalse(app.resolve("Biometric", "isAvailable").getBoolean("available"))
    }

    @Test
    fun authenticateResolvesOnSuccessAndRejectsOnError() {
        val app = WebApp()
        // post sends the call without waiting, so the test can check that no answer arrives while
        // the prompt is open.
        var call = app.post("Biometric", "authenticate")
        assertFalse(app.hasMessage(call))
        // An unrecognised finger leaves the prompt open for another try
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertFalse(app.hasMessage(call))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Success resolves the call with verified true.
        assertTrue(app.next(call).getJSONObject("data").getBoolean("verified"))

        call = app.post("Biometric", "authenticate")
        assertFalse(app.hasMessage(call))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        // An error rejects the call with the prompt's message after a fixed prefix.
        assertEquals("Biometric authentication failed: Too many attempts", app.next(call).getJSONObject("error").getString("message"))
    }
}
