/*
 * Describes a file attachment message as a name, URL and type string, each fixed at construction
 * and mapped to the JSON keys name, url and type.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * This type of message contains a file content.
 */
public final class FileContent extends Content
{
    @SerializedName(value = "name")
    @NonNull
    private final String name;

    @SerializedName(value = "url")
    @NonNull
    private final String url;

    @SerializedName(value = "type")
    @NonNull
    private final String type;

    /**
     * Parameter order is name, url, type. Swapping the two URL-like strings would not be caught,
     * since all three are plain strings.
     */
    public FileContent(@NonNull String pName, @NonNull String pUrl, @NonNull String pType)
    {
        this.name = pName;
        this.url = pUrl;
        this.type = pType;
    }

    /**
     * File name.
     */
    @NonNull
    public String getName()
    {
        return this.name;
    }

    /**
     * File URL.
     */
    @NonNull
    public String getURL()
    {
        return this.url;
    }

    /**
     * File type.
     */
    @NonNull
    public String getType()
    {
        return this.type;
    }

    @Override
    @NonNull
    public String toString()
    {
        // With name "a.pdf", url "u" and type "t" this gives [<FILE>, {name: "a.pdf", url: "u",
        // type: "t"}].
        return "[" + Message.Type.FILE + ", {" + "name: \"" + this.name + "\", " +
                "url: \"" + this.url + "\", " + "type: \"" + this.type + "\"}]";
    }
}
