// Stand-in for the Cast framework's session manager
// (com.google.android.gms.cast.framework.SessionManager). It has no current session until a test
// calls startSession(session); startSession and endCurrentSession tell the registered listeners
// and the CastContext's cast-state listeners, on the main thread (at once when called on it).
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sessions here never fail to start, resume or suspend, so listeners get only the starting,
 * started, ending and ended calls, the last always with error 0; the library also reports start
 * failures, resumes and suspensions.
 */
public class SessionManager {
    private static final class Registration {
        final SessionManagerListener<?> listener;
        final Class<?> sessionClass;

        Registration(SessionManagerListener<?> listener, Class<?> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }

    private final CastContext castContext;
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
    private volatile Session currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        Session s = currentSession;
        return s instanceof CastSession ? (CastSession) s : null;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null || sessionClass == null) {
            throw new IllegalArgumentException("listener and sessionClass must not be null");
        }
        registrations.add(new Registration(listener, sessionClass));
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.sessionClass == sessionClass) {
                registrations.remove(r);
            }
        }
    }

    /**
     * Test-facing: connects the given session as the current one (ending any other first), then
     * calls onSessionStarting and onSessionStarted(session, session.getSessionId()) and moves the
     * cast state to CONNECTED.
     */
    public void startSession(final CastSession session) {
        if (session == null) {
            throw new IllegalArgumentException("session must not be null");
        }
        if (currentSession != null && currentSession != session) {
            endCurrentSession();
        }
        CastContext.runOnMain(new Runnable() {
            @Override
            public void run() {
                notifyListeners(session, Event.STARTING, 0);
                session.setConnected(true);
                currentSession = session;
                notifyListeners(session, Event.STARTED, 0);
                castContext.setCastState(CastState.CONNECTED);
            }
        });
    }

    /**
     * Test-facing: disconnects the current session, if any, calling onSessionEnding and
     * onSessionEnded(session, 0), and moves the cast state to NOT_CONNECTED.
     */
    public void endCurrentSession() {
        // The library's endCurrentSession takes a stopCasting flag; this one has none and always
        // disconnects the session.
        final Session session = currentSession;
        if (session == null) {
            return;
        }
        CastContext.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session) {
                    return;
                }
                notifyListeners(session, Event.ENDING, 0);
                session.setConnected(false);
                currentSession = null;
                notifyListeners(session, Event.ENDED, 0);
                castContext.setCastState(CastState.NOT_CONNECTED);
            }
        });
    }

    void clear() {
        Session s = currentSession;
        if (s != null) {
            s.setConnected(false);
        }
        currentSession = null;
        registrations.clear();
    }

    private enum Event { STARTING, STARTED, ENDING, ENDED }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void notifyListeners(Session session, Event event, int error) {
        List<Registration> snapshot = new ArrayList<Registration>(registrations);
        for (Registration r : snapshot) {
            if (!r.sessionClass.isInstance(session)) {
                continue;
            }
            SessionManagerListener l = r.listener;
            switch (event) {
                case STARTING:
                    l.onSessionStarting(session);
                    break;
                case STARTED:
                    l.onSessionStarted(session, session.getSessionId());
                    break;
                case ENDING:
                    l.onSessionEnding(session);
                    break;
                case ENDED:
                    l.onSessionEnded(session, error);
                    break;
            }
        }
    }
}
