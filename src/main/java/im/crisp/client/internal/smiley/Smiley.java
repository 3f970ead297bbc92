package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.threading.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List of supported smileys
 */
public enum Smiley {
    /**
     * :@
     */
    @SerializedName("angry")
    ANGRY("angry"),

    /**
     * :$
     */
    @SerializedName("blushing")
    BLUSHING("blushing"),

    /**
     * x)
     */
    @SerializedName("confused")
    CONFUSED("confused"),

    /**
     * 8)
     */
    @SerializedName("cool")
    COOL("cool"),

    /**
     * :'(
     */
    @SerializedName("crying")
    CRYING("crying"),

    /**
     * :/
     */
    @SerializedName("embarrased")
    EMBARRASED("embarrased"),

    /**
     * <3
     */
    @SerializedName("heart")
    HEART("heart"),

    /**
     * :'D
     */
    @SerializedName("laughing")
    LAUGHING("laughing"),

    /**
     * :(
     */
    @SerializedName("sad")
    SAD("sad"),

    /**
     * :S
     */
    @SerializedName("sick")
    SICK("sick"),

    /**
     * :D or :-D
     */
    @SerializedName("big-smile")
    BIG_SMILE("bigsmile"),

    /**
     * :)
     */
    @SerializedName("small-smile")
    SMALL_SMILE("smallsmile"),

    /**
     * :o
     */
    @SerializedName("surprised")
    SURPRISED("surprised"),

    /**
     * [+1]
     */
    @SerializedName("thumbs-up")
    THUMBS_UP("thumbsup"),

    /**
     * :P
     */
    @SerializedName("tongue")
    TONGUE("tongue"),

    /**
     * ;)
     */
    @SerializedName("winking")
    WINKING("winking"),

    /**
     * None
     */
    @SerializedName("none")
    NONE("none");

    /**
     * Regex to identify smiley angry
     */
    private static final Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");

    /**
     * Regex to identify smiley blushing
     */
    private static final Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");

    /**
     * Regex to identify smiley confused
     */
    private static final Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");

    /**
     * Regex to identify smiley cool
     */
    private static final Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");

