// Stand-in for the Cast framework's session provider type
// (com.google.android.gms.cast.framework.SessionProvider): only named by the app.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
