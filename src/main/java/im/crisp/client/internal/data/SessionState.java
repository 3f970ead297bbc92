/*
 * Holds per-session view state mapped by Gson: an Alert of banner visibilities, the current
 * operator, a maximised flag, a scroll offset, draft text, and an Intent tracking identity, game
 * and feedback progress. Alert and Intent are created lazily. Each mutator creates the missing
 * object first, while the queries treat a missing one as not shown, absent, or identity not
 * required. Callers therefore need no set-up order. Only SessionState's methods change the nested
 * objects' fields.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class SessionState {
  @SerializedName(value = "alert")
  @Nullable
  private Alert alert;

  @SerializedName(value = "operator")
  @Nullable
  private Participant operator;

  @SerializedName("maximized")
  private boolean maximized;

  @SerializedName(value = "scroll")
  private float scrollPosition;

  @SerializedName(value = "textarea")
  @Nullable
  private String textarea;

  /**
   * These fields are transient, so Gson's default modifier exclusion and Java serialization both
   * skip them despite their serialized names.
   */
  @SerializedName("showGame")
  private transient boolean showGame;
  @SerializedName("isBottomScrollPosition")
  private transient boolean isBottomScrollPosition;

  @SerializedName("intent")
  @Nullable
  private Intent intent;

  @Nullable
  private Intent.Game getGame() {
    return intent != null ? intent.game : null;
  }

  public void createAlert() {
    alert = new Alert();
  }

  // Updates the reply alerts and identity intent, then clears the text area.
  public void updateReplyAlert(boolean waitReply, boolean shouldIdentify, Intent.Identity identity) {
    // Creating the alert first lets this run on a fresh state. The invalid-email banner is always
    // hidden here, and the warn banner is shown only when identification is wanted.
    if (alert == null) {
      createAlert();
    }

    alert.setWaitReplyFlag(waitReply);
    alert.setWarnReplyHidden(!shouldIdentify);
    alert.setEmailInvalidHidden(true);

    if (intent == null) {
      intent = new Intent(identity);
    } else {
      intent.identity = identity;
    }

    setTextarea(null);
  }

  public boolean hasAlert() {
    return alert != null;
  }

  /**
   * Returns true when the caller must refresh, either because the alert was just created or
   * because new-messages visibility flipped. Example: with no alert and false, the new alert
   * starts at HIDE so nothing flips, yet true is returned.
   */
  public boolean updateNewMessages(boolean pNewMessages) {
    boolean alertInitiated = false;
    if (alert == null) {
      alertInitiated = true;
      createAlert();
    }

    boolean visibilityChanged = alert.setNewMessages(pNewMessages);
    return visibilityChanged || alertInitiated;
  }

  public boolean isAlertVisible() {
    return alert != null && alert.isNewMessagesShown();
  }

  public boolean isWaitingReply() {
    return alert != null && alert.isWaitReplyShown();
  }

  public void setWaitReply(boolean isWaitingReply) {
    if (alert == null) {
      createAlert();
    }
    alert.setWaitReplyFlag(isWaitingReply);
  }

  public boolean isWarnReplyVisible() {
    return alert != null && alert.isWarnReplyShown();
  }

  public boolean isEmailInvalid() {
    return alert != null && alert.isEmailInvalidShown();
  }

  /**
   * Hides both identity banners and records that no identity is needed, so isIdentityRequired
   * becomes false.
   */
  public void skipIdentity() {
    if (alert == null) {
      createAlert();
    }

    alert.setWarnReplyHidden(true);
    alert.setEmailInvalidHidden(true);

    if (intent == null) {
      intent = new Intent(Intent.Identity.PROVIDED_OR_NOT_REQUIRED);
    } else {
      intent.identity = Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
    }
  }

  /**
   * Swaps the warn banner for the invalid-email banner and leaves the intent untouched.
   */
  public void markEmailInvalid() {
    if (alert == null) {
      createAlert();
    }

    alert.setWarnReplyHidden(true);
    alert.setEmailInvalidHidden(false);
  }

  /**
   * With no intent or no identity recorded, getIdentity falls back to PROVIDED_OR_NOT_REQUIRED, so
   * a fresh state reports that no identity is required.
   */
  public boolean isIdentityRequired() {
    return getIdentity() != Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
  }

  /**
   * True only once both identity banners have a visibility and an identity is stored.
   * updateReplyAlert with a non-null identity and skipIdentity set all three, while
   * markEmailInvalid sets only the banners.
   */
  public boolean isIdentified() {
    return alert != null && alert.warnReply != null && alert.emailInvalid != null && intent != null && intent.identity != null;
  }

  @NonNull
  public Intent.Identity getIdentity() {
    return (intent != null && intent.identity != null) ? intent.identity : Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
  }

  public void setIdentity(@NonNull Intent.Identity pIdentity) {
    if (intent == null) {
      intent = new Intent(pIdentity);
    } else {
      intent.identity = pIdentity;
    }
  }

  public boolean hasGame() {
    return getGame() != null;
  }

  public boolean isGamePossible() {
    return getGame() == Intent.Game.POSSIBLE;
  }

  public void setGame(@Nullable Intent.Game game) {
    if (intent == null) {
      intent = new Intent(game);
    } else {
      intent.game = game;
    }
  }

  @Nullable
  public Intent.Feedback getFeedback() {
    return intent != null ? intent.feedback : null;
  }

  public boolean hasFeedback() {
    return getFeedback() != null;
  }

  public boolean isFeedbackDefault() {
    return getFeedback() == Intent.Feedback.DEFAULT;
  }

  /**
   * RATE counts as pending like DEFAULT; IGNORE, SUBMITTED and null do not.
   */
  public boolean isFeedbackPending() {
    final Intent.Feedback currentFeedback = getFeedback();
    return currentFeedback == Intent.Feedback.DEFAULT || currentFeedback == Intent.Feedback.RATE;
  }

  public boolean isFeedbackSubmitted() {
    return getFeedback() == Intent.Feedback.SUBMITTED;
  }

  public void setFeedback(@NonNull Intent.Feedback pFeedback) {
    if (intent == null) {
      intent = new Intent(pFeedback);
    } else {
      intent.feedback = pFeedback;
    }
  }

  /**
   * The stored value is a float. Math.round rounds half up, so 12.5 becomes 13 and -0.5 becomes 0.
   */
  public int getScrollPosition() {
    return Math.round(scrollPosition);
  }

  public void setScrollPosition(int pScroll) {
    scrollPosition = pScroll;
  }

  @Nullable
  public String getTextarea() {
    return textarea;
  }

  /**
   * Null is stored as an empty string, so getTextarea returns null only when no text was ever set
   * or deserialised.
   */
  public void setTextarea(@Nullable String text) {
    this.textarea = text != null ? text : "";
  }

  @Nullable
  public Participant getOperator() {
    return operator;
  }

  public void setOperator(@NonNull Participant pOperator) {
    this.operator = pOperator;
  }

  public static final class Alert {
    @SerializedName("new_messages")
    private Visibility newMessages;

    @SerializedName("wait_reply")
    private Visibility waitReply;

    @SerializedName("warn_reply")
    @Nullable
    private Visibility warnReply;

    @SerializedName("email_invalid")
    @Nullable
    private Visibility emailInvalid;

    /**
     * Only newMessages starts at HIDE. The other visibilities stay null until set, which the
     * shown-checks and isIdentified rely on.
     */
    private Alert() {
      newMessages = Visibility.HIDE;
    }

    private boolean isNewMessagesShown() {
      return newMessages != null && newMessages == Visibility.SHOW;
    }

    /**
     * Compares against SHOW, so a null or LOCK current value counts as off. The result reports
     * whether a write happened.
     */
    private boolean setNewMessages(boolean pNewMessages) {
      boolean itemChanged = false;
      if (pNewMessages != (newMessages == Visibility.SHOW)) {
        itemChanged = true;
        newMessages = pNewMessages ? Visibility.SHOW : Visibility.HIDE;
      }
      return itemChanged;
    }

    private boolean isWaitReplyShown() {
      return waitReply != null && waitReply == Visibility.SHOW;
    }

    /**
     * Off maps to LOCK rather than HIDE.
     */
    private void setWaitReplyFlag(boolean pWaitReply) {
      waitReply = pWaitReply ? Visibility.SHOW : Visibility.LOCK;
    }

    private boolean isWarnReplyShown() {
      return warnReply != null && warnReply == Visibility.SHOW;
    }

    private void setWarnReplyHidden(boolean hidden) {
      // True hides the banner and false shows it.
      warnReply = hidden ? Visibility.HIDE : Visibility.SHOW;
    }

    private boolean isEmailInvalidShown() {
      return emailInvalid != null && emailInvalid == Visibility.SHOW;
    }

    private void setEmailInvalidHidden(boolean hidden) {
      emailInvalid = hidden ? Visibility.HIDE : Visibility.SHOW;
    }

    public enum Visibility {
      @SerializedName("show")
      SHOW,
      @SerializedName("hide")
      HIDE,
      @SerializedName("lock")
      LOCK
    }
  }

  /**
   * Each constructor sets one of the three fields and leaves the others null; the SessionState
   * setters fill the rest on the same instance.
   */
  public static final class Intent {
    @SerializedName("identity")
    @Nullable
    private Identity identity;

    @SerializedName("game")
    @Nullable
    private Game game;

    @SerializedName("feedback")
    @Nullable
    private Feedback feedback;

    private Intent(@NonNull Identity pIdentity) {
      identity = pIdentity;
    }

    private Intent(@Nullable Game pGame) {
      game = pGame;
    }

    private Intent(@NonNull Feedback pFeedback) {
      feedback = pFeedback;
    }

    public enum Identity {
      UNDECIDED,
      EMAIL,
      PHONE,
      PROVIDED_OR_NOT_REQUIRED
    }

    /**
     * POSSIBLE maps to "default" and every other value to "false".
     */
    public enum Game { POSSIBLE, ALREADY_PLAYED_OR_DECLINED;
      @NonNull
      public static String getPickValue(@NonNull Game gameIntent) {
        switch(gameIntent) {
          case POSSIBLE: return "default";
          default: return "false";
        }
      }
    }

    /**
     * DEFAULT reaches the default branch along with any value not listed.
     */
    public enum Feedback { DEFAULT, RATE, IGNORE, SUBMITTED;
      @NonNull
      public static String getPickValue(@NonNull Feedback feedback) {
        switch(feedback) {
          case RATE: return "rate";
          case IGNORE: return "ignore";
          case SUBMITTED: return "submitted";
          default: return "default";
        }
      }
    }
  }
}
