package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content of a carousel message: {text, targets}, each target a card with its actions.
 */
public final class CarouselContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("text")
    private String text;

    @NonNull
    @SerializedName("targets")
    private List<Target> targets;

    // Constructor

    private CarouselContent() {
    }

    // Methods

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Target> getTargets() {
        return targets;
    }

    // Classes

    public static final class Target {

        @NonNull
        @SerializedName("title")
        private String title;

        @NonNull
        @SerializedName("description")
        private String description;

        @NonNull
        @SerializedName("actions")
        private List<Action> actions;

        @Nullable
        @SerializedName("image")
        private String image;

        private Target() {
        }

        @NonNull
        public String getTitle() {
            return title;
        }

        @NonNull
        public String getDescription() {
            return description;
        }

        @NonNull
        public List<Action> getActions() {
            return actions;
        }

        @Nullable
        public String getImage() {
            return image;
        }

        /**
         * A button of the card, opening its URL.
         */
        public static final class Action {

            @NonNull
            @SerializedName("label")
            private String label;

            @NonNull
            @SerializedName("url")
            private String url;

            private Action() {
            }

            @NonNull
            public String getLabel() {
                return label;
            }

            @NonNull
            public String getUrl() {
                return url;
            }
        }
    }
}
