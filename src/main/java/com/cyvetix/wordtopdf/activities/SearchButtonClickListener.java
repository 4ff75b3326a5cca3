/*
 * Opens the file chooser's search bar. It shows the search layout and input, focuses the input,
 * raises the keyboard and sets searchActive. It hides the title and search button and shows a
 * close button wired to a new close handler.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
    final FileChooserListActivity.SearchHolder holder;
    /**
     * The watcher is created once per listener, so the close handler can remove exactly the
     * instance that onClick adds.
     */
    final SearchTextWatcher watcher = new SearchTextWatcher(this);

    SearchButtonClickListener(FileChooserListActivity.SearchHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.holder.activity.searchLayout.setVisibility(View.VISIBLE);
        this.holder.activity.searchInput.setVisibility(View.VISIBLE);
        this.holder.activity.searchInput.requestFocus();
        // From here on every edit triggers a live search, until the search bar is closed.
        this.holder.activity.searchInput.addTextChangedListener(this.watcher);
        this.holder.activity.showKeyboard();
        this.holder.activity.searchActive = true;
        this.holder.activity.closeSearchButton.setVisibility(View.VISIBLE);
        this.holder.activity.titleView.setVisibility(View.GONE);
        this.holder.activity.searchButton.setVisibility(View.GONE);
        this.holder.activity.closeSearchButton.setOnClickListener(new SearchOpenClickListener(this));
    }
}
