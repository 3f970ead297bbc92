package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * This type of message contains a picker content.
 */
public final class PickerContent extends Content
{
    @SerializedName(value = "id")
    @NonNull
    private final String id;

    @SerializedName(value = "text")
    @NonNull
    private final String text;

    /**
     * The caller's list is stored by reference, not copied. The same holds in the builder, so
     * every PickerContent built from one builder shares one list.
     */
    @SerializedName(value = "choices")
    @NonNull
    private final List<Choice> choices;

    @SerializedName(value = "required")
    private final boolean required;

    /**
     * Private, so a PickerContent is made through Builder or by deserialization.
     */
    private PickerContent(@NonNull Builder builder)
    {
        this.id = builder.id;
        this.text = builder.text;
        this.choices = builder.choices;
        this.required = builder.required;
    }

    /**
     * Picker identifier.
     */
    @NonNull
    public String getId()
    {
        return this.id;
    }

    /**
     * Picker label and explanation.
     */
    @NonNull
    public String getText()
    {
        return this.text;
    }

    /**
     * Picker choices to select from.
     */
    @NonNull
    public List<Choice> getChoices()
    {
        return this.choices;
    }

    /**
     * Whether the picker must be filled by the requester.
     */
    public boolean isRequired()
    {
        return this.required;
    }

    /**
     * Selects the choice with this value and unselects the others.
     */
    public void select(@NonNull String value)
    {
        for (Choice choice : this.choices)
        {
            choice.selected = value.equals(choice.value);
        }
    }

    @Override
    @NonNull
    public String toString()
    {
        // Readable form only. The choices text comes from List.toString, which calls
        // Choice.toString on each element.
        return "[" + Message.Type.PICKER + ", {" + "id: \"" + this.id + "\", " + "text: \"" + this.text +
                "\", choices: " + this.choices + ", required: " + this.required + "}]";
    }

    public static final class Choice
    {
        @SerializedName(value = "value")
        @NonNull
        private final String value;

        @SerializedName(value = "label")
        @NonNull
        private final String label;

        /**
         * Defaults to false when the builder never calls setSelected. It is the only Choice field
         * not declared final.
         */
        @SerializedName(value = "selected")
        private boolean selected;

        @SerializedName(value = "icon")
        @Nullable
        private final String icon;

        @SerializedName(value = "action")
        @Nullable
        private final Action action;

        private Choice(@NonNull Builder builder)
        {
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;
        }

        /**
         * Choice value.
         */
        @NonNull
        public String getValue()
        {
            return this.value;
        }

        /**
         * Choice label.
         */
        @NonNull
        public String getLabel()
        {
            return this.label;
        }

        /**
         * Indicates whether the choice is selected by default (initial state).
         */
        public boolean isSelected()
        {
            return this.selected;
        }

        /**
         * Choice icon, or null when missing or empty.
         */
        @Nullable
        public String getIcon()
        {
            // An empty icon string is reported as null, so callers need only a null check. The raw
            // field is what gets serialized and printed. For example, icon "" appears as icon: ""
            // in toString, but getIcon() returns null.
            return this.icon != null && !this.icon.isEmpty() ? this.icon : null;
        }

        /**
         * Choice action.
         */
        @Nullable
        public Action getAction()
        {
            return this.action;
        }

        @Override
        @NonNull
        public String toString()
        {
            // The icon and action parts appear only when non-null. An empty icon string is still
            // printed here. For example: {value: "a", label: "A", selected: false}.
            return "{" + "value: \"" + this.value + "\", " + "label: \"" + this.label + "\", " +
                    "selected: " + this.selected +
                    (this.icon != null ? ", " + "icon: \"" + this.icon + "\"" : "") +
                    (this.action != null ? ", " + "action: " + this.action : "") + "}";
        }

        public static final class Action
        {
            /**
             * Indicates if the action is an IFrame action or a link action.
             */
            public enum Type
            {
                @SerializedName(value = "frame")
                FRAME,

                @SerializedName(value = "link")
                LINK
            }

            @SerializedName(value = "type")
            @NonNull
            private final Type type;

            @SerializedName(value = "target")
            @NonNull
            private final String target;

            /**
             * Both arguments are required. The target is used for either action type.
             */
            public Action(@NonNull Type pType, @NonNull String pTarget)
            {
                this.type = pType;
                this.target = pTarget;
            }

            /**
             * Action type. Can be either an IFrame action or a link action.
             */
            @NonNull
            public Type getType()
            {
                return this.type;
            }

            /**
             * The URL to either open in an IFrame, or redirect to.
             */
            @NonNull
            public String getTarget()
            {
                return this.target;
            }

            @Override
            @NonNull
            public String toString()
            {
                // The type is printed through the enum's default toString, so it shows FRAME or
                // LINK, not the serialized "frame" or "link".
                return "{" + "type: \"" + this.type + "\", " + "target: \"" + this.target + "\"}";
            }
        }

        /**
         * The Builder class for creating a Choice object.
         */
        public static final class Builder
        {
            @NonNull
            private final String value;

            @NonNull
            private final String label;

            private boolean selected;

            @Nullable
            private String icon;

            @Nullable
            private Action action;

            /**
             * value and label are fixed here. selected defaults to false, and icon and action
             * default to null.
             */
            public Builder(@NonNull String pValue, @NonNull String pLabel)
            {
                this.value = pValue;
                this.label = pLabel;
            }

            /**
             * Indicates whether the choice is selected by default (initial state).
             */
            public Builder setSelected(boolean pSelected)
            {
                this.selected = pSelected;
                return this;
            }

            /**
             * Choice icon.
             */
            public Builder setIcon(@Nullable String pIcon)
            {
                this.icon = pIcon;
                return this;
            }

            /**
             * Choice action.
             */
            public Builder setAction(@Nullable Action pAction)
            {
                this.action = pAction;
                return this;
            }

            public Choice build()
            {
                return new Choice(this);
            }
        }
    }

    /**
     * The builder class to create a valid instance of the {@code PickerContent}
     */
    public static final class Builder
    {
        @NonNull
        private final String id;

        @NonNull
        private final String text;

        @NonNull
        private final List<Choice> choices;

        private boolean required;

        /**
         * Creates a new Picker builder using the mandatory info about a picker
         *
         * @param pId        the unique identifier of the picker
         * @param pText      the picker label
         * @param pChoices   a picker choices to allow people to choose from
         */
        public Builder(@NonNull String pId, @NonNull String pText, @NonNull List<Choice> pChoices)
        {
            // Stored by reference. Choices added to the caller's list after build() also appear in
            // the built picker.
            this.id = pId;
            this.text = pText;
            this.choices = pChoices;
        }

        /**
         * Set if the picker should be required before the requester continue
         */
        public Builder setRequired(boolean pRequired)
        {
            this.required = pRequired;
            return this;
        }

        public PickerContent build()
        {
            // Each call makes a new PickerContent, but all of them share the builder's choices
            // list.
            return new PickerContent(this);
        }
    }
}
