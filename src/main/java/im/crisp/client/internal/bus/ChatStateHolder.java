/*
 * Every field is read and changed on the main thread except joined, which isConnected may read
 * from any thread, and except onIncoming, which parses on the socket thread before posting. Each
 * socket listener captures its own Socket and compares it with this.socket, so callbacks from a
 * socket that stop dropped, or that a later connect replaced, are ignored. The started and paused
 * flags gate start: register, setPaused and retry start only when not started and not paused. stop
 * clears started, joined and the pending queue together.
 */
package im.crisp.client.internal.bus;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.base.SocketEvent;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.error.ChatInitException;
import im.crisp.client.internal.error.EmailFormatException;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.error.ServerException;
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
import im.crisp.client.internal.event.SessionFeedbackRatedEvent;
import im.crisp.client.internal.event.SessionFeedbackRequestEvent;
import im.crisp.client.internal.event.SessionPurgeEvent;
import im.crisp.client.internal.event.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.events.SessionJoin;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.settings.SettingsLoader;
import im.crisp.client.internal.support.LogHandler;
import im.crisp.client.internal.threading.AppExecutors;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

/**
 * Holds the connection to the chat server. The first registered observer starts it: the website
 * settings are loaded over HTTP, then the socket connects to the settings' socket URL and joins the
 * stored session. Outbound events are emitted under their name once the session is joined (those
 * dispatched before wait for it); inbound events are parsed into their class by name and handed to
 * the observers. All observer calls and posted callbacks run on the main thread. The last observer
 * leaving closes the connection.
 */
public final class ChatStateHolder {

    private static final String LOG_TAG = "CrispSocket";

    /**
     * The server refusing what the client sent: {reason}, e.g. "email:invalid_format"
     */
    private static final String ERROR_EVENT = "error";

    /**
     * The socket client's java.util.logging logger, held so its level stays set
     */
    private static final java.util.logging.Logger SOCKET_LOGGER = java.util.logging.Logger.getLogger("io.socket");

    /**
     * Inbound wire names and the classes they are parsed into (those EventBus.dispatchEvent routes)
     */
    private static final Map<String, Class<? extends BaseEvent>> INBOUND_EVENTS = new HashMap<>();

    static {
        // A new inbound event needs an entry here: onIncoming drops any name missing from this
        // map, with only a debug log line.
        INBOUND_EVENTS.put(SessionPurgeEvent.EVENT_NAME, SessionPurgeEvent.class);
        INBOUND_EVENTS.put(SessionJoinedEvent.NAME, SessionJoinedEvent.class);
        INBOUND_EVENTS.put(MessageSentEvent.EVENT_NAME, MessageSentEvent.class);
        INBOUND_EVENTS.put(SessionFeedbackRequestEvent.EVENT_NAME, SessionFeedbackRequestEvent.class);
        INBOUND_EVENTS.put(SessionFeedbackRatedEvent.EVENT_NAME, SessionFeedbackRatedEvent.class);
        INBOUND_EVENTS.put(ComposeEvent.EVENT_NAME, ComposeEvent.class);
        INBOUND_EVENTS.put(MessageReceivedEvent.EVENT_NAME, MessageReceivedEvent.class);
        INBOUND_EVENTS.put(MessageUpdatedEvent.EVENT_NAME, MessageUpdatedEvent.class);
        INBOUND_EVENTS.put(MessageAcknowledgeRead.EVENT_NAME, MessageAcknowledgeRead.class);
        INBOUND_EVENTS.put(GeneratedUpload.UPLOAD_EVENT_NAME, GeneratedUpload.class);
        INBOUND_EVENTS.put(ArticleSearchedEvent.EVENT_NAME, ArticleSearchedEvent.class);
        INBOUND_EVENTS.put(ArticleSuggestedEvent.EVENT_NAME, ArticleSuggestedEvent.class);
        INBOUND_EVENTS.put(MediaAnimationListedEvent.EVENT_NAME, MediaAnimationListedEvent.class);
        INBOUND_EVENTS.put(MessageRemovedEvent.EVENT_NAME, MessageRemovedEvent.class);
        INBOUND_EVENTS.put(WebsiteUsersAvailableEvent.EVENT_NAME, WebsiteUsersAvailableEvent.class);
    }

    /**
     * Every method is called on the main thread, from posted runnables or from register and
     * unregister, which callers use there.
     */
    public interface Observer {

        /**
         * Follows each socket connect. An observer that registers while the socket is already
         * connected gets it at once instead.
         */
        void onStart();

