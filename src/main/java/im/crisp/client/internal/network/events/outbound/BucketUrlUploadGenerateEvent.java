/*
 * Outbound socket event asking for upload URLs for one file. The public constructor sets a
 * generated id and the file's name, type and size. Gson writes from, id and file, while the
 * transient uri stays in memory, so the reply can be matched by id before the local file is
 * uploaded.
 */
package im.crisp.client.internal.network.events.outbound;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.support.ClientUtils;

import java.util.Date;

/**
 * Asks the server for the URLs to upload a file to. The answer, GeneratedUpload, carries the same
 * id.
 */
public final class BucketUrlUploadGenerateEvent extends SocketEvent {

    /**
     * Every instance gets this name from the private constructor, including those Gson builds.
     */
    public static final String EVENT = "bucket:url:upload:generate";

    private static final class UploadFile {
        @SerializedName(value = "name")
        private final String name;
        @SerializedName(value = "type")
        private final String type;
        @SerializedName(value = "size")
        private final long size;

        private UploadFile(@NonNull String name, @NonNull String type, long size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /**
     * Always the constant visitor: it is final with an initializer, so every request sends it.
     */
    @SerializedName(value = "from")
    private final String from = "visitor";

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "file")
    private UploadFile file;

    /**
     * The local file to upload once the URLs come back. Transient: kept with the stored request,
     * never sent.
     */
    @SerializedName(value = "uri")
    private transient Uri uri;

    private BucketUrlUploadGenerateEvent() {
        // Gson builds stored requests through this constructor, so they keep their name.
        this.eventName = EVENT;
    }

    public BucketUrlUploadGenerateEvent(@Nullable Uri uri, @NonNull String name, @NonNull String type, long size) {
        this();
        // The id is derived from the current time through ClientUtils.generateId and is sent as a
        // string.
        this.id = String.valueOf(ClientUtils.generateId(new Date()));
        this.file = new UploadFile(name, type, size);
        // A null uri is accepted, and getUri then returns null.
        this.uri = uri;
    }

    // Methods: Getters

    @NonNull
    public String getId() {
        return this.id;
    }

    @Nullable
    public Uri getUri() {
        return this.uri;
    }

    @NonNull
    public String getFileName() {
        return this.file.name;
    }

    @NonNull
    public String getFileType() {
        return this.file.type;
    }

    /**
     * In bytes; -1 when unknown.
     */
    public long getFileSize() {
        return this.file.size;
    }
}
