package im.crisp.client.internal.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks on the main thread or on background executors.
 * <ul>
 *   <li>Main thread: posted through an async handler</li>
 *   <li>Serial executor: a single background thread</li>
 *   <li>Dedicated executor: another single background thread</li>
 *   <li>Cached executor: a cached thread pool</li>
 * </ul>
 */
public final class AppExecutors {

    /**
     * Async handler bound to the main looper.
     */
    private static final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    /**
     * Single-thread executor; tasks run one after another.
     */
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Separate single-thread executor.
     */
    private static final ExecutorService dedicatedExecutor = Executors.newSingleThreadExecutor();

    /**
     * Executes tasks using a cached thread pool.
     */
    private static final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    /**
     * Queues a task to run on the main thread.
     *
     * @param runnable Task to execute
     * @return true if successfully added to the message queue
     */
    public static boolean postToMainThread(@NonNull Runnable runnable) {
        // Handler.post returns false only when the main looper is quitting. The task is then
        // dropped and never runs.
        return mainHandler.post(runnable);
    }

    /**
     * Queues a task to run on the main thread after a delay.
     *
     * @param runnable Task to execute
     * @param delayMs Delay in milliseconds before execution
     * @return true if successfully added to the message queue
     */
    public static boolean postToMainThreadDelayed(@NonNull Runnable runnable, long delayMs) {
        // The delay is counted on the uptime clock, which pauses in deep sleep, so the task can
        // run later than delayMs of wall time.
        return mainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Queues a task for sequential execution.
     *
     * @param runnable Task to execute
     * @return Future representing the pending completion of the task
     */
    public static Future<?> executeSerial(@NonNull Runnable runnable) {
        // Tasks here run in submission order, but in no fixed order against the dedicated
        // executor. submit captures any exception in the returned Future, so it goes unseen unless
        // a caller calls get().
        return serialExecutor.submit(runnable);
    }

    /**
     * Queues a task on the dedicated single-thread executor.
     *
     * @param runnable Task to execute
     * @return Future representing the pending completion of the task
     */
    public static Future<?> executeDedicated(@NonNull Runnable runnable) {
        // A separate thread, so a long task on either single-thread executor never holds up the
        // other's queue.
        return dedicatedExecutor.submit(runnable);
    }

    /**
     * Executes a task on the cached thread pool.
     *
     * @param runnable Task to execute
     * @return Future representing the pending completion of the task
     */
    public static Future<?> executeCached(@NonNull Runnable runnable) {
        // The cached pool starts a new thread whenever none is idle, with no upper bound, and
        // reclaims threads that stay idle for sixty seconds.
        return cachedExecutor.submit(runnable);
    }
}
