package com.tellelio.dash

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper's clock and the app's reader threads run until [done], or fails. */
fun runUntil(done: () -> Boolean) {
    repeat(1000) {
        if (done()) return
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    assertTrue("timed out", done())
}
