package com.norlenia.ui;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Runs the main looper (where Volley and the app's request threads deliver) until a condition holds. */
public final class MainLooper {

    private MainLooper() {
    }

    public static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition);
    }

    /** Runs the main looper until the value is there (neither null nor false) and returns it. */
    public static <T> T await(String what, Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        T result;
        while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return result;
    }
}
