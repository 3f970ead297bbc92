/*
 * Describes a carousel message: a text plus a list of Target cards. Each Target has a title, a
 * description, a list of link Actions and an optional image. Targets are created through
 * Target.Builder, which takes the three required values in its constructor and the image through
 * setImage. The toString methods nest, so printing the content prints every target and every
 * action inside it.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * This type of message contains a carousel content.
 */
public final class CarouselContent extends Content
{
    @SerializedName(value = "text")
    @NonNull
    private final String text;

    /**
     * Order of the list is the order the targets are kept and printed in.
     */
    @SerializedName(value = "targets")
    @NonNull
    private final List<Target> targets;

    public CarouselContent(@NonNull String pText, @NonNull List<Target> pTargets)
    {
        this.text = pText;
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through getTargets.
        this.targets = pTargets;
    }

    /**
     * Message text.
     */
    @NonNull
    public String getText()
    {
        return this.text;
    }

    /**
     * List of carousel targets to click on. Each carousel target can display actions.
     */
    @NonNull
    public List<Target> getTargets()
    {
        return this.targets;
    }

    @Override
    @NonNull
    public String toString()
    {
        // Targets are printed through List.toString, which calls each Target.toString. Two targets
        // give targets: [{...}, {...}].
        return "[" + Message.Type.CAROUSEL + ", {" + "text: \"" + this.text + "\", " +
                "targets: " + this.targets + "}]";
    }

    public static final class Target
    {
        @SerializedName(value = "title")
        @NonNull
        private final String title;

        @SerializedName(value = "description")
        @NonNull
        private final String description;

        @SerializedName(value = "actions")
        @NonNull
        private final List<Action> actions;

        @SerializedName(value = "image")
        @Nullable
        private final String image;

        /**
         * Private, so outside code creates a Target only through Builder.build, which passes the
         * builder's values.
         */
        private Target(@NonNull Builder builder)
        {
            this.title = builder.title;
            this.description = builder.description;
            // Like the carousel's target list, the actions list is kept by reference.
            this.actions = builder.actions;
            this.image = builder.image;
        }

        /**
         * Target title.
         */
        @NonNull
        public String getTitle()
        {
            return this.title;
        }

        /**
         * Target description.
         */
        @NonNull
        public String getDescription()
        {
            return this.description;
        }

        /**
         * List of actions.
         */
        @NonNull
        public List<Action> getActions()
        {
            return this.actions;
        }

        /**
         * The image URL of the target.
         */
        @Nullable
        public String getImage()
        {
            return this.image;
        }

        @Override
        @NonNull
        public String toString()
        {
            // Image is added only when not null. With title "A", description "B", no actions and
            // no image this gives {title: "A", description: "B", actions: []}.
            return "{" + "title: \"" + this.title + "\", " +
                    "description: \"" + this.description + "\", " + "actions: " + this.actions +
                    (this.image != null ? ", " + "image: \"" + this.image + "\"" : "") + "}";
        }

        public static final class Action
        {
            @SerializedName(value = "label")
            @NonNull
            private final String label;

            @SerializedName(value = "url")
            @NonNull
            private final String url;

            /**
             * Pairs a button label with the URL it opens; no null checks run.
             */
            public Action(@NonNull String pLabel, @NonNull String pUrl)
            {
                this.label = pLabel;
                this.url = pUrl;
            }

            /**
             * Action's label.
             */
            @NonNull
            public String getLabel()
            {
                return this.label;
            }

            /**
             * The URL of the action.
             */
            @NonNull
            public String getUrl()
            {
                return this.url;
            }

            @Override
            @NonNull
            public String toString()
            {
                // With label "Go" and url "u" this gives {label: "Go", url: "u"}.
                return "{" + "label: \"" + this.label + "\", " + "url: \"" + this.url + "\"}";
            }
        }

        /**
         * The Builder class for creating a Target object.
         */
        public static final class Builder
        {
            /**
             * Title, description and actions are final and set only by the constructor, so a
             * builder cannot exist without them.
             */
            @NonNull
            private final String title;

            @NonNull
            private final String description;

            @NonNull
            private final List<Action> actions;

            /**
             * Stays null unless setImage is called, which leaves the image out of toString.
             */
            @Nullable
            private String image;

            public Builder(@NonNull String pTitle, @NonNull String pDescription,
                           @NonNull List<Action> pActions)
            {
                this.title = pTitle;
                this.description = pDescription;
                this.actions = pActions;
            }

            /**
             * The image URL of the target.
             */
            public Builder setImage(@Nullable String pImage)
            {
                this.image = pImage;
                return this;
            }

            public Target build()
            {
                // Reads the builder's fields at this moment; the same builder can be changed and
                // built again.
                return new Target(this);
            }
        }
    }
}
