package com.sellevik.vod.utility;

public class DownloadRequest {
    private boolean downloaded;
    private String downloadUrl;
    private String fileName;
    private String thumbnailUrl;
    private String sizeLabel;
    private DownloadStatus status;
    private Double sizeMb;

    public DownloadStatus getStatus() {
        return status;
    }

    /**
     * Any value other than exactly "processing" or "ready", including different case, leaves
     * REQUESTED. A null value throws NullPointerException.
     */
    public void setStatus(String value) {
        this.status = DownloadStatus.REQUESTED;

        if (value.equals("processing")) {
            this.status = DownloadStatus.PROCESSING;
        }
        else if (value.equals("ready")) {
            this.status = DownloadStatus.READY;
        }
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Has no setter; setSizeMb alone derives it.
     */
    public String getSizeLabel() {
        return sizeLabel;
    }

    public Double getSizeMb() {
        return sizeMb;
    }

    /**
     * The label follows the number, so 12.5 gives "12.5MB" and null gives "nullMB".
     */
    public void setSizeMb(Double sizeMb) {
        this.sizeMb = sizeMb;
        this.sizeLabel = this.sizeMb + "MB";
    }

    public enum DownloadStatus{
        REQUESTED("requested"),
        PROCESSING("processing"),
        READY("ready");

        /**
         * Wire string for each status. setStatus compares against literals, not this field.
         */
        String apiValue = null;

        DownloadStatus(String value) {
            this.apiValue = value;
        }
    }
}
