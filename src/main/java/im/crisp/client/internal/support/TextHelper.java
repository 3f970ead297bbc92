/*
 * Static text utilities for the chat UI: underlining a string as a span, collapsing whitespace,
 * extracting a first name with a localized fallback, parsing URLs, formatting seconds as m:ss, and
 * validating email and phone strings with Android's Patterns matchers.
 */
package im.crisp.client.internal.support;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextHelper {

    private static final String SPACES_REGEX = " +";
    private static final String TABS_REGEX = "\\t+";
    private static final Pattern NEWLINES_PATTERN = Pattern.compile("\\n+");

    @Nullable
    public static SpannableString applyUnderline(@Nullable String text) {
        if (text == null)
            return null;
        SpannableString content = new SpannableString(text);
        // The span covers the whole text. An empty string gets an empty span.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    @NonNull
    public static String normalizeWhitespace(@NonNull String input) {
        // Trim trailing and leading whitespace
        String text = input.trim();

        // Replace runs of spaces, then runs of tabs, with a single space
        text = text.replaceAll(SPACES_REGEX, " ");
        // Spaces are collapsed before tabs become spaces, so a space-tab-space sequence ends up as
        // three spaces.
        text = text.replaceAll(TABS_REGEX, " ");

        // Replace runs of newlines with a single or double newline
        StringBuilder result = new StringBuilder();
        int prevEnd = 0;
        Matcher matcher = NEWLINES_PATTERN.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int length = end - start;
            result.append(text, prevEnd, start);
            // Example: "a\n\n\nb" becomes "a\n\nb", while "a\nb" stays as is. Carriage returns are
            // not matched by the pattern.
            result.append(length >= 2 ? "\n\n" : "\n");
            prevEnd = end;
        }
        result.append(text.substring(prevEnd));

        return result.toString();
    }

    @NonNull
    public static String getFirstName(@NonNull Context context, @Nullable String name) {
        String defaultName = context.getString(R.string.crisp_sdk_operator_firstname_default);
        if (name == null)
            return defaultName;
        // An empty name yields [""] and returns "". A leading space yields a first element of "".
        // Only a name made entirely of spaces gives length 0 and the default.
        String[] nameSplit = name.split(" ");
        if (nameSplit.length == 0)
            return defaultName;
        return nameSplit[0];
    }

    @Nullable
    public static URL toUrl(@Nullable String url) {
        try {
            // A null or malformed string makes the constructor throw MalformedURLException, which
            // is logged and turned into null.
            return new URL(url);
        } catch (MalformedURLException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
    }

    @NonNull
    public static String formatDuration(long seconds) {
        // Minutes are not wrapped into hours: 125 gives "2:05", and 3600 gives "60:00".
        long displayedSeconds = seconds % 60;
        StringBuilder time = new StringBuilder(4)
                .append(seconds / 60)
                .append(':');
        if (displayedSeconds < 10) {
            time.append('0');
        }
        time.append(displayedSeconds);
        return time.toString();
    }

    public static boolean isEmail(@Nullable String email) {
        if (email == null)
            return false;
        // matches() requires the entire string to be an address, so surrounding text makes it
        // false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhone(@Nullable String phone) {
        if (phone == null)
            return false;
        return  Patterns.PHONE.matcher(phone).matches();
    }
}
