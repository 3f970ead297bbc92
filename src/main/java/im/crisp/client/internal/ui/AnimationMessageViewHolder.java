/*
 * Row for animation messages. Binder claims messages whose content is AnimationContent and
 * inflates the animation layout. bindContent passes the URL, the image view and the shimmer to
 * MediaImageTarget.load.
 */
package im.crisp.client.internal.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.internal.data.ChatMessage;

/**
 * An animation message: the GIF, shimmering while it loads, the placeholder if it cannot.
 */
public final class AnimationMessageViewHolder extends RichMessageViewHolder<AnimationContent> {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            // An instanceof test, so a null content is never accepted.
            return message.getContent() instanceof AnimationContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            // attachToRoot is false: the parent only supplies layout parameters, and the view is
            // returned unattached.
            return new AnimationMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_animation, parent, false));
        }
    }

    // Fields

    private final ShimmerFrameLayout shimmer;
    private final AppCompatImageView image;

    // Methods

    private AnimationMessageViewHolder(@NonNull View itemView) {
        super(itemView, AnimationContent.class);
        shimmer = itemView.findViewById(R.id.crisp_sdk_message_animation_shimmer);
        image = itemView.findViewById(R.id.crisp_sdk_message_animation);
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull AnimationContent content) {
        // The URL also serves as the image's accessibility description.
        image.setContentDescription(content.getUrl());
        MediaImageTarget.load(image, shimmer, content.getUrl());
    }
}
