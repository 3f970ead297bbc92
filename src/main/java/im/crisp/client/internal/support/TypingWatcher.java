package im.crisp.client.internal.support;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.bus.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Type watcher implementation.
 */
public final class TypingWatcher implements TextWatcher {

  /**
   * Each new edit cancels the pending task and restarts this delay, so only the last state of a
   * burst is sent.
   */
  private static final int DEBOUNCE_DELAY_MS = 1300;

  private final Pattern whitespacePattern = Pattern.compile("\\s");
  private final String whitespaceRegex = "\\s+";

  private final View view;

  private boolean notifyEnabled;

  /**
   * Typing and the textarea use separate timers and tasks, so neither debounce cancels the
   * other. The tasks run on the timer thread, not the UI thread.
   */
  private final Timer inputTimer = new Timer();
  private TimerTask inputTask;

  private final Timer textareaTimer = new Timer();
  private TimerTask textareaTask;

  private String lastSentText;
  private String previousText;
  private String currentText;

  /**
   * Construct a type watcher.
   *
   * @param view The view shown only while there is text.
   * @param notifyEnabled Whether or not the notification are enabled.
   */
  public TypingWatcher(@NonNull View view, boolean notifyEnabled) {
    this.view = view;
    this.notifyEnabled = notifyEnabled;
  }

  private void scheduleTextUpdate(@Nullable final String text, final boolean isTyping) {
    if (inputTask != null) {
      inputTask.cancel();
      inputTask = null;
    }

    inputTask = new TimerTask() {
      @Override
      public void run() {
        // notifyEnabled is read when the task runs, so setNotifyEnabled takes effect for an update
        // that is still pending.
        EventBus.getInstance().sendTypingState(notifyEnabled ? text : null, isTyping);
      }
    };
    inputTimer.schedule(inputTask, DEBOUNCE_DELAY_MS);
  }

  private void scheduleTextareaUpdate(@Nullable final String text) {
    if (textareaTask != null) {
      textareaTask.cancel();
      textareaTask = null;
    }

    textareaTask = new TimerTask() {
      @Override
      public void run() {
        EventBus.getInstance().setSessionTextarea(text);
      }
    };
    textareaTimer.schedule(textareaTask, DEBOUNCE_DELAY_MS);
  }

  /**
   * Enable or disable watcher notification sending.
   * When disabled, the typed text is not sent along with the typing state.
   *
   * @param enabled Whether or not notification are enabled.
   */
  public void setNotifyEnabled(boolean enabled) {
    this.notifyEnabled = enabled;
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int index, int count, int after) {
    // This holds the replaced text, and currentText holds the inserted text. afterTextChanged uses
    // both to detect word boundaries.
    this.previousText = charSequence.subSequence(index, index + count).toString();
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int index, int before, int count) {
    this.currentText = charSequence.subSequence(index, index + count).toString();
  }

  @Override
  public void afterTextChanged(Editable editable) {
    final String text = editable.toString();
    final String trimmedText = TextHelper.normalizeWhitespace(text);
    final boolean isEmpty = trimmedText.isEmpty();

    view.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

    if (isEmpty) {
      // Stop-typing is sent once. Further edits that stay empty send nothing while lastSentText is
      // null.
      if (lastSentText != null) {
        lastSentText = null;
        scheduleTextUpdate(null, false);
      }
    } else {
      // The typing state is resent only when the replaced or inserted text contains whitespace,
      // for example after typing or deleting a space. Edits inside a word send nothing.
      boolean hasWhitespaceChanges = whitespacePattern.matcher(previousText).find() || whitespacePattern.matcher(currentText).find();

      if (hasWhitespaceChanges) {
        final String simplifiedText = trimmedText.replaceAll(whitespaceRegex, " ");

        // Whitespace runs are collapsed to one space, and an unchanged result is not resent.
        if (!simplifiedText.equals(lastSentText)) {
          lastSentText = simplifiedText;
          scheduleTextUpdate(simplifiedText, true);
        }
      }
    }

    // The session's textarea is updated for every change, including empty text, with the raw
    // untrimmed text.
    scheduleTextareaUpdate(text);
  }
}
