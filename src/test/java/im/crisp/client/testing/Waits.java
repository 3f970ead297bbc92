/*
 * Runs Robolectric's paused main looper, which only runs posted work when a test asks, while a
 * test waits for work done on the connection's threads. waitUntil alternates idle and a condition
 * check every 50 ms for up to 20 seconds before failing with the wanted state's name.
 */
package im.crisp.client.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.ChatStateHolder;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the main looper while a test waits for the connection's threads.
 */
public final class Waits {

    private Waits() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // The check still runs after each idle; the test fails only once a check has failed past
        // the deadline.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            try {
                // The pause gives the connection's threads time to post their results to the
                // looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the action on the connection holder once it is ready (the main looper must run).
     */
    public static void withHolder(Consumer<ChatStateHolder> action) {
        // The callback runs from the main looper, so the caller must idle for the action to
        // happen; an error reaches the test as an AssertionError thrown from that looper run.
        ChatStateHolder.post(new ChatStateHolder.Callback() {
            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                action.accept(stateHolder);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                throw new AssertionError(error);
            }
        });
    }
}
