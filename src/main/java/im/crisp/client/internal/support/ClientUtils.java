package im.crisp.client.internal.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.StorageSyncUpdate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The util of client-specific functions.
 */
public final class ClientUtils {

  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

  private static final String uploadProviderSuffix = ".im.crisp.client.uploadfileprovider";

  /**
   * These are the extreme representable dates. Any real date compares after MIN_DATE and before
   * MAX_DATE.
   */
  public static final Date MIN_DATE = new Date(Long.MIN_VALUE);

  public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

  /**
   * The pseudo ids are negative, so they never equal a generateId result for a date after 1970,
   * which is always positive. A new pseudo id must also be added to pseudoIds, or isPseudoMessage
   * will not recognise it.
   */
  public static final long PSEUDO_ID_WELCOME = -10001;

  public static final long PSEUDO_ID_IDENTITY = -10002;

  public static final long PSEUDO_ID_COMPOSE = -10003;

  public static final long PSEUDO_ID_GAME = -10004;

  public static final long PSEUDO_ID_FEEDBACK = -10005;

  public static final long PSEUDO_ID_6 = -10006;

  public static final long PSEUDO_ID_REPLY = -10007;

  private static final List<Long> pseudoIds = Arrays.asList(
    PSEUDO_ID_WELCOME,
    PSEUDO_ID_IDENTITY,
    PSEUDO_ID_COMPOSE,
    PSEUDO_ID_GAME,
    PSEUDO_ID_FEEDBACK,
    PSEUDO_ID_6,
    PSEUDO_ID_REPLY
  );

  public static String timestamp() {
    return timestampFormat.format(new Date());
  }

  /**
   * Get the device locale tags, including the country code.
   *
   * @return The device locale tags.
   */
  public static List<String> getLanguages() {
    return getLocaleTags(false);
  }