        /**
         * Sent when the socket disconnects or when stop drops an open socket. A settings failure
         * before any socket existed sends onError only.
         */
        void onStop();

        /**
         * Receives ChatInitException when settings fail (its action retries), ServerException for
         * a bad URL, a connect error or a server error, and EmailFormatException for a rejected
         * email.
         */
        void onError(@NonNull Throwable error);

        void onEvent(@NonNull BaseEvent event);
    }

    public interface Callback {

        void onSuccess(@NonNull ChatStateHolder stateHolder);

        void onError(@NonNull Throwable error);
    }

    // Fields

    private static volatile ChatStateHolder instance;

    /**
     * Whether the next join resumes the stored session; when false the server opens a new one
     */
    private static boolean sessionResumed = true;

    /**
     * Kept in registration order without duplicates; whether it is empty decides when the
     * connection starts and stops.
     */
    private final ArrayList<Observer> observers = new ArrayList<>();

    // Outbound events dispatched before the session was joined
    private final ArrayList<SocketEvent> pendingEvents = new ArrayList<>();

    /**
     * Null until connect creates it and again after stop; handleSettings treats a non-null socket
     * as a load that already connected.
     */
    @Nullable
    private Socket socket;

    // Settings are being loaded, or the socket is open
    private boolean started;

    // Read by isConnected from any thread
    private volatile boolean joined;

    // Set while the app is in the background (ForegroundTracker)
    private boolean paused;

    // Methods: Static

    /**
     * Hands the holder to the callback on the main thread, or an SdkException when no website is
     * configured.
     */
    public static void post(@NonNull final Callback callback) {
        // Runs on the main thread, so the holder is only ever created there and this lazy check
        // needs no lock.
        AppExecutors.postToMainThread(() -> {
            final ChatDatabase storage = ChatDatabase.getInstance();
            // Without a stored website id the callback gets SdkException and no holder is created.
            if (storage == null || storage.getWebsiteId() == null) {
                callback.onError(new SdkException(SdkException.NOT_CONFIGURED));
                return;
            }
            if (instance == null) {
                instance = new ChatStateHolder();
            }
            callback.onSuccess(instance);
        });
    }

    /**
     * True while the socket is connected and its session joined.
     */
    public static boolean isConnected() {
        // Reads instance once into a local, so the null check and the read of joined use the same
        // holder.
        final ChatStateHolder holder = instance;
        return holder != null && holder.joined;
    }

    /**
     * Read only when a socket connects, so a change applies at the next join; false sends a null
     * session id.
     */
    public static void setSessionResumed(boolean resumed) {
        sessionResumed = resumed;
    }

    /**
     * Closes the socket while the app is in the background; reopens it when it comes back, if
     * observers are still registered.
     */
    public static void setPaused(final boolean paused) {
        AppExecutors.postToMainThread(() -> {
            final ChatStateHolder holder = instance;
            // A repeated value is ignored, so two pauses don't stop twice and a resume without a
            // pause doesn't start again.
            if (holder == null || holder.paused == paused) {
                return;
            }
            holder.paused = paused;
            if (paused) {
                // Pausing stops even with observers registered; they stay registered, and the
                // resume branch restarts for them.
                holder.stop();
            } else if (!holder.observers.isEmpty()) {
                holder.start();
            }
        });
    }

    // Methods: Observers

    public void register(@NonNull Observer observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        // While settings load or the socket connects, the new observer gets no onStart here;
        // notifyStart reaches it once the socket connects.
        if (started) {
            if (socket != null && socket.connected()) {
                observer.onStart();
            }
        } else if (!paused) {
            // The first observer, or the first after a stop, starts the load unless the app is in
            // the background; setPaused(false) starts it then.
            start();
        }
    }

    public void unregister(@NonNull Observer observer) {
        observers.remove(observer);
        // Removing an observer that was never registered still stops when the list is empty.
        if (observers.isEmpty()) {
            stop();
        }
    }

    /**
     * Emits the event, or keeps it until the session is joined while the connection starts. Once
     * stopped, the event is dropped: it belongs to a chat that is gone.
     */
    public void dispatch(@NonNull SocketEvent event) {
        // joined stays false between connect and SessionJoinedEvent, so events dispatched in that
        // gap are queued too.
        if (joined && socket != null) {
            emit(event);
        } else if (started) {
            // Queued events are emitted in dispatch order when the session is joined; stop clears
            // them.
            pendingEvents.add(event);
        }
    }

    // Methods: Connection

