// Stand-in for a Cast session with a receiver (com.google.android.gms.cast.framework.CastSession).
// There is no device here: a test makes one with `new CastSession("id")` and connects it with
// CastContext.getSharedInstance(ctx).getSessionManager().startSession(session).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public CastSession(String sessionId) {
        super(sessionId);
    }

    /** The session's player, or null while the session is not connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }
}
