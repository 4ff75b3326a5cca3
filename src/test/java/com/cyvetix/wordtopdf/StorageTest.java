/*
 * Checks how PersistantStorage keeps jobs, the uploading, processing and downloading queues and
 * the purchase flags, and how Utils.checkForNameCollision picks a free save name. Each test starts
 * from TestHost.start with external storage mounted. It writes through one PersistantStorage and
 * reads back through that instance or a new one. Jobs and queue entries are matched by job ID,
 * which the job helper sets together with the file name.
 */
package com.cyvetix.wordtopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context mContext = TestHost.start();
    private final PersistantStorage mStorage = new PersistantStorage(mContext);

    /**
     * Only the job ID and file name are set; the other fields keep FileItem's defaults, so an
     * unset status reads 0.
     */
    private static FileItem job(String jobID, String filename) {
        FileItem fileItem = new FileItem();
        fileItem.setJobID(jobID);
        fileItem.setFilename(filename);
        return fileItem;
    }

    @Test
    public void jobSurvivesStorageWithEveryField() {
        FileItem fileItem = job("job-1", "report.docx");
        fileItem.setFileSize("1234");
        fileItem.setMimeType("application/msword");
        fileItem.setInputExtension("docx");
        fileItem.setConversionStatus("RUNNING");
        fileItem.setFileUri("file:///report.docx");
        fileItem.setConversionType("2PDF");
        fileItem.setLocalConversionType("DOC2PDF");
        fileItem.setUrl("http://127.0.0.1/files/job-1");
        fileItem.setFileStatus(2);
        fileItem.setUploadStartedAt(1L);
        fileItem.setConversionStartedAt(2L);
        fileItem.setDownloadStartedAt(3L);
        mStorage.insertFileItem(fileItem);

        // A fresh instance does the reading, so every field must come back from what was stored,
        // not from the writing object.
        FileItem stored = new PersistantStorage(mContext).loadFileItems().get(0);
        assertEquals("report.docx", stored.getFilename());
        assertEquals("1234", stored.getFileSize());
        assertEquals("application/msword", stored.getMimeType());
        assertEquals("docx", stored.getInputExtension());
        assertEquals("RUNNING", stored.getConversionStatus());
        assertEquals("job-1", stored.getJobID());
        assertEquals("file:///report.docx", stored.getFileUri());
        assertEquals("2PDF", stored.getConversionType());
        assertEquals("DOC2PDF", stored.getLocalConversionType());
        assertEquals("http://127.0.0.1/files/job-1", stored.getUrl());
        assertEquals(2, stored.getFileStatus());
        assertEquals(1L, stored.getUploadStartedAt());
        assertEquals(2L, stored.getConversionStartedAt());
        assertEquals(3L, stored.getDownloadStartedAt());
    }

    @Test
    public void jobsAreUpdatedAndDeletedByJobId() {
        mStorage.insertFileItem(job("a", "a.docx"));
        mStorage.insertFileItem(job("b", "b.docx"));
        // A separate object with b's job ID: the update finds the stored job by ID, so b's status
        // becomes 4 while a's stays 0.
        FileItem changed = job("b", "b.docx");
        changed.setFileStatus(4);
        mStorage.updateFileItem(changed);
        assertEquals(0, mStorage.loadFileItems().get(0).getFileStatus());
        assertEquals(4, mStorage.loadFileItems().get(1).getFileStatus());

        mStorage.insertFileItemUploading(job("a", "a.docx"));
        mStorage.insertFileItemProcessing(job("a", "a.docx"));
        mStorage.insertFileItemProcessing(job("b", "b.docx"));
        mStorage.insertFileItemDownloading(job("b", "b.docx"));
        // The deletes pass a null file name and still remove the entries, so they match by job ID
        // alone; each queue is separate, leaving b only in processing.
        mStorage.deleteFileItemUploading(job("a", null));
        mStorage.deleteFileItemProcessing(job("a", null));
        mStorage.deleteFileItemDownloading(job("b", null));
        assertTrue(mStorage.loadFileItemsUploading().isEmpty());
        assertEquals("b", mStorage.loadFileItemsProcessing().get(0).getJobID());
        assertEquals(1, mStorage.loadFileItemsProcessing().size());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
        // Queue deletes leave both jobs in the main list.
        assertEquals(2, mStorage.loadFileItems().size());
    }

    @Test
    public void subscribedFollowsTheFastConversionsPurchase() {
        // The all-conversions purchase alone doesn't make the user subscribed; across these three
        // steps loadSubscribed follows only the fast-conversions flag.
        mStorage.storeAllConversionsPurchase(true);
        assertFalse(mStorage.loadSubscribed());
        mStorage.storeFastConversionsPurchase(true);
        assertTrue(mStorage.loadSubscribed());
        mStorage.storeFastConversionsPurchase(false);
        assertFalse(mStorage.loadSubscribed());
    }

    @Test
    public void nameCollisionGivesAFreeNameAndNoStorageGivesNull() throws Exception {
        FileItem fileItem = job("a", "report.docx");
        // No file of that name exists yet, so the name comes back unchanged.
        assertEquals("report.pdf", Utils.checkForNameCollision("report.pdf", fileItem, mContext));
        assertTrue(new File(Utils.getSaveFolder(), "report.pdf").createNewFile());
        // The file now exists in the save folder, so " (1)" goes before the extension.
        assertEquals("report (1).pdf", Utils.checkForNameCollision("report.pdf", fileItem, mContext));
        // A downloading job already holding "report (1).pdf" makes that name taken as well, so the
        // next free one is "report (2).pdf" although no such file exists.
        mStorage.insertFileItemDownloading(job("b", "report (1).pdf"));
        assertEquals("report (2).pdf", Utils.checkForNameCollision("report.pdf", fileItem, mContext));

        // With external storage removed, no save name can be given and the result is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(Utils.checkForNameCollision("other.pdf", fileItem, mContext));
    }
}
