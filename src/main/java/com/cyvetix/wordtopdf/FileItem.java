/*
 * Holds one job's fields and has no logic of its own. PersistantStorage writes each field into a
 * JSON object and reads it back, so a new field here must be added to both loadList and storeList
 * to survive a restart.
 */
package com.cyvetix.wordtopdf;

/**
 * One conversion job: the document, what it is converted to, and where the job stands.
 * fileStatus: 1 uploading, 2 converting, 3 downloading, 4 saved, 5 conversion failed,
 * 6 download failed, 7 deleted, 8 upload failed.
 */
public class FileItem {

    private String mFilename;
    /**
     * The size is kept as text, not as a number.
     */
    private String mFileSize;
    private String mMimeType;
    private String mInputExtension;
    /**
     * The server's state of the conversion: RUNNING, FULL, TRIAL or FAILED.
     */
    private String mConversionStatus;
    /**
     * PersistantStorage matches stored jobs by this key when it updates or deletes them, so it
     * must be set before the job is stored and must not change afterwards.
     */
    private String mJobID;
    /**
     * The document's uri kept as a string; whoever reads it has to parse it.
     */
    private String mFileUri;
    /**
     * What the server converts, such as 2PDF or PDF2DOC.
     */
    private String mConversionType;
    private String mLocalConversionType;
    /**
     * The address that DownloadFileService fetches the converted file from.
     */
    private String mUrl;
    /**
     * The codes are listed in the class comment. A value of 0 means not yet set, and loadList also
     * gives 0 when the stored JSON lacks the field. MainActivity uses the value directly as an
     * index into its status strings.
     */
    private int mFileStatus;
    /**
     * The three start times are stored as longs and read back as 0 when absent; this class fixes
     * no unit for them.
     */
    private long mUploadStartedAt;
    private long mConversionStartedAt;
    private long mDownloadStartedAt;

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getInputExtension() {
        return mInputExtension;
    }

    public void setInputExtension(String inputExtension) {
        mInputExtension = inputExtension;
    }

    public String getConversionStatus() {
        return mConversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        mConversionStatus = conversionStatus;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public String getConversionType() {
        return mConversionType;
    }

    public void setConversionType(String conversionType) {
        mConversionType = conversionType;
    }

    public String getLocalConversionType() {
        return mLocalConversionType;
    }

    public void setLocalConversionType(String localConversionType) {
        mLocalConversionType = localConversionType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus) {
        mFileStatus = fileStatus;
    }

    public long getUploadStartedAt() {
        return mUploadStartedAt;
    }

    public void setUploadStartedAt(long uploadStartedAt) {
        mUploadStartedAt = uploadStartedAt;
    }

    public long getConversionStartedAt() {
        return mConversionStartedAt;
    }

    public void setConversionStartedAt(long conversionStartedAt) {
        mConversionStartedAt = conversionStartedAt;
    }

    public long getDownloadStartedAt() {
        return mDownloadStartedAt;
    }

    public void setDownloadStartedAt(long downloadStartedAt) {
        mDownloadStartedAt = downloadStartedAt;
    }
}
