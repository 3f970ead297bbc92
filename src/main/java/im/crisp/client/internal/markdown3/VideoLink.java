/*
 * Parses a custom video markdown syntax into commonmark nodes. VIDEO_LINK_PATTERN extracts the
 * provider name, an optional title and a video id, and the constructor maps the provider name to a
 * VideoProvider. toNode builds a Link whose child is a thumbnail image when the provider has one,
 * or the title as plain text otherwise. Each URL is made by appending the raw id to a fixed
 * provider prefix.
 */
package im.crisp.client.internal.markdown3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.markdown.ImageNode;

import java.util.regex.Pattern;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;

/**
 * VideoLink handles a custom markdown syntax for videos and turns it into link nodes.
 *
 * syntax: "${provider}[<?video_title>](<video_id>)"
 * provider: "dailymotion" | "youtube" | "vimeo"
 */

public final class VideoLink {

    // Supported video providers
    private static final String DAILYMOTION = "dailymotion";
    private static final String YOUTUBE = "youtube";
    private static final String VIMEO = "vimeo";

    /**
     * Group 1 is the provider, group 2 the title (greedy, possibly empty) and group 3 an id of
     * letters, digits, hyphens and underscores. Only the start is anchored, so more text may
     * follow. For example, "${youtube}[Intro](abc_123)" gives youtube, Intro and abc_123.
     */
    public static final Pattern VIDEO_LINK_PATTERN = Pattern.compile(
            "^\\$\\{(" + DAILYMOTION + "|" + VIMEO + "|" + YOUTUBE + ")}\\[(.*)\\]\\(([a-zA-Z0-9\\-_]+)\\)");

    private static final String DAILYMOTION_THUMBNAIL_URL = "https://www.dailymotion.com/thumbnail/video/";
    private static final String YOUTUBE_THUMBNAIL_URL = "https://img.youtube.com/vi/";
    private static final String YOUTUBE_THUMBNAIL_SUFFIX = "/hqdefault.jpg";

    private static final String DAILYMOTION_VIDEO_URL = "https://www.dailymotion.com/video/";
    private static final String VIMEO_VIDEO_URL = "https://vimeo.com/";
    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    @NonNull
    private final String videoId;
    @NonNull
    private final String title;
    @Nullable
    private final VideoProvider provider;

    /**
     * A provider string matching none of the three names leaves provider null, and then both URL
     * getters return null.
     */
    public VideoLink(@NonNull String provider, @NonNull String title, @NonNull String videoId) {
        this.provider = VideoProvider.fromValue(provider);
        this.title = title;
        this.videoId = videoId;
    }

    @Nullable
    private String getTitle() {
        return !title.isEmpty() ? title : null;
    }

    @Nullable
    private String getThumbnailUrl() {
        if (provider != null) {
            switch (provider) {
                case DAILYMOTION:
                    return DAILYMOTION_THUMBNAIL_URL + videoId;
                case YOUTUBE:
                    return YOUTUBE_THUMBNAIL_URL + videoId + YOUTUBE_THUMBNAIL_SUFFIX;
                // Vimeo has no thumbnail URL here, so its videos take the text-link branch of
                // toNode.
                case VIMEO:
                default:
                    return null;
            }
        }
        return null;
    }

    @Nullable
    private String getVideoUrl() {
        if (provider != null) {
            switch (provider) {
                case DAILYMOTION:
                    return DAILYMOTION_VIDEO_URL + videoId;
                case VIMEO:
                    return VIMEO_VIDEO_URL + videoId;
                case YOUTUBE:
                    return YOUTUBE_WATCH_URL + videoId;
            }
        }
        return null;
    }

    @NonNull
    public static Node toNode(@NonNull VideoLink video) {
        String thumbnailUrl = video.getThumbnailUrl();
        String videoUrl = video.getVideoUrl();
        String title = video.getTitle();
        if (title == null) {
            title = videoUrl;
        }
        // Create video node
        if (thumbnailUrl != null) {
            // With a thumbnail, the link gets no title and wraps an ImageNode built from the
            // thumbnail URL and the title.
            Link videoNode = new Link(videoUrl, null);
            videoNode.appendChild(new ImageNode(thumbnailUrl, title, true));
            return videoNode;
        } else {
            // Without a thumbnail, the title serves both as the link title and as its visible
            // text.
            Link videoNode = new Link(videoUrl, title);
            videoNode.appendChild(new Text(title));
            return videoNode;
        }
    }

    private enum VideoProvider {
        DAILYMOTION(VideoLink.DAILYMOTION),
        VIMEO(VideoLink.VIMEO),
        YOUTUBE(VideoLink.YOUTUBE);

        @NonNull
        private final String value;

        VideoProvider(@NonNull final String value) {
            this.value = value;
        }

        @Nullable
        private static VideoProvider fromValue(@NonNull String value) {
            for (VideoProvider item : values()) {
                // Matching is exact and case sensitive, so "YouTube" returns null.
                if (item.getValue().equals(value)) {
                    return item;
                }
            }
            return null;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }
}
