/*
 * Creates an app-private JPEG file and exposes it as a content URI through FileProvider. It then
 * launches the camera so the photo is written there, and returns that URI on success.
 * createImageUri supplies the URI that createIntent stores in pendingUri. parseResult hands back a
 * copy and clears pendingUri, so each launch is paired with exactly one result. A non-OK result
 * gives Uri.EMPTY.
 */
package im.crisp.client.internal.contract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.support.ClientUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity contract for camera capture
 */
public final class CameraCaptureContract extends ActivityResultContract<Uri, Uri> {

    /**
     * State for Uri
     */
    public static final String STATE_URI = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

    /**
     * Default images folder name
     */
    private static final String ATTACHMENTS_DIR = "im.crisp.client/attachments";

    /**
     * Generated image name prefix
     */
    private static final String IMAGE_PREFIX = "IMG_";

    /**
     * Timestamp format for generated file names
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Jpg suffix
     */
    private static final String JPG_SUFFIX = ".jpg";

    /**
     * Provide the Uri for the image file
     * @param context Current context
     * @return The image URI
     */
    @Nullable
    public static Uri createImageUri(@NonNull Context context) {
        // The folder sits under getFilesDir, so it is private to the app. mkdirs creates both
        // nested levels, and if that fails the method returns null instead of throwing.
        File attachmentsFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + ATTACHMENTS_DIR);
        if (!attachmentsFolder.exists() && !attachmentsFolder.mkdirs())
            return null;
        try {
            // The timestamp only resolves to the second, but createTempFile inserts a unique part
            // between prefix and suffix, so two captures in the same second get different files.
            File file = File.createTempFile(IMAGE_PREFIX + TIMESTAMP_FORMAT.format(new Date()), JPG_SUFFIX, attachmentsFolder);
            // The authority must match the app's FileProvider so the camera app can be granted
            // access to this file.
            return FileProvider.getUriForFile(context, ClientUtils.getUploadFileAuthority(context), file);
        } catch (IOException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
    }

    /**
     * Contract state
     */
    @Nullable
    private Uri pendingUri;

    /**
     * Default constructor
     */
    public CameraCaptureContract() {
        //Default constructor
    }

    /**
     * Constructor
     * @param pendingUri Path of the image
     */
    public CameraCaptureContract(@Nullable Uri pendingUri) {
        // Lets a recreated contract keep the URI, so parseResult still knows where the image was
        // written.
        this.pendingUri = pendingUri;
    }

    /**
     * @return The image URI
     */
    public Uri getPendingUri() {
        return pendingUri;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri pendingUri) {
        // Stored because the camera returns no data when EXTRA_OUTPUT is set, so parseResult can
        // only return the URI it handed out.
        this.pendingUri = pendingUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.pendingUri);
        // Grants the camera app permission to write the image into the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Nullable
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A cancelled capture maps to Uri.EMPTY, which callers can tell apart from null.
        if (resultCode != Activity.RESULT_OK)
            return Uri.EMPTY;
        Uri pendingUri = this.pendingUri.buildUpon().build();
        // Cleared so a later result cannot return a stale URI.
        this.pendingUri = null;
        return pendingUri;
    }

}
