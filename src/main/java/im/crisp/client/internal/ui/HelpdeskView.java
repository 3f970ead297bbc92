package im.crisp.client.internal.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.ChatDatabase;
import im.crisp.client.internal.event.ArticleSearchedEvent;
import im.crisp.client.internal.event.ArticleSuggestedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.threading.KeyboardUtils;
import im.crisp.client.internal.threading.LinkOpener;

/**
 * The helpdesk in the chat, shown in place of the message list (crisp_sdk_chat_messages): a
 * search box, the suggestion for what is typed and the articles found. Every query goes through
 * EventBus.searchHelpdesk, which dispatches the article search (and, past one character, the
 * suggestion); the answers come back through onArticleSearched and onArticleSuggested. An article
 * opens its page on the website's helpdesk through LinkOpener. Main thread only.
 */
final class HelpdeskView {

    // Fields

    @NonNull
    private final View root;
    @NonNull
    private final View messages;
    private final EditText search;
    private final TextView suggestion;
    private final TextView empty;
    private final LinearLayout results;

    /**
     * The query last asked for; only its results are shown.
     */
    @NonNull
    private String query = "";

    // Methods

    /**
     * Adds the helpdesk, hidden, beside the message list of the fragment's view.
     */
    HelpdeskView(@NonNull View fragmentView) {
        messages = fragmentView.findViewById(R.id.crisp_sdk_chat_messages);
        final ViewGroup parent = (ViewGroup) messages.getParent();
        root = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_sdk_helpdesk, parent, false);
        parent.addView(root, parent.indexOfChild(messages));
        search = root.findViewById(R.id.crisp_sdk_helpdesk_search);
        suggestion = root.findViewById(R.id.crisp_sdk_helpdesk_suggestion);
        empty = root.findViewById(R.id.crisp_sdk_helpdesk_empty);
        results = root.findViewById(R.id.crisp_sdk_helpdesk_results);

        root.findViewById(R.id.crisp_sdk_helpdesk_close).setOnClickListener(v -> close());
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                KeyboardUtils.hideKeyboard(v);
                return true;
            }
            return false;
        });
    }

    boolean isOpen() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the helpdesk with the articles of the current query (all of them at first).
     */
    void open() {
        if (!isOpen()) {
            root.setVisibility(View.VISIBLE);
            messages.setVisibility(View.GONE);
            search(search.getText().toString().trim());
        }
    }

    void close() {
        KeyboardUtils.hideKeyboard(search);
        root.setVisibility(View.GONE);
        messages.setVisibility(View.VISIBLE);
    }

    private void search(@NonNull String query) {
        this.query = query;
        suggestion.setVisibility(View.GONE);
        EventBus.getInstance().searchHelpdesk(query);
    }

    /**
     * Results of an older query are dropped.
     */
    void showResults(@NonNull ArticleSearchedEvent event) {
        if (!query.equals(event.getQuery().trim())) {
            return;
        }
        final Context context = root.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        results.removeAllViews();
        for (final ArticleSearchedEvent.Article article : event.getResults()) {
            final View row = inflater.inflate(R.layout.crisp_sdk_helpdesk_article, results, false);
            final TextView title = row.findViewById(R.id.crisp_sdk_helpdesk_article_title);
            final TextView excerpt = row.findViewById(R.id.crisp_sdk_helpdesk_article_excerpt);
            title.setText(article.getTitle() != null ? article.getTitle() : article.getSlug());
            final String category = article.getCategory();
            final String text = article.getExcerpt();
            if (category != null && text != null) {
                excerpt.setText(context.getString(R.string.crisp_sdk_helpdesk_article_excerpt, category, text));
            } else {
                excerpt.setText(category != null ? category : text);
            }
            excerpt.setVisibility(TextUtils.isEmpty(excerpt.getText()) ? View.GONE : View.VISIBLE);
            row.setOnClickListener(v -> openArticle(article));
            results.addView(row);
        }
        empty.setVisibility(event.getResults().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A suggestion other than the query itself is offered; choosing it searches for it.
     */
    void showSuggestion(@NonNull ArticleSuggestedEvent event) {
        final String first = event.getFirstResult();
        if (first == null || query.isEmpty() || first.equalsIgnoreCase(query)) {
            suggestion.setVisibility(View.GONE);
            return;
        }
        suggestion.setText(root.getContext().getString(R.string.crisp_sdk_helpdesk_suggestion, first));
        suggestion.setVisibility(View.VISIBLE);
        suggestion.setOnClickListener(v -> {
            search.setText(first);
            search.setSelection(first.length());
        });
    }

    /**
     * Opens the article's page on the website's helpdesk: "{helpdesk}/{locale}/article/{slug}/".
     * Nothing opens while the website has no helpdesk.
     */
    boolean openArticle(@NonNull ArticleSearchedEvent.Article article) {
        final String url = getArticleUrl(article);
        return url != null && LinkOpener.openLink(root.getContext(), url);
    }

    @Nullable
    static String getArticleUrl(@NonNull ArticleSearchedEvent.Article article) {
        final SettingsEvent settings = ChatDatabase.getInstance().getSettings();
        final String helpdesk = settings != null ? settings.channels.getHelpdesk() : null;
        if (helpdesk == null || helpdesk.isEmpty()) {
            return null;
        }
        final String base = helpdesk.endsWith("/") ? helpdesk.substring(0, helpdesk.length() - 1) : helpdesk;
        return base + '/' + article.getLocale() + "/article/" + article.getSlug() + '/';
    }
}
