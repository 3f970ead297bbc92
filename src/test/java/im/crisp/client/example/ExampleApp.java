/*
 * Runs the smallest app-side chat integration end to end under Robolectric with native graphics.
 * It points the SDK's settings lookup at a StubServer, configures a website, sets the user's email
 * and nickname, registers an EventsCallback and opens ChatActivity. The test thread then pumps the
 * main looper until the callback reports a loaded session or 20 seconds pass. Finally it renders
 * the activity's decor view into a bitmap and writes it to target/example-chat.png. Nothing is
 * asserted: each step is reported on standard output through print.
 */
package im.crisp.client.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.testing.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The short example: what an app does to offer the chat (configure a website, identify the user,
 * open ChatActivity), run in Robolectric against the chat server stand-in. It prints each step
 * and saves a screenshot of the open chat to target/example-chat.png.
 * <p>
 * Run: {@code mvn -q test -Dtest=ExampleApp}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleApp {

    /**
     * The same website id that ConnectionTest configures successfully against StubServer; an
     * unknown id ends in a settings failure there.
     */
    private static final String WEBSITE = "stub-website-1";

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server after the activity is destroyed, and also when any
        // step throws.
        try (StubServer stub = StubServer.start()) {
            // A real app declares this meta-data in its manifest; here it points at the stand-in.
            stub.setAsSettingsUrl(app);
            print("Chat server stand-in on port " + stub.getPort());

            // The app's part
            print("Crisp.configure(context, \"" + WEBSITE + "\")");
            Crisp.configure(app, WEBSITE);
            print("Crisp.setUserEmail(\"jane.doe@example.test\")");
            Crisp.setUserEmail("jane.doe@example.test");
            print("Crisp.setUserNickname(\"Jane Doe\")");
            Crisp.setUserNickname("Jane Doe");

            // A blocking await would not advance Robolectric's main looper, so the loop below
            // polls this count while idling the looper itself.
            final CountDownLatch loaded = new CountDownLatch(1);
            Crisp.addCallback(new EventsCallback() {
                @Override
                public void onSessionLoaded(@NonNull String sessionId) {
                    print("Session loaded: " + sessionId);
                    loaded.countDown();
                }

                @Override
                public void onChatOpened() {
                    print("Chat opened");
                }

                @Override
                public void onChatClosed() {
                    print("Chat closed");
                }

                @Override
                public void onMessageSent(@NonNull Message message) {
                    print("Message sent: " + message.getContent());
                }

                @Override
                public void onMessageReceived(@NonNull Message message) {
                    print("Message received: " + message.getContent());
                }

                @Override
                public void onNotificationReceived(@NonNull Map<String, String> sessionData) {
                }
            });

            print("startActivity(new Intent(context, ChatActivity.class))");
            // setup() drives the activity through create, start, resume and visible, so its window
            // has a laid-out decor view by the time the screenshot is taken.
            final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
            // Bounds the wait at 20 seconds; on timeout the run carries on with whatever state was
            // reached.
            final long deadline = System.currentTimeMillis() + 20_000;
            while (loaded.getCount() > 0 && System.currentTimeMillis() < deadline) {
                // Each pass runs 50 ms of main-looper work on Robolectric's clock, then sleeps 50
                // ms of real time so network threads can answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            // Lets the sheet finish opening and the list show what arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print("Session ID: " + Crisp.getSessionIdentifier(app));

            final View root = chat.get().getWindow().getDecorView();
            // Sized to the laid-out decor view; createBitmap throws on a zero width or height,
            // which is why the activity is fully set up first.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Made absolute so the printed path is complete and getParentFile is never null.
            final File screenshot = new File("target/example-chat.png").getAbsoluteFile();
            // The result of mkdirs is ignored, so a failure to create the folder surfaces as the
            // FileOutputStream throwing.
            screenshot.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("Screenshot of the open chat: " + screenshot);

            // Takes the activity down in lifecycle order before the server closes at the end of
            // the try block.
            chat.pause().stop().destroy();
        }
    }

    /**
     * The [example] prefix makes the steps stand out among Robolectric and SDK output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
