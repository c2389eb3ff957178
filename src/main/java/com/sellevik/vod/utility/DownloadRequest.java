/*
 * Describes one download: an optional message to show, an encrypted movie URL, a size with a
 * derived label, and a status parsed from server text. Status and size label are never set
 * directly. setStatus maps text to a DownloadStatus, and setSizeMb rebuilds sizeLabel each time it
 * runs.
 */
package com.sellevik.vod.utility;

public class DownloadRequest {
    private boolean displayMessage;
    private String messageTitle;
    private String message;
    private String encryptedMovieUrl;
    private String sizeLabel;
    private DownloadStatus status;
    private Double sizeMb;

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(String value) {
        // REQUESTED is the fallback. Only the exact, case-sensitive strings "processing" and
        // "ready" change it, so "Ready", "requested" or any unknown text all give REQUESTED. A
        // null value throws NullPointerException at equals.
        this.status = DownloadStatus.REQUESTED;

        if (value.equals("processing")) {
            this.status = DownloadStatus.PROCESSING;
        }
        else if (value.equals("ready")) {
            this.status = DownloadStatus.READY;
        }
    }

    public boolean shouldDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(boolean displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEncryptedMovieUrl() {
        return encryptedMovieUrl;
    }

    public void setEncryptedMovieUrl(String encryptedMovieUrl) {
        this.encryptedMovieUrl = encryptedMovieUrl;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public Double getSizeMb() {
        return sizeMb;
    }

    public void setSizeMb(Double sizeMb) {
        this.sizeMb = sizeMb;
        // Plain Double-to-String concatenation: 12.5 gives "12.5MB", 100.0 gives "100.0MB", and
        // null gives "nullMB".
        this.sizeLabel = this.sizeMb + "MB";
    }

    public enum DownloadStatus{
        REQUESTED("requested"),
        PROCESSING("processing"),
        READY("ready");

        /**
         * The API text for each status; setStatus matches against string literals rather than this
         * field.
         */
        String apiValue = null;

        DownloadStatus(String value) {
            this.apiValue = value;
        }
    }
}
