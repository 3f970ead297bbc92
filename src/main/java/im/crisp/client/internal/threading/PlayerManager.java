/*
 * Plays one audio or video URI at a time through a single shared ExoPlayer. The current item is
 * identified by comparing MediaItem.fromUri results, so play, pause, setSpeed, attach and detach
 * act only when their URI matches. One PlaybackListener is held weakly. Player events are posted
 * to the main thread, and while playing, a timer task reports the position every 200 ms. release
 * tears down the player and timer, and the next getInstance builds a new manager.
 */
package im.crisp.client.internal.threading;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public final class PlayerManager {

    private static PlayerManager instance;
    /**
     * A single background thread that runs the progress task. It is canceled in release and cannot
     * be reused, which is one reason getInstance builds a new manager afterwards.
     */
    private final Timer timer;

    private final static int PROGRESS_INTERVAL_MS = 200;
    private final Player.Listener playerListener;
    private MediaItem currentItem;
    private ExoPlayer player;
    /**
     * Weak, so a view that registered as listener can still be collected. Readers must handle a
     * null result.
     */
    private WeakReference<PlaybackListener> listenerRef;
    private TimerTask progressTask;

    private PlayerManager(@NonNull final Context context) {
        this.timer = new Timer();
        this.playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // At the end, the player pauses and rewinds to the default position, so the same
                // item can be played again from the start. ENDED is still dispatched below.
                if (state == Player.STATE_ENDED) {
                    stopProgressUpdates();
                    player.pause();
                    player.seekToDefaultPosition();
                }
                dispatchState(state);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                final PlaybackListener listener = getListener();
                if (listener != null) {
                    // Events are forwarded on the main thread. Progress polling starts and stops
                    // in step with the playing flag.
                    AppExecutors.postToMainThread(() -> listener.onIsPlayingChanged(isPlaying));
                    if (isPlaying) {
                        startProgressUpdates(listener);
                    } else {
                        stopProgressUpdates();
                    }
                }
            }
        };
        this.player = new ExoPlayer.Builder(context).build();
        this.player.addListener(playerListener);
    }

    @NonNull
    public static PlayerManager getInstance(@NonNull final Context context) {
        // Also rebuilds when release has cleared the player, so callers never get a released
        // instance.
        if (instance == null || instance.player == null) {
            instance = new PlayerManager(context);
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            // The timer has already been canceled, so the manager cannot be reused. The instance
            // is kept, but getInstance replaces it because its player is null.
            instance.stopProgressUpdates();
            // Ends the timer's thread; the next getInstance builds a manager with its own.
            instance.timer.cancel();
            if (instance.player != null) {
                instance.player.removeListener(instance.playerListener);
                instance.player.release();
                instance.player = null;
            }
        }
    }

    @Nullable
    private PlaybackListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    /**
     * Runs on the caller's thread, unlike dispatchState, which posts to the main thread.
     */
    private void notifyEnded(@NonNull final PlaybackListener listener) {
        dispatchToListener(Player.STATE_ENDED, listener);
    }

    private void dispatchState(@Player.State int state) {
        final PlaybackListener listener = getListener();
        if (listener != null) {
            AppExecutors.postToMainThread(() -> dispatchToListener(state, listener));
        }
    }

    private void dispatchToListener(
            @Player.State int state,
            @NonNull final PlaybackListener listener) {
        // Maps player states to listener calls: READY to onStarted, BUFFERING to onPaused, IDLE to
        // onStop, and ENDED to onEnded.
        switch (state) {
            case Player.STATE_ENDED:
                listener.onEnded();
                return;
            case Player.STATE_READY:
                listener.onStarted();
                return;
            case Player.STATE_BUFFERING:
                listener.onPaused();
                return;
            case Player.STATE_IDLE:
                listener.onStop();
        }
    }

    private void startProgressUpdates(@NonNull final PlaybackListener listener) {
        // Cancels any running task first, so only one progress task is ever scheduled.
        stopProgressUpdates();
        // Held weakly, as listenerRef is, so the task never keeps a view alive.
        final WeakReference<PlaybackListener> listenerWeakRef = new WeakReference<>(listener);

        progressTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread; posting moves the position read and the
                // callback onto the main thread. The null checks cover a released player and a
                // collected listener.
                AppExecutors.postToMainThread(() -> {
                    final PlaybackListener target = listenerWeakRef.get();
                    if (player != null && target != null) {
                        target.onProgress(player.getCurrentPosition());
                    }
                });
            }
        };

        // A zero delay gives the first update at once, then one every 200 ms, which is five per
        // second.
        timer.schedule(progressTask, 0, PROGRESS_INTERVAL_MS);
    }

    private void stopProgressUpdates() {
        if (progressTask != null) {
            // A canceled TimerTask cannot be scheduled again, so startProgressUpdates always
            // creates a new one.
            progressTask.cancel();
            progressTask = null;
        }
    }

    public void play(@NonNull final Uri uri, @NonNull final PlaybackListener listener) {
        playAtSpeed(uri, listener, 1);
    }

    public void playAtSpeed(
            @NonNull final Uri uri,
            @NonNull final PlaybackListener listener,
            float speed) {
        final MediaItem item = MediaItem.fromUri(uri);
        // For the URI already loaded, playback only resumes: the listener is not replaced and the
        // speed argument is ignored.
        if (item.equals(currentItem)) {
            player.play();
            return;
        } else {
            player.stop();
            player.clearMediaItems();
            // A new item drops the old media and switches the weak listener to the caller.
            listenerRef = new WeakReference<>(listener);
        }
        currentItem = item;
        player.setMediaItem(item);
        // Called after currentItem is set, so setSpeed's URI check matches the new item.
        setSpeed(uri, speed);
        // Setting play-when-ready before prepare makes playback begin as soon as the item is
        // ready.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public void pause(@NonNull final Uri uri) {
        final MediaItem item = MediaItem.fromUri(uri);
        if (item.equals(currentItem)) {
            player.pause();
        }
    }

    public void setSpeed(@NonNull final Uri uri, float speed) {
        final MediaItem item = MediaItem.fromUri(uri);
        if (item.equals(currentItem)) {
            player.setPlaybackSpeed(speed);
        }
    }

    /**
     * Rebinds a listener, for example a recycled view, to the current item. It replays the
     * player's state and playing flag on the caller's thread and resumes progress updates if
     * playing. Any other URI is reported as ended.
     */
    public void attach(@NonNull final Uri uri, @NonNull final PlaybackListener listener) {
        final MediaItem item = MediaItem.fromUri(uri);

        if (item.equals(currentItem)) {
            listenerRef = new WeakReference<>(listener);
            dispatchToListener(player.getPlaybackState(), listener);
            final boolean isPlaying = player.isPlaying();
            listener.onIsPlayingChanged(isPlaying);
            if (isPlaying) {
                startProgressUpdates(listener);
            }
        } else {
            notifyEnded(listener);
        }
    }

    public void detach(@NonNull final Uri uri, @NonNull final PlaybackListener listener) {
        // Only the current item's listener is dropped. Playback continues, but nothing is notified
        // until attach or a new play call sets a listener.
        if (MediaItem.fromUri(uri).equals(currentItem)) {
            stopProgressUpdates();
            notifyEnded(listener);
            listenerRef = null;
        }
    }

    public interface PlaybackListener {

        void onPaused();

        void onStarted();

        void onIsPlayingChanged(boolean isPlaying);

        void onEnded();

        void onProgress(long progress);

        void onStop();
    }
}
