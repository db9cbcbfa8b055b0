/*
 * Launches MainActivity and checks that all five plugins it registers are reachable on the bridge
 * by name, and that a fresh app is not reported as the enabled autofill service.
 */
package com.galbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchRegistersEveryPluginOnTheBridge() {
        val app = WebApp()
        for (name in listOf("Autofill", "Biometric", "Fold", "Sync", "SyncKey")) {
            assertNotNull(name, app.activity.bridge.getPlugin(name))
        }
        val reply = app.resolve("Autofill", "isEnabledAsAutofillService")
        assertEquals(false, reply.getBoolean("enabled"))
    }
}
