package im.crisp.client.internal.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

/**
 * Activity contract for file picker
 */
public final class FilePickerContract extends ActivityResultContract<Integer, Uri> {

    /**
     * Any file type
     */
    public static final int TYPE_ANY = 0x71e3;

    /**
     * Image file type
     */
    public static final int TYPE_IMAGE = 0x7599;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Integer type) {
        Resources resources = context.getResources();

        // Set the default title of "Select file"
        String chooserTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_file);

        // Multiple selection is disabled, so a result carries at most one Uri, which parseResult
        // reads from getData.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Disable multiple selection with the intent
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        // A type other than the two constants leaves the intent without a MIME type and keeps the
        // select-file title.
        switch (type) {
            case TYPE_IMAGE:
                // Set the appropriate MIME type
                intent.setType("image/*");
                // Set the title of "Select photo"
                chooserTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_photo);
                break;
            case TYPE_ANY:
                // Set the appropriate MIME type
                intent.setType("*/*");
                break;
        }

        return Intent.createChooser(intent, chooserTitle);
    }

    @Nullable
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A cancelled or failed pick gives Uri.EMPTY, not null. Null means the result was OK but
        // carried no data.
        if (resultCode != Activity.RESULT_OK)
            return Uri.EMPTY;
        return intent != null ? intent.getData() : null;
    }

}
