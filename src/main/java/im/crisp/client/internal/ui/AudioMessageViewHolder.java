/*
 * Row for audio messages, sharing one PlayerManager across all rows. bindContent detaches the row
 * from its previous audio, resets the speed and the display, and attaches the row as listener for
 * the new Uri. Play and speed clicks call the player with the row's Uri, and the player's
 * callbacks update the play label and the time text. isPlaying mirrors the player's last report,
 * and togglePlay uses it to choose between pause and play.
 */
package im.crisp.client.internal.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.threading.PlayerManager;

import java.util.Locale;

/**
 * An audio message, played in place: play or pause, its speed, and its duration (the time played
 * while playing). The shared player tells the row of the audio it plays.
 */
public final class AudioMessageViewHolder extends RichMessageViewHolder<AudioContent> implements PlayerManager.PlaybackListener {

    /**
     * Speeds the speed button cycles through; index 0 is normal speed, and every bind starts
     * there.
     */
    private static final float[] SPEEDS = {1f, 1.5f, 2f};

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            return message.getContent() instanceof AudioContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            return new AudioMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_audio, parent, false));
        }
    }

    // Fields

    private final Button play;
    private final Button speed;
    private final TextView duration;

    /**
     * Null until the first bind, and togglePlay does nothing until then.
     */
    @Nullable
    private Uri uri;
    /**
     * Total length in milliseconds, shown when stopped and as the second half of the progress
     * text.
     */
    private int durationMs;
    private int speedIndex;
    private boolean isPlaying;

    // Methods

    private AudioMessageViewHolder(@NonNull View itemView) {
        super(itemView, AudioContent.class);
        play = itemView.findViewById(R.id.crisp_sdk_message_audio_play);
        speed = itemView.findViewById(R.id.crisp_sdk_message_audio_speed);
        duration = itemView.findViewById(R.id.crisp_sdk_message_audio_duration);
        // Listeners are set once per holder and read the current fields, so they act on whichever
        // message was bound last.
        play.setOnClickListener(v -> togglePlay());
        speed.setOnClickListener(v -> nextSpeed());
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull AudioContent content) {
        final PlayerManager player = PlayerManager.getInstance(itemView.getContext());
        // A recycled holder first leaves its old audio, so the player stops reporting that Uri to
        // this row.
        if (uri != null) {
            player.detach(uri, this);
        }
        uri = Uri.parse(content.getUrl());
        // The content's duration is read as seconds; example: 75 becomes 75000 ms and shows as
        // 1:15.
        durationMs = content.getDuration() * 1000;
        speedIndex = 0;
        showSpeed();
        // Resets isPlaying and the labels before attaching, so a recycled row does not keep the
        // state of its old audio.
        showStopped();
        player.attach(uri, this);
    }

    private void togglePlay() {
        if (uri == null) {
            return;
        }
        final PlayerManager player = PlayerManager.getInstance(itemView.getContext());
        if (isPlaying) {
            player.pause(uri);
        } else {
            // Plays at the speed chosen on this row; passing this lets the player report back to
            // this row.
            player.playAtSpeed(uri, this, SPEEDS[speedIndex]);
        }
    }

    private void nextSpeed() {
        // Example: from 2x at index 2, (2 + 1) % 3 gives 0, back to 1x.
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        showSpeed();
        if (uri != null) {
            // Passed to the player for this Uri whether or not it is playing.
            PlayerManager.getInstance(itemView.getContext()).setSpeed(uri, SPEEDS[speedIndex]);
        }
    }

    private void showSpeed() {
        speed.setText(itemView.getContext().getString(R.string.crisp_sdk_audio_speed, SPEEDS[speedIndex]));
    }

    private void showStopped() {
        isPlaying = false;
        play.setText(R.string.crisp_sdk_audio_play);
        duration.setText(formatTime(durationMs));
    }

    @NonNull
    private static String formatTime(long ms) {
        // Example: 75000 ms gives 75 s, printed as 1:15; Locale.ROOT keeps the digits ASCII.
        final long seconds = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // PlayerManager.PlaybackListener

    @Override
    public void onPaused() {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Stored so that the next click on play chooses pause or play to match.
        this.isPlaying = isPlaying;
        play.setText(isPlaying ? R.string.crisp_sdk_audio_pause : R.string.crisp_sdk_audio_play);
    }

    @Override
    public void onEnded() {
        // An ended clip shows its full duration and the play label again.
        showStopped();
    }

    @Override
    public void onProgress(long progress) {
        // Shows time played over total length, both read as milliseconds and shown as m:ss.
        duration.setText(itemView.getContext().getString(R.string.crisp_sdk_audio_progress, formatTime(progress), formatTime(durationMs)));
    }

    @Override
    public void onStop() {
        // Stopping resets the row the same way as an ended clip.
        showStopped();
    }
}
