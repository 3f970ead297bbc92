/*
 * Holds an upload-URL event decoded from JSON: an id, a size limit under "policy", and a resource
 * URL and a signed URL under "url". Its getters reach into the nested objects and return 0 or null
 * when a nested object is absent, so callers can test hasSignedUrl before using the URLs.
 * Construction is private and sets the event name, so instances come from deserialization.
 */
package im.crisp.client.internal.event;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

import java.net.URL;

public class GeneratedUpload extends BaseEvent {

    public static final String UPLOAD_EVENT_NAME = "bucket:url:upload:generated";

    // Upload policy
    private static final class UploadPolicy {
        @SerializedName("size_limit")
        private int sizeLimit;
    }

    // Upload URLs
    private static final class UploadUrls {
        @SerializedName("resource")
        private URL resourceUrl;

        @SerializedName("signed")
        private URL signedUrl;
    }

    // Fields

    @SerializedName("from")
    private String sender;

    @SerializedName("id")
    private String id;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("type")
    private String type;

    @SerializedName("policy")
    private UploadPolicy policy;

    @SerializedName("url")
    private UploadUrls url;

    // Constructor
    private GeneratedUpload() {
        this.eventName = GeneratedUpload.UPLOAD_EVENT_NAME;
    }

    // Methods: Getters

    public final String getId() {
        return this.id;
    }

    // Upload limit
    public final int getSizeLimit() {
        // Returns 0 when the payload had no "policy" object, which callers cannot tell apart from
        // a limit of zero.
        int size = 0;

        if (this.policy != null) {
            size = this.policy.sizeLimit;
        }

        return size;
    }

    // Resource URL
    @Nullable
    public final URL getResourceUrl() {
        // Null if the "url" object is missing, or if it is present but lacks "resource".
        URL resourceUrl = null;

        if (this.url != null) {
            resourceUrl = this.url.resourceUrl;
        }

        return resourceUrl;
    }

    // Signed URL
    @Nullable
    public final URL getSignedUrl() {
        // Null if the "url" object is missing, or if it is present but lacks "signed".
        URL signedUrl = null;

        if (this.url != null) {
            signedUrl = this.url.signedUrl;
        }

        return signedUrl;
    }

    // Check if signed URL is set
    public final boolean hasSignedUrl() {
        // Goes through getSignedUrl, so a missing "url" object also yields false.
        return this.getSignedUrl() != null;
    }

}
