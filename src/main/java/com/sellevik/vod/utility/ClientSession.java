/*
 * Holds the session id that SessionManager reuses between watch events, plus an active flag that
 * can be set but not read back.
 */
package com.sellevik.vod.utility;

public class ClientSession {
    private boolean active;
    private String sessionId;

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
