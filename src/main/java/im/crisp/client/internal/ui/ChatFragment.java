/*
 * Wires the chat screen together. onViewCreated builds the header, list and composer, and onStart
 * registers the bus listener, reloads the stored messages and marks them read. Every bus callback
 * that touches views goes through runOnView, and that check fails once onDestroyView has nulled
 * list. Two pieces of state steer the list. atBottom, kept current by scroll callbacks, decides
 * whether a new last row scrolls into view or raises the new-messages flag. shownSessionId lets a
 * joined session with a different id reload the list. The composer stays disabled from view
 * creation until the bus reports onEnabled(true).
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.event.ArticleSearchedEvent;
import im.crisp.client.internal.event.ArticleSuggestedEvent;
import im.crisp.client.internal.event.GeneratedUpload;
import im.crisp.client.internal.event.MediaAnimationListedEvent;
import im.crisp.client.internal.message.MessageCallback;
import im.crisp.client.internal.message.MessageDelivery;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.support.TextHelper;
import im.crisp.client.internal.support.ThemedEdgeEffectFactory;
import im.crisp.client.internal.support.TypingWatcher;
import im.crisp.client.internal.threading.AppExecutors;
import im.crisp.client.internal.threading.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen added by ChatActivity: the header (in the activity's header placeholder), the
 * message list and the composer. It listens to the EventBus while started, which is what starts
 * the connection, and shows what the bus stores. Bus callbacks arrive off the main thread and are
 * posted to it; a callback that arrives after the view is gone is dropped. The listener is a field
 * of its own: Listener.onStart and onStop would otherwise override the fragment's lifecycle
 * methods, and the bus holds listeners weakly, so the fragment keeps it alive.
 */
public final class ChatFragment extends Fragment {

    /**
     * Gap between rows in dp, handed to SpacingItemDecoration with the vertical orientation.
     */
    private static final int LIST_SPACING_DP = 8;

    // Fields

    @Nullable
    private ChatHeader header;
    @Nullable
    private HelpdeskView helpdesk;
    @Nullable
    private RecyclerView list;
    @Nullable
    private LinearLayoutManager layoutManager;
    @Nullable
    private EditText input;
    @Nullable
    private Button send;
    /**
     * Made per view and unregistered from input in onDestroyView, so a recreated view gets a fresh
     * watcher and the old one holds no reference to the new EditText.
     */
    @Nullable
    private TypingWatcher typingWatcher;
    /**
     * Shown or hidden only from the joined session's alert flag in onSessionJoined.
     */
    @Nullable
    private View newMessages;

    /**
     * Whether the list showed its last row when it last laid out or scrolled, or was sent there:
     * rows added since are not laid out yet.
     */
    private boolean atBottom = true;

    /**
     * The session whose messages the list shows.
     */
    @Nullable
    private String shownSessionId;

    /**
     * Created once per fragment and set on each new list, so it keeps its rows across a recreated
     * view until onStart reloads them from storage.
     */
    private final MessageAdapter adapter = new MessageAdapter();

    private final EventBus.Listener busListener = new BusListener();

    /**
     * Given the view in attach and losing it in detach, but released only in onDestroy, as it
     * lives as long as the fragment.
     */
    private final ComposerAttachments attachments = new ComposerAttachments(this);

    // Methods

