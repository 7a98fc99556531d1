package com.allalin.articlelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The shared wait of the tests and the launcher: keeps the paused main looper turning while
 * background threads (Room, Needle, OkHttp) work.
 */
public final class Await {
    public static void until(BooleanSupplier condition) {
        // Gives up after 20 s, polling after every 20 ms idle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    /**
     * Lets the given time pass, for the background threads and the main looper's clock alike.
     */
    public static void idle(long millis) {
        // Runs the main-looper tasks already due, so background work waiting on them can go on
        // while this thread sleeps.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Moves the paused looper's clock forward by the same time, so delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs database work off the main thread, as Room requires, while the main looper turns.
     */
    public static <T> T onBackground(Callable<T> work) throws Exception {
        // Once isDone is true, get() does not block. An exception thrown by the work comes back
        // wrapped in an ExecutionException.
        Future<T> future = Executors.newSingleThreadExecutor().submit(work);
        until(future::isDone);
        return future.get();
    }
}