    /**
     * Regex to identify smiley crying
     */
    private static final Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|’)(?:-)?\\()($|\\s|\\))");

    /**
     * Regex to identify smiley embarrased
     */
    private static final Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");

    /**
     * Regex to identify smiley heart
     */
    private static final Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");

    /**
     * Regex to identify smiley laughing
     */
    private static final Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|’)D)($|\\s|\\))");

    /**
     * Regex to identify smiley sad
     */
    private static final Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");

    /**
     * Regex to identify smiley sick
     */
    private static final Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");

    /**
     * Regex to identify smiley big smile
     */
    private static final Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");

    /**
     * Regex to identify smiley small smile
     */
    private static final Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");

    /**
     * Regex to identify smiley surprised
     */
    private static final Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");

    /**
     * Regex to identify smiley thumbs up
     */
    private static final Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\[\\+1\\])($|\\s|\\))");

    /**
     * Regex to identify smiley tongue
     */
    private static final Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");

    /**
     * Regex to identify smiley winking
     */
    private static final Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    /**
     * Alignment applied to image span
     */
    private static final int ALIGN = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_BOTTOM : DynamicDrawableSpan.ALIGN_CENTER;

    /**
     * Key used to find the drawable resource
     */
    @NonNull
    private final String key;

    /**
     * Default constructor
     * @param key Keys to set
     */
    Smiley(@NonNull final String key) {
        // The key is the drawable name suffix, which can differ from the serialized name. For
        // example, "big-smile" is serialized but the resource is "crisp_smiley_bigsmile".
        this.key = key;
    }

    /**
     * Return the list of supported smiley
     * @return List of Smiley
     */
    @NonNull
    public static List<Smiley> getList() {
        // NONE is left out, and getSmileySpans relies on that because NONE has no regex. Spans are
        // produced smiley by smiley in this order.
        return Arrays.asList(SMALL_SMILE, BIG_SMILE, BLUSHING, CONFUSED, COOL, CRYING, EMBARRASED, HEART, LAUGHING, SAD, ANGRY, SICK, THUMBS_UP, SURPRISED, TONGUE, WINKING);
    }

    /**
     * Return the regex depending on smiley type
     * @return {@link Pattern} Regex
     */
    @Nullable
    private Pattern getRegex() {
        // NONE falls through and gets null. Callers that iterate getList never see it.
        switch(this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case SURPRISED:
                return REGEX_SURPRISED;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case TONGUE:
                return REGEX_TONGUE;
            case WINKING:
                return REGEX_WINKING;
        }
        return null;
    }

    /**
     * Smiley sizes in dp
     */
    private enum SmileySize {
        /**
         * Sizes in dp, converted to pixels in getBitmap.
         */
        SMALL(16),
        LARGE(32);
        private final int size;
        SmileySize(final int size) { this.size = size; }
    }

    /**
     * Return a smiled string built from text that possesses smiley characters as well as the list
     * of smiled spans
     * @param context Current context
     * @param text String to transform
     * @return Smiled string
     */
    @NonNull
    public static SpannableStringBuilder getSmiledString(@NonNull Context context, @NonNull String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // The full untrimmed length is used, so a string that is only one smiley gets the large
        // size.
        for (SmileySpan smileySpan : getSmileySpans(context, text, text.length()))
            spannableStringBuilder.setSpan(
                    smileySpan.getSpan(),
                    smileySpan.getStart(),
                    smileySpan.getEnd(),
                    smileySpan.getFlags());
        return spannableStringBuilder;
    }

    /**
     * Return the list of span smiley
     * @param context Current context
     * @param text Original text
     * @param textLength Cleaned text length
     * @return List of span smiley
     */
    @NonNull
    public static List<SmileySpan> getSmileySpans(@NonNull Context context, @NonNull String text, int textLength) {
        List<SmileySpan> smileySpans = new ArrayList<>();
        Bitmap bitmap;
        for (Smiley smiley : getList()) {
            bitmap = null;
            // Each pattern needs the text edge, whitespace or a parenthesis on both sides, so
            // "a:)" produces no span.
            Matcher matcher = smiley.getRegex().matcher(text);
            while (matcher.find()) {
                // The whole match includes the delimiters, while group 2 is the emoticon alone.
                // For "(:)", the match length is 3 and the span covers ":" and ")" at 1..3. With a
                // textLength of 3 it is drawn large.
                int matchLength = matcher.group().length(), start = matcher.start(2), end = matcher.end(2);
                // Decoded once per smiley type and reused for its later matches. The size is
                // therefore the one chosen by the first match of that type.
                if (bitmap == null)
                    bitmap = smiley.getBitmap(context, matchLength == textLength ? SmileySize.LARGE : SmileySize.SMALL);
                // A missing resource or a failed decode adds no span, and the characters stay as
                // text.
                if (bitmap != null)
                    smileySpans.add(new SmileySpan(new ImageSpan(context, bitmap, ALIGN), start, end));
            }
        }
        return smileySpans;
    }

    /**
     * Return the text equivalent of smiley
     * @return Text
     */
    @NonNull
    public final String toText() {
        switch(this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case SURPRISED:
                return ":o";
            case THUMBS_UP:
                return "[+1]";
            case TONGUE:
                return ":P";
            case WINKING:
                return ";)";
        }
        // Reached only by NONE, which has no text form.
        return "";
    }

    /**
     * Return the drawable resource id of smileys
     * @param context Current context
     * @return Id of smiley in resources
     */
    @DrawableRes
    public final int getDrawableResId(@NonNull Context context) {
        // Resolved by name at run time. getBitmap treats an id of 0 as no resource.
        return ResourceUtils.getDrawableIdByName(context, "crisp_smiley_" + key);
    }

    /**
     * Return the smiley bitmap, decoded from its drawable resource
     *
     * @param context Current context
     * @param smileySize Size of the smiley
     * @return Bitmap
     */
    @Nullable
    private Bitmap getBitmap(@NonNull Context context, SmileySize smileySize) {
        int resId = getDrawableResId(context);
        if (resId == 0)
            return null;
        // Width and height use the same size, so the bitmap is always square.
        int size = ResourceUtils.dpToPx(context, smileySize.size);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // With filter false, scaling samples pixels without bilinear smoothing.
        return bitmap != null ? Bitmap.createScaledBitmap(bitmap, size, size, false) : null;
    }

}
