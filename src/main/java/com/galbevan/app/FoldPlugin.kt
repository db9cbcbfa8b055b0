/*
 * Tracks the device's fold posture and reports it to JS as "postureChanged" events carrying the
 * posture and hinge bounds. startMonitoring starts a collector of WindowInfoTracker layouts in the
 * activity's lifecycle scope. That collector passes the first folding feature to emit, which maps
 * it to a posture string. stopMonitoring cancels the collector. lastPosture is shared by emit and
 * startMonitoring.
 */
package com.galbevan.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fold posture detection via androidx.window.layout.WindowInfoTracker.
 * Emits "postureChanged" events with the posture and hinge bounds.
 */
@CapacitorPlugin(name = "Fold")
class FoldPlugin : Plugin() {
    /**
     * Checked by startMonitoring so that only one live collector sends events; a finished job lets
     * a new one start.
     */
    private var collectorJob: Job? = null
    /**
     * Starts as "flat", so a first startMonitoring answers "flat" before any layout arrives.
     */
    private var lastPosture: String = "flat"

    @PluginMethod
    fun startMonitoring(call: PluginCall) {
        val lifecycleOwner = activity as? LifecycleOwner
        if (lifecycleOwner == null) {
            call.reject("activity is not a LifecycleOwner")
            return
        }
        if (collectorJob?.isActive == true) {
            val result = JSObject().put("posture", lastPosture)
            call.resolve(result)
            return
        }

        collectorJob = lifecycleOwner.lifecycleScope.launch {
            // Collection pauses when the activity drops below STARTED and restarts on return,
            // which delivers the current layout again.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
                    .collect { layout ->
                        val feature = layout.displayFeatures
                            .filterIsInstance<FoldingFeature>()
                            .firstOrNull()
                        emit(feature)
                    }
            }
        }
        // launch does not wait for the first layout, so this returns the previous posture; the
        // current one arrives as an event.
        val result = JSObject().put("posture", lastPosture)
        call.resolve(result)
    }

    @PluginMethod
    fun stopMonitoring(call: PluginCall) {
        collectorJob?.cancel()
        collectorJob = null
        call.resolve()
    }

    private fun emit(feature: FoldingFeature?) {
        // A half-open fold counts as "tabletop" with a horizontal hinge and "book" with a vertical
        // one. No feature counts as "flat".
        val posture = when {
            feature == null -> "flat"
            feature.state == FoldingFeature.State.HALF_OPENED &&
                feature.orientation == FoldingFeature.Orientation.HORIZONTAL -> "tabletop"
            feature.state == FoldingFeature.State.HALF_OPENED &&
                feature.orientation == FoldingFeature.Orientation.VERTICAL -> "book"
            feature.state == FoldingFeature.State.FLAT -> "flat"
            else -> "unknown"
        }
        lastPosture = posture
        val data = JSObject()
        data.put("posture", posture)
        // With no feature every hinge value is 0. hingeHeight is bottom minus top: top 1000 and
        // bottom 1040 give 40.
        data.put("hingeTop", feature?.bounds?.top ?: 0)
        data.put("hingeBottom", feature?.bounds?.bottom ?: 0)
        data.put("hingeLeft", feature?.bounds?.left ?: 0)
        data.put("hingeRight", feature?.bounds?.right ?: 0)
        data.put("hingeHeight", (feature?.bounds?.bottom ?: 0) - (feature?.bounds?.top ?: 0))
        notifyListeners("postureChanged", data)
    }
}
