// Stand-in for the Cast framework's entry point (com.google.android.gms.cast.framework.CastContext).
// One shared instance; there is no device, so the cast state starts at NO_DEVICES_AVAILABLE and
// there is no session until a test connects one through getSessionManager().startSession(..).
// Listeners are called on the main thread (at once when the change is made on it).
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<CastStateListener>();
    private volatile int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    /**
     * Test-facing: forgets the shared instance's session, listeners and state, so the next test
     * starts from "no device, no session".
     */
    public static synchronized void resetSharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.sessionManager.clear();
            sharedInstance.castStateListeners.clear();
        }
        sharedInstance = null;
    }

    /** Takes any Activity (the app passes a support FragmentActivity); nothing to do here. */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(Activity activity, Bundle savedInstanceState) {
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null) {
            castStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public int getCastState() {
        return castState;
    }

    /** Test-facing: changes the cast state and tells the CastStateListeners when it changed. */
    public void setCastState(final int newState) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (castState == newState) {
                    return;
                }
                castState = newState;
                for (CastStateListener l : new ArrayList<CastStateListener>(castStateListeners)) {
                    l.onCastStateChanged(newState);
                }
            }
        });
    }

    static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
