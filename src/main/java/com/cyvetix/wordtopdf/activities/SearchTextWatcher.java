/*
 * Live-search watcher for the file chooser. Each text change stores the new text as the activity's
 * search query and starts a new SearchTask; the before and after hooks do nothing.
 */
package com.cyvetix.wordtopdf.activities;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
    final SearchButtonClickListener listener;

    SearchTextWatcher(SearchButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        this.listener.holder.activity.searchQuery = text.toString();
        // A new task is created for each change because an AsyncTask instance can be executed only
        // once.
        this.listener.holder.activity.new SearchTask().execute();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
