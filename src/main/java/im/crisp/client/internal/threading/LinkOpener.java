package im.crisp.client.internal.threading;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * The class that takes care of securely handle links or generic URI access.
 */
public final class LinkOpener {

    /**
     * Tries to open the provided link by handling it securely as external source.
     *
     * @param context the context.
     * @param link    the link to open.
     * @return {@code true} if the operation was successful, {@code false} otherwise.
     */
    public static boolean openLink(@NonNull final Context context, @NonNull String link) {
        // normalizeScheme lowercases the scheme, so "FILE:" is also caught by the file check
        // below.
        return openUri(context, Uri.parse(link).normalizeScheme());
    }

    /**
     * Tries to open the provided URI by handling it securely as external source.
     *
     * @param context the context.
     * @param uri     the URI to open.
     * @return {@code true} if the operation was successful, {@code false} otherwise.
     */
    public static boolean openUri(@NonNull Context context, @NonNull final Uri uri) {
        boolean completed = false;
        // file: URIs are never handed to another app. They take the failure path.
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Tells the browser which app sent the link, so it can reuse this app's tab.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            try {
                context.startActivity(intent);
                completed = true;
            } catch (ActivityNotFoundException ignored) {
            } catch (SecurityException ignored) {
            }
        }
        // The toast also appears for rejected file: URIs.
        if (!completed) {
            Toast.makeText(context, ResourceUtils.getStringId(context, "crisp_link_open_failure"), Toast.LENGTH_LONG).show();
        }
        return completed;
    }
}
