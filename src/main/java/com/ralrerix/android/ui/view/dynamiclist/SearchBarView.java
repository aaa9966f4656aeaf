/*
 * Wraps a text field and a clear button into a search bar that reports edits to a
 * SearchView.OnQueryTextListener. Each text change goes through the TextWatcher installed in
 * initViews to updateQuery, which forwards the text only when it differs from the last reported
 * query, and the clear button is refreshed after it. Clearing and setQuery both change the text
 * field, so they reach the listener by that same watcher path.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

public class SearchBarView extends LinearLayout implements View.OnClickListener {
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Last text passed through updateQuery. It starts null, so the first change, even to an empty
     * string, counts as different and is reported.
     */
    private String lastQuery = null;
    private TextView textField;
    private View clearButton;

    public SearchBarView(Context context) {
        super(context);
        initViews();
    }

    // Forwards text changes from the text watcher.
    static void dispatchQuery(SearchBarView searchBar, CharSequence query) {
        searchBar.updateQuery(query);
    }

    /**
     * Text is set only when the field is non-empty, so a blank field triggers no watcher call. A
     * real clear reaches the listener with an empty query through the watcher.
     */
    private void clearQuery() {
        if (!TextUtils.isEmpty(this.textField.getText())) {
            this.textField.setText("");
        }

        this.updateClearButton();
    }

    private void updateQuery(CharSequence query) {
        // Repeated text, such as the same string set again, is not reported. lastQuery is updated
        // below whether or not a listener is set.
        if (this.queryListener != null && !TextUtils.equals(query, this.lastQuery)) {
            this.queryListener.onQueryTextChange(query.toString());
        }

        this.lastQuery = query.toString();
    }

    private void updateClearButton() {
        boolean hasQuery = !TextUtils.isEmpty(this.textField.getText());
        // The clear button takes no space when the field is empty.
        this.clearButton.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
    }

    protected void initViews() {
        // The layout is attached to this view, so the lookups below find its children here.
        LayoutInflater.from(getContext()).inflate(R.layout.searchBarLayout, this, true);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.textField = findViewById(R.id.searchText);
        this.clearButton = this.findViewById(R.id.searchClearButton);
        this.clearButton.setOnClickListener(this);
        this.textField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is forwarded and the clear button visibility is refreshed.
                dispatchQuery(SearchBarView.this, s);
                SearchBarView.this.updateClearButton();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the button's starting state from the field's initial text, before any edit.
        this.updateClearButton();
    }

    public CharSequence getQuery() {
        return this.textField.getText();
    }

    public CharSequence getQueryHint() {
        return this.textField.getHint();
    }

    /**
     * Only clicks on the clear button act, and this view registers itself only on that button.
     */
    public void onClick(View v) {
        if (v == this.clearButton) {
            this.clearQuery();
        }

    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        this.queryListener = listener;
    }

    public void setQuery(CharSequence query) {
        this.textField.setText(query);
        if (query != null) {
            this.textField.setText(query);
        }

        this.updateClearButton();
    }

    public void setQueryHint(CharSequence hint) {
        this.textField.setHint(hint);
    }
}
