/*
 * Starts MainActivity under Robolectric and checks that it reaches the resumed stage.
 */
package com.belberen.assetworkx

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun appStartsToResumed() {
        // setup() runs create, start, post-create and resume in order, so a failure in any of
        // those callbacks fails the test here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
    }
}