    private void start() {
        // Set before the asynchronous load, so another register or retry meanwhile doesn't start a
        // second one; a failure resets it.
        started = true;
        Crisp.log(Logger.Level.INFO, LOG_TAG, "Loading settings...");
        SettingsLoader.loadSettings(new SettingsLoader.SettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsEvent settings) {
                // The loader calls back on its own thread; handling moves to the main thread,
                // where all state changes.
                AppExecutors.postToMainThread(() -> handleSettings(settings));
            }

            @Override
            public void onSettingsFailed(Throwable error) {
                AppExecutors.postToMainThread(() -> {
                    started = false;
                    Crisp.logError(LOG_TAG, error);
                    // The exception's action posts retry, which starts again only if still not
                    // started, not paused and observed.
                    notifyError(new ChatInitException(error, () -> AppExecutors.postToMainThread(ChatStateHolder.this::retry)));
                });
            }
        });
    }

    private void retry() {
        if (!started && !paused && !observers.isEmpty()) {
            start();
        }
    }

    private void handleSettings(@NonNull SettingsEvent settings) {
        // Observers may have left, or the app gone to the background, while settings loaded; a
        // second load may also end after the first one connected
        if (!started || socket != null) {
            return;
        }
        final ChatDatabase storage = ChatDatabase.getInstance();
        // Settings are saved, announced and their channels handed to the bus before connect, so
        // they are in place when the socket's first events arrive.
        storage.saveSettings(settings);
        Crisp.onSettingsLoaded(settings);
        notifyEvent(settings);
        EventBus.getInstance().setChannels(settings.channels.getChannels());
        initNotifications(settings);
        connect(settings);
    }

    /**
     * Where notifications are enabled and Firebase is set up, the website's notification channel
     * is created and the device token sent.
     */
    private void initNotifications(@NonNull SettingsEvent settings) {
        final Context context = Crisp.getAppContext();
        if (context == null || !ChatDatabase.getInstance().isNotificationsEnabled() || !CrispNotificationClient.isFirebaseAvailable()) {
            return;
        }
        CrispNotificationClient.init(context, settings.getWebsiteId(), settings.getWebsite());
        CrispNotificationClient.fetchToken(token -> {
            // A null token, when none could be fetched, sends nothing.
            if (token != null) {
                CrispNotificationClient.sendTokenToCrisp(context, token);
            }
        });
    }

    private void connect(@NonNull SettingsEvent settings) {
        // Log setup runs before each connect, so a changed log level applies from the next
        // connection.
        LogHandler.install(new LogHandler());
        SOCKET_LOGGER.setLevel(Crisp.getLogLevel().toJavaLevel());

        final IO.Options options = new IO.Options();
        // forceNew gives each connect its own manager, so no earlier connection is reused;
        // transports restricts it to WebSocket.
        options.forceNew = true;
        options.transports = new String[]{WebSocket.NAME};
        final Socket socket;
        try {
            // A URL that is not a valid URI ends the start with ServerException and started false;
            // unlike a settings failure it carries no retry action.
            socket = IO.socket(settings.getSocketUrl().toURI(), options);
        } catch (URISyntaxException e) {
            started = false;
            notifyError(new ServerException(e));
            return;
        }
        // Each listener captures this local socket, which the handlers compare with this.socket.
        socket.on(Socket.EVENT_CONNECT, args -> AppExecutors.postToMainThread(() -> onConnected(socket)));
        socket.on(Socket.EVENT_DISCONNECT, args -> AppExecutors.postToMainThread(() -> onDisconnected(socket)));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> AppExecutors.postToMainThread(() -> {
            if (socket == this.socket) {
                // The first argument goes on as it is when it is a Throwable, otherwise its text
                // is wrapped; with no arguments the message is "null", as String.valueOf gets a
                // null reference.
                notifyError(new ServerException(args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : new Exception(String.valueOf(args.length > 0 ? args[0] : null))));
            }
        }));
        // Registered as a raw listener for all incoming events, so parsing happens on the socket
        // thread before anything is posted.
        socket.onAnyIncoming(args -> onIncoming(socket, args));
        // Assigned before connect, so the connect callback's identity check already sees this
        // socket.
        this.socket = socket;
        Crisp.log(Logger.Level.INFO, LOG_TAG, "Connecting socket...");
        socket.connect();
    }

    /**
     * With no socket open, only the flags and the queue are reset; observers get onStop only when
     * a socket was dropped.
     */
    private void stop() {
        started = false;
        joined = false;
        pendingEvents.clear();
        final Socket socket = this.socket;
        if (socket != null) {
            this.socket = null;
            // Listeners come off before disconnect, so this socket's own disconnect event is not
            // handled and notifyStop below is the only stop sent.
            socket.off();
            socket.offAnyIncoming();
            socket.disconnect();
            Crisp.onSocketDisconnected();
            notifyStop();
        }
    }

    private void onConnected(@NonNull Socket socket) {
        if (socket != this.socket) {
            return;
        }
        Crisp.log(Logger.Level.INFO, LOG_TAG, "Socket connected, joining session...");
        Crisp.onSocketConnected();
        notifyStart();
        final ChatDatabase storage = ChatDatabase.getInstance();
        // The token id is sent either way; with sessionResumed false the session id is null.
        emit(new SessionJoin(sessionResumed ? storage.getSessionId() : null, storage.getTokenId()));
    }

    private void onDisconnected(@NonNull Socket socket) {
        if (socket != this.socket) {
            return;
        }
        Crisp.log(Logger.Level.INFO, LOG_TAG, "Socket disconnected.");
        // joined goes back to false so dispatch queues again, while started stays true, so a later
        // connect event on this same socket joins again through onConnected.
        joined = false;
        Crisp.onSocketDisconnected();
        notifyStop();
    }

    /**
     * Runs on the socket's thread: parses the payload, then hands the event over on the main
     * thread. Unknown names and payloads that do not parse are logged and dropped.
     */
    private void onIncoming(@NonNull Socket socket, @NonNull Object[] args) {
        // args[0] is the event name and args[1], when it is a JSONObject, its payload.
        final String name = args.length > 0 ? String.valueOf(args[0]) : null;
        if (ERROR_EVENT.equals(name)) {
            // A missing or non-object payload gives an empty reason, which becomes a
            // ServerException with an empty message.
            final String reason = args.length > 1 && args[1] instanceof JSONObject ? ((JSONObject) args[1]).optString("reason") : "";
            final Throwable error = EmailFormatException.INVALID_EMAIL_FORMAT.equals(reason) ? new EmailFormatException(reason) : new ServerException(reason);
            AppExecutors.postToMainThread(() -> {
                if (socket == this.socket) {
                    notifyError(error);
                }
            });
            return;
        }
        final Class<? extends BaseEvent> type = name != null ? INBOUND_EVENTS.get(name) : null;
        if (type == null) {
            Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Ignoring event " + name);
            return;
        }
        // A missing or non-object payload is parsed as an empty object, so the event still reaches
        // observers with default fields.
        final JSONObject payload = args.length > 1 && args[1] instanceof JSONObject ? (JSONObject) args[1] : new JSONObject();
        final BaseEvent event;
        try {
            event = BaseEvent.fromJson(payload, type);
        } catch (RuntimeException e) {
            Crisp.logError(LOG_TAG, e);
            return;
        }
        if (event == null) {
            Crisp.log(Logger.Level.WARN, LOG_TAG, "Unreadable " + name + " event, ignoring...");
            return;
        }
        AppExecutors.postToMainThread(() -> {
            if (socket != this.socket) {
                return;
            }
            if (event instanceof SessionJoinedEvent) {
                // joined is set and the queue emitted before observers hear of the join, so events
                // they dispatch from onEvent are emitted at once.
                joined = true;
                // The session as the server has it is the stored one, resumed on another device
                // (the user's token) too; the bus saves it again only when it changes it.
                ChatDatabase.getInstance().saveSession((SessionJoinedEvent) event);
                for (SocketEvent pending : pendingEvents) {
                    emit(pending);
                }
                pendingEvents.clear();
                sendPushToken();
            }
            notifyEvent(event);
        });
    }

    /**
     * The device's stored push token goes to each joined session while notifications are enabled:
     * one fetched before the session loaded is sent then.
     */
    private void sendPushToken() {
        final ChatDatabase storage = ChatDatabase.getInstance();
        final String token = storage.getPushToken();
        if (token != null && storage.isNotificationsEnabled()) {
            EventBus.getInstance().sendNotificationToken(token);
        }
    }

    private void emit(@NonNull SocketEvent event) {
        // A null payload (conversion failed and was logged) or no socket drops the event with no
        // error reported.
        final JSONObject payload = event.toJsonObject();
        if (socket != null && payload != null) {
            socket.emit(event.getName(), payload);
        }
    }

    // Methods: Notify

    private void notifyStart() {
        // Each notify loop runs over a copy, so an observer may register or unregister during its
        // callback without breaking the loop.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onStart();
        }
    }

    private void notifyStop() {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onStop();
        }
    }

    private void notifyError(@NonNull Throwable error) {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onError(error);
        }
    }

    private void notifyEvent(@NonNull BaseEvent event) {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onEvent(event);
        }
    }
}
