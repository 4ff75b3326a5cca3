/*
 * Closes the search bar opened by SearchButtonClickListener and undoes its steps. It hides the
 * keyboard if search is active and shows the title and search button again. It points the
 * displayed files back at the full list and hides the search widgets. Finally it tells the adapter
 * to redraw.
 */
package com.cyvetix.wordtopdf.activities;

import android.view.View;

class SearchOpenClickListener implements View.OnClickListener {
    final SearchButtonClickListener listener;

    SearchOpenClickListener(SearchButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (this.listener.holder.activity.searchActive) {
            FileChooserListActivity.hideKeyboard(this.listener.holder.activity);
            this.listener.holder.activity.searchActive = false;
        }

        this.listener.holder.activity.titleView.setVisibility(View.VISIBLE);
        this.listener.holder.activity.searchButton.setVisibility(View.VISIBLE);
        this.listener.holder.activity.files = this.listener.holder.activity.allFiles;
        // The text is cleared while the watcher is still attached, so this clear fires one more
        // search with an empty query before the watcher is removed.
        this.listener.holder.activity.searchInput.setText("");
        this.listener.holder.activity.searchInput.removeTextChangedListener(this.listener.watcher);
        this.listener.holder.activity.searchInput.setVisibility(View.GONE);
        this.listener.holder.activity.closeSearchButton.setVisibility(View.GONE);
        this.listener.holder.activity.searchLayout.setVisibility(View.GONE);
        this.listener.holder.activity.adapter.notifyDataSetChanged();
    }
}
