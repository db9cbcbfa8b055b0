/*
 * Drives the Fold plugin with a scripted hinge from the window testing library and checks the
 * posture events it emits. startMonitoring answers with the current posture and starts
 * postureChanged events; a second start adds no second stream, and stopMonitoring ends the events.
 */
package com.galbevan.app

import android.graphics.Rect
import androidx.window.layout.FoldingFeature.Orientation
import androidx.window.layout.FoldingFeature.State
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule
import androidx.window.testing.layout.FoldingFeature
import androidx.window.testing.layout.TestWindowLayoutInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoldTest {
    /** Plays the device's hinge. */
    @get:Rule
    val hinge = WindowLayoutInfoPublisherRule()

    /**
     * One hinge over a 2000 by 2000 window, centred at 1000 and 40 thick; in horizontal
     * orientation the test expects top 980, bottom 1020, left 0 and right 2000.
     */
    private fun fold(state: State, orientation: Orientation) = hinge.overrideWindowLayoutInfo(
        TestWindowLayoutInfo(listOf(FoldingFeature(Rect(0, 0, 2000, 2000), 1000, 40, state, orientation))),
    )

    @Test
    fun postureFollowsTheHinge() {
        val app = WebApp()
        val events = app.listen("Fold", "postureChanged")
        // Before any hinge is published the posture is flat.
        assertEquals("flat", app.resolve("Fold", "startMonitoring").getString("posture"))

        // Half open with a horizontal hinge reads as tabletop, and with a vertical hinge as book.
        fold(State.HALF_OPENED, Orientation.HORIZONTAL)
        val tabletop = app.event(events)
        assertEquals("tabletop", tabletop.getString("posture"))
        assertEquals(listOf(980, 1020, 0, 2000, 40), listOf("hingeTop", "hingeBottom", "hingeLeft", "hingeRight", "hingeHeight").map { tabletop.getInt(it) })

        fold(State.HALF_OPENED, Orientation.VERTICAL)
        assertEquals("book", app.event(events).getString("posture"))

        // Layout info without any folding feature reports flat with a zero hinge height.
        hinge.overrideWindowLayoutInfo(TestWindowLayoutInfo())
        val flat = app.event(events)
        assertEquals("flat", flat.getString("posture"))
        assertEquals(0, flat.getInt("hingeHeight"))
    }

    @Test
    fun secondStartKeepsOneCollectorAndStopEndsEvents() {
        val app = WebApp()
        val events = app.listen("Fold", "postureChanged")
        app.resolve("Fold", "startMonitoring")
        fold(State.HALF_OPENED, Orientation.HORIZONTAL)
        app.event(events)
        // The second start reports the latest posture, and the single event after the next fold
        // shows no second collector was added.
        assertEquals("tabletop", app.resolve("Fold", "startMonitoring").getString("posture"))
        fold(State.HALF_OPENED, Orientation.VERTICAL)
        app.event(events)
        assertFalse(app.hasMessage(events))

        app.resolve("Fold", "stopMonitoring")
        // A fold published while stopped produces no event, and the next start still reports book,
        // the last posture seen while monitoring.
        fold(State.FLAT, Orientation.VERTICAL)
        assertFalse(app.hasMessage(events))
        assertEquals("book", app.resolve("Fold", "startMonitoring").getString("posture"))
    }
}
