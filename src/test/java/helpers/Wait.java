/*
 * Polls a condition, sleeping 25 ms and draining the main looper between checks, for at most 400
 * rounds (about ten seconds of sleep); if the condition never holds it returns without an error.
 */
package helpers;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets background work finish and runs what it posted to the main thread.
 */
public final class Wait {

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    public static void settle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
