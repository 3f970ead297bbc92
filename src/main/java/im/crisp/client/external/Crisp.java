package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.event.ArticleSearchedEvent;
import im.crisp.client.internal.event.SessionPurgeEvent;
import im.crisp.client.internal.threading.PlayerManager;
import im.crisp.client.internal.threading.SessionSegmentUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.support.ConsoleLogger;
import im.crisp.client.internal.support.JsonObjectUtils;
import im.crisp.client.internal.support.TextHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * <p>The main class used to configure SDK behaviour.</p>
 */
public final class Crisp {
    public static final String TAG = "Crisp";

    private static Context appContext;

    private static Logger.Level logLevel = Logger.Level.WARN;
    private static ConsoleLogger defaultLogger = new ConsoleLogger();
    /**
     * log and logError iterate a snapshot of this copy-on-write list, so a logger added or removed
     * during a loop does not disturb it.
     */
    private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<>(Collections.singleton(Crisp.defaultLogger));

    /**
     * Keys are 1 to 50 ASCII letters, digits, underscores or hyphens. For example "plan_tier-2"
     * passes, while "plan tier" (space) and an empty key fail.
     */
    private static final Pattern keyPattern = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");

    private static final JsonObject sessionData = new JsonObject();
    private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();
    private static ArrayList<String> sessionSegments = new ArrayList<>();
    private static boolean sessionSegmentsOverwrite = false;
    private static String userAvatar;
    private static Company userCompany;
    private static String userEmail;
    private static String userEmailSignature;
    private static String userNickname;
    private static String userPhone;
    private static final ArrayList<Content> localMessages = new ArrayList<>();
    private static boolean helpdeskRequested = false;
    private static ArticleSearchedEvent.Article pendingArticle;
    private static String pendingBotScenario;

    private static boolean chatboxOpened;
    private static boolean socketConnected;
    private static boolean sessionLoaded;

    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();

    /**
     * Return which version of SDK is used
     *
     * @return SDK version
     */
    public static String getSDKVersion() {
        return "2.0.23";
    }

    /**
     * Sets the log level.
     *
     * @param level One of the defined {@link Logger.Level} values.
     */
    public static void setLogLevel(@NonNull Logger.Level level) {
        // The confirmation below passes through the newly set level, so a level stricter than INFO
        // suppresses it.
        Crisp.logLevel = level;

        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Log level set to " + level);
    }

    /**
     * Adds a logger. The first added logger replaces the default one.
     *
     * @param logger Implementation of {@link Logger} interface.
     */
    public static void addLogger(@NonNull Logger logger) {
        if (Crisp.loggers.contains(logger)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Logger already added, ignoring...");
            return;
        }

        // Only remove the default logger when a new one is added.
        if (!Crisp.loggers.add(logger)) return;
        // Only the first added logger removes the default and logs. Later additions log nothing.
        // The message is written after the removal, so it reaches the new logger and not the
        // default one.
        if (Crisp.defaultLogger != null) {
            Crisp.loggers.remove(Crisp.defaultLogger);
            Crisp.defaultLogger = null;

            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Logger " + logger + " added");
        }
    }

    /**
     * Specifies the application to connect to.
     *
     * <p>This must be called first, before any other use of this class.</p>
     *
     * @param context   Context.
     * @param websiteID Website ID of the Crisp Application.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteID) {
        Crisp.configureInternal(context, websiteID, null, false);
    }

    /**
     * Specifies the application to connect to and optionally resets the token ID.
     * <p>
     * If the website ID differs from the previously configured one, pending requests
     * are cleared.
     *
     * @param context    Context.
     * @param websiteID  Website ID of the Crisp Application.
     * @param resetToken Whether the token ID should be reset.
     */
    public static void configure(@NonNull Context context,
                                 @NonNull String websiteID,
                                 boolean resetToken) {
        // With resetToken true the stored token is set to null. With false it is left as it is.
        Crisp.configureInternal(context, websiteID, null, resetToken);
    }

    /**
     * Specifies the application to connect to and set the token ID.
     * <p>
     * This must be called first, before any other use of this class.
     *
     * @param context   Context.
     * @param websiteID Website ID of the Crisp Application.
     * @param tokenID   Token ID that you set for your user.
     */
    public static void configure(@NonNull Context context,
                                 @NonNull String websiteID,
                                 @Nullable String tokenID) {
        // The token is always written here, so a null tokenID clears a stored token ID.
        Crisp.configureInternal(context, websiteID, tokenID, true);
    }

