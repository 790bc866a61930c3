package com.solsavia.headphoneconnect.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Lets background work (TaskFragment, IntentServices) and the main looper, its clock advancing,
 * run until a condition holds, for at most twenty seconds, so that a loaded machine still passes.
 */
public class Idle {

    public static void until(Callable<Boolean> condition) throws Exception {
        for (int step = 0; step < 1000 && !condition.call(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
