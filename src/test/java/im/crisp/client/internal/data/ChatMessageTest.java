/*
 * Checks how chat messages move between the server's JSON and the client. Every content type is
 * parsed by the shared Gson instance and written back unchanged, an unknown type gives null plus
 * an error log, and a parsed message converts to the public Message form. messageJson builds one
 * full server message around a type-and-content fragment from CONTENTS, so each test varies only
 * type, content and origin. The game message test stores the website id, the session and then the
 * settings before each createGame call, since what createGame returns changes with the stored
 * settings.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.support.ClientUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * Author object embedded in every message; toMessageGivesThePublicForm reads its nickname back
     * through getUser.
     */
    private static final String USER = "\"user\":{\"user_id\":\"op1\",\"nickname\":\"Ann\",\"type\":\"participant\",\"avatar\":\"https://a.test/ann.png\"}";

    /**
     * Each entry is the text between the opening brace and the first shared field, so it must hold
     * complete JSON members with no trailing comma. Index 1 is the file message reused by
     * toMessageGivesThePublicForm.
     */
    private static final String[] CONTENTS = {
            "\"type\":\"text\",\"content\":\"**Hello**\"",
            "\"type\":\"file\",\"content\":{\"name\":\"a.pdf\",\"url\":\"https://f.test/a.pdf\",\"type\":\"application/pdf\"}",
            "\"type\":\"animation\",\"content\":{\"url\":\"https://f.test/a.gif\",\"type\":\"image/gif\"}",
            "\"type\":\"audio\",\"content\":{\"url\":\"https://f.test/a.ogg\",\"type\":\"audio/ogg\",\"duration\":12}",
            "\"type\":\"picker\",\"content\":{\"id\":\"p\",\"text\":\"Pick\",\"choices\":[{\"value\":\"a\",\"label\":\"A\",\"selected\":false,\"action\":{\"type\":\"link\",\"target\":\"https://l.test\"}}],\"required\":true}",
            "\"type\":\"field\",\"content\":{\"id\":\"f\",\"text\":\"Name\",\"explain\":\"Your name\",\"value\":\"Bob\",\"required\":false}",
            "\"type\":\"carousel\",\"content\":{\"text\":\"Cards\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"actions\":[{\"label\":\"Go\",\"url\":\"https://g.test\"}],\"image\":\"https://i.test/1.png\"}]}",
    };

    /**
     * Member order here does not matter for the round trip, since that test compares parsed JSON
     * trees and a JsonObject compares its members as a map.
     */
    private static String messageJson(@NonNull String typeAndContent, @NonNull String origin) {
        // The fingerprint 160673238730424 is above the int maximum of 2147483647, so it must be
        // held as a long; the public-form test asserts it with an L literal.
        return "{" + typeAndContent + ",\"fingerprint\":160673238730424,\"from\":\"operator\","
                + "\"is_me\":false,\"origin\":\"" + origin + "\",\"timestamp\":1606732387304,"
                + "\"read\":true," + USER + ",\"removed\":false,\"automated\":false,"
                + "\"preview\":[{\"url\":\"https://p.test\",\"website\":\"p.test\",\"title\":\"P\"}]}";
    }

    @Test
    public void eachTypeIsReadFromServerJsonAndWrittenBack() {
        final Gson gson = GsonProvider.getGson();
        for (String content : CONTENTS) {
            // The triggers URN origin makes the round trip also cover an origin that is not a
            // plain keyword such as chat or email.
            final String json = messageJson(content, "urn:crisp.im:triggers:0");
            final ChatMessage message = gson.fromJson(json, ChatMessage.class);
            assertNotNull(content, message);
            // Comparing trees rather than strings ignores whitespace and member order, while a
            // field that is dropped, renamed or written in another form still fails. The fragment
            // is the assertion message, so a failure names the type.
            assertEquals(content, JsonParser.parseString(json), gson.toJsonTree(message));
        }
    }

    @Test
    public void unknownTypeIsDroppedWithItsLog() {
        final List<String> logs = new ArrayList<>();
        // Each log line is recorded as its level followed by its message, so one contains check
        // can match level and text together.
        Crisp.addLogger(new Logger() {
            @Override
            public void log(@NonNull Level level, @Nullable String tag, @NonNull String msg) {
                logs.add(level + " " + msg);
            }

            @Override
            public void log(@Nullable String tag, @NonNull Throwable throwable) {
            }
        });
        final String json = messageJson("\"type\":\"hologram\",\"content\":{}", "chat");

        // An unknown type makes parsing yield null rather than throw, so code reading messages
        // must allow for a null result.
        assertNull(GsonProvider.getGson().fromJson(json, ChatMessage.class));
        // The list's own text is the failure message, showing what was logged when the expected
        // line is absent.
        assertTrue(logs.toString(), logs.toString().contains("ERROR ChatMessage: type field - expected one of"));
    }

    @Test
    public void toMessageGivesThePublicForm() {
        // File content with origin email, so every public field checked below comes from a
        // distinct part of the JSON.
        final ChatMessage chatMessage = GsonProvider.getGson().fromJson(messageJson(CONTENTS[1], "email"), ChatMessage.class);

        final Message message = chatMessage.toMessage();

        assertEquals(Message.Type.FILE, message.getType());
        assertEquals(Message.Origin.EMAIL, message.getOrigin());
        assertEquals(Message.From.OPERATOR, message.getFrom());
        assertEquals(160673238730424L, message.getFingerprint());
        assertEquals("https://f.test/a.pdf", ((FileContent) message.getContent()).getURL());
        assertEquals("Ann", message.getUser().getNickname());
        assertEquals("p.test", message.getPreview().get(0).getWebsite());
    }

    @Test
    public void gameMessageOnlyWhereSettingsAllowIt() {
        // The database is a singleton over the application; the website id, session and settings
        // saved through it are what createGame reads.
        final ChatDatabase storage = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        storage.setWebsiteId("website-1");
        final Gson gson = GsonProvider.getGson();
        // The session's stored intent names a game, and it stays in place for both calls below, so
        // they differ only in wait_game.
        storage.saveSession(gson.fromJson("{\"session_id\":\"s1\",\"storage\":{\"session\":{\"intent\":{\"game\":\"default\"}}}}", SessionJoinedEvent.class));

        storage.saveSettings(gson.fromJson(settingsJson(false), SettingsEvent.class));
        // With wait_game false no game message is made at all.
        assertNull(ChatMessage.createGame());

        storage.saveSettings(gson.fromJson(settingsJson(true), SettingsEvent.class));
        final ChatMessage game = ChatMessage.createGame();
        // The game row carries the PSEUDO_ID_GAME fingerprint and has no public form, so toMessage
        // returns null for it.
        assertEquals(ClientUtils.PSEUDO_ID_GAME, game.getFingerprint());
        assertNull(game.toMessage());
    }

    @NonNull
    private static String settingsJson(boolean waitGame) {
        // A minimal settings event: the websiteID matches the one set on the database, and only
        // wait_game changes between calls.
        return "{\"websiteID\":\"website-1\",\"socketURL\":\"http://localhost:1\",\"plugins\":{},"
                + "\"settings\":{\"wait_game\":" + waitGame + "}}";
    }
}
