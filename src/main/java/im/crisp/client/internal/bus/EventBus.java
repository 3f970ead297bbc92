/*
 * Keeps one shared hub that links a ChatStateHolder, which it observes and dispatches outbound
 * socket events to, with UI listeners held through weak references. Inbound events come in through
 * onEvent or dispatchEvent and are routed by name to handlers. Each handler updates ChatDatabase
 * first and then calls the matching notify method, which fans out to the listeners. Public methods
 * go the other way: they change storage, then post outbound events through ChatStateHolder.post.
 * Five java.util.Timer objects debounce session data and segments, expire the compose indicator,
 * arm the game after a delay and time out pending messages. onStop cancels them all.
 */
package im.crisp.client.internal.bus;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Participant;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.event.ArticleSearchedEvent;
import im.crisp.client.internal.event.ArticleSuggestedEvent;
import im.crisp.client.internal.event.ComposeEvent;
import im.crisp.client.internal.event.GeneratedUpload;
import im.crisp.client.internal.event.MediaAnimationListedEvent;
import im.crisp.client.internal.event.MessageAcknowledgeRead;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageRemovedEvent;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.event.MessageUpdatedEvent;
import im.crisp.client.internal.event.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.events.CompanyUpdate;
import im.crisp.client.internal.events.EmailIdentity;
import im.crisp.client.internal.events.HelpdeskArticleSearch;
import im.crisp.client.internal.events.HelpdeskArticleSuggest;
import im.crisp.client.internal.events.MessageCompose;
import im.crisp.client.internal.events.MediaAnimationList;
import im.crisp.client.internal.events.MessageEdit;
import im.crisp.client.internal.events.MessageIdsAcknowledged;
import im.crisp.client.internal.events.MessageLocalSend;
import im.crisp.client.internal.events.MessageReceivedLocal;
import im.crisp.client.internal.events.MessageReceivedMirror;
import im.crisp.client.internal.events.MessageSend;
import im.crisp.client.internal.events.MessageUpdate;
import im.crisp.client.internal.events.NicknameUpdate;
import im.crisp.client.internal.events.NotificationTokenUpdate;
import im.crisp.client.internal.events.PageLoad;
import im.crisp.client.internal.events.PhoneIdentity;
import im.crisp.client.internal.events.PushToken;
import im.crisp.client.internal.events.SegmentsUpdate;
import im.crisp.client.internal.events.SessionDataUpdate;
import im.crisp.client.internal.events.SessionEventList;
import im.crisp.client.internal.events.SessionPluginAction;
import im.crisp.client.internal.events.SessionPurge;
import im.crisp.client.internal.events.AvatarUpdate;
import im.crisp.client.internal.events.StorageSyncUpdate;
import im.crisp.client.internal.error.ChatInitException;
import im.crisp.client.internal.error.EmailFormatException;
import im.crisp.client.internal.message.MessageCallback;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.message.MessageDelivery;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.support.ClientUtils;
import im.crisp.client.internal.support.JsonObjectUtils;
import im.crisp.client.internal.support.WeakObjectRef;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The four Observer callbacks (onStart, onStop, onError, onEvent) are how the state holder feeds
 * this bus. It becomes an observer only through registerBusListener, which runs when the first
 * listener is added, and it is unregistered when the last listener is removed.
 */
public final class EventBus implements ChatStateHolder.Observer {

    /**
     * Log tag used only by the listener add and remove messages; every other log call passes
     * "Crisp".
     */
    private static final String BUS = "CrispBus";

    /**
     * Every callback is called synchronously by a notify method while that method holds the
     * listeners lock. Some callers run on a Timer thread, for example the cleanup scan and the
     * compose expiry, so a callback can arrive off the thread that registered the listener.
     */
    public interface Listener {

        void onStart();

        void onStop();

        void onError(@NonNull Throwable e);

        void onSettings(@NonNull SettingsEvent event);

        void onSessionJoined(@NonNull SessionJoinedEvent event);

        /**
         * Reached on every path of onSessionRequestPurge, including when no session id is stored
         * or the state holder fails.
         */
        void onSessionPurgeRequested();

        void onMessageUpdated(@NonNull ChatMessage message);

        void onMessageReceived(@NonNull ChatMessage message);

        void onMessageFailed(@NonNull ChatMessage message);

        /**
         * Receives fingerprints that storage.removeMessages accepted. It fires from
         * syncSessionMessages, for pending ids only, and from handleMessageAcknowledgeRead.
         */
        void onMessageIds(@NonNull List<Long> ids);

        void onMessageSent(@NonNull ChatMessage message);

        void onMessageAcknowledged(@NonNull ChatMessage message);

        void onMessageDeleted(@NonNull ChatMessage message);

        /**
         * Only the public onMessageComposed passes through to this callback; no inbound event
         * reaches it.
         */
        void onMessageComposed(@NonNull ChatMessage message);

        void onUploadGenerated(@NonNull GeneratedUpload upload);

        void onFlush();

        void onEnabled(boolean state);

        void onVisible(boolean state);

        void onSmiley(@NonNull Smiley smiley);

        void onMediaAnimations(@NonNull MediaAnimationListedEvent event);

        /**
         * Called from sendCallback before the built message goes through sendMessage, so listeners
         * see the callback even if that send later returns false.
         */
        void onMessageCallback(MessageCallback callback);

        void onMessageNotSent();

        void onPending();

        void onHelpdeskOpened();

        void onResumed();

        void onStopped();

        void onDone();

        void onDisplayed();

        void onReset();

        void onRead();

        void onContactMethod(@NonNull WebsiteSettings.ContactMethod contactMethod);

        void onChannels(@NonNull List<ChannelSettings.Channel> channels);

        void onMessageDelivery(@NonNull MessageDelivery delivery);

        void onArticleSelected(@NonNull ArticleSearchedEvent.Article article);

        void onArticleSearched(@NonNull ArticleSearchedEvent event);

        void onArticleSuggested(@NonNull ArticleSuggestedEvent event);

        /**
         * Only sendPair triggers this callback; the values are passed through unchanged.
         */
        void onPair(@NonNull String nickname, @NonNull String email);
    }

    /**
     * Timer delays and timestamp differences, all in milliseconds. CLEANUP_TIMEOUT is how long a
     * sent message may stay pending. CLEANUP_PERIOD is the scan interval. GAME_DELAY is the delay
     * before a game becomes possible. SESSION_DATA_DELAY is the debounce for session data
     * and segments.
     */
    private static final int CLEANUP_TIMEOUT = 30_000;
    /**
     * The first scan runs one period after scheduling, then every period. A message stamped at t=0
     * is seen at 5, 10, …, 30 s; at 30 s the age equals 30 000, which is not greater than the
     * timeout, so it is first reported as failed on the scan at 35 s.
     */
    private static final int CLEANUP_PERIOD = 5_000;
    private static final int GAME_DELAY = 60_000;
    /**
     * Debounce example: addSessionData at t=0 schedules a send for t=6 s. A second call at t=4 s
     * cancels that task and schedules one for t=10 s, which sends both merged updates in one
     * SessionDataUpdate.
     */
    private static final int SESSION_DATA_DELAY = 6_000;

    private static EventBus instance;

    /**
     * Lazily creates the single bus on first call; every later call returns that same object.
     */
    @NonNull
    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    // Listeners list
    private final ArrayList<WeakObjectRef<Listener>> listeners = new ArrayList<>();

    // Storage
    private final ChatDatabase storage = ChatDatabase.getInstance();

    // Session data
    private final JsonObject sessionData = new JsonObject();
    /**
     * Each Timer runs its tasks on its own background thread. This is why sessionData is guarded
     * by synchronized blocks, shared by the timer task and addSessionData.
     */
    private final Timer sessionDataTimer = new Timer();
    /**
     * The most recently scheduled one-shot send. cancelSessionDataSending cancels it and sets it
     * to null; a task that has already run stays referenced until then.
     */
    private TimerTask sessionDataTask;

    // Segments data
    private final ArrayList<String> segments = new ArrayList<>();
    /**
     * Sticky flag. addSessionSegments ORs each call's replace into it, and the timer resets it
     * after a send, so one replace request anywhere in a debounce window makes the whole batch a
     * replace.
     */
    private boolean replaceSegments;
    private final Timer segmentsTimer = new Timer();
    private TimerTask segmentsTask;

    // Game timer
    private final Timer possibleTimer = new Timer();
    /**
     * One-shot task that sets the game intent to POSSIBLE after GAME_DELAY. schedulePossibleTimer
     * cancels it before scheduling a new one, so at most one is pending.
     */
    private TimerTask possibleTask;

