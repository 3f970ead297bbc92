package im.crisp.client.internal.support;

import android.util.Log;

import im.crisp.client.external.Crisp;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logging handler.
 */
public final class LogHandler extends Handler {

  /**
   * Replaces the handlers of the root Java logger with the given handler.
   *
   * @param handler The handler to add.
   */
  public static void install(Handler handler) {
    // Remove existing handlers
    Logger rootLogger = LogManager.getLogManager().getLogger("");
    // Every existing root handler is removed first, so records are not also emitted by handlers
    // installed earlier. Calling this twice leaves only the last handler.
    for (java.util.logging.Handler rootLoggerHandler : rootLogger.getHandlers()) {
      rootLogger.removeHandler(rootLoggerHandler);
    }
    // Add the given handler to root logger
    LogManager.getLogManager().getLogger("").addHandler(handler);
  }

  @Override
  public void close() {
    // No special handling needed.
  }

  @Override
  public void flush() {
    // No special handling needed.
  }

  @Override
  public void publish(final java.util.logging.LogRecord record) {
    if (!super.isLoggable(record)) {
      return;
    }

    final String loggerName = record.getLoggerName() != null ? record.getLoggerName() : "";
    // The tag keeps the last 30 characters of the logger name. For example, a 40-character name
    // loses its first 10, so the class-name end survives.
    final int maxTagLength = 30;
    final String tag = (loggerName.length() > maxTagLength)
      ? loggerName.substring(loggerName.length() - maxTagLength) // truncate the loggerName if it exceeds maximum length
      : loggerName;

    try {
      final im.crisp.client.external.Logger.Level level = im.crisp.client.external.Logger.Level.fromJavaLevel(record.getLevel());
      // Records whose level has no mapping are dropped without output.
      if (level != null) {
        Crisp.log(level, tag, record.getMessage());

        // A throwable is logged as a separate entry at the same level as the message.
        if (record.getThrown() != null) {
          Crisp.log(level, tag, Log.getStackTraceString(record.getThrown()));
        }
      }
    } catch (final RuntimeException e) {
      // A failure while mapping or logging is reported here and does not propagate to the code
      // that logged.
      Crisp.log(im.crisp.client.external.Logger.Level.ERROR, "AndroidLoggingHandler", "Error logging message (cause: " + e.getLocalizedMessage() + ')');
    }
  }

}
