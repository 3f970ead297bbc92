/*
 * Builds the socket event that syncs local storage with either a list of chat messages or a
 * session state. The three static factories pick the SyncType and pass the payload to the private
 * constructor. That constructor also derives a request id from the type.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.support.ClientUtils;

import java.util.Collections;
import java.util.List;

public final class StorageSyncUpdate extends SocketEvent {

    public static final String EVENT = "storage:sync:update";

    public static final String DATA_KEY = "data";
    public static final String TYPE_KEY = "type";

    public enum SyncType {
        @SerializedName(value = "message")
        MESSAGE("message"),
        @SerializedName(value = "state")
        STATE("state");
        private final String value;

        SyncType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @SerializedName(value = TYPE_KEY)
    private SyncType type;

    @SerializedName(value = "ray")
    private final String ray;

    /**
     * Declared as Object because it holds a List<ChatMessage> for MESSAGE and a SessionState for
     * STATE. Gson serializes it by its runtime type.
     */
    @SerializedName(value = DATA_KEY)
    private final Object data;

    private StorageSyncUpdate(@NonNull SyncType type, @NonNull Object data) {
        eventName = EVENT;
        this.type = type;
        this.ray = ClientUtils.buildRequestId(type);
        this.data = data;
    }

    public static StorageSyncUpdate forMessage(@NonNull ChatMessage message) {
        // A single message is wrapped in a one-element list, so single and batch syncs send the
        // same list shape.
        return forMessages(Collections.singletonList(message));
    }

    public static StorageSyncUpdate forMessages(@NonNull List<ChatMessage> messages) {
        return new StorageSyncUpdate(SyncType.MESSAGE, messages);
    }

    public static StorageSyncUpdate forState(@NonNull SessionState state) {
        return new StorageSyncUpdate(SyncType.STATE, state);
    }

    public final SyncType getType() {
        return type;
    }
}
