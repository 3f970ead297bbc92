package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.support.ClientUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MessageSend extends SocketEvent {

    public static final String EVENT = "message:send";

    private static final String SIGNING_SECRET = "YOUR_SIGNING_SECRET";
    private static final String APP_ID = "crisp-sdk-android";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    @SerializedName(value = "origin")
    private final ChatMessage.MessageOrigin origin;

    @SerializedName(value = "fingerprint")
    private final long fingerprint;

    @SerializedName(value = "signature")
    private final String signature;

    @SerializedName(value = "timestamp")
    private final Date timestamp;

    @SerializedName(value = "type")
    private final ChatMessage.MessageType type;

    @SerializedName(value = "content")
    private final MessageContent content;

    /**
     * type comes from CLASS_TO_TYPE, so the content's class must be a key there; sign calls
     * type.getKey() and would throw on null.
     */
    private MessageSend(ChatMessage.MessageOrigin origin, MessageContent content, String sessionId) {
        this.eventName = EVENT;
        this.origin = origin;
        this.content = content;
        this.type = ChatMessage.MessageType.CLASS_TO_TYPE.get(content.getClass());
        Date date = new Date();
        this.timestamp = date;
        // Timestamp and fingerprint are both derived from the same Date.
        this.fingerprint = ClientUtils.generateId(date);
        // Must stay last: sign reads this.fingerprint and this.type.
        this.signature = sign(sessionId);
    }

    public static MessageSend of(MessageContent content, String sessionId) {
        return new MessageSend(new ChatMessage.MessageOrigin(ChatMessage.MessageOrigin.MessageOriginType.CHAT), content, sessionId);
    }

    /**
     * Build a new MessageSend event using the given message.
     *
     * @param message Message to be signed.
     * @param sessionId A String representing the session ID.
     */
    private MessageSend(ChatMessage message, String sessionId) {
        this.eventName = EVENT;
        this.origin = message.getOrigin();
        this.content = message.getContent();
        this.type = message.getType();
        this.timestamp = message.getTimestamp();
        this.fingerprint = message.getFingerprint();
        // Keeps the stored fingerprint and type, so re-sending a message under the same session
        // gives the same signature.
        this.signature = sign(sessionId);
    }

    /**
     * Build a new MessageSend event using the given message.
     *
     * @param message Message to be signed.
     * @param sessionId A String representing the session ID.
     * @return A MessageSend object.
     */
    public static MessageSend fromMessage(ChatMessage message, String sessionId) {
        return new MessageSend(message, sessionId);
    }

    /**
     * Sign a message with an HmacSHA256 signature.
     *
     * @param sessionId A String representing the session ID
     * @return The hex-encoded signature, prefixed with the SDK identifier.
     */
    private String sign(String sessionId) {
        // The signed text has the form "[session|fingerprint|typeKey]"; any change to this layout
        // changes every signature.
        String h = "[" + sessionId + "|" + this.fingerprint + "|" + this.type.getKey() + "]";

        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec secretKey = new SecretKeySpec(SIGNING_SECRET.getBytes(), HMAC_ALGORITHM);
            mac.init(secretKey);
            byte[] signatureBytes = mac.doFinal(h.getBytes());
            h = toHex(signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Crisp.logError("Crisp", e);
        }
        // On success the result is "crisp-sdk-android:" followed by 64 hex characters, since
        // HmacSHA256 yields 32 bytes.
        return APP_ID + ":" + h;
    }

    /**
     * Transform byte[] to HexString
     * @param bytes The byte array to transform.
     * @return String representing the byte array in hex.
     */
    private static String toHex(byte[] bytes) {
        // Two lowercase hex characters per byte, high nibble first: byte 0x0A becomes "0a".
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Without the mask a negative byte such as -1 shifts to 0x0FFFFFFF and overruns the
            // table. Masked it is 255 and prints as "ff".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public final MessageContent getContent() {
        return this.content;
    }

    public final ChatMessage.MessageType getType() {
        return this.type;
    }
}
