/*
 * Reports watch events for one media item. sendEvent drops the event when offline; otherwise it
 * starts a SessionTask. In the background, the task calls SelleVikHelper.addWatchEvent with the
 * cached user id, mediaId, runtime and the position, then stores the returned ClientSession in
 * session. The next task sends that session's id, so later events continue one session; the first
 * event sends an empty id.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class SessionManager {
    String mediaId;
    int runtime;
    Context context;
    /**
     * Shared by every SessionTask of this manager and written from their background threads; it
     * stays null until the first event returns.
     */
    ClientSession session;

    public SessionManager(String mediaId, int runtime, Context context) {
        this.mediaId = mediaId;
        this.runtime = runtime;
        this.context = context;
        session = null;
    }

    public void sendEvent(String action, int sessionTime){
        if(isOnline()){
            SessionTask task = new SessionTask(action, sessionTime);
            task.execute();
        }
    }

    private boolean isOnline(){
        return NetworkUtils.isConnected(context);
    }

    private class SessionTask extends AsyncTask<Void, Void, Integer> {
        String eventName;
        int position;
        String sessionId;

        @Override
        protected Integer doInBackground(Void... params) {
            return createSession(params);
        }

        public SessionTask(String eventName, int position){
            this.eventName = eventName;
            this.position = position;
            sessionId = "";
        }

        /**
         * position and runtime go out as decimal strings, so 90 becomes "90"; the method always
         * returns 1.
         */
        protected Integer createSession(Void... params) {
            String userId;
            final String eventTypeName = eventName;

            userId = ApiConstants.AccountSettings.getCachedUserId();
            if(session != null){
                sessionId = session.getSessionId();
            }

            session = SelleVikHelper.addWatchEvent(userId, mediaId, eventTypeName, sessionId,
                    Integer.toString(this.position), Integer.toString(SessionManager.this.runtime), ApiConstants.streamWatchProtocolId);
            Log.d("TAG", "ClientSessionId: " + session.getSessionId());

            return 1;
        }
    }
}
