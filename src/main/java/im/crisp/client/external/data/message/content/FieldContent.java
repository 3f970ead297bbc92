package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * This type of message contains a field content.
 */
public final class FieldContent extends Content
{
    @SerializedName(value = "id")
    @NonNull
    private final String id;

    @SerializedName(value = "text")
    @NonNull
    private final String text;

    @SerializedName(value = "explain")
    @NonNull
    private final String explain;

    /**
     * The only non-final field. The answer can be filled in after construction through setValue,
     * while id, text, explain and required stay fixed.
     */
    @SerializedName(value = "value")
    @Nullable
    private String value;

    /**
     * False unless setRequired(true) was called on the builder.
     */
    @SerializedName(value = "required")
    private final boolean required;

    /**
     * Private, so a FieldContent is made through Builder or by deserialization.
     */
    private FieldContent(@NonNull Builder builder)
    {
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;
    }

    /**
     * Field identifier.
     */
    @NonNull
    public String getId()
    {
        return this.id;
    }

    /**
     * Field label.
     */
    @NonNull
    public String getText()
    {
        return this.text;
    }

    /**
     * Field explanation.
     */
    @NonNull
    public String getExplain()
    {
        return this.explain;
    }

    /**
     * Field value.
     */
    @Nullable
    public String getValue()
    {
        return this.value;
    }

    /**
     * Set field value.
     */
    public void setValue(@Nullable String pValue)
    {
        this.value = pValue;
    }

    /**
     * Whether the field must be filled by the requester.
     */
    public boolean isRequired()
    {
        return this.required;
    }

    @Override
    @NonNull
    public String toString()
    {
        // The value segment opens with the quote that closes explain. The shared "\", " piece then
        // closes the quote of whichever came last. With value null: explain: "e", required: false.
        // With value "v": explain: "e", value: "v", required: false.
        return "[" + Message.Type.FIELD + ", {" + "id: \"" + this.id + "\", " + "text: \"" + this.text +
                "\", explain: \"" + this.explain +
                (this.value != null ? "\", value: \"" + this.value : "") + "\", " +
                "required: " + this.required + "}]";
    }

    /**
     * The builder class to create a valid instance of the {@code FieldContent}
     */
    public static final class Builder
    {
        @NonNull
        private final String id;

        @NonNull
        private final String text;

        @NonNull
        private final String explain;

        @Nullable
        private String value;

        /**
         * A primitive, so it is false until setRequired is called.
         */
        private boolean required;

        /**
         * Creates a new Field builder using the mandatory info about a field
         *
         * @param pId        the unique identifier of the field
         * @param pText      the field label
         * @param pExplain   the phrase to explain how the requester should fill in the field
         */
        public Builder(@NonNull String pId, @NonNull String pText, @NonNull String pExplain)
        {
            this.id = pId;
            this.text = pText;
            this.explain = pExplain;
        }

        /**
         * Set Field value, if the requester already have an answer to this field
         */
        public Builder setValue(@Nullable String pValue)
        {
            this.value = pValue;
            return this;
        }

        /**
         * Set if the field should be required before the requester continue
         */
        public Builder setRequired(boolean pRequired)
        {
            this.required = pRequired;
            return this;
        }

        /**
         * Each call makes a new FieldContent. Later setValue calls on that instance do not touch
         * the builder.
         */
        public FieldContent build()
        {
            return new FieldContent(this);
        }
    }
}