  /**
   * Get the device locale tags.
   *
   * @param languageOnly Whether or not the locale tag should just be a language or contain the country code.
   * @return The device locale tags.
   */
  public static List<String> getLocaleTags(boolean languageOnly) {
    // Ensures there is an application context.
    Context applicationContext = Crisp.getAppContext();
    // Without an application context, this returns an empty list rather than null.
    if (applicationContext == null) {
      return Collections.emptyList();
    }

    // Constructs the list of locale tags according to Android SDK.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      final LocaleList androidLocaleList = applicationContext.getResources().getConfiguration().getLocales();
      final int languagesCount = androidLocaleList.size();

      List<String> localeList = new ArrayList<>(languagesCount);

      // The order follows the system language preference list. Locales with an empty language are
      // skipped. With languageOnly, fr-FR and fr-CA both become "fr", so duplicates can occur.
      for (int languageIndex = 0; languageIndex < languagesCount; languageIndex++) {
        final Locale locale = androidLocaleList.get(languageIndex);
        final String language = locale.getLanguage();
        final String country = locale.getCountry();

        if (!language.isEmpty()) {
          String localeTag = language;

          if (!languageOnly) {
            if (!country.isEmpty()) localeTag += "-" + country;
          }

          localeList.add(localeTag);
        }
      }

      return localeList;
    } else {
      // Before API 24 only the single configured locale is available.
      List<String> localeList = new ArrayList<>(1);

      // noinspection deprecation
      final Locale androidLocale = applicationContext.getResources().getConfiguration().locale;
      final String language = androidLocale.getLanguage();
      final String country = androidLocale.getCountry();

      if (!language.isEmpty()) {
        String localeTag = language;

        if (!languageOnly) {
          if (!country.isEmpty()) localeTag += "-" + country;
        }

        localeList.add(localeTag);
      }

      return localeList;
    }
  }

  /**
   * Check if layout is Right to left Direction or Left to Right Direction.
   *
   * @return True if layout is RTL, otherwise false.
   */
  public static boolean isRtl() {
    // This reads the process default locale, not a context configuration.
    return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Returns the offset of this time zone from UTC at the specified date, measured in minutes.
   * If Daylight Savings Time is in effect at the specified date, the offset value is adjusted with the amount of daylight savings.
   *
   * @return The offset in minutes from UTC time too local time.
   */
  public static int getTimezoneOffsetMinutes() {
    TimeZone defaultTimezone = TimeZone.getDefault();
    Date now = new Date();
    // getOffset returns milliseconds and includes DST at the current instant. For example,
    // UTC+5:30 gives 19,800,000 ms, which is 330. East of UTC is positive.
    return defaultTimezone.getOffset(now.getTime()) / 1000 / 60;
  }

  /**
   * Gets the name of the app connected to the SDK.
   *
   * @param context The application context.
   * @return The name of the app.
   */
  public static String getAppName(@NonNull Context context) {
    PackageManager pm = context.getPackageManager();
    return context.getApplicationInfo().loadLabel(pm).toString();
  }

  /**
   * Gets the user-agent of the client.
   *
   * @return The user-agent of the client.
   */
  public static String getUserAgent() {
    // This fallback is returned when there is no context or the package lookup fails.
    String userAgent = "<unknown>";

    // Ensures there is an application context.
    final Context context = Crisp.getAppContext();
    if (context != null) {
      try {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        String appName = context.getApplicationInfo().loadLabel(pm).toString();
        long vCode = PackageInfoCompat.getLongVersionCode(pi);
        // The long version code is split into its upper 32 bits and lower 32 bits. The upper part
        // is shown only when it is non-zero. For example, (1L << 32) + 5 gives "1.5", and 42 gives
        // "42".
        int vCodeMajor = (int) (vCode >> 32);
        int vCodeMinor = (int) vCode;
        String androidVersionName = Build.VERSION.RELEASE;
        String buildNumber = Build.VERSION.INCREMENTAL;

        userAgent = String.format(
          "%s/%s", // App name, then version code, Android version and build number
          appName,
          (vCodeMajor != 0 ? vCodeMajor + "." : "") +
            (vCodeMinor) +
            " (Version " + androidVersionName + " (Build " + buildNumber + "))"
        );
      } catch (PackageManager.NameNotFoundException ex) {
        Crisp.log(
          Logger.Level.WARN,
          "Crisp",
          "Unable to retrieve app versionCode, set userAgent to " + userAgent
        );
      }
    }

    return userAgent;
  }

  /**
   * Returns the authority identifier for reading uploads from file protected path or other private path.
   *
   * @param context An application context.
   * @return The content provider authority.
   */
  @NonNull
  public static String getUploadFileAuthority(@NonNull Context context) {
    // The result must match the authority the upload file provider is declared with, or content
    // URIs cannot be resolved.
    return context.getPackageName() + uploadProviderSuffix;
  }

  /**
   * Generate an id based on the date.
   * <p>
   * 1606732387304 is in ms (UTC timezone) and generate an id that looks like this:
   * 160673238730424
   *
   * @param date The date used to generate an id.
   * @return The id generated with the given date.
   */
  public static long generateId(@NonNull Date date) {
    long timestamp = date.getTime();
    int random = new Random().nextInt(64);
    // The milliseconds are multiplied by 100, plus 0–63. For example, 1606732387304 gives
    // 160673238730400 to 160673238730463. Two ids from the same millisecond collide with
    // probability 1/64. The long does not overflow until about 2.9 million years after 1970.
    return (timestamp * 100) + random;
  }

  public static boolean isPseudoMessage(@NonNull ChatMessage message) {
    return pseudoIds.contains(message.getFingerprint());
  }

  private static int requestCounter = 0;
  private static final int MAX_RANDOM = 100_000;

  public static String buildRequestId(@NonNull StorageSyncUpdate.SyncType syncType) {
    int random = new Random().nextInt(MAX_RANDOM);
    // The counter is shared across all calls and the first call uses 1. The random part varies
    // between runs, where the counter restarts.
    return syncType.getValue() + '/' + random + '/' + (++requestCounter);
  }
}
