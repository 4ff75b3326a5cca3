/*
 * Handles a tap in the file chooser list; a tapped directory does nothing here. A tapped file
 * becomes the only selected ConversionItem, and the chooser finishes with RESULT_OK. The item
 * takes the FileItem's name and parent path, mode 1, status RUNNING and today's date. Its size is
 * read from the file on disk, and its extension is the text after the last dot. An open search is
 * closed and the keyboard hidden before the activity finishes.
 */
package com.cyvetix.wordtopdf.activities;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.cyvetix.wordtopdf.model.AppUtils;
import com.cyvetix.wordtopdf.model.ConversionItem;
import com.cyvetix.wordtopdf.model.FileItem;

import java.io.File;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    final FileChooserListActivity activity;

    FileItemClickListener(FileChooserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!((FileItem)this.activity.files.get(position)).isDirectory()) {
            String parentPath = ((FileItem)this.activity.files.get(position)).getParentPath();
            // A name with no dot is taken whole.
            ((FileItem)this.activity.files.get(position)).getName().substring(0, ((FileItem)this.activity.files.get(position)).getName().lastIndexOf('.') != -1 ? ((FileItem)this.activity.files.get(position)).getName().lastIndexOf('.') : ((FileItem)this.activity.files.get(position)).getName().length());
            this.activity.setResult(Activity.RESULT_OK);
            ConversionItem item = new ConversionItem();
            item.setFileName(((FileItem)this.activity.files.get(position)).getName());
            item.setMode(1);
            item.setStatus("RUNNING");
            item.setDate(AppUtils.getCurrentDate());
            item.setFilePath(parentPath + File.separator + ((FileItem)this.activity.files.get(position)).getName());
            item.setFileSize(AppUtils.formatFileSize((new File(item.getFilePath())).length()));
            // With no dot, lastIndexOf returns -1, so the substring starts at 0 and the whole name
            // becomes the extension; for report.pdf it is pdf.
            item.setExtension(((FileItem)this.activity.files.get(position)).getName().substring(((FileItem)this.activity.files.get(position)).getName().lastIndexOf(".") + 1, ((FileItem)this.activity.files.get(position)).getName().length()));
            // Clearing first leaves exactly one selected item, whatever was chosen before.
            this.activity.selectedItems.clear();
            this.activity.selectedItems.add(item);
            if (this.activity.searchActive) {
                FileChooserListActivity.hideKeyboard(this.activity);
                this.activity.searchActive = false;
            }

            this.activity.finish();
        }

    }
}
