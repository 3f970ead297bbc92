/*
 * Wraps plain message text as a content object. The single text field has no @SerializedName key,
 * unlike the other content classes.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * This type of message contains a text content.
 */
public final class TextContent extends Content
{
    @NonNull
    private final String text;

    public TextContent(@NonNull String pText)
    {
        this.text = pText;
    }

    /**
     * Text message.
     */
    @NonNull
    public String getText()
    {
        return this.text;
    }

    @Override
    @NonNull
    public String toString()
    {
        // For text hi this gives [<TEXT>, "hi"], where the first part is the string form of
        // Message.Type.TEXT.
        return "[" + Message.Type.TEXT + ", \"" + this.text + "\"]";
    }
}
