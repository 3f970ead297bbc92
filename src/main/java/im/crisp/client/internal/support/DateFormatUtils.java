package im.crisp.client.internal.support;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Business-specific utility class for date format.
 */
public final class DateFormatUtils {

  // Format at the full date representation, following system locale standards.
  public static String formatDate(Date date) {
    // This uses the default locale and time zone at the time of the call.
    return DateFormat.getDateInstance(DateFormat.FULL).format(date);
  }

  // Format at medium representation.
  private static String formatDateMedium(Date date) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
  }

  /**
   * Checks whether both dates occurred on the same day.
   */
  public static boolean isSameDay(@NonNull Date date, @NonNull Date dateToCompare) {
    // Both dates are compared in the default time zone, so whether they fall on the same day
    // depends on the device zone.
    return truncateToDay(toCalendar(date)).equals(truncateToDay(toCalendar(dateToCompare)));
  }

  /**
   * Checks whether the date occurred on the current day.
   */
  public static boolean isToday(@NonNull final Date date) {
    return truncateToDay(toCalendar(date)).equals(truncateToDay(Calendar.getInstance()));
  }

  private static Calendar toCalendar(final Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * Only the time fields are cleared, so Calendar.equals compares the date parts alone. HOUR,
   * HOUR_OF_DAY and AM_PM are all cleared because any of them could otherwise set the time again.
   * This mutates the calendar passed in, and only fresh calendars are passed.
   */
  private static Calendar truncateToDay(final Calendar calendar) {
    // Don't truncate the date, just remove am-pm/hours/min/sec/msec
    calendar.clear(Calendar.AM_PM);
    calendar.clear(Calendar.HOUR);
    calendar.clear(Calendar.HOUR_OF_DAY);
    calendar.clear(Calendar.MINUTE);
    calendar.clear(Calendar.SECOND);
    calendar.clear(Calendar.MILLISECOND);
    return calendar;
  }

  /**
   * Format duration from milliseconds.
   *
   * @param durationInMsec The duration in milli-second.
   * @return Represented duration.
   */
  @NonNull
  public static String formatDuration(
    @NonNull final Context context,
    final long durationInMsec
  ) {
    final Resources resources = context.getResources();
    // Integer division truncates. For example, 3,599,999 ms becomes 3599 s, then 59 min, then 0 h,
    // which gives "59 minutes".
    final int durationInSec = (int) Math.floor(durationInMsec / 1000);
    final int durationMin = (int) Math.floor(durationInSec / 60);
    final int durationHour = (int) Math.floor(durationMin / 60);

    // The steps are: 24 h or more gives the days string, then hours, then minutes, and 16–59 s
    // gives the seconds string. 15 s or less, or a negative duration, gives "now".
    if (durationHour >= 24) {
      return resources.getString(R.string.crisp_sdk_duration_days);
    } else if (durationHour > 0) {
      return resources.getQuantityString(R.plurals.crisp_sdk_duration_hour, durationHour, durationHour);
    } else if (durationMin > 0) {
      return resources.getQuantityString(R.plurals.crisp_sdk_duration_minute, durationMin, durationMin);
    } else if (durationInSec > 15) {
      return resources.getString(R.string.crisp_sdk_duration_second);
    } else {
      return resources.getString(R.string.crisp_sdk_duration_now);
    }
  }

  /**
   * Format date to a relative time.
   * <p>
   * examples:
   * - the medium date after 24 hours
   * - x hours ago
   * - xx minutes ago
   * - Now
   *
   * @param date The given date to precess.
   * @return The string representation of the given date.
   */
  @NonNull
  public static String formatRelativeTime(
    @NonNull final Context context,
    final Date date
  ) {
    // Elapsed time in milliseconds
    final long diff = (new Date().getTime()) - date.getTime();
    final Resources resources = context.getResources();
    // A date in the future makes diff negative, so every unit is 0 or below and the result is
    // "now".
    final int durationInSec = (int) Math.floor(diff / 1000);
    final int durationMin = (int) Math.floor(durationInSec / 60);
    final int durationHour = (int) Math.floor(durationMin / 60);

    // From 24 hours on, the absolute medium date is shown instead of a relative phrase.
    if (durationHour >= 24) {
      // Format the date to the medium date representation
      return formatDateMedium(date);
    } else if (durationHour > 0) {
      return resources.getQuantityString(R.plurals.crisp_sdk_date_hour, durationHour, durationHour);
    } else if (durationMin > 0) {
      return resources.getQuantityString(R.plurals.crisp_sdk_date_minute, durationMin, durationMin);
    } else if (durationInSec > 15) {
      return resources.getString(R.string.crisp_sdk_date_second);
    } else {
      return resources.getString(R.string.crisp_sdk_date_now);
    }
  }
}
