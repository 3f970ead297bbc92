/*
 * Describes audio message content as a URL, a media type string and an int duration, all fixed at
 * construction and mapped to the JSON keys duration, url and type.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * This type of message contains an audio / voice content.
 */
public final class AudioContent extends Content
{
    /**
     * Being a primitive int, the duration is 0 when no value is given rather than null.
     */
    @SerializedName(value = "duration")
    private final int duration;

    @SerializedName(value = "url")
    @NonNull
    private final String url;

    @SerializedName(value = "type")
    @NonNull
    private final String type;

    public AudioContent(@NonNull String pUrl, @NonNull String pType, int pDuration)
    {
        this.type = pType;
        this.url = pUrl;
        this.duration = pDuration;
    }

    /**
     * Audio duration.
     */
    public int getDuration()
    {
        return this.duration;
    }

    /**
     * Audio type.
     */
    @NonNull
    public String getType()
    {
        return this.type;
    }

    /**
     * Audio URL.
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
        // Duration is printed unquoted, e.g. [<AUDIO>, {type: "t", url: "u", duration: 12}].
        return "[" + Message.Type.AUDIO + ", {" + "type: \"" + this.type + "\", " +
                "url: \"" + this.url + "\", " + "duration: " + this.duration + "}]";
    }
}
