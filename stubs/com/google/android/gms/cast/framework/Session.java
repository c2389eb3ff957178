// Stand-in for the Cast framework's session base (com.google.android.gms.cast.framework.Session).
// Connected only while SessionManager.startSession has made it the current session.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    private volatile boolean connected;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
