package im.crisp.client.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.crisp.client.testing.Waits.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.contract.CameraCaptureContract;
import im.crisp.client.internal.threading.PlayerManager;
import im.crisp.client.testing.ChatScreen;
import im.crisp.client.testing.StubServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The rich contents in the open chat, against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RichMessagesTest {

    private static final String WEBSITE = "stub-website-1";
    /**
     * A picker with two choices; index 1 is the "no" choice tapped in
     * sendsPickerChoicesAndFieldValues.
     */
    private static final String PICKER = "{\"id\":\"p\",\"text\":\"Happy?\",\"choices\":[{\"value\":\"yes\",\"label\":\"Yes\"},{\"value\":\"no\",\"label\":\"No\"}]}";
    /**
     * A required field, so submitting it empty must show an error and send nothing.
     */
    private static final String FIELD = "{\"id\":\"f\",\"text\":\"Your order?\",\"explain\":\"Number\",\"required\":true}";

    private final Application app = RuntimeEnvironment.getApplication();
    private static StubServer stub;
    /**
     * Opened in setUp and closed in tearDown, one per test.
     */
    private ChatScreen chat;
    private String operatorSide;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    @Before
    public void setUp() throws Exception {
        stub.setAsSettingsUrl(app);
        Crisp.configure(app, WEBSITE);
        chat = ChatScreen.open(stub, WEBSITE);
        operatorSide = chat.operatorSide;
    }

    @After
    public void tearDown() throws Exception {
        // Closing after each test lets the bus drop the connection so the next setUp connects
        // afresh.
        chat.close();
    }

    @Test
    public void showsEachContentTypeInItsOwnView() throws Exception {
        // Each row holds the type name, the raw content JSON, the expected holder class and the
        // text the row must contain. For example, audio with a duration of 67 seconds must read
        // "1:07". The animation row expects "", which any text contains, so only its class is
        // checked.
        final Object[][] types = {
                {"text", "\"Hello\"", TextMessageViewHolder.class, "Hello"},
                {"file", "{\"name\":\"doc.pdf\",\"url\":\"u\",\"type\":\"application/pdf\"}", FileMessageViewHolder.class, "doc.pdf"},
                {"animation", "{\"url\":\"u\",\"type\":\"image/gif\"}", AnimationMessageViewHolder.class, ""},
                {"audio", "{\"url\":\"u\",\"type\":\"audio/mpeg\",\"duration\":67}", AudioMessageViewHolder.class, "1:07"},
                {"picker", PICKER, PickerMessageViewHolder.class, "Happy? Yes No"},
                {"field", FIELD, FieldMessageViewHolder.class, "Your order?"},
                {"carousel", "{\"text\":\"Shop\",\"targets\":[{\"title\":\"Hat\",\"description\":\"Red\",\"actions\":[{\"label\":\"Buy\",\"url\":\"u\"}]}]}",
                        CarouselMessageViewHolder.class, "Shop Hat Red Buy"},
        };
        for (Object[] type : types) {
            final MessageViewHolder row = waitForRow(postOperatorMessage((String) type[0], (String) type[1]));
            // The type name serves as the assertion message, so a failure names the content type.
            assertEquals((String) type[0], type[2], row.getClass());
            // text joins every TextView in view order with spaces, so "Happy? Yes No" matches the
            // picker's question followed by its choice labels.
            assertTrue(type[0] + ": " + text(row.itemView), text(row.itemView).contains((String) type[3]));
        }
        // A message with no type but a link preview; the row must show the preview's title,
        // excerpt and website after the content.
        final String preview = "[{\"url\":\"https://example.test/a\",\"website\":\"example.test\",\"title\":\"A page\",\"preview\":{\"excerpt\":\"About it\"}}]";
        final String linked = stub.post(operatorSide + "/message", "{\"content\":\"See\",\"preview\":" + preview + "}");
        final MessageViewHolder row = waitForRow(JsonParser.parseString(linked).getAsJsonObject().get("fingerprint").getAsLong());
        assertTrue(text(row.itemView), text(row.itemView).contains("See A page About it example.test"));
    }

    @Test
    public void aReleasedAudioPlayerEndsItsTimerThread() {
        // Baseline count of threads named "Timer-", taken before any player exists, so unrelated
        // timers do not affect the check.
        final long before = timerThreads();
        // Kept reachable, so that only release, not the collector, can end their threads.
        final List<PlayerManager> players = new ArrayList<>();
        // Three getInstance and release cycles; any timer thread a release failed to end would
        // leave the count above the baseline.
        for (int i = 0; i < 3; i++) {
            players.add(PlayerManager.getInstance(app));
            PlayerManager.release();
        }
        // Threads end on their own schedule after release, so the count is polled rather than read
        // once.
        waitUntil("the players' timer threads to end", () -> timerThreads() <= before);
        Reference.reachabilityFence(players);
    }

    @Test
    public void sendsPickerChoicesAndFieldValues() throws Exception {
        final long picker = postOperatorMessage("picker", PICKER);
        ((LinearLayout) waitForRow(picker).itemView.findViewById(R.id.crisp_sdk_message_picker_choices)).getChildAt(1).performClick();
        waitUntil("the choice", () -> storedContent(picker).getAsJsonArray("choices").get(1).toString().contains("\"selected\":true"));

        final long field = postOperatorMessage("field", FIELD);
        final MessageViewHolder row = waitForRow(field);
        // Submitting the empty required field sets the TextInputLayout's error.
        row.itemView.findViewById(R.id.crisp_sdk_message_field_submit).performClick();
        assertNotNull(((TextInputLayout) row.itemView.findViewById(R.id.crisp_sdk_message_field_layout)).getError());
        ((EditText) row.itemView.findViewById(R.id.crisp_sdk_message_field_input)).setText(" 42 ");
        // Submits " 42 " with its spaces; the check below expects the stored value "42".
        row.itemView.findViewById(R.id.crisp_sdk_message_field_submit).performClick();
        // String.valueOf gives the JSON text with its quotes, and gives "null" while the value is
        // not yet stored, so the poll keeps waiting instead of throwing.
        waitUntil("the value", () -> "\"42\"".equals(String.valueOf(storedContent(field).get("value"))));
        // The empty value was never sent: one edit for the picker, one for the field.
        assertEquals(2, JsonParser.parseString(stub.get(operatorSide)).getAsJsonObject().getAsJsonObject("received").getAsJsonArray("message:edit").size());
    }

    @Test
    public void uploadsAPickedFileAndRefusesOneOverTheLimit() throws Exception {
        // The test relies on this uri naming a file under the directory fileOf maps to, by its
        // last path segment.
        final Uri small = CameraCaptureContract.createImageUri(app);
        Files.write(fileOf(small).toPath(), "picked file".getBytes(StandardCharsets.UTF_8));
        pick(small);
        waitUntil("the file message", () -> userMessages("file").size() == 1);
        final JsonObject content = userMessages("file").get(0);
        // The uploaded file message is named after the uri's last path segment.
        assertEquals(small.getLastPathSegment(), content.get("name").getAsString());
        assertEquals("picked file", stub.get(new URL(content.get("url").getAsString()).getPath()));

        final Uri large = CameraCaptureContract.createImageUri(app);
        try (RandomAccessFile file = new RandomAccessFile(fileOf(large), "rw")) {
            // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte over ten MiB; setLength sizes the
            // file without writing its contents.
            file.setLength(10 * 1024 * 1024 + 1);
        }
        pick(large);
        // The refusal is shown as a toast, read through ShadowToast.
        waitUntil("the refusal", () -> app.getString(R.string.crisp_sdk_attachments_too_large).equals(ShadowToast.getTextOfLatestToast()));
        // Still one file message: the oversized file was never sent.
        assertEquals(1, userMessages("file").size());
    }

    @Test
    public void sendsAGifFoundBySearch() throws Exception {
        chat.get().findViewById(R.id.crisp_sdk_attachments_gif).performClick();
        final EditText search = chat.get().findViewById(R.id.crisp_sdk_attachments_gif_search);
        search.setText("happy");
        // onEditorAction with IME_ACTION_SEARCH runs the search as the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final LinearLayout results = chat.get().findViewById(R.id.crisp_sdk_attachments_gif_results);
        waitUntil("the results", () -> results.getChildCount() == 1);
        final String url = "https://media.example.test/gif/happy-dance.gif";
        // Each result view carries its GIF URL as its content description.
        assertEquals(url, results.getChildAt(0).getContentDescription());
        results.getChildAt(0).performClick();
        waitUntil("the animation message", () -> userMessages("animation").size() == 1);
        assertEquals(url, userMessages("animation").get(0).get("url").getAsString());
    }

    @Test
    public void putsAChosenSmileyInTheComposer() throws Exception {
        final EditText input = chat.get().findViewById(R.id.crisp_sdk_chat_input);
        input.setText("Thanks");
        // Puts the cursor at 6, the end of "Thanks", where the smiley is to go.
        input.setSelection(6);
        chat.get().findViewById(R.id.crisp_sdk_attachments_smiley).performClick();
        ((LinearLayout) chat.get().findViewById(R.id.crisp_sdk_attachments_smileys)).getChildAt(0).performClick();
        // The first smiley is inserted at the cursor with a space on each side, giving "Thanks :)
        // ".
        waitUntil("the smiley", () -> "Thanks :) ".equals(input.getText().toString()));
    }

    // Helpers

    private long postOperatorMessage(String type, String content) throws Exception {
        // The content is inserted into the JSON unquoted, so text contents must arrive already
        // quoted, as "\"Hello\"" is.
        final String message = stub.post(operatorSide + "/message", "{\"type\":\"" + type + "\",\"content\":" + content + "}");
        // The fingerprint is the key by which the client lists the message.
        return JsonParser.parseString(message).getAsJsonObject().get("fingerprint").getAsLong();
    }

    private MessageViewHolder waitForRow(long fingerprint) {
        waitUntil("message " + fingerprint, () -> chat.indexOf(fingerprint) >= 0);
        // bind builds a new holder at the message's current position, so each call sees the
        // adapter's present data.
        return chat.bind(chat.indexOf(fingerprint));
    }

    private static long timerThreads() {
        // Counts live threads whose name starts with "Timer-", the default name java.util.Timer
        // gives its thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static String text(View view) {
        // Walks the tree depth first, adding each TextView's text and a space; EditTexts count as
        // TextViews, and other leaves add nothing.
        String text = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private void pick(Uri uri) {
        // The file button starts the picker for a result, which Robolectric records instead of
        // running it.
        chat.get().findViewById(R.id.crisp_sdk_attachments_file).performClick();
        final ShadowActivity activity = shadowOf(chat.get());
        // Delivers RESULT_OK with the uri as data to that recorded request, as a picker would.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private File fileOf(Uri uri) {
        // Path of an attachment under the app's files directory, named by the uri's last segment.
        return new File(app.getFilesDir(), "im.crisp.client/attachments/" + uri.getLastPathSegment());
    }

    /**
     * The contents of the stand-in's messages of this session that match.
     */
    private List<JsonObject> contents(Predicate<JsonObject> which) {
        final List<JsonObject> found = new ArrayList<>();
        for (JsonElement message : JsonParser.parseString(stub.get(operatorSide)).getAsJsonObject().getAsJsonArray("messages")) {
            if (which.test(message.getAsJsonObject())) {
                found.add(message.getAsJsonObject().getAsJsonObject("content"));
            }
        }
        return found;
    }

    private JsonObject storedContent(long fingerprint) {
        // get(0) throws if no message has the fingerprint; operator messages are stored as soon as
        // they are posted, so it finds them and only their content changes as edits arrive.
        return contents(message -> message.get("fingerprint").getAsLong() == fingerprint).get(0);
    }

    private List<JsonObject> userMessages(String type) {
        // Only messages sent by the user, of the given content type.
        return contents(message -> "user".equals(message.get("from").getAsString()) && type.equals(message.get("type").getAsString()));
    }
}
