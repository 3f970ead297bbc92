/*
 * Hosts the chat screen: on creation it checks that a website ID is stored, applies the theme and
 * layout, and attaches keyboard inset handling, then sends the launch intent through handleIntent.
 * handleIntent either switches to the session named by a notification intent, by removing the
 * current ChatFragment and reconfiguring, or resumes the stored session and adds a ChatFragment on
 * a fresh start. onPostResume and onPause report foreground and chatbox open/close state in
 * mirrored order. setupBottomSheet starts the sheet hidden, then expands it, and finishes the
 * activity once the sheet is hidden again.
 */
package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.bus.ChatStateHolder;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.lifecycle.ForegroundTracker;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.support.ImeSheetInsetsCallback;
import im.crisp.client.internal.support.ThemeHelper;
import im.crisp.client.internal.threading.AppExecutors;
import im.crisp.client.internal.ui.ChatFragment;

/**
 * Activity to display chatbox in a UI.
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * Stays null until setupBottomSheet runs, so expandBottomSheet must only be reached after that
     * call.
     */
    private BottomSheetBehavior<FrameLayout> bottomSheet;

    /**
     * A notification intent for another session ends here, either by reconfiguring (which later
     * calls back in with init true) or by finishing; every other intent resumes the stored session
     * and adds a fragment only when init is true.
     */
    private void handleIntent(Intent intent, boolean init) {
        // True only for DEBUG or VERBOSE, because isAtLeast compares priority numbers (DEBUG 3,
        // VERBOSE 2); at other levels the log lines omit the session and website IDs.
        final boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (CrispNotificationClient.isCrispIntent(intent) && !CrispNotificationClient.isCurrentSession(this, intent)) {
            // If passed intent's session differs:
            // check whether the session of the notification intent exists
            String website = CrispNotificationClient.getWebsite(intent);
            String sessionId = CrispNotificationClient.getSessionId(intent);
            // The trailing space keeps the log text reading "Session <id> (website: <site>)
            // exists".
            String requestedSession = (website != null && sessionId != null) ? sessionId + " (website: " + website + ") " : null;

            if (CrispNotificationClient.isSessionExist(this, intent)) {
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (isDebug ? requestedSession : "") + "exists, switching website and opening chatbox...");
                // Returning here matters: the resume step below runs later through
                // configureFromIntent, after any old fragment is gone.
                removeFragmentAndHandle(intent);
                return;
            } else {
                Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (isDebug ? requestedSession : "") + "not found, abort chatbox opening...");
                finish();
                return;
            }
        }

        // Reached for plain launches and for notification intents that already match the current
        // session.
        ChatDatabase database = ChatDatabase.getInstance(this);
        String website = database.getWebsiteId();
        SessionJoinedEvent sessionJoined = website != null ? database.getSessionJoinedEvent(website) : null;
        String session = (website != null && sessionJoined != null) ? sessionJoined.getSessionId() + " (website: " + website + ")" : null;

        Crisp.log(Logger.Level.INFO, "Crisp", "Resuming session " + (isDebug ? session : "") + "...");
        ChatStateHolder.setSessionResumed(true);

        // init is false on recreation from saved state and in onNewIntent, where a fragment is
        // already present, so no second ChatFragment is stacked in the placeholder.
        if (init) {
            showChatFragment();
        }
    }

    /**
     * finish() alone does not stop onCreate, which is why onCreate checks isFinishing after
     * super.onCreate.
     */
    private void checkConfigured() {
        if (ChatDatabase.getInstance(getApplicationContext()).getWebsiteId() == null) {
            Crisp.logError("Crisp", new SdkException("Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!"));
            finish();
        }
    }

    private void expandBottomSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void showChatFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses add rather than replace, so any earlier fragment must already have been removed, as
        // removeFragmentAndHandle does.
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, new ChatFragment());
        transaction.commit();
    }

    private void removeFragmentAndHandle(Intent intent) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove(fragment);

            // Reconfiguring waits until the old fragment's removal commits, so the new fragment
            // never shares the placeholder with it, and then until the bus, whose last listener
            // has left, closes the connection (posted), so that configure is not dropped.
            transaction.runOnCommit(() -> {
                AppExecutors.postToMainThread(() -> configureFromIntent(intent));
            });
            transaction.commit();
        } else {
            // With no fragment to remove there is nothing to wait for, so reconfiguration runs at
            // once.
            configureFromIntent(intent);
        }
    }

    /**
     * Sets the website from the notification intent, then handles the same intent with init true
     * so a new ChatFragment fills the emptied placeholder.
     */
    private void configureFromIntent(Intent intent) {
        Crisp.configure(this, CrispNotificationClient.getWebsite(intent));
        handleIntent(intent, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        checkConfigured();
        Crisp.setAppContext(this);

        super.onCreate(savedInstanceState);
        // checkConfigured may have finished the activity: nothing more to set up.
        if (isFinishing()) return;
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(ThemeHelper.getThemeResId(this));
        setContentView(R.layout.crisp_sdk_activity_chat);

        final Window window = getWindow();
        final View overlay = findViewById(R.id.crisp_sdk_overlay);

        // One object serves as both the insets listener and the insets animation callback on the
        // overlay.
        ImeSheetInsetsCallback insetsCallback = new ImeSheetInsetsCallback(window);
        ViewCompat.setOnApplyWindowInsetsListener(overlay, insetsCallback);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, insetsCallback);

        // Only a fresh creation (no saved state) adds the fragment; after recreation the fragment
        // manager restores it.
        handleIntent(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        ForegroundTracker.onForeground(getApplicationContext());
        Crisp.onChatboxOpened(this);
    }

    @Override
    protected void onPause() {
        // Reports closing before going to background, the reverse of onPostResume.
        Crisp.onChatboxClosed(this);
        ForegroundTracker.onBackground(getApplicationContext());

        super.onPause();
    }

    /**
     * Skipping the collapsed state means the sheet only moves between expanded and hidden;
     * reaching hidden finishes the activity with no exit animation.
     */
    public void setupBottomSheet() {
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.crisp_sdk_bottomsheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Do nothing...
            }
        });

        // Posted with zero delay so the expansion runs after the current main-thread work,
        // starting from the hidden state set above.
        AppExecutors.postToMainThreadDelayed(this::expandBottomSheet, 0L);
    }
}
