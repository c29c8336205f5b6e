package com.ab.veedify

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, hosted by Robolectric: launches the manifest's launcher activity, then each
 * activity that the app asks for, saving every screen under target/screens/.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        var activity = Host.launch()
        var step = 1
        while (true) {
            // The zero-padded step keeps files in order, e.g. step 2 gives "02-DashboardActivity".
            val name = "%02d-%s".format(step, activity.javaClass.simpleName)
            println("Screen $name:\n" + Host.screenshot(activity, name).prependIndent("    "))
            activity = Host.next() ?: break
            // At most 10 screens, so activities that keep starting one another can't loop forever.
            if (++step > 10) break
        }
    }
}
