/*
 * Turns a DownloadManager broadcast into a status notification. It looks up the download by the id
 * in the intent, reads its status, title, reason and local file path, and posts a notification
 * whose id is the status value. A successful download also calls ExpressPlayHelper:
 * startSilentInitialization when not yet licensed, otherwise checkDownloadedLicenses. It then
 * starts ReportDownloadTask, which sends a watch event for the media id taken from the saved file
 * name. Tapping the notification opens WelcomeListActivity with the saved path as an extra.
 */
package com.sellevik.vod.utility;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.sellevik.vod.R;
import com.sellevik.vod.WelcomeListActivity;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 is used when the extra is absent. If no row matches the id, moveToFirst returns false
        // and the method only closes the cursor.
        long downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        // Only the first matching row is used; a filter by a single id yields at most that
        // download.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            String title = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TITLE));
            // COLUMN_REASON is read here as text and formatted into the running, paused, pending
            // and failed messages.
            String reasonText = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_REASON));

            String savedFilePath = "";
            int columnIndex = cursor
                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // getColumnIndex returns -1 for an unknown column, in which case the path stays empty,
            // as it does when a failed or pending download has no local file yet.
            if (columnIndex > -1 && cursor.getString(columnIndex) != null) {
                savedFilePath = cursor.getString(columnIndex);

            }
            String fileName = savedFilePath.substring(savedFilePath
                    .lastIndexOf("/") + 1);

            // The media id is the file name part before the first underscore (the whole name when
            // it has none)
            String mediaId = fileName.split("_")[0];

            Intent resultIntent = new Intent(context,
                    WelcomeListActivity.class);
            resultIntent.setAction(Intent.ACTION_VIEW);
            resultIntent.putExtra(
                    WelcomeListActivity.DOWNLOAD_COMPLETED_EXTRA,
                    savedFilePath);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context, 0, resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

            // One builder is shared by all status branches. Each branch adds only its content text
            // and ticker before posting.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setColor(
                            context.getResources().getColor(
                                    R.color.sellevik_maroon))
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis()).setShowWhen(true)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);

            NotificationManager mNotifyMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The status constant doubles as the notification id. A new notification for a status
            // replaces the previous one with that status, even from another download, while
            // different statuses appear side by side. Status values with no case post nothing.
            switch (downloadStatus) {
                case DownloadManager.STATUS_RUNNING:

                    mBuilder.setContentText(
                            context.getString(
                                    R.string.download_status_running,
                                    reasonText)).setTicker(
                            context.getString(R.string.download_status_running));
                    mNotifyMgr.notify(DownloadManager.STATUS_RUNNING,
                            mBuilder.build());
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:

                    if (!ExpressPlayHelper.isLicensed()) {
                        ExpressPlayHelper.startSilentInitialization(context, true);
                    } else {
                        ExpressPlayHelper.checkDownloadedLicenses(context);
                    }
                    // The task runs on AsyncTask's background thread, and onReceive returns
                    // without waiting for it.
                    new ReportDownloadTask(mediaId).execute();

                    mBuilder.setContentText(
                            context.getString(R.string.download_status_successful))
                            .setTicker(
                                    context.getString(R.string.download_status_successful));
                    mNotifyMgr.notify(DownloadManager.STATUS_SUCCESSFUL,
                            mBuilder.build());

                    break;
                case DownloadManager.STATUS_PAUSED:

                    mBuilder.setContentText(
                            context.getString(
                                    R.string.download_status_paused,
                                    reasonText)).setTicker(
                            context.getString(R.string.download_status_paused));
                    mNotifyMgr.notify(DownloadManager.STATUS_PAUSED,
                            mBuilder.build());
                    break;
                case DownloadManager.STATUS_PENDING:
                    mBuilder.setContentText(
                            context.getString(
                                    R.string.download_status_pending,
                                    reasonText)).setTicker(
                            context.getString(R.string.download_status_pending));
                    mNotifyMgr.notify(DownloadManager.STATUS_PENDING,
                            mBuilder.build());
                    break;
                case DownloadManager.STATUS_FAILED:
                    mBuilder.setContentText(
                            context.getString(R.string.download_status_failed,
                                    reasonText)).setTicker(
                            context.getString(R.string.download_status_failed));
                    mNotifyMgr.notify(DownloadManager.STATUS_FAILED,
                            mBuilder.build());
                    break;
            }

        }
        // Closed whether or not a row was found.
        cursor.close();

    }

    /**
     * Sends a watch event for a finished download on a background thread and always returns 1. The
     * field downloadedMediaId holds the media id passed to the constructor.
     */
    private class ReportDownloadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Fixed for every task: the event is sent once, with an empty token and a retry count of
         * 0.
         */
        String endpoint = ApiConstants.playAction;
        String token = "";
        int retryCount = 0;
        String downloadedMediaId;

        public ReportDownloadTask(String downloadedMediaId) {
            this.downloadedMediaId = downloadedMediaId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return reportDownload(params);
        }

        protected Integer reportDownload(Void... arg0) {

            String mediaId = downloadedMediaId;

            // The user id is read from ApiConstants.AccountSettings when the event is sent. The
            // retry count is passed as the text "0".
            SelleVikHelper.addWatchEvent(ApiConstants.AccountSettings.getCachedUserId(), mediaId, endpoint, token,
                    Integer.toString(retryCount), "0", ApiConstants.downloadWatchProtocolId);

            return 1;
        }
    }
}
