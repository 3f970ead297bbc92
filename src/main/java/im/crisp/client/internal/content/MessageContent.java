package im.crisp.client.internal.content;

/**
 * Base of the contents a chat message holds, one class per message type (see
 * ChatMessage.MessageType): TextContent here, the others the public contents (through Content).
 * Gson reads each from the "content" object of the server's message
 * JSON; a text message's content is a plain string instead.
 */
public abstract class MessageContent {
}
