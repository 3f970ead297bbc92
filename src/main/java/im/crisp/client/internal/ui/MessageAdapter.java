/*
 * Holds the chat's messages in one sorted list and feeds them to a RecyclerView. Every write finds
 * a message's place with findInsertPosition and its stored copy with indexOf, then notifies only
 * the rows it touched; setMessages rebuilds everything. A row's view type is the index of the
 * first binder that accepts its message, and onCreateViewHolder asks that same binder for the row.
 */
package im.crisp.client.internal.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.support.ClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The message list, ordered by timestamp with the welcome message always first and the
 * operator's typing indicator always last. Every
 * change goes through the id of the message, so a message stored again (confirmed, failed, read)
 * replaces its row and is never shown twice. Main thread only.
 */
public final class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * Id of the welcome message.
     */
    static final long WELCOME_ID = ClientUtils.PSEUDO_ID_WELCOME;

    /**
     * Id of the operator's typing indicator message.
     */
    static final long COMPOSE_ID = ClientUtils.PSEUDO_ID_COMPOSE;

    // Fields

    private final ArrayList<ChatMessage> messages = new ArrayList<>();

    /**
     * Kept as a field so setContactMethod can update the one binder that every prompt row reads.
     */
    private final PromptMessageViewHolder.Binder promptBinder = new PromptMessageViewHolder.Binder();

    /**
     * Asked in order; the index of a binder is its view type. The text binder accepts every
     * message, so it stays last.
     */
    private final List<MessageBinder> binders = Arrays.asList(
            new TypingMessageViewHolder.Binder(),
            promptBinder,
            new FileMessageViewHolder.Binder(),
            new AnimationMessageViewHolder.Binder(),
            new AudioMessageViewHolder.Binder(),
            new PickerMessageViewHolder.Binder(),
            new FieldMessageViewHolder.Binder(),
            new CarouselMessageViewHolder.Binder(),
            new TextMessageViewHolder.Binder()
    );

    // Methods

    /**
     * Replaces the whole list.
     */
    public void setMessages(@NonNull Collection<ChatMessage> list) {
        messages.clear();
        for (ChatMessage message : list) {
            // Each message is inserted at its sorted place, so the input order doesn't matter;
            // messages with equal timestamps keep the order they arrive in.
            messages.add(findInsertPosition(message), message);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the message, or replaces the one stored under its id.
     *
     * @return the position of the message in the list.
     */
    public int putMessage(@NonNull ChatMessage message) {
        final int index = indexOf(message.getFingerprint());
        if (index >= 0) {
            // The old copy is taken out before the new place is searched, so the search never
            // compares against it.
            messages.remove(index);
            final int position = findInsertPosition(message);
            messages.add(position, message);
            if (position == index) {
                notifyItemChanged(position);
            } else {
                // A move alone would keep the old content on screen, so the row is also marked
                // changed. E.g. in [W, A, X, B, C], if X (index 2) gets a timestamp after C, the
                // search runs on [W, A, B, C], returns 4, and the row moves from 2 to 4.
                notifyItemMoved(index, position);
                notifyItemChanged(position);
            }
            return position;
        }
        final int position = findInsertPosition(message);
        messages.add(position, message);
        notifyItemInserted(position);
        return position;
    }

    public void removeMessage(long id) {
        // An id not in the list is ignored and nothing is notified.
        final int index = indexOf(id);
        if (index >= 0) {
            messages.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void removeMessages(@NonNull List<Long> ids) {
        // Each id is looked up again after the previous removal, so shifted positions stay right.
        for (Long id : ids) {
            removeMessage(id);
        }
    }

    /**
     * The method the contact prompt asks for; its row is shown again.
     */
    public void setContactMethod(@NonNull WebsiteSettings.ContactMethod contactMethod) {
        promptBinder.contactMethod = contactMethod;
        // If the prompt isn't shown, nothing is notified; its next bind reads the new method from
        // the binder.
        final int index = indexOf(ClientUtils.PSEUDO_ID_IDENTITY);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        return messages;
    }

    private int indexOf(long id) {
        // Linear scan by fingerprint; returns the first match, or -1 when there is none.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getFingerprint() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After every message with an earlier or equal timestamp, after the welcome message and before
     * the typing indicator.
     */
    private int findInsertPosition(@NonNull ChatMessage message) {
        final long id = message.getFingerprint();
        // The welcome message goes first and the typing indicator last, whatever their timestamps.
        int position = messages.size();
        if (id == COMPOSE_ID) {
            return position;
        } else if (id == WELCOME_ID) {
            return 0;
        }
        final Date timestamp = message.getTimestamp();
        // Walks back from the end, past the typing indicator and every message stamped after this
        // one, and stops at the welcome message or at an earlier or equal stamp. E.g. with
        // [welcome, A 10:00, B 10:05, typing] and a new C at 10:02: start at 4, skip typing to 3,
        // B is later so 2, A is not later, so C goes in at 2.
        while (position > 0) {
            final ChatMessage previous = messages.get(position - 1);
            final long previousId = previous.getFingerprint();
            if (previousId == WELCOME_ID || (previousId != COMPOSE_ID && !previous.getTimestamp().after(timestamp))) {
                break;
            }
            position--;
        }
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        final ChatMessage message = messages.get(position);
        // Binders are asked in list order, so the typing and prompt binders win over the content
        // binders and the text binder catches the rest.
        for (int i = 0; i < binders.size(); i++) {
            if (binders.get(i).accepts(message)) {
                return i;
            }
        }
        return binders.size() - 1;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the binder index from getItemViewType, so the binder that accepted the
        // message builds its row.
        return binders.get(viewType).create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
