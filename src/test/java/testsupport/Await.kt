package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [condition] holds, for what comes back from the stand-in server on other
 * threads; with [step] the looper's clock also moves on, so delayed posts run. Fails after [timeoutMs].
 */
fun awaitOnMainLooper(what: String, timeoutMs: Long = 60_000, step: Duration? = null, condition: () -> Boolean) {
    // Measured by the wall clock, because idleFor moves only the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        if (step == null) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
        // Gives the server's threads time to post their results.
        Thread.sleep(20)
    }
}
