package com.tellelio.dash

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper's clock and the app's reader threads run until [done], or fails after 15 s. */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < end) {
        // Each round sleeps 5 ms of real time for the reader threads, then advances the main
        // looper 20 ms.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    assertTrue("timed out", done())
}
