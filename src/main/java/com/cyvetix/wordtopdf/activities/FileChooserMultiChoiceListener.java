/*
 * Drives the contextual action bar of the file list's multi-select mode. Checking a header row
 * checks or unchecks the files under it. The convert action gathers the checked files, rejects
 * more than 100 or mixed types, rebuilds the activity's selectedFiles as conversion items, and
 * closes the activity with RESULT_OK. The deselect action unchecks every checked row.
 */
package com.cyvetix.wordtopdf.activities;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Toast;

import com.cyvetix.wordtopdf.R;
import com.cyvetix.wordtopdf.model.AppUtils;
import com.cyvetix.wordtopdf.model.ConversionItem;
import com.cyvetix.wordtopdf.model.FileItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles actions after user selects multiple files to convert
 */
class FileChooserMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    final FileChooserListActivity activity;

    FileChooserMultiChoiceListener(FileChooserListActivity a) {

        activity = a;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_mode_convert:




                // Header rows are skipped even when checked, because checking a header already
                // checks its files.
                ArrayList<FileItem> files = new ArrayList<>();
                for (int i = 0; i < activity.adapter.getCount(); i++) {
                    if (activity.listView.isItemChecked(i) && !(activity.adapter.getItem(i)).isHeader()) {

                        FileItem fileItem = new FileItem();
                        AppUtils.copyFileItem(activity.adapter.getItem(i), fileItem);
                        files.add(fileItem);
                    }
                }

                // Both limits return true without finishing, so the list and its checks stay for
                // the user to adjust.
                if(files.size() > 100){
                    Toast.makeText(activity, activity.getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                    return true;

                }

                // Every type must equal the first file's type; for pdf, pdf, docx the loop stops
                // at index 2. If the first type is null the check is skipped. With no files it is
                // also skipped, so an empty selection still finishes with RESULT_OK and an empty
                // list.
                if (files.size() > 0 && files.get(0).getType() != null) {
                    String type = files.get(0).getType();
                    for (int i = 1; i < files.size(); i++) {
                        if (!type.equals(files.get(i).getType())) {

                            Toast.makeText(activity, activity.getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                // replace the previous selection
                activity.selectedFiles.clear();
                for (int i = 0; i < files.size(); i++) {

                    String path = files.get(i).getFolderPath();

                    ConversionItem item0 = new ConversionItem();
                    item0.setFileName(files.get(i).getName());
                    item0.setFileCount(1);
                    item0.setStatus("RUNNING");
                    item0.setDate(AppUtils.getCurrentDate());
                    item0.setFilePath(path + File.separator + files.get(i).getName());
                    // Takes the text after the last dot, so report.final.docx gives docx. A name
                    // without a dot gives the whole name, because lastIndexOf returns -1.
                    item0.setExtension(files.get(i).getName().substring(files.get(i).getName().lastIndexOf(".") + 1,
                            files.get(i).getName().length()));

                    // File.length() returns 0 for a path that does not exist, so such an item gets
                    // the formatted size of 0 bytes.
                    item0.setSize(AppUtils.formatFileSize(new File(item0.getFilePath()).length()));

                    activity.selectedFiles.add(item0);

                }
                // The flag is cleared after the call so onFirstConversion runs once for this
                // activity instance.
                if (activity.firstConversion) {
                    FileChooserListActivity.onFirstConversion(activity);
                    activity.firstConversion = false;
                }
                activity.setResult(Activity.RESULT_OK);
                activity.finish();

                return true;

            case R.id.action_mode_convert_deselect_all:


                for (int i = 0; i < activity.adapter.getCount(); i++) {
                    // In modal multi-choice mode each uncheck also reaches
                    // onItemCheckedStateChanged.
                    if (activity.listView.isItemChecked(i))
                        activity.listView.setItemChecked(i, false);

                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_action_mode, menu);
        Window window = activity.getWindow();
        // Returning true lets the action mode start with the inflated menu.
        window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        return true;

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int position, long id, boolean checked) {

        // checking or unchecking a header does the same to every file below it up to the next header
        if ((activity.adapter.getItem(position)).isHeader()) {
            // With headers at rows 0 and 4, checking row 0 checks rows 1 to 3; the loop stops at
            // the next header or the end of the list. Setting a file row re-enters this method but
            // does nothing, since that row is not a header.
            for (int i = position + 1; i < activity.adapter.getCount() && !(activity.adapter.getItem(i)).isHeader(); i++) {
                activity.listView.setItemChecked(i, checked);
            }
        }


    }


}
