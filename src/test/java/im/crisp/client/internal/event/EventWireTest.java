/*
 * Each test builds an event directly or from JSON and checks it through its accessors or its
 * serialized text. The routing test creates the database singleton first, registers a proxy
 * listener on the shared bus, dispatches a parsed event and reads what the listener recorded. The
 * listener is removed at the end because the bus outlives the test.
 */
package im.crisp.client.internal.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.events.MessageCompose;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The socket wire form of the events: an outbound event's name and JSON, and an inbound event
 * parsed from JSON by its class and routed by name to the bus listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class EventWireTest {

    @Test
    public void outboundTypingStateCarriesNameAndFields() throws Exception {
        MessageCompose event = new MessageCompose("Hel", MessageCompose.Action.START);

        // JSONObject accessors throw the checked JSONException, hence the throws clause on the
        // test.
        JSONObject json = event.toJsonObject();

        assertEquals("message:compose:send", event.getName());
        // Action START is written as the lowercase "start" in the type field, and the typed text
        // travels as excerpt.
        assertEquals("start", json.getString("type"));
        assertEquals("Hel", json.getString("excerpt"));
        // The name travels as the socket event name, not inside the payload.
        assertFalse(json.has("eventName"));
    }

    @Test
    public void segmentsAppendToASessionJoinedWithoutAny() {
        // A session parsed with no segments member, so setSegments starts from a session that has
        // none.
        SessionJoinedEvent session = GsonProvider.getGson().fromJson("{\"session_id\":\"s\"}", SessionJoinedEvent.class);
        session.setSegments(new ArrayList<>(Collections.singletonList("vip")), false);
        // The serialized session must then hold exactly the one segment as a JSON array.
        assertTrue(GsonProvider.getGson().toJson(session).contains("\"segments\":[\"vip\"]"));
    }

    @Test
    public void inboundAnimationListIsRoutedToListener() throws Exception {
        ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Query and page sit under list, and each result carries url, type and the size fields.
        JSONObject payload = new JSONObject("{\"list\":{\"query\":\"cat\",\"page\":1},"
                + "\"results\":[{\"url\":\"https://media.example/cat.gif\",\"type\":\"image/gif\","
                + "\"width\":200,\"height\":150}]}");
        final AtomicReference<MediaAnimationListedEvent> received = new AtomicReference<>();
        // A dynamic proxy implements the listener without writing every callback: only
        // onMediaAnimations records its argument, and every other method returns null, which works
        // only for methods returning void or an object type.
        EventBus.Listener listener = (EventBus.Listener) Proxy.newProxyInstance(
                EventBus.Listener.class.getClassLoader(),
                new Class<?>[]{EventBus.Listener.class},
                (proxy, method, args) -> {
                    // equals and hashCode go to identity so the bus can find this listener again
                    // in removeListener; returning null for them would fail when unboxed to
                    // boolean or int.
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "onMediaAnimations":
                            received.set((MediaAnimationListedEvent) args[0]);
                            return null;
                        default:
                            return null;
                    }
                });
        EventBus.getInstance().addListener(listener);

        // fromJson builds the event from the payload by the given class; dispatchEvent then routes
        // it to the listener method for that event.
        BaseEvent event = BaseEvent.fromJson(payload, MediaAnimationListedEvent.class);
        EventBus.getInstance().dispatchEvent(event, false);

        // Read straight after dispatch with no wait, so this relies on delivery having completed
        // inside dispatchEvent.
        MediaAnimationListedEvent listed = received.get();
        assertNotNull(listed);
        assertEquals("cat", listed.getQuery());
        assertEquals("https://media.example/cat.gif", listed.getResults().get(0).getUrl());
        assertEquals("image/gif", listed.getResults().get(0).getType());
        // Removed so the proxy receives no events in later tests that share the bus.
        EventBus.getInstance().removeListener(listener);
    }
}
