package im.crisp.client.internal.base;

/**
 * Base of the outbound events: the state holder emits each one under getName() with
 * toJsonObject() as its payload.
 */
public abstract class SocketEvent extends BaseEvent {
}