    /**
     * Whether the visitor wrote the message (as opposed to an operator or the website).
     */
    static boolean isFromUser(@NonNull ChatMessage message) {
        // A plain enum comparison: any other sender, pseudo messages included, counts as not from
        // the user.
        return message.getFrom() == ChatMessage.MessageSender.USER;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext();
        final FragmentActivity activity = requireActivity();

        // The placeholder belongs to the activity, not this layout; a host without it leaves
        // header null, and every header call below is then skipped.
        final ViewGroup headerPlaceholder = activity.findViewById(R.id.crisp_sdk_fragment_header_placeholder);
        if (headerPlaceholder != null) {
            header = new ChatHeader(headerPlaceholder);
        }

        list = view.findViewById(R.id.crisp_sdk_chat_messages);
        layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation pinned to the bottom of the screen, as
        // a chat reads.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new SpacingItemDecoration(context, RecyclerView.VERTICAL, LIST_SPACING_DP));
        list.setEdgeEffectFactory(new ThemedEdgeEffectFactory(context));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only a scroll that has come to rest reports its position and read state, not
                // every frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollSettled();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Updated on every scroll step, so showMessage knows where the user was when a
                // message arrives.
                atBottom = isAtBottom();
            }
        });

        input = view.findViewById(R.id.crisp_sdk_chat_input);
        send = view.findViewById(R.id.crisp_sdk_chat_send);
        newMessages = view.findViewById(R.id.crisp_sdk_chat_new_messages);
        final SettingsEvent settings = ChatDatabase.getInstance().getSettings();
        // With no settings stored yet, typing notifications start allowed; onSettings later
        // applies the real rule.
        typingWatcher = new TypingWatcher(send, settings == null || settings.isVisitorComposeAllowed());
        input.addTextChangedListener(typingWatcher);
        send.setOnClickListener(v -> sendComposedText());
        // Given the input so smileys and picked media go into the same composer.
        attachments.attach(view, input);
        // Until a session is joined (onEnabled)
        setComposerEnabled(false);
        helpdesk = new HelpdeskView(view);

        // The sheet is set up once per activity: a fragment added again (a switched session) finds
        // it expanded already.
        if (activity instanceof ChatActivity) {
            final View sheet = activity.findViewById(R.id.crisp_sdk_bottomsheet);
            // On the first add the sheet is missing or not expanded, so it is set up; a later add
            // finds STATE_EXPANDED and skips it.
            if (sheet == null || BottomSheetBehavior.from(sheet).getState() != BottomSheetBehavior.STATE_EXPANDED) {
                ((ChatActivity) activity).setupBottomSheet();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening starts the connection, so the read acknowledgement below goes out once the
        // session is joined. Bus callbacks are posted, so they come after what is read here.
        EventBus.getInstance().addListener(busListener);
        // Events stored while the screen was not listening are read back first.
        showStoredMessages();
        // Must follow showStoredMessages: it walks the adapter's rows, which hold only the
        // previous view's messages until the reload.
        acknowledgeRead();
        if (header != null) {
            header.showSession(ChatDatabase.getInstance().getSession());
        }
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, so no callback is queued for a fragment already stopping;
        // one already posted is still filtered by runOnView.
        EventBus.getInstance().removeListener(busListener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (input != null && typingWatcher != null) {
            input.removeTextChangedListener(typingWatcher);
        }
        if (header != null) {
            header.detach();
        }
        // Nulling the views makes runOnView drop later callbacks and lets the old view hierarchy
        // go while the fragment lives on.
        header = null;
        list = null;
        layoutManager = null;
        input = null;
        send = null;
        newMessages = null;
        typingWatcher = null;
        attachments.detach();
        helpdesk = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Released here rather than in onDestroyView because the attachments outlive a view
        // recreation.
        attachments.release();
        super.onDestroy();
    }

    /**
     * Runs the task on the main thread while the screen has its views.
     */
    private void runOnView(@NonNull Runnable task) {
        AppExecutors.postToMainThread(() -> {
            // Both checks are needed: attached but between views, list is null and the task is
            // dropped, not run against views that do not exist.
            if (FragmentUtils.isFragmentAttached(this) && list != null) {
                task.run();
            }
        });
    }

    // Composer

    /**
     * A blank text is not sent. The text goes out as typed, without its surrounding whitespace.
     */
    private void sendComposedText() {
        if (input == null) {
            return;
        }
        final String text = input.getText().toString();
        // For example "  \n  " is empty once normalized and trimmed and is ignored, while " hi "
        // is sent as "hi".
        if (TextHelper.normalizeWhitespace(text).trim().isEmpty()) {
            return;
        }
        // The input is cleared only when the bus accepts the callback, so text refused by
        // sendCallback stays in the composer for another try.
        if (EventBus.getInstance().sendCallback(new MessageCallback(new TextContent(text.trim())))) {
            input.setText(null);
        }
    }

    private void setComposerEnabled(boolean enabled) {
        if (input != null && send != null) {
            input.setEnabled(enabled);
            send.setEnabled(enabled);
            // Attachments follow the same switch, so nothing can be picked while sending is off.
            attachments.setEnabled(enabled);
        }
    }

    // Message list

    private boolean isAtBottom() {
        // Before the first layout nothing is visible yet: the list still starts at its bottom.
        return layoutManager == null
                || layoutManager.getChildCount() == 0
                || layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
    }

    /**
     * The list shows the stored messages, those of the stored session.
     */
    private void showStoredMessages() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        // Recorded from storage at reload time, and compared against each joined session's id.
        shownSessionId = storage.getSessionId();
        adapter.setMessages(storage.getAllMessages());
        for (ChatMessage message : adapter.getMessages()) {
            // A stored contact prompt asks for its method again on every reload, since the adapter
            // starts without one.
            askContactMethod(message);
        }
        // Always scrolls down after a reload; with no rows it does nothing and atBottom keeps its
        // value.
        scrollToBottom();
    }

    private void scrollToBottom() {
        if (list != null && adapter.getItemCount() > 0) {
            // With 5 rows this scrolls to position 4. atBottom is set here because the rows are
            // not laid out yet and isAtBottom would still see the old layout.
            list.scrollToPosition(adapter.getItemCount() - 1);
            atBottom = true;
        }
    }

    /**
     * The position reached goes to the session, and reaching the bottom clears its new-messages
     * state.
     */
    private void onScrollSettled() {
        if (layoutManager == null) {
            return;
        }
        final EventBus bus = EventBus.getInstance();
        // findLastVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when nothing is shown.
        bus.setSessionState(layoutManager.findLastVisibleItemPosition());
        if (isAtBottom()) {
            bus.setSessionNewMessages(false);
            acknowledgeRead();
        }
    }

    /**
     * The team's messages the user has now seen are marked read, and the server told.
     */
    private void acknowledgeRead() {
        final ArrayList<Long> ids = new ArrayList<>();
        for (ChatMessage message : adapter.getMessages()) {
            // setRead changes the objects the adapter holds, so a second call in a row finds
            // nothing unread and makes no bus call.
            if (!message.isRead() && !isFromUser(message) && !ClientUtils.isPseudoMessage(message)) {
                message.setRead(true);
                ids.add(message.getFingerprint());
            }
        }
        // The bus is called once with every collected fingerprint, and not at all when the list is
        // empty.
        if (!ids.isEmpty()) {
            EventBus.getInstance().deleteMessages(ids);
        }
    }

    /**
     * A message added at the end follows the list down when the list was at its bottom or the
     * user wrote it; otherwise, unless it is one of the chat's own prompts, it is a new message
     * the user has not seen yet.
     */
    private void showMessage(@NonNull ChatMessage message) {
        askContactMethod(message);
        // putMessage returns the row's position; a replaced older row comes back with an earlier
        // position and neither scrolls nor raises the flag.
        final int position = adapter.putMessage(message);
        // For example, with 10 rows after the put, only position 9 counts as added at the end.
        if (position == adapter.getItemCount() - 1) {
            if (atBottom || isFromUser(message)) {
                scrollToBottom();
                acknowledgeRead();
            } else if (!ClientUtils.isPseudoMessage(message)) {
                EventBus.getInstance().setSessionNewMessages(true);
            }
        }
    }

    /**
     * A shown contact prompt asks the bus which method to ask for (onContactMethod).
     */
    private void askContactMethod(@NonNull ChatMessage message) {
        // Matches by fingerprint only, so the prompt asks whenever it is shown, reloaded or
        // acknowledged.
        if (message.getFingerprint() == ClientUtils.PSEUDO_ID_IDENTITY) {
            EventBus.getInstance().requestContact();
        }
    }

    /**
     * Each id is read back from storage: a stored message replaces its row, a missing one leaves
     * the list.
     */
    private void refreshMessages(@NonNull List<Long> ids) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        for (Long id : ids) {
            // A null result means the id is no longer stored, so removeMessage drops its row by
            // the same id.
            final ChatMessage message = storage.getMessage(id);
            if (message != null) {
                adapter.putMessage(message);
            } else {
                adapter.removeMessage(id);
            }
        }
    }

    // EventBus.Listener

    private final class BusListener implements EventBus.Listener {

        @Override
        public void onStart() {
            // Only the header changes on connecting; the composer waits for onSessionJoined to
            // enable it.
            runOnView(() -> {
                if (header != null) {
                    header.showConnected(true);
                }
            });
        }

        /**
         * The composer is disabled until a session is joined again.
         */
        @Override
        public void onStop() {
            runOnView(() -> {
                if (header != null) {
                    header.showConnected(false);
                }
                // Disabling goes through the bus, which reports onEnabled(false), and that closes
                // the composer here.
                EventBus.getInstance().setEnabled(false);
            });
        }

        @Override
        public void onError(@NonNull Throwable e) {
            runOnView(() -> {
                if (header != null) {
                    header.showError(e);
                }
            });
        }

        /**
         * The settings' compose rule decides whether the typed text goes with the typing state.
         */
        @Override
        public void onSettings(@NonNull SettingsEvent event) {
            runOnView(() -> {
                if (header != null) {
                    header.showSettings(event);
                }
                if (typingWatcher != null) {
                    typingWatcher.setNotifyEnabled(event.isVisitorComposeAllowed());
                }
            });
        }

        /**
         * A joined session opens the composer. Another session than the one shown replaced it in
         * storage: the list shows the new one's messages. A session whose email the server refused
         * asks for the contact again. The new-messages notice follows the session's state.
         */
        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            runOnView(() -> {
                if (header != null) {
                    header.showSession(event);
                }
                // equals on the joined id, so a null shownSessionId never matches and always
                // reloads.
                if (!event.getSessionId().equals(shownSessionId)) {
                    showStoredMessages();
                }
                if (newMessages != null) {
                    newMessages.setVisibility(event.getSession().isAlertVisible() ? View.VISIBLE : View.GONE);
                }
                final EventBus bus = EventBus.getInstance();
                // Enabling through the bus comes back as onEnabled(true), which opens the
                // composer.
                bus.setEnabled(true);
                // The stored-prompt check keeps a rejoin from asking for the contact twice while a
                // prompt is already shown.
                if (event.getSession().isEmailInvalid() && !ChatDatabase.getInstance().hasMessage(ClientUtils.PSEUDO_ID_IDENTITY)) {
                    bus.requestContact();
                }
            });
        }

        /**
         * Told only once a purge of the session was requested (Crisp.resetChatSession while the
         * session is loaded): the screen carries it on (onStopped).
         */
        @Override
        public void onSessionPurgeRequested() {
            runOnView(() -> {
                if (header != null) {
                    header.showSession(ChatDatabase.getInstance().getSession());
                }
                // The header first shows the stored session, then the bus carries on the purge.
                EventBus.getInstance().onSessionRequestPurgeAndNotify();
            });
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            runOnView(() -> showMessage(message));
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            runOnView(() -> showMessage(message));
        }

        /**
         * A message the server never confirmed, now marked failed.
         */
        @Override
        public void onMessageFailed(@NonNull ChatMessage message) {
            // Put without scrolling or read handling, as the failed message is already in the
            // list.
            runOnView(() -> adapter.putMessage(message));
        }

        @Override
        public void onMessageIds(@NonNull List<Long> ids) {
            runOnView(() -> refreshMessages(ids));
        }

        /**
         * Every newly stored message, received ones included. The team's message is the reply
         * the reply alert (-10007) waits for: the alert is updated (onAlertReceived), which
         * removes it once the session no longer waits.
         */
        @Override
        public void onMessageSent(@NonNull ChatMessage message) {
            runOnView(() -> {
                showMessage(message);
                // Only a team message that is neither a pseudo message nor sent while a reply
                // alert is stored updates the alert.
                if (!isFromUser(message) && !ClientUtils.isPseudoMessage(message) && ChatDatabase.getInstance().hasMessage(ClientUtils.PSEUDO_ID_REPLY)) {
                    EventBus.getInstance().onAlertReceived();
                }
            });
        }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {
            runOnView(() -> {
                askContactMethod(message);
                adapter.putMessage(message);
            });
        }

        /**
         * A message removed from storage.
         */
        @Override
        public void onMessageDeleted(@NonNull ChatMessage message) {
            runOnView(() -> adapter.removeMessage(message.getFingerprint()));
        }

        /**
         * These callbacks need no screen work and are left empty.
         */
        @Override
        public void onMessageComposed(@NonNull ChatMessage message) {
        }

        @Override
        public void onUploadGenerated(@NonNull GeneratedUpload upload) {
            // Passed on directly rather than through runOnView, so it runs on whatever thread the
            // bus calls from, with or without a view.
            attachments.onUploadGenerated(upload);
        }

        @Override
        public void onFlush() {
        }

        @Override
        public void onEnabled(boolean state) {
            runOnView(() -> setComposerEnabled(state));
        }

        /**
         * Hidden once the conversation is rated (onFeedbackRatedAndClose): the chat closes.
         */
        @Override
        public void onVisible(boolean state) {
            if (!state) {
                // Only a hidden state is acted on; true is ignored.
                runOnView(() -> requireActivity().finish());
            }
        }

        @Override
        public void onSmiley(@NonNull Smiley smiley) {
            runOnView(() -> attachments.insertSmiley(smiley));
        }

        @Override
        public void onMediaAnimations(@NonNull MediaAnimationListedEvent event) {
            runOnView(() -> attachments.showAnimations(event));
        }

        @Override
        public void onMessageCallback(MessageCallback callback) {
        }

        /**
         * What the chat composed has no message form: it was not sent.
         */
        @Override
        public void onMessageNotSent() {
            runOnView(() -> {
                if (input != null) {
                    input.setError(getString(R.string.crisp_sdk_composer_not_sent));
                }
            });
        }

        @Override
        public void onPending() {
        }

        /**
         * Crisp.searchHelpdesk, once the settings are loaded and the chat is open
         * (EventBus.openHelpdesk): the helpdesk opens.
         */
        @Override
        public void onHelpdeskOpened() {
            runOnView(() -> {
                if (helpdesk != null) {
                    helpdesk.open();
                }
            });
        }

        @Override
        public void onResumed() {
        }

        /**
         * The purged session ends here: it is reset on the device and the chat closes, so the
         * next chat starts a new session.
         */
        @Override
        public void onStopped() {
            runOnView(() -> {
                // The session is reset before finish, while requireContext still has a context.
                Crisp.resetSession(requireContext());
                requireActivity().finish();
            });
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onDisplayed() {
        }

        /**
         * The session was reset on the device (Crisp.resetSession): the list shows what is left.
         */
        @Override
        public void onReset() {
            runOnView(() -> {
                // Unlike showStoredMessages, this neither changes shownSessionId nor scrolls, so
                // the next joined session reloads the list.
                adapter.setMessages(ChatDatabase.getInstance().getAllMessages());
                if (header != null) {
                    header.showSession(null);
                }
            });
        }

        @Override
        public void onRead() {
        }

        @Override
        public void onContactMethod(@NonNull WebsiteSettings.ContactMethod contactMethod) {
            // The adapter gets the method, so the contact prompt row can show the field to fill.
            runOnView(() -> adapter.setContactMethod(contactMethod));
        }

        /**
         * The website's other channels, from its settings (ChatStateHolder).
         */
        @Override
        public void onChannels(@NonNull List<ChannelSettings.Channel> channels) {
            runOnView(() -> {
                if (header != null) {
                    header.showChannels(channels);
                }
            });
        }

        @Override
        public void onMessageDelivery(@NonNull MessageDelivery delivery) {
        }

        /**
         * Crisp.openHelpdeskArticle, once the settings are loaded and the chat is open
         * (EventBus.openArticle): the article's page opens.
         */
        @Override
        public void onArticleSelected(@NonNull ArticleSearchedEvent.Article article) {
            runOnView(() -> {
                if (helpdesk != null) {
                    helpdesk.openArticle(article);
                }
            });
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchedEvent event) {
            runOnView(() -> {
                if (helpdesk != null) {
                    helpdesk.showResults(event);
                }
            });
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestedEvent event) {
            runOnView(() -> {
                if (helpdesk != null) {
                    helpdesk.showSuggestion(event);
                }
            });
        }

        @Override
        public void onPair(@NonNull String nickname, @NonNull String email) {
        }
    }
}
