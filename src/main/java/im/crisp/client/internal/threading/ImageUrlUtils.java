package im.crisp.client.internal.threading;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Utility class for managing Crisp image URLs.
 * This class constructs URLs for avatars, resized images, and original images.
 */
public final class ImageUrlUtils {

    private static final String BASE_URL = "https://image.crisp.chat";

    private static final String UNKNOWN_VALUE = "unknown";

    private static final String ENCODING = StandardCharsets.UTF_8.name();

    /**
     * Used for the single size segment of the avatar path.
     */
    private static final int DEFAULT_SIZE = 200;

    /**
     * Defines sender types for avatar URLs.
     */
    public enum SenderType {
        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        @NonNull
        private final String value;

        SenderType(@NonNull final String value) {
            this.value = value;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }

    /**
     * Builds an avatar URL with default size (200x200).
     *
     * @param type     The type of sender (operator, visitor, website)
     * @param senderId The unique identifier of the sender
     * @param altImage The alternative image identifier for fallback (URL-encoded). If null, "unknown" value will be passed as `avatar` parameter.
     * @return The constructed avatar URL
     */
    @NonNull
    public static String buildAvatarUrl(
            @NonNull final SenderType type,
            @NonNull final String senderId,
            @Nullable final String altImage
    ) {
        return buildAvatarUrlWithSize(type, senderId, altImage, DEFAULT_SIZE);
    }

    /**
     * Builds an avatar URL with custom size.
     *
     * @param type     The type of sender (operator, visitor, website)
     * @param senderId The unique identifier of the sender
     * @param altImage The alternative image identifier for fallback (URL-encoded). If null, "unknown" value will be passed as `avatar` parameter.
     * @param size     The size of the avatar image in pixels
     * @return The constructed avatar URL
     */
    @NonNull
    public static String buildAvatarUrlWithSize(
            @NonNull final SenderType type,
            @NonNull final String senderId,
            @Nullable final String altImage,
            final int size
    ) {
        // A null altImage becomes the literal "unknown". URLEncoder also turns spaces into '+'.
        String encodedImage;
        try {
            encodedImage = altImage != null
                    ? URLEncoder.encode(altImage, ENCODING)
                    : UNKNOWN_VALUE;
        } catch (UnsupportedEncodingException e) {
            encodedImage = UNKNOWN_VALUE;
        }

        // The type and senderId are inserted without encoding. For example, OPERATOR, "abc", null
        // and 200 give /avatar/operator/abc/200/?avatar=unknown.
        return BASE_URL + "/avatar/" + type.getValue() + '/' +
                senderId + '/' +
                size + "/?avatar=" + encodedImage;
    }

    /**
     * Builds a resized image URL.
     *
     * @param imageUrl The URL of the image to resize
     * @param width    The desired width in pixels
     * @param height   The desired height in pixels
     * @return The constructed resized image URL
     */
    @NonNull
    public static String buildResizeUrl(
            @NonNull final String imageUrl,
            final int width,
            final int height
    ) {
        try {
            // The whole inner URL is encoded, so its own '?' and '&' cannot split the outer query
            // into separate parameters.
            String encodedUrl = URLEncoder.encode(imageUrl, ENCODING);
            return BASE_URL + "/process/resize/?url=" +
                    encodedUrl +
                    "&width=" +
                    width +
                    "&height=" +
                    height;
        } catch (UnsupportedEncodingException e) {
            // Falls back to the unprocessed source URL.
            return imageUrl;
        }
    }

    /**
     * Builds an original image URL.
     *
     * @param imageUrl The URL of the image
     * @return The constructed original image URL
     */
    @NonNull
    public static String buildOriginalUrl(@NonNull final String imageUrl) {
        // Encoded as in buildResizeUrl, so the inner URL's own query stays in the url parameter.
        try {
            return BASE_URL + "/process/original/?url=" + URLEncoder.encode(imageUrl, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return imageUrl;
        }
    }

    public static boolean isValidDrawable(@NonNull final Drawable drawable) {
        // GIFs are rejected. So are images of 1 px or less in either dimension, including
        // drawables with no intrinsic size (-1).
        return !(drawable instanceof GifDrawable) &&
                drawable.getIntrinsicHeight() > 1 &&
                drawable.getIntrinsicWidth() > 1;
    }

    public static boolean isValidBitmap(@NonNull final Bitmap bitmap) {
        return bitmap.getHeight() > 1 && bitmap.getWidth() > 1;
    }
}
