package im.crisp.client.internal.model;

/**
 * The website's reply times ("response_metrics" of 'session:joined'). The SDK reads none of them.
 */
public final class ResponseMetrics {
}