    private static void configureInternal(@NonNull Context context,
                                          @NonNull String websiteID,
                                          @Nullable String tokenID,
                                          boolean changeTokenID) {
        // Configuration is frozen while connected. The call is dropped, not applied on the next
        // connection.
        if (Crisp.socketConnected) {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Crisp.configure called while socket is already connected, ignoring..."
            );
            return;
        }

        // Only the application context is used from here on.
        context = context.getApplicationContext();
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context);

        String currentWebsiteID = chatDatabase.getWebsiteId();
        // A missing stored ID counts as a change, so even the first configure runs resetState.
        // That drops any user data, session data or requests cached before it.
        boolean hasWebsiteChanged = currentWebsiteID == null || !currentWebsiteID.equals(websiteID);

        // Set website ID
        chatDatabase.setWebsiteId(websiteID);

        // Set token ID
        if (changeTokenID) chatDatabase.setTokenId(tokenID);

        if (hasWebsiteChanged) {
            Crisp.resetState();

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Website has changed, any waiting calls has been cleared..."
            );
        }
    }

    /**
     * Set Crisp Token ID
     *
     * @param context Context.
     * @param tokenID Token ID that you set for your user.
     */
    public static void setTokenID(@NonNull Context context, @Nullable String tokenID) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context.getApplicationContext());

        // Requires a configured website and no live socket. Otherwise the token is dropped, not
        // cached.
        if (Crisp.socketConnected || chatDatabase.getWebsiteId() == null) {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Crisp.setTokenID called before Crisp.configure or while socket is already connected, ignoring..."
            );

            return;
        }

        chatDatabase.setTokenId(tokenID);
    }

    /**
     * Force resetting current chat session.
     *
     * @param context Context.
     */
    public static void resetChatSession(@NonNull Context context) {
        // If a session is loaded, request a purge from the app.
        if (Crisp.sessionLoaded) {
            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is already loaded, requesting purge from app..."
            );
            // Only the event is posted on this path. Nothing cached is cleared here.
            EventBus.getInstance().onEvent(new SessionPurgeEvent());
        } else {
            Crisp.resetSession(context);
        }
    }

    /**
     * Used internally to purge chat session.
     *
     * @param context Context.
     */
    public static void resetSession(@NonNull Context context) {
        Crisp.resetState();

        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session reset has been requested, any waiting calls has been cleared...");

        ChatDatabase.getInstance(context.getApplicationContext()).clearSession();
        EventBus.getInstance().onReset();
    }

    /**
     * Get current Session ID
     *
     * @param context Context.
     */
    @Nullable
    public static String getSessionIdentifier(@NonNull Context context) {
        if (!Crisp.sessionLoaded) {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Session is not loaded yet"
            );
            return null;
        }

        SessionJoinedEvent sessionJoinedEvent = ChatDatabase
                .getInstance(context.getApplicationContext())
                .getSessionJoinedEvent();

        // Null both when no session is loaded and when no joined event is stored.
        return sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;
    }

    /**
     * Save a boolean in session data object. If you call this method more than once with the
     * same key, old values are replaced.
     *
     * @param key   Property key
     *              String
     *              Must match <code>^[A-Za-z0-9_\-]{1,50}$</code>
     * @param value Value
     */
    public static void setSessionBool(@NonNull String key, boolean value) {
        // Invalid keys are rejected before caching, so they are never queued either.
        if (!Crisp.isValidSessionKey(key)) return;

        if (!Crisp.sessionLoaded) {
            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, appending session data"
                            + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)
                            ? " {\"" + key + "\": " + value + '}'
                            : "") + "..."
            );

            // addProperty replaces an earlier value under the same key, so only the last value set
            // before load is sent.
            Crisp.sessionData.addProperty(key, value);
        } else {
            EventBus.getInstance().addSessionBool(key, value);
        }
    }

    /**
     * Save an integer in session data object. If you call this method more than once with the
     * same key, old values are replaced.
     *
     * @param key   Property key
     *              String
     *              Must match <code>^[A-Za-z0-9_\-]{1,50}$</code>
     * @param value Value
     */
    public static void setSessionInt(@NonNull String key, int value) {
        if (!Crisp.isValidSessionKey(key)) return;

        if (!Crisp.sessionLoaded) {
            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, appending session data"
                            + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)
                            ? " {\"" + key + "\": " + value + '}'
                            : "") + "..."
            );

            Crisp.sessionData.addProperty(key, value);
        } else {
            EventBus.getInstance().addSessionInt(key, value);
        }
    }

    /**
     * Save a string in session data object. If you call this method more than once with the
     * same key, old values are replaced.
     *
     * @param key   Property key
     *              String
     *              Must match <code>^[A-Za-z0-9_\-]{1,50}$</code>
     * @param value Value
     */
    public static void setSessionString(@NonNull String key, @NonNull String value) {
        if (!Crisp.isValidSessionKey(key)) return;

        if (!Crisp.sessionLoaded) {
            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, appending session data"
                            + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)
                            ? " {\"" + key + "\": \"" + value + "\"}"
                            : "") + "..."
            );

            Crisp.sessionData.addProperty(key, value);
        } else {
            EventBus.getInstance().addSessionString(key, value);
        }
    }

    /**
     * Add a session segment. Invalid segments are dropped.
     *
     * @param segment Segment.
     */
    public static void setSessionSegment(@NonNull String segment) {
        Crisp.setSessionSegment(segment, false);
    }

    /**
     * Set or add a session segment. Invalid segments are dropped.
     *
     * @param segment   Segment.
     * @param overwrite Set <em>true</em> to remove all previous segments in favour
     *                  of this one or <em>false</em> to add this segment to the
     *                  visitor segments list.
     */
    public static void setSessionSegment(@NonNull String segment, boolean overwrite) {
        Crisp.setSessionSegments(Collections.singletonList(segment), overwrite);
    }

    /**
     * Add session segments. Invalid segments are dropped.
     *
     * @param segments Segments list.
     */
    public static void setSessionSegments(@NonNull List<String> segments) {
        Crisp.setSessionSegments(segments, false);
    }

    /**
     * Set or add session segments. Invalid segments are dropped.
     *
     * @param segments  Segments list.
     * @param overwrite Set <em>true</em> to remove all previous segments in favour
     *                  of these or <em>false</em> to add these segments to the
     *                  visitor segments list.
     */
    public static void setSessionSegments(@NonNull List<String> segments, boolean overwrite) {
        // The list is copied first because the single-segment overloads pass
        // Collections.singletonList, which rejects the set and remove calls made by
        // normalizeSegments. The copy also leaves the caller's list unmodified and is what makes
        // the ArrayList cast below valid.
        segments = new ArrayList<>(segments);

        Crisp.normalizeSegments(segments);

        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            if (overwrite) {
                // Overwrite replaces the cached list instead of clearing it. The flag stays true
                // until a send succeeds or resetState runs, so an append made later, still before
                // load, goes out in the same overwriting send. If every segment was invalid, the
                // cache ends up empty and onSessionLoaded sends nothing.
                Crisp.sessionSegments = (ArrayList<String>) segments;
                Crisp.sessionSegmentsOverwrite = true;
            } else {
                Crisp.sessionSegments.addAll(segments);
            }

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, "
                            + (overwrite ? "setting" : "appending")
                            + " session segments"
                            + (shouldLog ? ": " + segments : "")
                            + "..."
            );
        } else if (EventBus.getInstance().addSessionSegments(segments, overwrite)) {
            // The cache is cleared only when the event bus accepts the segments. On failure they
            // stay queued with their overwrite flag.
            Crisp.sessionSegments.clear();
            Crisp.sessionSegmentsOverwrite = false;
        }
    }

    /**
     * Push a session event.
     */
    public static void pushSessionEvent(@NonNull SessionEvent event) {
        Crisp.pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Push session events.
     */
    public static void pushSessionEvents(@NonNull List<SessionEvent> events) {
        if (!Crisp.sessionLoaded) {
            Crisp.sessionEvents.addAll(events);

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, appending session events"
                            + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)
                            ? ": " + events.toString()
                            : "") + "..."
            );
        } else {
            EventBus.getInstance().sendSessionEvents(events);
        }
    }

    /**
     * Set a user avatar. If the session is not loaded yet, it is cached until it is.
     *
     * @param url User avatar URL.
     * @return <em>true</em> if the avatar URL is valid, otherwise <em>false</em>.
     */
    public static boolean setUserAvatar(@NonNull String url) {
        // The original string is what gets cached, and it is parsed again when replayed.
        URL userAvatarURL = TextHelper.toUrl(url);
        if (userAvatarURL == null) return false;

        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            Crisp.userAvatar = url;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching user avatar"
                            + (shouldLog ? ' ' + url : "") + "..."
            );
        } else if (EventBus.getInstance().setSessionAvatar(userAvatarURL)) {
            Crisp.userAvatar = null;
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Failed to set user avatar" + (shouldLog ? ' ' + url : "") +
                            ". We'll retry automatically on next session loading or try again later"
            );
        }

        // True only means the URL parsed. A failed send still returns true and keeps the value
        // cached.
        return true;
    }

    /**
     * Set the company the user is part of.
     *
     * @param company Company details.
     */
    public static void setUserCompany(@NonNull Company company) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            Crisp.userCompany = company;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching user company"
                            + (shouldLog ? " " + company : "") + "..."
            );
        } else if (EventBus.getInstance().setSessionCompany(company)) {
            Crisp.userCompany = null;
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Failed to set user company" + (shouldLog ? " " + company : "") +
                            ". We'll retry automatically on next session loading or try again later"
            );
        }
    }

    /**
     * Set a user email.
     *
     * @param email User email.
     * @return <em>true</em> if the email is matching {@link Patterns#EMAIL_ADDRESS}, otherwise <em>false</em>.
     */
    public static boolean setUserEmail(@NonNull String email) {
        return Crisp.setUserEmail(email, null);
    }

    /**
     * Set a user email, optionally with a signature.
     *
     * @param email     User email.
     * @param signature User email signature.
     * @return <em>true</em> if the email is matching {@link Patterns#EMAIL_ADDRESS}, otherwise <em>false</em>.
     */
    public static boolean setUserEmail(@NonNull String email, @Nullable String signature) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!TextHelper.isEmail(email)) {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "User email " + (shouldLog ? email + ' ' : "") + "does not match platform pattern " +
                            Patterns.EMAIL_ADDRESS + ", aborting..."
            );
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.userEmail = email;
            // The signature is cached and cleared together with the email, so a null signature
            // replaces an earlier one.
            Crisp.userEmailSignature = signature;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching user email" + (shouldLog ? ' ' + email : "") + "..."
            );
        } else if (EventBus.getInstance().sendEmail(email, signature)) {
            Crisp.userEmail = null;
            Crisp.userEmailSignature = null;
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Failed to set user email" + (shouldLog ? ' ' + email : "") +
                            ". We'll retry automatically on next session loading or try again later"
            );
        }

        // True only means the email matched. A failed send still returns true and keeps the value
        // cached.
        return true;
    }

    /**
     * Set a user nickname.
     *
     * @param nickname User nickname.
     */
    public static void setUserNickname(@NonNull String nickname) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            Crisp.userNickname = nickname;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching user nickname"
                            + (shouldLog ? ' ' + nickname : "") + "..."
            );
        } else if (EventBus.getInstance().setSessionNickname(nickname)) {
            Crisp.userNickname = null;
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Failed to set user nickname" + (shouldLog ? ' ' + nickname : "") +
                            ". We'll retry automatically on next session loading or try again later"
            );
        }
    }

    /**
     * Set a user phone.
     *
     * @param phone User phone.
     * @return <em>true</em> if the phone is matching {@link Patterns#PHONE}, otherwise <em>false</em>.
     */
    public static boolean setUserPhone(@NonNull String phone) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!TextHelper.isPhone(phone)) {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "User phone " + (shouldLog ? phone + ' ' : "") + "does not match platform pattern " +
                            Patterns.PHONE + ", aborting..."
            );
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.userPhone = phone;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching user phone" + (shouldLog ? ' ' + phone : "") + "..."
            );
        } else if (EventBus.getInstance().sendPhone(phone)) {
            Crisp.userPhone = null;
        } else {
            Crisp.log(
                    Logger.Level.WARN, Crisp.TAG,
                    "Failed to set user phone" + (shouldLog ? ' ' + phone : "") +
                            ". We'll retry automatically on next session loading or try again later"
            );
        }

        // True only means the phone matched. A failed send still returns true and keeps the value
        // cached.
        return true;
    }

    /**
     * Enable or disable notifications.
     * Must be called after configure and while the socket is not connected.
     *
     * @param context Context.
     * @param enable  True value will enable notifications. False otherwise.
     */
    public static void enableNotifications(@NonNull Context context, boolean enable) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context.getApplicationContext());

        // Same rule as setTokenID: a configured website and no live socket are required.
        if (!Crisp.socketConnected && chatDatabase.getWebsiteId() != null) {
            chatDatabase.setNotificationsEnabled(enable);
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "No website has been configured or session is not loaded yet, aborting..."
            );
        }
    }

    /**
     * Display a locally-generated message in chatbox.
     *
     * @param content Message content.
     */
    public static void showMessage(@NonNull Content content) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            Crisp.localMessages.add(content);

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching local message" + (shouldLog ? " " + content : "") + "..."
            );

            return;
        }

        EventBus.getInstance().sendContents(Collections.singletonList(content));
    }

    /**
     * The queue is cleared after the hand-off without checking any result, so these messages are
     * not replayed on a later load.
     */
    private static void flushLocalMessages() {
        EventBus.getInstance().sendContents(Crisp.localMessages);
        Crisp.localMessages.clear();
    }


    /**
     * Search helpdesk when chatbox is opened.
     */
    public static void searchHelpdesk(@NonNull Context context) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context.getApplicationContext());
        SettingsEvent settings = chatDatabase.getSettings();

        if (settings != null) {
            Crisp.openHelpdeskFromSettings(settings);
            return;
        }

        // Clearing the pending article makes this helpdesk request replace any article request
        // still waiting.
        pendingArticle = null;
        helpdeskRequested = true;

        String websiteID = chatDatabase.getWebsiteId();
        Crisp.log(
                Logger.Level.INFO,
                Crisp.TAG,
                (websiteID != null ? "Website settings are not loaded yet" : "No website is configured") +
                        ", caching Open Helpdesk..."
        );
    }

    private static void openHelpdeskFromSettings(@NonNull SettingsEvent settings) {
        // While the chatbox is closed the request stays pending, and onChatboxOpened retries it.
        if (!Crisp.chatboxOpened) {
            Crisp.pendingArticle = null;
            Crisp.helpdeskRequested = true;

            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
            return;
        }

        if (settings.isHelpdeskEnabled()) {
            EventBus.getInstance().openHelpdesk();
        } else {
            boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Helpdesk link is disabled or Helpdesk is not configured for website"
                            + (shouldLog ? " " + settings.getWebsite() : "") + ", aborting..."
            );
        }
        // Cleared whether or not the helpdesk is enabled, so a disabled helpdesk is not retried on
        // later settings loads.
        Crisp.helpdeskRequested = false;
    }

    /**
     * Ask the SDK to open an helpdesk article
     *
     * @param context Context.
     * @param slug    Article slug
     * @param locale  Article locale
     */
    public static void openHelpdeskArticle(@NonNull Context context, @NonNull String slug, @NonNull String locale) {
        Crisp.openHelpdeskArticle(context, slug, locale, null, null);
    }

    /**
     * Ask the SDK to open an helpdesk article
     *
     * @param context Context.
     * @param slug    Article slug
     * @param locale  Article locale
     * @param title   Article title, if known (optional)
     */
    public static void openHelpdeskArticle(@NonNull Context context,
                                           @NonNull String slug,
                                           @NonNull String locale,
                                           @Nullable String title) {
        Crisp.openHelpdeskArticle(context, slug, locale, title, null);
    }

    /**
     * Ask the SDK to open an helpdesk article
     *
     * @param context  Context.
     * @param slug     Article slug
     * @param locale   Article locale
     * @param title    Article title, if known (optional)
     * @param category Article category, if known (optional)
     */
    public static void openHelpdeskArticle(@NonNull Context context,
                                           @NonNull String slug,
                                           @NonNull String locale,
                                           @Nullable String title,
                                           @Nullable String category) {
        // Article and plain helpdesk requests exclude each other, and the latest one wins.
        Crisp.helpdeskRequested = false;

        Crisp.pendingArticle = new ArticleSearchedEvent.Article(slug, locale, title, category);
        Crisp.openArticleWhenReady(context, Crisp.pendingArticle);
    }

    private static void openArticleWhenReady(@NonNull Context context,
                                             @NonNull ArticleSearchedEvent.Article article) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context.getApplicationContext());
        SettingsEvent settings = chatDatabase.getSettings();

        if (settings != null) {
            Crisp.openArticleFromSettings(settings, article);
            return;
        }

        String websiteID = chatDatabase.getWebsiteId();
        Crisp.log(
                Logger.Level.INFO,
                Crisp.TAG,
                (websiteID != null ? "Website settings are not loaded yet" : "No website is configured") +
                        ", caching Open Helpdesk Article..."
        );
    }

    private static void openArticleFromSettings(@NonNull SettingsEvent settings,
                                                @NonNull ArticleSearchedEvent.Article article) {
        // Returning here leaves pendingArticle set, so onChatboxOpened retries once the chatbox
        // opens.
        if (!Crisp.chatboxOpened) return;

        if (settings.isHelpdeskEnabled()) {
            EventBus.getInstance().openArticle(article);
        } else {
            boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(
                    Logger.Level.WARN,
                    Crisp.TAG,
                    "Helpdesk link is disabled or Helpdesk is not configured for website"
                            + (shouldLog ? " " + settings.getWebsite() : "") + ", aborting..."
            );
        }

        // Cleared after any attempt made with the chatbox open, even when the helpdesk is
        // disabled.
        Crisp.pendingArticle = null;
    }

    /**
     * Launch a Chatbot scenario.
     *
     * @param scenarioID ID of the scenario to launch.
     */
    public static void runBotScenario(@NonNull String scenarioID) {
        boolean shouldLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            // Only the latest scenario is kept. An earlier one queued before load is replaced.
            Crisp.pendingBotScenario = scenarioID;

            Crisp.log(
                    Logger.Level.INFO,
                    Crisp.TAG,
                    "Session is not loaded yet, caching bot scenario" + (shouldLog ? ' ' + scenarioID : "") + "..."
            );
        } else {
            EventBus.getInstance().runBotScenario(scenarioID);
            // Cleared without checking a result, including when replayed from onSessionLoaded.
            Crisp.pendingBotScenario = null;
        }
    }

    /**
     * Adds the specified callback to the list of callbacks.
     *
     * @param callback The callback to add.
     */
    public static void addCallback(@NonNull EventsCallback callback) {
        // Lookup and add happen under one lock, so two threads cannot both add the same callback.
        synchronized (Crisp.callbacks) {
            int index = Crisp.indexOfCallback(callback);

            if (index == -1) {
                Crisp.callbacks.add(callback);
            } else {
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Removes the specified callback from the list of callbacks.
     *
     * @param callback The callback to remove.
     */
    public static void removeCallback(@NonNull EventsCallback callback) {
        synchronized (Crisp.callbacks) {
            int index = Crisp.indexOfCallback(callback);

            if (index > -1) {
                Crisp.callbacks.remove(index);
            } else {
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Callback not found, aborting...");
            }
        }
    }

    /**
     * Linear search by equals. Callers hold the callbacks lock.
     */
    private static int indexOfCallback(@NonNull EventsCallback callback) {
        int i = 0;

        for (EventsCallback item : Crisp.callbacks) {
            if (callback.equals(item)) return i;
            i++;
        }

        return -1;
    }

    private static void notifyCallbacksNoArg(@NonNull Method method) {
        Crisp.dispatchCallback(method, null);
    }

    /**
     * A null param selects the no-argument invoke, and every notifier with an argument passes a
     * non-null value. An exception thrown inside a callback arrives wrapped in
     * InvocationTargetException, so it is logged and the remaining callbacks still run. The lock
     * is held for the whole dispatch, so add and remove calls from other threads wait until every
     * callback has returned.
     */
    private static void dispatchCallback(@NonNull Method method, @Nullable Object param) {
        synchronized (Crisp.callbacks) {
            // A copy, so a callback may remove itself while it is notified.
            for (EventsCallback item : new ArrayList<>(Crisp.callbacks)) {
                try {
                    if (param != null) {
                        method.invoke(item, param);
                    } else {
                        method.invoke(item);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Crisp.log(
                            Logger.Level.WARN,
                            Crisp.TAG,
                            "Failed to call EventsCallback." + method.getName() +
                                    " on " + (param != null ? param.getClass().getSimpleName() : null)
                    );
                }
            }
        }
    }

    /**
     * The method is looked up by name on each notification. If it is missing, dispatch is skipped
     * with only a DEBUG log.
     */
    private static void notifySessionLoaded(@NonNull String sessionID) {
        try {
            Crisp.dispatchCallback(
                    EventsCallback.class.getMethod("onSessionLoaded", String.class),
                    sessionID
            );
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onSessionLoaded(String) method not found"
            );
        }
    }

    private static void notifyChatOpened() {
        try {
            Crisp.notifyCallbacksNoArg(EventsCallback.class.getMethod("onChatOpened"));
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onChatOpened() method not found"
            );
        }
    }

    private static void notifyChatClosed() {
        try {
            Crisp.notifyCallbacksNoArg(EventsCallback.class.getMethod("onChatClosed"));
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onChatClosed() method not found"
            );
        }
    }

    private static void notifyMessageSent(@NonNull Message message) {
        try {
            Crisp.dispatchCallback(
                    EventsCallback.class.getMethod("onMessageSent", Message.class),
                    message
            );
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onMessageSent(Message) method not found"
            );
        }
    }

    private static void notifyMessageReceived(@NonNull Message message) {
        try {
            Crisp.dispatchCallback(
                    EventsCallback.class.getMethod("onMessageReceived", Message.class),
                    message
            );
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onMessageReceived(Message) method not found"
            );
        }
    }

    private static void notifyNotificationReceived(@NonNull Map<String, String> data) {
        try {
            Crisp.dispatchCallback(
                    EventsCallback.class.getMethod("onNotificationReceived", Map.class),
                    data
            );
        } catch (NoSuchMethodException e) {
            Crisp.log(
                    Logger.Level.DEBUG,
                    Crisp.TAG,
                    "EventsCallback.onNotificationReceived(Map) method not found"
            );
        }
    }

    /**
     * @return the current log level.
     */
    @NonNull
    public static Logger.Level getLogLevel() {
        return Crisp.logLevel;
    }

    public static void logError(@Nullable String tag, @NonNull Throwable t) {
        // Filtered with ERROR as the level, like any other error message.
        if (!Crisp.getLogLevel().isAtLeast(Logger.Level.ERROR)) return;

        for (Logger logger : Crisp.loggers) {
            logger.log(tag, t);
        }
    }

    public static void log(@NonNull Logger.Level level, @Nullable String tag, @NonNull String message) {
        if (!Crisp.getLogLevel().isAtLeast(level)) return;

        for (Logger logger : Crisp.loggers) {
            logger.log(level, tag, message);
        }
    }

    /**
     * Register the device push token. It is only sent while a session is loaded.
     *
     * @param context Context.
     * @param token   Device token.
     */
    public static void registerPushToken(@NonNull Context context, @NonNull String token) {
        // Tokens arriving before a session loads are dropped, not cached.
        if (!Crisp.sessionLoaded) {
            return;
        }

        EventBus.getInstance().sendFcmToken(context, token);
    }

    static void setAppContext(@NonNull Context context) {
        // Keeps the application context, which lives as long as the process, rather than whatever
        // context was passed in.
        Crisp.appContext = context.getApplicationContext();
    }

    /**
     * Null until setAppContext has run.
     */
    @Nullable
    public static Context getAppContext() {
        return Crisp.appContext;
    }

    private static boolean isValidSessionKey(@NonNull String key) {
        boolean matches = Crisp.keyPattern.matcher(key).matches();
        if (!matches) {
            Crisp.log(
                    Logger.Level.ERROR,
                    Crisp.TAG,
                    "Trying to set session data with invalid \"" +
                            key + "\" key, ignoring...\n" +
                            "Session data key must match the " +
                            Crisp.keyPattern.pattern() + " pattern"
            );
        }

        return matches;
    }

    /**
     * Session data is cleared only when the event bus accepts it. Otherwise it stays queued for
     * the next session load.
     */
    private static void sendSessionData() {
        if (EventBus.getInstance().addSessionData(Crisp.sessionData)) {
            JsonObjectUtils.clear(Crisp.sessionData);
        }
    }

    private static void normalizeSegments(@NonNull List<String> segments) {
        ListIterator<String> it = segments.listIterator();
        String segment;

        while (it.hasNext()) {
            segment = it.next();

            try {
                // stripQuotes throwing IllegalArgumentException marks a segment as invalid, and it
                // is logged and removed. An all-invalid input leaves an empty list.
                it.set(SessionSegmentUtils.stripQuotes(segment));
            } catch (IllegalArgumentException e) {
                // Invalid segments are dropped.
                Crisp.logError(TAG, e);
                it.remove();
            }
        }
    }

    /**
     * Events are cleared without checking a result as well, so a failed push is not retried from
     * this cache. The bus gets a copy, as it may dispatch after the clear below.
     */
    private static void flushSessionEvents() {
        EventBus.getInstance().sendSessionEvents(new ArrayList<>(Crisp.sessionEvents));
        Crisp.sessionEvents.clear();
    }

    /**
     * Drops every value queued for the next session load. The connection, load and chatbox flags
     * are left untouched.
     */
    private static void resetState() {
        Crisp.userAvatar = null;
        Crisp.userCompany = null;
        Crisp.userEmail = null;
        Crisp.userEmailSignature = null;
        Crisp.userNickname = null;
        Crisp.userPhone = null;
        JsonObjectUtils.clear(Crisp.sessionData);
        Crisp.sessionEvents.clear();
        Crisp.sessionSegments.clear();
        Crisp.sessionSegmentsOverwrite = false;
        Crisp.localMessages.clear();
        Crisp.helpdeskRequested = false;
        Crisp.pendingArticle = null;
        Crisp.pendingBotScenario = null;
    }

    static void onChatboxOpened(@NonNull Context context) {
        Crisp.chatboxOpened = true;
        Crisp.notifyChatOpened();

        // An article request takes precedence. The two requests never coexist because each one
        // clears the other.
        if (Crisp.pendingArticle != null) {
            Crisp.openArticleWhenReady(context, Crisp.pendingArticle);
        } else if (Crisp.helpdeskRequested) {
            // If settings are still missing, searchHelpdesk keeps the request pending for
            // onSettingsLoaded.
            Crisp.searchHelpdesk(context);
        }
    }

    static void onChatboxClosed(@NonNull Context context) {
        Crisp.chatboxOpened = false;
        Crisp.notifyChatClosed();

        PlayerManager.release();
    }

    public static void onSettingsLoaded(@NonNull SettingsEvent settings) {
        // Same precedence as onChatboxOpened. Both paths still wait for the chatbox to be open.
        if (Crisp.pendingArticle != null) {
            Crisp.openArticleFromSettings(settings, Crisp.pendingArticle);
        } else if (Crisp.helpdeskRequested) {
            Crisp.openHelpdeskFromSettings(settings);
        }
    }

    public static void onSocketConnected() {
        Crisp.socketConnected = true;
    }

    public static void onSocketDisconnected() {
        Crisp.socketConnected = false;
        // Disconnecting also unloads the session, so setters cache again until the next
        // onSessionLoaded.
        Crisp.sessionLoaded = false;
    }

    public static void onSessionLoaded(@NonNull String sessionID) {
        // The flag is raised before anything is replayed, so each setter called below takes its
        // loaded branch and sends through the event bus instead of caching the value again. A
        // setter whose send fails keeps its cached field, so that value is replayed on the next
        // session load.
        Crisp.sessionLoaded = true;
        Crisp.notifySessionLoaded(sessionID);

        if (Crisp.userAvatar != null) Crisp.setUserAvatar(Crisp.userAvatar);
        if (Crisp.userCompany != null) Crisp.setUserCompany(Crisp.userCompany);
        if (Crisp.userEmail != null) Crisp.setUserEmail(Crisp.userEmail, Crisp.userEmailSignature);
        if (Crisp.userNickname != null) Crisp.setUserNickname(Crisp.userNickname);
        if (Crisp.userPhone != null) Crisp.setUserPhone(Crisp.userPhone);
        if (!JsonObjectUtils.isEmpty(Crisp.sessionData)) Crisp.sendSessionData();
        if (!Crisp.sessionEvents.isEmpty()) Crisp.flushSessionEvents();
        // Passing the cached list itself works because setSessionSegments copies it before
        // normalizing. Clearing the cache on success then leaves the copy being sent untouched.
        if (!Crisp.sessionSegments.isEmpty()) Crisp.setSessionSegments(Crisp.sessionSegments, Crisp.sessionSegmentsOverwrite);
        if (!Crisp.localMessages.isEmpty()) Crisp.flushLocalMessages();

        // Handle pending bot scenario
        if (Crisp.pendingBotScenario != null) {
            // Runs last, after the user data, session data, events, segments and local messages
            // have been replayed.
            Crisp.runBotScenario(Crisp.pendingBotScenario);
        }
    }


    public static void onMessageSent(@NonNull Message message) {
        Crisp.notifyMessageSent(message);
    }

    public static void onMessageReceived(@NonNull Message message) {
        Crisp.notifyMessageReceived(message);
    }

    public static void onNotificationReceived(@NonNull Map<String,String> data) {
        Crisp.notifyNotificationReceived(data);
    }
}
