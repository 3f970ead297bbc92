package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Content of a field message: {id, text, explain, value, required}. Filling it in sets the value,
 * then the message is stored and sent again with this content.
 */
public final class FieldContent extends MessageContent {

    // Fields

    @NonNull
    @SerializedName("id")
    private String id;

    @NonNull
    @SerializedName("text")
    private String text;

    @NonNull
    @SerializedName("explain")
    private String explain;

    @Nullable
    @SerializedName("value")
    private String value;

    @SerializedName("required")
    private boolean required;

    // Constructor

    private FieldContent() {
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
    public String getExplain() {
        return explain;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }
}
