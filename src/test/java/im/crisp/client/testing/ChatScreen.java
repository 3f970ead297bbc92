package im.crisp.client.testing;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.ui.MessageAdapter;
import im.crisp.client.internal.ui.MessageViewHolder;

/**
 * ChatActivity started as an app starts it, and used as its user would.
 */
public final class ChatScreen {

    public final ActivityController<ChatActivity> controller;

    /**
     * The stand-in's path of the chat's session, once {@link #open} has seen it joined.
     */
    public String operatorSide;

    private ChatScreen(ActivityController<ChatActivity> controller) {
        this.controller = controller;
    }

    public static ChatScreen start() {
        // setup takes the activity through create, start and resume to a visible window.
        return new ChatScreen(Robolectric.buildActivity(ChatActivity.class).setup());
    }

    /**
     * Starts the chat and waits for its welcome message and its session at the stand-in (the
     * stored session may be an earlier test's, which the stand-in replaces with its own).
     */
    public static ChatScreen open(StubServer stub, String websiteId) {
        final ChatScreen chat = start();
        Waits.waitUntil("the session", () -> ChatDatabase.getInstance().getSession() != null && chat.indexOf(ClientUtils.PSEUDO_ID_WELCOME) >= 0
                && stub.get("/operator/" + websiteId + "/sessions").contains(String.valueOf(ChatDatabase.getInstance().getSessionId())));
        chat.operatorSide = "/operator/" + websiteId + "/sessions/" + ChatDatabase.getInstance().getSessionId();
        return chat;
    }

    public ChatActivity get() {
        return controller.get();
    }

    public MessageAdapter adapter() {
        // Looked up on every call, so it always reads the adapter the list has now.
        return (MessageAdapter) ((RecyclerView) get().findViewById(R.id.crisp_sdk_chat_messages)).getAdapter();
    }

    /**
     * Types the text and taps send.
     */
    public void send(String text) {
        ((EditText) get().findViewById(R.id.crisp_sdk_chat_input)).setText(text);
        get().findViewById(R.id.crisp_sdk_chat_send).performClick();
    }

    /**
     * A linear scan over the adapter's messages; pseudo-messages have fixed fingerprints, so the
     * same lookup finds them; gives -1 when the message is absent.
     */
    public int indexOf(long fingerprint) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getMessages().get(i).getFingerprint() == fingerprint) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row at this position as the list shows it.
     */
    public MessageViewHolder bind(int position) {
        final MessageAdapter adapter = adapter();
        // The holder is created with the real list as parent but never attached, so it shows the
        // adapter's data at this moment only.
        final MessageViewHolder holder = adapter.createViewHolder(get().findViewById(R.id.crisp_sdk_chat_messages), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * The row of the message as the list shows it; the message must be listed.
     */
    public View bindRow(long fingerprint) {
        final int position = indexOf(fingerprint);
        // Fails the test at once if the message is not listed, instead of binding position -1.
        assertTrue(position >= 0);
        return bind(position).itemView;
    }

    /**
     * Closes the chat, then runs what that posted: the bus lets the connection go once its last
     * listener has left, so the next chat connects afresh.
     */
    public void close() {
        // Runs the lifecycle steps in order, then idle runs what destroying posted.
        controller.pause().stop().destroy();
        Waits.idle();
    }
}
