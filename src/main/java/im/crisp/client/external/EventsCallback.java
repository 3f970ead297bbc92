package im.crisp.client.external;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

import java.util.Map;

/**
 * Callbacks for chatbox events.
 * <p>
 * Use callbacks to specify the operations in response to the events.
 */
public interface EventsCallback {
    /**
     * @param sessionId : String Session ID
     */
    void onSessionLoaded(@NonNull String sessionId);

    /**
     * These two callbacks carry no data. Anything tracking open state must handle both.
     */
    void onChatOpened();

    void onChatClosed();

    /**
     * @param message : Message Object
     */
    void onMessageSent(@NonNull Message message);

    /**
     * @param message : Message Object
     */
    void onMessageReceived(@NonNull Message message);

    /**
     * Receives the notification's session data as string keys mapped to string values.
     */
    void onNotificationReceived(@NonNull Map<String, String> sessionData);
}
