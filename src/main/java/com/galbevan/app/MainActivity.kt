package com.galbevan.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugin(AutofillPlugin::class.java)
        registerPlugin(BiometricPlugin::class.java)
        registerPlugin(FoldPlugin::class.java)
        registerPlugin(SyncPlugin::class.java)
        registerPlugin(SyncKeyPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
