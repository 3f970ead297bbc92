/*
 * Describes an animated image message as a URL plus a media type string. The gif factory fixes the
 * type to "image/gif", while the public constructor accepts any type string.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * This type of message contains an animated image content.
 */
public final class AnimationContent extends Content
{
    @SerializedName(value = "url")
    @NonNull
    private final String url;

    @SerializedName(value = "type")
    @NonNull
    private final String type;

    public static AnimationContent gif(@NonNull String url)
    {
        // For example, gif("u") yields type "image/gif" and url "u".
        return new AnimationContent(url, "image/gif");
    }

    public AnimationContent(@NonNull String pUrl, @NonNull String pType)
    {
        this.type = pType;
        this.url = pUrl;
    }

    /**
     * Animation type.
     */
    @NonNull
    public String getType()
    {
        return this.type;
    }

    /**
     * Animation URL.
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
        // With url "u" and type "image/gif" this gives [<ANIMATION>, {type: "image/gif", url:
        // "u"}], where the first part is the string form of Message.Type.ANIMATION.
        return "[" + Message.Type.ANIMATION + ", {" + "type: \"" + this.type + "\", url: \"" + this.url + "\"}]";
    }
}
