package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content of a picker message: {id, text, choices, required}. Choosing one marks it selected and
 * the others not, then the message is stored and sent again with this content.
 */
public final class PickerContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("id")
    private String id;

    @NonNull
    @SerializedName("text")
    private String text;

    @NonNull
    @SerializedName("choices")
    private List<Choice> choices;

    @SerializedName("required")
    private boolean required;

    // Constructor

    private PickerContent() {
    }

    // Methods

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Choice> getChoices() {
        return choices;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Selects the choice with this value and unselects the others.
     */
    public void select(@NonNull String value) {
        for (Choice choice : choices) {
            choice.selected = value.equals(choice.value);
        }
    }

    // Classes

    public static final class Choice {

        @NonNull
        @SerializedName("value")
        private String value;

        @NonNull
        @SerializedName("label")
        private String label;

        @SerializedName("selected")
        private boolean selected;

        @Nullable
        @SerializedName("icon")
        private String icon;

        @Nullable
        @SerializedName("action")
        private Action action;

        private Choice() {
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        @Nullable
        public String getIcon() {
            return icon;
        }

        @Nullable
        public Action getAction() {
            return action;
        }

        /**
         * What choosing opens: a URL in a frame or as a link.
         */
        public static final class Action {

            @Nullable
            @SerializedName("type")
            private Type type;

            @NonNull
            @SerializedName("target")
            private String target;

            private Action() {
            }

            @Nullable
            public Type getType() {
                return type;
            }

            @NonNull
            public String getTarget() {
                return target;
            }

            public enum Type {
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK
            }
        }
    }
}
