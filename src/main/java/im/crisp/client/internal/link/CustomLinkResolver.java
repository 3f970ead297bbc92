/*
 * Markwon calls resolve when a rendered link is tapped; the resolver passes the tapped view's
 * context and the link string to LinkOpener unchanged.
 */
package im.crisp.client.internal.link;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.threading.LinkOpener;

import io.noties.markwon.LinkResolver;

/**
 * Opens a tapped markdown link through LinkOpener, which hands it to another app (never a file:
 * link) and shows a toast when it cannot.
 */
public final class CustomLinkResolver implements LinkResolver {

    // Methods

    @Override
    public void resolve(@NonNull View view, @NonNull String link) {
        LinkOpener.openLink(view.getContext(), link);
    }
}
