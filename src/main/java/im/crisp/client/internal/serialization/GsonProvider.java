package im.crisp.client.internal.serialization;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.event.MessageUpdatedEvent;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Centralized configuration for Gson JSON serialization/deserialization.
 * Provides shared instances of Gson with custom configurations:
 *
 * 1. Standard Gson - Excludes fields marked as transient or static
 * 2. Verbose Gson - Excludes only static fields
 * 3. Pretty Gson - Formatted output while excluding transient/static fields
 */
public final class GsonProvider {

    /**
     * One builder is shared by all three instances below. In Gson, later registrations are
     * consulted first, so ChatMessageExtrasFactory wraps the ChatMessage adapter registered above
     * it through getDelegateAdapter.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(
                    ChatMessage.class,
                    new ChatMessageAdapter()
            )
            .registerTypeAdapter(
                    Date.class,
                    new DateAdapter()
            )
            .registerTypeAdapter(
                    SessionState.Intent.Game.class,
                    new GameAdapter()
            )
            .registerTypeAdapter(
                    SessionState.Intent.Feedback.class,
                    new FeedbackAdapter()
            )
            .registerTypeAdapter(
                    SessionState.Intent.Identity.class,
                    new IdentityAdapter()
            )
            .registerTypeAdapter(
                    MessageReceivedEvent.class,
                    new ReceivedMessageDeserializer()
            )
            .registerTypeAdapter(
                    MessageSentEvent.class,
                    new SentMessageDeserializer()
            )
            .registerTypeAdapter(
                    MessageUpdatedEvent.class,
                    new MessageUpdatedDeserializer()
            )
            .registerTypeAdapter(
                    ChatMessage.MessageOrigin.class,
                    new MessageOriginAdapter()
            )
            .registerTypeAdapter(
                    Message.Origin.class,
                    new ExternalMessageOriginAdapter()
            )
            .registerTypeAdapter(
                    Participant.class,
                    new UserDeserializer()
            )
            .registerTypeAdapter(
                    Uri.class,
                    new UriAdapter()
            )
            .registerTypeAdapterFactory(new TextContentSerializer())
            .registerTypeAdapterFactory(new ChatMessageExtrasFactory())
            .registerTypeAdapterFactory(new SettingsSerializer());

    /**
     * Standard Gson instance that excludes fields marked as transient or static.
     */
    private static final Gson gson = gsonBuilder
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .create();

    /**
     * Gson instance that excludes only static fields.
     */
    private static final Gson gsonWithTransient = gsonBuilder
            .excludeFieldsWithModifiers(Modifier.STATIC)
            .create();

    /**
     * Gson instance with pretty printing enabled.
     * Excludes static and transient fields while formatting JSON output for better readability.
     */
    private static final Gson prettyGson = gsonBuilder
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .setPrettyPrinting()
            .create();

    /**
     * Returns the standard Gson instance configured to exclude:
     * - Fields marked as transient
     * - Fields marked as static
     *
     * @return configured Gson instance
     */
    public static Gson getGson() {
        // Transient fields are left out here, so anything written with this instance loses them.
        return gson;
    }

    /**
     * Returns the Gson instance that excludes only static fields.
     *
     * @return configured Gson instance
     */
    public static Gson getGsonWithTransient() {
        // Transient fields are serialized again here. excludeFieldsWithModifiers replaces the
        // builder's earlier modifier set rather than adding to it, and gson was already created,
        // so it is unaffected.
        return gsonWithTransient;
    }

    /**
     * Returns a Gson instance with pretty printing enabled.
     * Excludes transient and static fields while formatting JSON output.
     *
     * @return configured pretty-printing Gson instance
     */
    public static Gson getPrettyGson() {
        // Must stay the last instance built from the shared builder. setPrettyPrinting stays on
        // the builder, so any instance created after it would also be pretty-printed.
        return prettyGson;
    }

}
