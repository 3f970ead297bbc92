package im.crisp.client.external.data.message.content;

import im.crisp.client.internal.content.MessageContent;

/**
 * Base of a message's content: one subclass per {@link im.crisp.client.external.data.message.Message.Type}.
 */
public abstract class Content extends MessageContent
{
}
