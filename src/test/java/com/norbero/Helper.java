package com.norbero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper, as the phone would, until a condition holds.
 */
public final class Helper {

    private Helper() {
    }

    public static void await(String what, Callable<Boolean> condition) {
        await(what, condition, 20000);
    }

    public static void await(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                step();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Each test has its own app folders, as a new process would: FileProvider must not keep the
     * folders of an earlier test.
     */
    public static void newProcess() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets 20 ms pass, on the phone's clock and on this machine's. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
