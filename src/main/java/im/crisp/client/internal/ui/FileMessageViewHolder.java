package im.crisp.client.internal.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.threading.LinkOpener;

/**
 * A file message: its name, which opens the file.
 */
public final class FileMessageViewHolder extends RichMessageViewHolder<FileContent> {

    static final class Binder implements MessageBinder {

        @Override
        public boolean accepts(@NonNull ChatMessage message) {
            return message.getContent() instanceof FileContent;
        }

        @NonNull
        @Override
        public MessageViewHolder create(@NonNull ViewGroup parent) {
            return new FileMessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_message_file, parent, false));
        }
    }

    // Fields

    private final TextView name;

    // Methods

    private FileMessageViewHolder(@NonNull View itemView) {
        super(itemView, FileContent.class);
        name = itemView.findViewById(R.id.crisp_sdk_message_file_name);
    }

    @Override
    void bindContent(@NonNull ChatMessage message, @NonNull FileContent content) {
        name.setText(content.getName());
        name.setOnClickListener(v -> LinkOpener.openLink(v.getContext(), content.getURL()));
    }
}
