package im.crisp.client.internal.model;

/**
 * The session's context ("context" of 'session:joined'). The SDK reads none of it.
 */
public final class SessionContext {
}