    // Compose timeout
    private final Timer composeTimer = new Timer();
    /**
     * One-shot task that fires a STOP compose event once a START's remaining time has passed,
     * removing the typing indicator.
     */
    private TimerTask composeTask;

    // Pending messages cleanup
    private final Timer cleanupTimer = new Timer();
    /**
     * Periodic scan of pending messages. A non-null value means a scan is scheduled;
     * scheduleCleanup checks this so repeated sends do not stack several scans.
     */
    private TimerTask cleanupTask;

    /**
     * Records an email or phone contact on the stored session and sends it out. It returns true
     * only when a session exists, the method is EMAIL or PHONE, the session save succeeds and any
     * identity prompt is removed. Only then are listeners told and the outbound events posted.
     */
    private boolean sendContact(@NonNull final WebsiteSettings.ContactMethod method, @NonNull final String contact, @Nullable final String signature) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        // The identity prompt is read before anything changes, so it can still be passed to
        // onMessageDeleted after it has been removed from storage.
        final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_IDENTITY);
        if (session != null) {
            final SocketEvent event;
            // Only EMAIL and PHONE build an outbound event. Any other method leaves event null,
            // which makes the check below fail, so nothing is saved and false is returned even
            // though skipIdentity has already changed the in-memory state.
            switch (method) {
                case EMAIL:
                    session.setEmail(contact);
                    event = new EmailIdentity(contact, signature);
                    break;
                case PHONE:
                    session.setPhone(contact);
                    event = new PhoneIdentity(contact);
                    break;
                default:
                    event = null;
                    break;
            }
            // The contact given ends the prompt for this session.
            session.getSession().skipIdentity();
            // Short-circuit order matters. The session is saved first, and the prompt is removed
            // only when one exists. If the prompt exists but cannot be removed, false is returned
            // although the session has already been saved.
            if (event != null && storage.saveSession(session) && (alert == null || storage.removeMessage(ClientUtils.PSEUDO_ID_IDENTITY))) {
                notifySessionJoined(session);
                if (alert != null) {
                    notifyMessageDeleted(alert);
                }
                // The identity event is dispatched before the state sync, so the server receives
                // the contact before the state that records the skipped prompt.
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(event);
                        stateHolder.dispatch(StorageSyncUpdate.forState(session.getSession()));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    // Session joined handler

    private void handleSessionJoined(@NonNull final SessionJoinedEvent session) {
        // Rebuilds local chat state for a newly joined session. The steps below run in a fixed
        // order, and listeners get onSessionJoined only at the end, after the messages, alerts and
        // timers have been brought up to date.
        final ChatDatabase storage = ChatDatabase.getInstance();
        // A storage sync is pushed only when startSession reports a change and the save succeeds.
        // Everything else below still runs either way.
        if (session.startSession() && storage.saveSession(session)) {
            // Save latest session state
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(StorageSyncUpdate.forState(session.getSession()));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
        // The public session callback gets the id before any message restoration runs.
        Crisp.onSessionLoaded(session.getSessionId());
        // Decides between overwriting and inserting the welcome message by checking whether
        // storage already holds messages and a welcome entry.
        restoreWelcomeMessage();
        // Replays the session's history with isSync=true, so storage and listeners are updated but
        // no outbound events or public message callbacks are produced.
        syncSessionMessages(session);
        // Pending messages go through onEvent, so they take the live path (isSync=false). Unlike
        // the history above, they therefore do post outbound events and public callbacks.
        restorePendingMessages(session);
        restoreIdentityMessage();
        // Refreshes the reply alert without setting the REPLIED permission status, because
        // onAlertCleared passes false.
        onAlertCleared();
        // Arms, fires or clears the game depending on settings, whether the chat is open and
        // waiting, and whether the game is already possible.
        updateGameSchedule(session);
        sendFeedbackMessage(session);
        // Replays the compose state saved with the session. A START that has not expired restores
        // the indicator and its timer; anything else removes the indicator.
        handleCompose(session.getSyncState());
        // Both debounce tasks are scheduled even when nothing is queued. Each run checks its
        // buffer under the lock, so a run on an empty buffer sends nothing.
        scheduleSessionData();
        scheduleSegmentsSending();
        notifySessionJoined(session);
    }

    /**
     * Listeners get onSessionPurgeRequested on every path: after the purge is dispatched, when the
     * state holder fails, and when no session id is stored.
     */
    private void onSessionRequestPurge() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final String sessionId = storage.getSessionId();
        if (sessionId != null) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {
                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    // The purge is dispatched before listeners are told, so
                    // onSessionPurgeRequested follows the outbound request on this path.
                    stateHolder.dispatch(new SessionPurge(sessionId));
                    notifySessionPurgeRequested();
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    notifySessionPurgeRequested();
                }
            });
        } else {
            notifySessionPurgeRequested();
        }
    }

    // Session data handlers

    private void cancelSessionDataSending() {
        // Only the timer task is cancelled; the buffered sessionData is kept, so the next
        // scheduled run still sends it.
        if (sessionDataTask != null) {
            sessionDataTask.cancel();
            sessionDataTask = null;
            Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending cancelled");
        }
    }

    private void scheduleSessionData() {
        // The task runs on sessionDataTimer's thread. It sends and clears the buffer only when the
        // buffer is non-empty and the state holder reports a connection. When offline, the data
        // stays buffered until a later scheduled run finds a connection.
        sessionDataTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (sessionData) {
                    if (!JsonObjectUtils.isEmpty(sessionData)) {
                        if (ChatStateHolder.isConnected()) {
                            // A deep copy is sent because the buffer is cleared right after and
                            // refilled by later addSessionData calls. The dispatched object must
                            // not change underneath the posted callback.
                            sendSessionDataUpdate(sessionData.deepCopy());
                            JsonObjectUtils.clear(sessionData);
                        }
                    }
                }
            }
        };
        // One-shot schedule, not periodic. Nothing reruns this task unless scheduleSessionData is
        // called again.
        sessionDataTimer.schedule(sessionDataTask, SESSION_DATA_DELAY);
        Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending scheduled");
    }

    /**
     * Merges the batch into the stored session and dispatches SessionDataUpdate only after the
     * save succeeds. Nothing is dispatched when there is no stored session or the save fails.
     */
    private void sendSessionDataUpdate(@NonNull final JsonObject data) {
        ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null) {
            session.mergeData(data);
            if (storage.saveSession(session)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {
                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new SessionDataUpdate(data));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    // Session segments handlers

    private void cancelSegmentsSending() {
        if (segmentsTask != null) {
            segmentsTask.cancel();
            segmentsTask = null;
            Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending cancelled");
        }
    }

    private void scheduleSegmentsSending() {
        // Same debounce shape as scheduleSessionData. A replace with an empty list still sends,
        // because the condition also accepts replaceSegments. For example, addSessionSegments([],
        // true) leads to SegmentsUpdate([], true). The list is copied before clear() so the
        // dispatched list stays intact.
        segmentsTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (segments) {
                    if ((!segments.isEmpty() || replaceSegments) && ChatStateHolder.isConnected()) {
                        sendSegmentsUpdate(new ArrayList<>(segments), replaceSegments);
                        segments.clear();
                        replaceSegments = false;
                    }
                }
            }
        };
        segmentsTimer.schedule(segmentsTask, SESSION_DATA_DELAY);
        Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending scheduled");
    }

    /**
     * Applies the segments to the stored session with the same replace flag and dispatches only
     * after a successful save.
     */
    private void sendSegmentsUpdate(@NonNull final List<String> list, final boolean replace) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null) {
            session.setSegments(list, replace);
            if (storage.saveSession(session)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {
                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new SegmentsUpdate(list, replace));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    // Availability handlers

    private void onUsersAvailable(
            @NonNull WebsiteUsersAvailableEvent event
    ) {
        // Stores the availability flag and stamps lastAvailable with the device's current time.
        // Listeners hear about it only if the save succeeds.
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null) {
            session.setUsersAvailable(event.isAvailable());
            session.setLastAvailable(new Date());
            if (storage.saveSession(session)) {
                notifySessionJoined(session);
            }
        }
    }
    /**
     * Replays each message the session carries. A fingerprint already stored becomes an update;
     * otherwise a pending message goes through the message:sent path and the rest through
     * message:received. All of this runs with isSync=true.
     */
    private void syncSessionMessages(@NonNull SessionJoinedEvent session) {
        ChatDatabase storage = ChatDatabase.getInstance();
        List<ChatMessage> messages = session.getMessages();
        final int numberOfMessages = messages.size();
        final ArrayList<Long> remoteIds = new ArrayList<>(numberOfMessages);
        final ArrayList<Long> localIds = new ArrayList<>(numberOfMessages);
        // Example: acknowledgeable messages id 7 (pending) and id 9 (not pending) give localIds
        // [7] and remoteIds [9]. Both go to removeMessages, but only [7] reaches onMessageIds.
        for (ChatMessage message : messages) {
            final long id = message.getFingerprint();
            final boolean isPending = message.isPending();
            if (storage.hasMessage(id)) {
                dispatchEvent(MessageUpdatedEvent.fromChatMessage(message), true);
            } else if (isPending) {
                dispatchEvent(MessageSentEvent.fromChatMessage(message), true);
            } else {
                dispatchEvent(MessageReceivedEvent.fromChatMessage(message), true);
            }
            // Acknowledgeable ids are marked read in storage. Only the pending (local) ones are
            // reported to listeners through onMessageIds; remote ones are marked silently.
            if (message.isAcknowledgeable()) {
                if (isPending) {
                    localIds.add(id);
                } else {
                    remoteIds.add(id);
                }
            }
        }
        // The result for remote ids is not checked. Only a successful call for local ids triggers
        // the listener notification.
        storage.removeMessages(remoteIds);
        if (storage.removeMessages(localIds)) {
            notifyMessageIds(localIds);
        }
    }

    /**
     * Re-enters the live path through onEvent. Each pending message is an update if its
     * fingerprint is already stored and a new received message otherwise.
     */
    private void restorePendingMessages(@NonNull SessionJoinedEvent session) {
        ChatDatabase storage = ChatDatabase.getInstance();
        for (final ChatMessage message : session.getPendingMessages()) {
            if (storage.hasMessage(message.getFingerprint())) {
                onEvent(MessageUpdatedEvent.fromChatMessage(message));
            } else {
                onEvent(MessageReceivedEvent.fromChatMessage(message));
            }
        }
    }

    // Message handlers

    private void handleMessageSent(@NonNull MessageSentEvent event, boolean isSync) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        ChatMessage newMsg = event.toChatMessage();
        final long id = newMsg.getFingerprint();
        // storage.getMessage may return null here when no message with this fingerprint is stored
        // yet.
        newMsg.linkTo(storage.getMessage(id));
        // In sync mode the message is saved plainly and listeners get onMessageUpdated.
        // Otherwise saveMessage(msg, true) is tried first, with the plain save as a fallback.
        // Either way the stored copy is re-read, so later steps use the stored form.
        if (isSync && storage.saveMessage(newMsg)) {
            newMsg = storage.getMessage(id);
            notifyMessageUpdated(newMsg);
        } else if (storage.saveMessage(newMsg, true) || storage.saveMessage(newMsg)) {
            newMsg = storage.getMessage(id);
        }
        // Whatever the save outcome, updateMessage(…, true) is applied to the current newMsg. Only
        // a non-null result counts as delivered and reaches listeners, storage sync and the public
        // callback.
        final ChatMessage delivered = storage.updateMessage(newMsg, true);
        if (delivered != null) {
            notifyMessageReceived(delivered);
            // Sync mode is used to add historical messages when restoring the session
            if (!isSync) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forMessage(delivered));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                // The public sent callback is skipped in sync mode, so replayed history does not
                // look like fresh sends to the host app.
                notifyPublicMessageSent(delivered);
            }
        }
        // The cleanup task scans storage.getPendingMessages(). Once that list is empty there is
        // nothing left to time out, so the task is stopped.
        if (storage.getPendingMessages().isEmpty()) {
            cancelCleanup();
        }
    }

    /**
     * Applies an inbound edit to a stored message; an id with no stored message is ignored.
     * Special ids are refreshed through updateMessage and reported as received. Regular ids take
     * the new content only when its class maps to the stored message's type, and are reported as
     * acknowledged.
     */
    private void handleMessageUpdated(@NonNull final MessageUpdatedEvent event, final boolean isSync) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final long id = event.getFingerprint();
        ChatMessage message = storage.getMessage(id);
        if (message != null) {
            // Special ids are the locally generated entries. For them the event's content is not
            // used; the stored message is passed back through updateMessage.
            if (storage.isSpecialMessage(id)) {
                if ((message = storage.updateMessage(message, true)) != null) {
                    if (!isSync) {
                        final ChatMessage chatMsg = message;
                        ChatStateHolder.post(new ChatStateHolder.Callback() {

                            @Override
                            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                                stateHolder.dispatch(new MessageUpdate(chatMsg.getFingerprint(), chatMsg.getContent()));
                                stateHolder.dispatch(StorageSyncUpdate.forMessage(chatMsg));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                        notifyPublicMessageReceived(message);
                    }
                    notifyMessageReceived(message);
                }
                if (storage.getPendingMessages().isEmpty()) {
                    cancelCleanup();
                }
            } else {
                final MessageContent content = event.getContent();
                // Example: if the new content's class maps to a type other than the stored one,
                // the whole update is dropped without saving or notifying anyone.
                if (ChatMessage.MessageType.CLASS_TO_TYPE.get(content.getClass()) == message.getType()) {
                    message.setContent(content);
                    if (storage.saveMessage(message, false)) {
                        if (!isSync) {
                            final ChatMessage chatMsg = message;
                            ChatStateHolder.post(new ChatStateHolder.Callback() {

                                @Override
                                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                                    stateHolder.dispatch(new MessageUpdate(chatMsg.getFingerprint(), chatMsg.getContent()));
                                    stateHolder.dispatch(StorageSyncUpdate.forMessage(chatMsg));
                                }

                                @Override
                                public void onError(@NonNull Throwable error) {
                                }
                            });
                            notifyPublicMessageReceived(message);
                        }
                        // Listeners are told in sync mode too; only the outbound dispatch and the
                        // public callback are limited to live events.
                        notifyMessageAcknowledged(message);
                    }
                }
            }
        }
    }

    /**
     * Listeners are told about the ids marked read before the storage sync. The sync is sent only
     * when the id lookup returns messages.
     */
    private void handleMessageAcknowledgeRead(@NonNull final MessageAcknowledgeRead event) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final List<Long> ids = event.getFingerprints();
        // Nothing happens unless storage accepts the ids, so listeners never hear about ids it
        // rejected.
        if (storage.removeMessages(ids)) {
            notifyMessageIds(ids);
            final List<ChatMessage> messages = storage.getMessagesByIds(ids);
            if (!messages.isEmpty()) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {
                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forMessages(messages));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Stores an inbound message and, in live mode, tells the server and the host app. Listeners
     * receive it through onMessageSent, and the participant and compose state are updated
     * afterwards.
     */
    private void handleMessageReceived(@NonNull MessageReceivedEvent event, final boolean isSync) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage message = event.toChatMessage();
        // MessageReceivedLocal is posted before the save is attempted, so in live mode it goes out
        // even if the save below fails.
        if (!isSync) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(MessageReceivedLocal.fromMessage(message));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
        // Everything after this point depends on a successful save. A failed save leaves no
        // listener notification, no participant update and the compose indicator in place.
        if (storage.saveMessage(message)) {
            // An inbound message is reported through onMessageSent, the same callback used for
            // inserted alerts and local messages.
            notifyMessageSent(message);
            if (!isSync) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new MessageUpdate(message.getFingerprint(), message.getContent()));
                        stateHolder.dispatch(StorageSyncUpdate.forMessage(message));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                notifyPublicMessageReceived(message);
                updateSessionParticipant(message);
                // Stop compose timer
                handleCompose(ComposeEvent.createStop());
            }
        }
    }

    /**
     * Saves a locally generated message and reports it like an inbound one: onMessageSent for
     * listeners, the public received callback, then MessageLocalSend plus a storage sync. Returns
     * whether the save succeeded, which sendContents uses to collect ids.
     */
    private boolean sendLocalMessage(@NonNull final ChatMessage message) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        if (storage.saveMessage(message)) {
            notifyMessageSent(message);
            // The host app is told before the outbound dispatch, which is posted and runs later.
            notifyPublicMessageReceived(message);
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(MessageLocalSend.fromMessage(message));
                    stateHolder.dispatch(StorageSyncUpdate.forMessage(message));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            updateSessionParticipant(message);
            return true;
        }
        return false;
    }

    /**
     * After removal the message is marked hidden and reported through onMessageDeleted. The
     * storage sync carries that hidden copy.
     */
    private void handleMessageRemoved(@NonNull MessageRemovedEvent event) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final long id = event.getFingerprint();
        final ChatMessage message = storage.getMessage(id);
        if (message != null && storage.removeMessage(id)) {
            message.setHidden(true);
            notifyMessageDeleted(message);
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(StorageSyncUpdate.forMessage(message));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Marks the sender of a message as the session's current operator and ends the
     * waiting-for-reply state. The session is saved only when one of those fields changed. The
     * game is handled separately either way.
     */
    private void updateSessionParticipant(@NonNull ChatMessage message) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null) {
            final SessionState state = session.getSession();
            boolean isModified = false;
            final Participant source = message.getParticipant();
            // Compares the whole Participant with equals, so a change in any field it compares
            // counts as a new operator.
            if (!source.equals(state.getOperator())) {
                state.setOperator(source);
                isModified = true;
            }
            // A reply has arrived, so the waiting flag is cleared.
            if (state.isWaitingReply()) {
                state.setWaitReply(false);
                isModified = true;
            }
            // A possible game is withdrawn through updateGameState(null), which saves the session
            // on its own and removes the game message. Otherwise only a pending arm timer is
            // cancelled.
            if (state.isGamePossible()) {
                updateGameState(null);
            } else {
                cancelPossibleTimer();
            }
            // Skipping the save when nothing changed avoids a storage write and a listener round
            // for every message from the same operator.
            if (isModified && storage.saveSession(session)) {
                notifySessionJoined(session);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(state));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    // Composition handlers

    private void handleCompose(@NonNull ComposeEvent event) {
        // A START that has not expired ensures the indicator exists and rearms the expiry timer.
        // An expired START has no break, so it falls through into STOP and removes the indicator
        // instead. Example: a START whose remaining time has already run out behaves exactly like
        // a STOP.
        final ComposeEvent.ComposeType type = event.getType();
        final boolean isExpired = event.isExpired();
        switch (type) {
            case START:
                if (!isExpired) {
                    if (!storage.hasMessage(ClientUtils.PSEUDO_ID_COMPOSE)) {
                        ChatMessage message = ChatMessage.createCompose();
                        if (storage.saveMessage(message)) {
                            notifyMessageSent(message);
                        }
                    }
                    // Every START rearms the timer with its own remaining time, so repeated STARTs
                    // keep the indicator alive.
                    scheduleComposeTimer(event.getRemainingTime());
                    return;
                }
            // Also reached by fallthrough from an expired START.
            case STOP:
                ChatMessage message = storage.getMessage(ClientUtils.PSEUDO_ID_COMPOSE);
                if (message != null && storage.removeMessage(ClientUtils.PSEUDO_ID_COMPOSE)) {
                    notifyMessageDeleted(message);
                    // The timer is cancelled only when an indicator was actually removed. When the
                    // timer itself fires, cancelling its own task just clears the field.
                    cancelComposeTimer();
                }
                break;
            default:
                break;
        }
    }

    private void cancelComposeTimer() {
        if (composeTask != null) {
            composeTask.cancel();
            composeTask = null;
        }
    }

    /**
     * The previous task is cancelled first so only one expiry is pending. The new task runs
     * handleCompose on composeTimer's thread, and its listener calls happen there.
     */
    private void scheduleComposeTimer(long delay) {
        cancelComposeTimer();
        composeTask = new TimerTask() {
            @Override
            public void run() {
                handleCompose(ComposeEvent.createStop());
            }
        };
        composeTimer.schedule(composeTask, delay);
    }

    // Pending messages cleanup handlers

    private void scheduleCleanup() {
        // While a scan is scheduled this does nothing, so the 5 s rhythm is not reset by each new
        // send.
        if (cleanupTask == null) {
            cleanupTask = new TimerTask() {
                @Override
                public void run() {
                    final Date now = new Date();
                    boolean hasPending = false;
                    // The loop iterates over a snapshot, so updating a message inside the loop
                    // does not change the list being walked.
                    final ArrayList<ChatMessage> messages = new ArrayList<>(storage.getPendingMessages());
                    for (ChatMessage message : messages) {
                        // Messages left pending for too long are reported as failed
                        if (now.getTime() - message.getTimestamp().getTime() > CLEANUP_TIMEOUT) {
                            // A timed-out message is reported as failed only when updateMessage
                            // returns a message.
                            final ChatMessage updated = storage.updateMessage(message, false);
                            if (updated != null) {
                                notifyMessageFailed(updated);
                            }
                        } else {
                            hasPending = true;
                        }
                    }
                    // The scan stops itself once no message is young enough to keep waiting.
                    // Example: one message 40 s old and one 10 s old means the first is failed and
                    // the scan continues; on a later pass, once both are failed, the task cancels.
                    if (!hasPending) {
                        cancelCleanup();
                    }
                }
            };
            // The first run is one period after scheduling, then runs repeat every period until
            // cancelled.
            cleanupTimer.schedule(cleanupTask, CLEANUP_PERIOD, CLEANUP_PERIOD);
        }
    }

    private void cancelCleanup() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    // Session feedback handlers

    private void onFeedbackRequest() {
        // Starts a feedback request only once per session: a session that already has any feedback
        // value is left alone. The DEFAULT state is saved and synced before the feedback prompt
        // message is inserted.
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        final SessionState session = sessionEvent != null ? sessionEvent.getSession() : null;
        if (session != null && !session.hasFeedback()) {
            session.setFeedback(SessionState.Intent.Feedback.DEFAULT);
            if (storage.saveSession(sessionEvent)) {
                notifySessionJoined(sessionEvent);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(session));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                // This inserts a new prompt without checking for an existing one.
                // sendFeedbackMessage is the path that links to and replaces a stored prompt.
                ChatMessage message = ChatMessage.createFeedback();
                if (message != null && storage.saveMessage(message)) {
                    notifyMessageSent(message);
                }
            }
        }
    }

    /**
     * The rated message is inserted only after updateFeedbackState succeeds. That call has already
     * removed any feedback prompt, so the prompt disappears before the rated message appears.
     */
    private void onFeedbackRated() {
        if (updateFeedbackState(SessionState.Intent.Feedback.SUBMITTED)) {
            ChatMessage message = ChatMessage.createRated();
            if (message != null && ChatDatabase.getInstance().saveMessage(message)) {
                notifyMessageSent(message);
            }
        }
    }

    /**
     * Sets the feedback intent in memory, then on a successful save notifies listeners, syncs the
     * state and removes any feedback prompt. Returns whether the save succeeded. The in-memory
     * change remains even when it fails.
     */
    private boolean updateFeedbackState(@NonNull SessionState.Intent.Feedback feedback) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState state = sessionEvent.getSession();
            state.setFeedback(feedback);
            if (storage.saveSession(sessionEvent)) {
                notifySessionJoined(sessionEvent);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(state));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                // Clear rate message (if already exists)
                ChatMessage message = storage.getMessage(ClientUtils.PSEUDO_ID_FEEDBACK);
                if (message != null && storage.removeMessage(ClientUtils.PSEUDO_ID_FEEDBACK)) {
                    notifyMessageDeleted(message);
                }
                return true;
            }
        }
        return false;
    }

    // Session email update handler

    private void onEmailInvalid() {
        // Reached only from onError for the invalid-format email error. It marks the stored email
        // invalid instead of passing the error to listeners.
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            sessionEvent.markEmailInvalid();
            if (storage.saveSession(sessionEvent)) {
                notifySessionJoined(sessionEvent);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(sessionEvent.getSession()));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    // Message alerts handler

    private void restoreWelcomeMessage() {
        // When storage already has messages and a welcome entry, the welcome is overwritten and
        // reported as acknowledged. Otherwise it is inserted and reported as sent. Example: an
        // empty store takes the insert path even if a welcome entry somehow exists.
        ChatDatabase storage = ChatDatabase.getInstance();
        ChatMessage message = ChatMessage.createWelcome();
        if (!storage.getAllMessages().isEmpty() && storage.hasMessage(ClientUtils.PSEUDO_ID_WELCOME)) {
            if (message != null && storage.saveMessage(message, false)) {
                notifyMessageAcknowledged(message);
            }
        } else {
            if (message != null && storage.saveMessage(message)) {
                notifyMessageSent(message);
            }
        }
    }

    /**
     * Runs only while storage reports the chat as open. The same replace pattern is used for ids
     * -10004, -10005 and -10007. If a new message can be built, it is linked to the stored one;
     * when that stored one is removed and replaced, listeners see onMessageAcknowledged, and a
     * fresh insert is reported as onMessageSent. If no message can be built, the stored one is
     * removed and reported through onMessageDeleted.
     */
    private void restoreIdentityMessage() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        if (storage.isOpen()) {
            final ChatMessage message = ChatMessage.createOperatorJoin();
            if (message != null) {
                final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_IDENTITY);
                message.linkTo(alert);
                if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_IDENTITY) && storage.saveMessage(message)) {
                    notifyMessageAcknowledged(message);
                } else if (alert == null && storage.saveMessage(message)) {
                    notifyMessageSent(message);
                }
            } else  {
                final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_IDENTITY);
                if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_IDENTITY)) {
                    notifyMessageDeleted(alert);
                }
            }
        }
    }

    // Game handlers

    private void cancelPossibleTimer() {
        if (possibleTask != null) {
            possibleTask.cancel();
            possibleTask = null;
        }
    }

    /**
     * Restarts the 60 s window on each call. Called at t=0 and again at t=20 s, the game becomes
     * possible at t=80 s, not t=60 s.
     */
    private void schedulePossibleTimer() {
        cancelPossibleTimer();
        possibleTask = new TimerTask() {
            @Override
            public void run() {
                updateGameState(SessionState.Intent.Game.POSSIBLE);
            }
        };
        possibleTimer.schedule(possibleTask, GAME_DELAY);
    }

    /**
     * Acts only when settings allow the wait game and the chat is open; otherwise any timer is
     * left as it is.
     */
    private void updateGameSchedule(@NonNull SessionJoinedEvent session) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SettingsEvent settings = storage.getSettings();
        final boolean isAllowed = settings != null && settings.isWaitGame();
        // Four cases: not waiting and already possible means show the game message; not waiting
        // and not yet possible means start the arm timer. Waiting and possible means clear the
        // state; waiting and not possible means cancel the timer.
        if (isAllowed && storage.isOpen()) {
            final boolean isArmed = session.getSession().isGamePossible();
            if (!storage.isWaiting()) {
                if (isArmed) {
                    sendGameMessage();
                } else {
                    schedulePossibleTimer();
                }
            } else if (isArmed) {
                updateGameState(null);
            } else {
                cancelPossibleTimer();
            }
        }
    }

    /**
     * Sets the game intent on the stored session and, after a successful save, notifies listeners
     * and syncs the state. POSSIBLE then shows the game message; null and every other value remove
     * it. When called from the arm timer this runs on that timer's thread.
     */
    private void updateGameState(@Nullable SessionState.Intent.Game state) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState session = sessionEvent.getSession();
            session.setGame(state);
            if (storage.saveSession(sessionEvent)) {
                notifySessionJoined(sessionEvent);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(session));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                // Any value other than POSSIBLE, including ALREADY_PLAYED_OR_DECLINED, removes the
                // game message.
                if (state == SessionState.Intent.Game.POSSIBLE) {
                    sendGameMessage();
                } else {
                    cancelGameMessage();
                }
            }
        }
    }

    /**
     * Same replace-or-insert pattern as the other alerts. A stored game message is removed and
     * replaced by the linked new one and reported as acknowledged; with none stored, the new one
     * is inserted and reported as sent. Nothing happens when createGame returns null.
     */
    private void sendGameMessage() {
        final ChatMessage game = ChatMessage.createGame();
        if (game != null) {
            final ChatDatabase storage = ChatDatabase.getInstance();
            final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_GAME);
            game.linkTo(alert);
            if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_GAME) && storage.saveMessage(game)) {
                notifyMessageAcknowledged(game);
            } else if (alert == null && storage.saveMessage(game)) {
                notifyMessageSent(game);
            }
        }
    }

    private void cancelGameMessage() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_GAME);
        if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_GAME)) {
            notifyMessageDeleted(alert);
        }
    }

    // Identification handlers

    private void sendFeedbackMessage(@NonNull SessionJoinedEvent session) {
        // The feedback prompt follows the session's identified flag: identified sessions get the
        // prompt replaced or inserted, and others have any stored prompt removed.
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage alert = storage.getMessage(ClientUtils.PSEUDO_ID_FEEDBACK);
        if (session.getSession().isIdentified()) {
            ChatMessage feedback = ChatMessage.createFeedback();
            if (feedback != null) {
                feedback.linkTo(alert);
                if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_FEEDBACK) && storage.saveMessage(feedback)) {
                    notifyMessageAcknowledged(feedback);
                } else if (alert == null && storage.saveMessage(feedback)) {
                    notifyMessageSent(feedback);
                }
            }
        } else if (alert != null && storage.removeMessage(ClientUtils.PSEUDO_ID_FEEDBACK)) {
            notifyMessageDeleted(alert);
        }
    }

    // Listeners methods

    private void registerBusListener() {
        // Registration goes through a posted callback, so it happens asynchronously after
        // addListener returns.
        ChatStateHolder.post(new ChatStateHolder.Callback() {
            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.register(EventBus.this);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // On failure a ChatInitException carrying a reference to this method goes through
                // onError to listeners. It reaches them only because it is not the invalid-email
                // case.
                EventBus.this.onError(new ChatInitException(EventBus.this::registerBusListener));
            }
        });
    }

    /**
     * Callers must already hold the listeners lock. It drops entries whose listener has been
     * garbage collected, using the iterator's remove to avoid breaking the iteration.
     */
    private void purgeListeners() {
        Iterator<WeakObjectRef<Listener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            Listener listener = iterator.next().get();
            if (listener == null) {
                iterator.remove();
            }
        }
    }

    // Send events

    private void notifyConnected() {
        // Pattern shared by every notify method: lock the list, purge cleared references, then
        // call each listener in insertion order. Since the list is iterated under the lock, a
        // listener that adds or removes listeners from inside a callback changes it mid-iteration.
        // ArrayList's iterator reports that with ConcurrentModificationException.
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onStart();
            }
        }
    }

    private void notifyDisconnected() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onStop();
            }
        }
    }

    private void notifyError(Throwable e) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onError(e);
            }
        }
    }

    private void notifySettings(SettingsEvent settings) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onSettings(settings);
            }
        }
    }

    private void notifySessionJoined(SessionJoinedEvent session) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onSessionJoined(session);
            }
        }
    }

    private void notifySessionPurgeRequested() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onSessionPurgeRequested();
            }
        }
    }

    private void notifyMessageUpdated(ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageUpdated(message);
            }
        }
    }

    private void notifyMessageReceived(ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageReceived(message);
            }
        }
    }

    private void notifyMessageFailed(ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageFailed(message);
            }
        }
    }

    private void notifyMessageIds(List<Long> ids) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageIds(ids);
            }
        }
    }

    private void notifyMessageSent(ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageSent(message);
            }
        }
    }

    private void notifyMessageAcknowledged(@NonNull ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageAcknowledged(message);
            }
        }
    }

    private void notifyMessageDeleted(ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageDeleted(message);
            }
        }
    }

    private void notifyMessageComposed(@NonNull ChatMessage message) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageComposed(message);
            }
        }
    }

    private void notifyFlush() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onFlush();
            }
        }
    }

    private void notifyUploadGenerated(GeneratedUpload upload) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onUploadGenerated(upload);
            }
        }
    }

    private void notifyEnabled(boolean state) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onEnabled(state);
            }
        }
    }

    private void notifySmiley(@NonNull Smiley smiley) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onSmiley(smiley);
            }
        }
    }

    private void notifyMediaAnimations(MediaAnimationListedEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMediaAnimations(event);
            }
        }
    }

    private void notifyMessageCallback(final MessageCallback callback) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageCallback(callback);
            }
        }
    }

    private void notifyMessageNotSent() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageNotSent();
            }
        }
    }

    private void notifyVisible(boolean state) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onVisible(state);
            }
        }
    }

    private void notifyHelpdeskOpened() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onHelpdeskOpened();
            }
        }
    }

    private void notifyArticleSelected(@NonNull ArticleSearchedEvent.Article article) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onArticleSelected(article);
            }
        }
    }

    private void notifyArticleSearched(ArticleSearchedEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onArticleSearched(event);
            }
        }
    }

    private void notifyArticleSuggested(ArticleSuggestedEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onArticleSuggested(event);
            }
        }
    }

    private void notifyContactMethod(@NonNull WebsiteSettings.ContactMethod contactMethod) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onContactMethod(contactMethod);
            }
        }
    }

    private void notifyChannels(@NonNull List<ChannelSettings.Channel> channels) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onChannels(channels);
            }
        }
    }

    private void notifyMessageDelivery(@NonNull MessageDelivery delivery) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onMessageDelivery(delivery);
            }
        }
    }

    private void notifyPending() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onPending();
            }
        }
    }

    private void notifyPair(@NonNull String nick, @NonNull String email) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onPair(nick, email);
            }
        }
    }

    private void notifyResumed() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onResumed();
            }
        }
    }

    private void notifyStopped() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onStopped();
            }
        }
    }

    private void notifyDone() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onDone();
            }
        }
    }

    private void notifyDisplayed() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onDisplayed();
            }
        }
    }

    private void notifyReset() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onReset();
            }
        }
    }

    private void notifyRead() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> listener : listeners) {
                listener.get().onRead();
            }
        }
    }

    /**
     * Public callbacks go through the Crisp entry point only when toMessage produces a public
     * Message. A null result means the host app is not told.
     */
    private void notifyPublicMessageSent(@NonNull ChatMessage chatMessage) {
        Message publicMessage = chatMessage.toMessage();
        if (publicMessage != null) {
            Crisp.onMessageSent(publicMessage);
        }
    }

    private void notifyPublicMessageReceived(@NonNull ChatMessage chatMessage) {
        Message publicMessage = chatMessage.toMessage();
        if (publicMessage != null) {
            Crisp.onMessageReceived(publicMessage);
        }
    }

    // Public method to send events

    public boolean addSessionBool(@NonNull String key, boolean value) {
        // Wraps the single key in its own object and reuses addSessionData, so it shares the same
        // debounce; the result is always true.
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    public boolean addSessionInt(@NonNull String key, int value) {
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    public boolean addSessionString(@NonNull String key, String value) {
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    public boolean addSessionData(@NonNull JsonObject data) {
        // Cancelling first and rescheduling after the merge is what makes this a debounce. The
        // batch goes out SESSION_DATA_DELAY after the last call, not the first.
        cancelSessionDataSending();
        Crisp.log(Logger.Level.INFO, "Crisp", "Adding session data"
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + data : "") + "...");
        synchronized (sessionData) {
            // Merges the new keys into the shared buffer under its lock, which the timer thread
            // also holds while sending and clearing.
            JsonObjectUtils.putAll(data, sessionData);
        }
        // Returns true whether or not the later send succeeds, since sending happens on the timer
        // thread.
        scheduleSessionData();
        return true;
    }

    public boolean addSessionSegments(@NonNull List<String> list, boolean replace) {
        // Same debounce as session data. Example: add [a], then replace with [b] within 6 s, and
        // one SegmentsUpdate([b], true) is sent. Replace with [b], then add [c], sends
        // SegmentsUpdate([b, c], true).
        cancelSegmentsSending();
        Crisp.log(Logger.Level.INFO, "Crisp", (replace ? "Setting" : "Adding") + " session segments"
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ": " + list : "") + "...");
        synchronized (segments) {
            // OR keeps an earlier replace in effect when a later call in the same window only
            // adds.
            replaceSegments |= replace;
            if (replace) {
                segments.clear();
            }
            segments.addAll(list);
        }
        scheduleSegmentsSending();
        return true;
    }

    /**
     * The events are only posted outward; nothing is stored, and a state-holder failure is
     * dropped.
     */
    public void sendSessionEvents(@NonNull final List<SessionEvent> events) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {
            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(new SessionEventList(events));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    public void runBotScenario(@NonNull final String scenarioId) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {
            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(new SessionPluginAction(scenarioId));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Stores the avatar first and dispatches AvatarUpdate only after a successful save. The result
     * reports the local save, not the outbound send.
     */
    public boolean setSessionAvatar(@NonNull final URL url) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            sessionEvent.setAvatar(url);
            if (storage.saveSession(sessionEvent)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new AvatarUpdate(url));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    public boolean setSessionCompany(@NonNull final Company company) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            sessionEvent.setCompany(company);
            if (storage.saveSession(sessionEvent)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new CompanyUpdate(company));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Email and phone share sendContact. Only email carries a signature; phone passes null.
     */
    public boolean sendEmail(@NonNull String email, @Nullable String signature) {
        return sendContact(WebsiteSettings.ContactMethod.EMAIL, email, signature);
    }

    public boolean sendPhone(@NonNull String phone) {
        return sendContact(WebsiteSettings.ContactMethod.PHONE, phone, null);
    }

    public boolean setSessionNickname(@NonNull final String nickname) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            sessionEvent.setNickname(nickname);
            if (storage.saveSession(sessionEvent)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new NicknameUpdate(nickname));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each content into a local message attributed to the session's primary operator. The
     * participant is null when there is no session or operator. Only successfully saved messages
     * are counted, and their ids go out in one MessageIdsAcknowledged. Example: three contents
     * where one save fails give one event with two ids.
     */
    public void sendContents(@NonNull List<Content> contents) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        final Operator operator = session != null ? session.getPrimaryOperator() : null;
        final Participant participant = operator != null ? Participant.fromOperator(operator) : null;
        final ArrayList<Long> ids = new ArrayList<>(contents.size());
        for (Content content : contents) {
            final ChatMessage message = ChatMessage.createFromContent(content, participant);
            if (message != null && sendLocalMessage(message)) {
                ids.add(message.getFingerprint());
            }
        }
        // No event is posted when no message was saved.
        if (!ids.isEmpty()) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(new MessageIdsAcknowledged(ids));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Local-only: this and openArticle just notify listeners and send nothing to the server.
     */
    public void openHelpdesk() {
        notifyHelpdeskOpened();
    }

    public void openArticle(@NonNull ArticleSearchedEvent.Article article) {
        notifyArticleSelected(article);
    }

    /**
     * Unlike sendFcmToken, there is no permission or session check here; the token is posted
     * directly.
     */
    public void sendNotificationToken(@NonNull final String token) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {

            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(new NotificationTokenUpdate(token));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Dispatches the push token only when notification permission is granted and a session is
     * stored. Otherwise it logs a warning and sends nothing.
     */
    public void sendFcmToken(@NonNull Context context, @NonNull final String fcmToken) {
        boolean canSendNotifications = CrispNotificationClient.hasNotificationPermission(context);
        if (canSendNotifications && ChatDatabase.getInstance().hasSession()) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(new PushToken(fcmToken));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        } else {
            Crisp.log(Logger.Level.WARN, "Crisp", "Abort FCM token sending, notifications are disabled or permission is denied");
        }
    }

    /**
     * Sends the local typing state out; composing true maps to START and false to STOP. Nothing is
     * stored and listeners are not told.
     */
    public void sendTypingState(@Nullable final String excerpt, final boolean composing) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {

            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(new MessageCompose(excerpt,
                        composing ? MessageCompose.Action.START : MessageCompose.Action.STOP));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Persists the composer text in the session state and syncs it outward; listeners are not
     * notified.
     */
    public void setSessionTextarea(@Nullable final String text) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState state = sessionEvent.getSession();
            state.setTextarea(text);
            if (storage.saveSession(sessionEvent)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(state));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    public void setSessionState(int position) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState state = sessionEvent.getSession();
            // An unchanged position is skipped, so repeated reports of the same position do not
            // cause a save and a sync.
            if (position != state.getScrollPosition()) {
                state.setScrollPosition(position);
                if (storage.saveSession(sessionEvent)) {
                    ChatStateHolder.post(new ChatStateHolder.Callback() {

                        @Override
                        public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                            stateHolder.dispatch(StorageSyncUpdate.forState(state));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends a user message. The local save is synchronous; the outbound send, the listener update
     * and any reopen steps run later in the posted callback. True means only that the session
     * exists and the message was saved.
     */
    public boolean sendMessage(@NonNull final ChatMessage message) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        // Whether the chat was closed is captured before the save, because saving the new message
        // can change what isOpen reports afterwards.
        final boolean isClosed = !storage.isOpen();
        // Recent messages are collected only for a closed chat. An open chat gets an empty list,
        // which makes the mirror loop below a no-op.
        final List<ChatMessage> recentMessages = isClosed ? storage.getRecentMessages() : Collections.<ChatMessage>emptyList();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null && storage.saveMessage(message)) {
            final ChatMessage stored = storage.getMessage(message.getFingerprint());
            // Starts the timeout scan, so this message is reported as failed if it is still
            // pending after CLEANUP_TIMEOUT.
            scheduleCleanup();
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    // Recent messages are mirrored to the server before the new message, so they
                    // precede it in the outbound stream.
                    if (!recentMessages.isEmpty()) {
                        for (ChatMessage recentMessage : recentMessages) {
                            stateHolder.dispatch(MessageReceivedMirror.fromMessage(recentMessage));
                        }
                    }
                    // The stored copy re-read after the save is sent and reported, so the server
                    // and listeners see the stored form.
                    stateHolder.dispatch(MessageSend.fromMessage(stored, session.getSessionId()));
                    notifyMessageUpdated(stored);
                    if (isClosed) {
                        // When the chat was closed, the session requirements are refreshed. Only
                        // if that reports a change and the save succeeds are listeners told, the
                        // state synced and an operator-join alert inserted.
                        if (session.refreshRequirements() && storage.saveSession(session)) {
                            notifySessionJoined(session);
                            stateHolder.dispatch(StorageSyncUpdate.forState(session.getSession()));
                            final ChatMessage alert = ChatMessage.createOperatorJoin();
                            if (alert != null && storage.saveMessage(alert)) {
                                notifyMessageSent(alert);
                            }
                        }
                        // The reply alert is refreshed either way, as on session join.
                        onAlertCleared();
                        final SettingsEvent settings = storage.getSettings();
                        final boolean isAllowed = settings != null && settings.isWaitGame();
                        // The game timer is armed when the wait game is allowed and storage is not
                        // waiting.
                        if (isAllowed && !storage.isWaiting()) {
                            schedulePossibleTimer();
                        }
                    }
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Re-sends an existing message as read and restamped with the current time, so a later timeout
     * scan measures from now rather than the original send.
     */
    public boolean sendAcknowledgedMessage(@NonNull final ChatMessage message) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        message.setRead(true);
        message.setTimestamp(new Date());
        if (session != null && storage.saveMessage(message, false)) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    // Here the cleanup scan starts only once the state holder is available, inside
                    // the posted callback; sendMessage starts it before posting.
                    scheduleCleanup();
                    stateHolder.dispatch(MessageSend.fromMessage(message, session.getSessionId()));
                    notifyMessageUpdated(message);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Shorthand for an acknowledged edit, ack = true.
     */
    public boolean editMessage(long id, @NonNull MessageContent content) {
        return editMessage(id, content, true);
    }

    /**
     * Replaces a stored message's content. Returns true whenever the local save succeeds, false if
     * the id is unknown, the content class differs or the save fails. With ack the message is also
     * marked read, restamped, put under the timeout scan and sent out as MessageEdit. Without ack
     * the change stays local.
     */
    public boolean editMessage(final long id, @NonNull final MessageContent content, boolean ack) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final ChatMessage message = storage.getMessage(id);
        if (message != null) {
            // Compares exact runtime classes, so even a subclass of the stored content class is
            // rejected.
            if (!message.getContent().getClass().equals(content.getClass())) {
                return false;
            }
            message.setContent(content);
            if (ack) {
                message.setRead(true);
                message.setTimestamp(new Date());
            }
            if (storage.saveMessage(message, false, ack)) {
                if (ack) {
                    scheduleCleanup();
                    ChatStateHolder.post(new ChatStateHolder.Callback() {

                        @Override
                        public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                            stateHolder.dispatch(new MessageEdit(id, content));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list returns true without touching storage. Otherwise true means the ids were
     * marked read locally; the dispatch is posted afterwards.
     */
    public boolean deleteMessages(@NonNull final List<Long> ids) {
        if (!ids.isEmpty()) {
            final ChatDatabase storage = ChatDatabase.getInstance();
            if (storage.removeMessages(ids)) {
                // The messages are looked up right after removal and captured, so the sync sends
                // their state as of this call.
                final List<ChatMessage> messages = storage.getMessagesByIds(ids);
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(new MessageIdsAcknowledged(ids));
                        stateHolder.dispatch(StorageSyncUpdate.forMessages(messages));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public void setSessionNewMessages(boolean hasNewMessages) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState chatSession = sessionEvent.getSession();
            // updateNewMessages reports whether the flag actually changed. An unchanged flag
            // causes no save, sync or listener round.
            if (chatSession.updateNewMessages(hasNewMessages) && storage.saveSession(sessionEvent)) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {

                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        stateHolder.dispatch(StorageSyncUpdate.forState(chatSession));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                notifySessionJoined(sessionEvent);
            }
        }
    }

    /**
     * The upload request is dispatched only after storage records it; false means it was neither
     * stored nor sent.
     */
    public boolean sendBucketUrl(@NonNull final BucketUrlUploadGenerateEvent event) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        if (storage.saveUpload(event)) {
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(event);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The request object is built before posting; results come back later as a
     * media:animation:listed event.
     */
    public void searchAnimations(@NonNull String query) {
        final MediaAnimationList listRequest = new MediaAnimationList(query);
        ChatStateHolder.post(new ChatStateHolder.Callback() {

            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(listRequest);
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * If no message can be built from the callback, listeners get onMessageNotSent and false is
     * returned. Otherwise listeners see the callback before it is sent.
     */
    public boolean sendCallback(@NonNull MessageCallback callback) {
        final ChatMessage message = ChatMessage.createFromCallback(callback);
        if (message == null) {
            notifyMessageNotSent();
            return false;
        }
        notifyMessageCallback(callback);
        return sendMessage(message);
    }

    // Public methods to call exposed notify events

    public void onSessionRequestPurgeAndNotify() {
        // Tells listeners the chat stopped, then marks the game as played or declined, which saves
        // the session and removes any game message. It does not call onSessionRequestPurge.
        onStopped();
        updateGameState(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Declining uses the same terminal game intent as the purge path and removes the game message.
     */
    public void onGameDeclined() {
        updateGameState(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * The chat is hidden only after the RATE intent was saved; a failed save leaves it visible.
     */
    public void onFeedbackRatedAndClose() {
        if (updateFeedbackState(SessionState.Intent.Feedback.RATE)) {
            setVisible(false);
        }
    }

    /**
     * The IGNORE intent is saved and the feedback prompt removed, with no further action.
     */
    public void onFeedbackIgnored() {
        updateFeedbackState(SessionState.Intent.Feedback.IGNORE);
    }

    /**
     * Page loads are only posted outward; nothing is stored locally.
     */
    public void loadPage(final int number, @NonNull final String url) {
        ChatStateHolder.post(new ChatStateHolder.Callback() {

            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(new PageLoad(number, url));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    public void searchHelpdesk(@NonNull final String query) {
        final HelpdeskArticleSearch search = new HelpdeskArticleSearch(query);
        ChatStateHolder.post(new ChatStateHolder.Callback() {

            @Override
            public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                stateHolder.dispatch(search);
                // Suggestions need more than one character. Example: "a" sends only the search,
                // while "ab" sends the search and then a suggest request.
                if (query.length() > 1) {
                    stateHolder.dispatch(new HelpdeskArticleSuggest(query));
                }
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    public void setSessionIdentity(@NonNull SessionState.Intent.Identity identity) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent sessionEvent = storage.getSession();
        if (sessionEvent != null) {
            final SessionState state = sessionEvent.getSession();
            state.setIdentity(identity);
            // The save result is not checked here, so the state sync is posted whether or not the
            // save succeeded, and listeners are not notified.
            storage.saveSession(sessionEvent);
            ChatStateHolder.post(new ChatStateHolder.Callback() {

                @Override
                public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                    stateHolder.dispatch(StorageSyncUpdate.forState(state));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Does nothing without a session. Otherwise it works in two steps: first it inserts the
     * identity prompt and returns, then later calls, made while the prompt is stored, ask
     * listeners to collect one contact method.
     */
    public void requestContact() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final SessionJoinedEvent session = storage.getSession();
        if (session != null) {
            // Only the first call per prompt inserts it. Once the prompt exists, the code below
            // chooses a method.
            if (!storage.hasMessage(ClientUtils.PSEUDO_ID_IDENTITY)) {
                final ChatMessage message = ChatMessage.createIdentity(true);
                if (message != null && storage.saveMessage(message)) {
                    notifyMessageSent(message);
                    ChatStateHolder.post(new ChatStateHolder.Callback() {

                        @Override
                        public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                            stateHolder.dispatch(StorageSyncUpdate.forState(session.getSession()));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                }
                return;
            }
            final SettingsEvent settings = storage.getSettings();
            if (settings != null) {
                final AbstractCollection<WebsiteSettings.ContactMethod> methods = settings.settings.getContactMethods();
                // EMAIL wins when both are configured; with neither present, and with no settings,
                // listeners are not asked. Example: methods {PHONE, EMAIL} lead to
                // onContactMethod(EMAIL).
                if (methods.contains(WebsiteSettings.ContactMethod.EMAIL)) {
                    notifyContactMethod(WebsiteSettings.ContactMethod.EMAIL);
                } else if (methods.contains(WebsiteSettings.ContactMethod.PHONE)) {
                    notifyContactMethod(WebsiteSettings.ContactMethod.PHONE);
                }
            }
        }
    }

    /**
     * Local-only pass-through to onPending.
     */
    public void sendPending() {
        notifyPending();
    }

    /**
     * Both read and received alerts call updateReplyState(true) and mark the permission status
     * REPLIED; cleared alerts pass false.
     */
    public void onAlertRead() {
        updateReplyState(true);
    }

    public void onAlertReceived() {
        updateReplyState(true);
    }

    /**
     * Also used on session join and after a send to a closed chat, to refresh the reply alert
     * without touching the permission status.
     */
    public void onAlertCleared() {
        updateReplyState(false);
    }

    /**
     * Sets REPLIED first when replied is true, even if the chat is closed. When open and a reply
     * alert can be built, the alert is replaced or inserted and the status is set to ASKED, which
     * overwrites a REPLIED set a moment earlier. When no alert can be built, a stored reply alert
     * is removed.
     */
    public void updateReplyState(boolean replied) {
        final ChatDatabase storage = ChatDatabase.getInstance();
        if (replied) {
            storage.setPermissionStatus(CrispNotificationClient.PermissionStatus.REPLIED);
        }
        if (storage.isOpen()) {
            final ChatMessage alert = ChatMessage.createReply();
            if (alert != null) {
                final ChatMessage reply = storage.getMessage(ClientUtils.PSEUDO_ID_REPLY);
                alert.linkTo(reply);
                if (reply != null && storage.removeMessage(ClientUtils.PSEUDO_ID_REPLY) && storage.saveMessage(alert)) {
                    notifyMessageAcknowledged(alert);
                } else if (reply == null && storage.saveMessage(alert)) {
                    notifyMessageSent(alert);
                }
                storage.setPermissionStatus(CrispNotificationClient.PermissionStatus.ASKED);
            } else {
                final ChatMessage reply = storage.getMessage(ClientUtils.PSEUDO_ID_REPLY);
                if (reply != null && storage.removeMessage(ClientUtils.PSEUDO_ID_REPLY)) {
                    notifyMessageDeleted(reply);
                }
            }
        }
    }

    /**
     * This and the short methods that follow only forward to the matching notify method: nothing
     * is stored and nothing is sent to the server.
     */
    public void acknowledgeMessage(@NonNull ChatMessage message) {
        notifyMessageAcknowledged(message);
    }

    public void flush() {
        notifyFlush();
    }

    public void setEnabled(boolean state) {
        notifyEnabled(state);
    }

    public void setVisible(boolean state) {
        notifyVisible(state);
    }

    public void sendSmiley(@NonNull Smiley smiley) {
        notifySmiley(smiley);
    }

    public void setChannels(@NonNull List<ChannelSettings.Channel> channels) {
        notifyChannels(channels);
    }

    public void onResume() {
        notifyResumed();
    }

    public void onStopped() {
        notifyStopped();
    }

    public void onDone() {
        notifyDone();
    }

    public void onDisplayed() {
        notifyDisplayed();
    }

    public void sendPair(@NonNull String nick, @NonNull String email) {
        notifyPair(nick, email);
    }

    public void onReset() {
        notifyReset();
    }

    public void sendMessageDelivery(@NonNull MessageDelivery delivery) {
        notifyMessageDelivery(delivery);
    }

    public void sendContactMethod(@NonNull WebsiteSettings.ContactMethod contactMethod) {
        notifyContactMethod(contactMethod);
    }

    public void onRead() {
        notifyRead();
    }

    public void onMessageComposed(@NonNull ChatMessage chatMessage) {
        notifyMessageComposed(chatMessage);
    }

    // Observer implementation

    @Override
    public void onStart() {
        // Connection start is only forwarded to listeners; no timer or state is touched.
        notifyConnected();
    }

    @Override
    public void onStop() {
        // All five timers are stopped before listeners hear about the stop. Buffered session data
        // and segments stay in memory and are sent by the next scheduled run. Another
        // sessionDataTask or segmentsTask is scheduled on session join or on the next
        // addSessionData or addSessionSegments call.
        cancelPossibleTimer();
        cancelSessionDataSending();
        cancelSegmentsSending();
        cancelComposeTimer();
        cancelCleanup();
        notifyDisconnected();
    }

    @Override
    public void onError(@NonNull Throwable error) {
        // Only an EmailFormatException with exactly this message is handled locally, by marking
        // the email invalid, and not forwarded. Every other error, including other
        // EmailFormatException messages, goes to listeners.
        if (error instanceof EmailFormatException) {
            if ("email:invalid_format".equals(error.getMessage())) {
                onEmailInvalid();
                return;
            }
        }
        notifyError(error);
    }

    @Override
    public void onEvent(@NonNull BaseEvent event) {
        // Events from the state holder are always live, so isSync is false here.
        dispatchEvent(event, false);
    }

    /**
     * Routes by event name and casts to the class that name implies, so an event whose class does
     * not match its name would throw ClassCastException. isSync matters only for message:sent,
     * message:received and message:updated; the other handlers ignore it.
     */
    public void dispatchEvent(@NonNull BaseEvent event, boolean isSync) {
        // This mechanism is also used to synchronize messages
        switch (event.getName()) {

            // Purge requests carry no payload used here; the session id comes from storage.
            case "session:request:purge":
                onSessionRequestPurge();
                break;

            case "settings":
                notifySettings((SettingsEvent) event);
                break;

            // Session events
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) event);
                break;

            // Messages events
            case "message:sent":
                handleMessageSent((MessageSentEvent) event, isSync);
                break;
            case "session:request:feedback":
                onFeedbackRequest();
                break;
            case "session:feedback:rated":
                onFeedbackRated();
                break;

            case "message:compose:received":
                handleCompose((ComposeEvent) event);
                break;
            case "message:received":
                handleMessageReceived((MessageReceivedEvent) event, isSync);
                break;
            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) event, isSync);
                break;
            case "message:acknowledge:read:send":
                handleMessageAcknowledgeRead((MessageAcknowledgeRead) event);
                break;
            case "bucket:url:upload:generated":
                notifyUploadGenerated((GeneratedUpload) event);
                break;

            // Helpdesk events
            case "helpdesk:article:searched":
                notifyArticleSearched((ArticleSearchedEvent) event);
                break;
            case "helpdesk:article:suggested":
                notifyArticleSuggested((ArticleSuggestedEvent) event);
                break;

            case "media:animation:listed":
                notifyMediaAnimations((MediaAnimationListedEvent) event);
                break;
            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) event);
                break;
            case "website:users:available":
                onUsersAvailable((WebsiteUsersAvailableEvent) event);
                break;
            // Names not listed are ignored without logging.
            default:
                break;
        }
    }

    // Subscription management

    public void addListener(@NonNull Listener listener) {
        // Duplicates are detected through WeakObjectRef equality on the wrapped listener, so
        // adding the same listener twice keeps one entry.
        final WeakObjectRef<Listener> ref = new WeakObjectRef<>(listener);
        synchronized (listeners) {
            if (!listeners.contains(ref)) {
                listeners.add(ref);
                final int size = listeners.size();
                Crisp.log(Logger.Level.DEBUG, BUS, "Adding listener. Number of listeners is " + size + '.');
                // The bus registers with the state holder only when the list goes from empty to
                // one, so later listeners share that one registration.
                if (size == 1) {
                    registerBusListener();
                }
            }
        }
    }

    public void removeListener(@NonNull Listener listener) {
        final WeakObjectRef<Listener> ref = new WeakObjectRef<>(listener);
        synchronized (listeners) {
            listeners.remove(ref);
            Crisp.log(Logger.Level.DEBUG, BUS, "Removing listener. Number of listeners is " + listeners.size() + '.');
            // When the last listener leaves, the bus runs its own onStop, cancelling every timer,
            // and then unregisters. Both happen in the posted callback, not during this call.
            if (listeners.isEmpty()) {
                ChatStateHolder.post(new ChatStateHolder.Callback() {
                    @Override
                    public void onSuccess(@NonNull ChatStateHolder stateHolder) {
                        // onStop runs before unregistering, so timers are cancelled while this bus
                        // is still registered as an observer.
                        EventBus.this.onStop();
                        stateHolder.unregister(EventBus.this);
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
        }
    }
}
