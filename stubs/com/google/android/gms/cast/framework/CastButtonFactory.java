// Stand-in for the Cast framework's button helper
// (com.google.android.gms.cast.framework.CastButtonFactory): it only finds the menu item.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /** Returns the menu's item with that id (null if the menu has none). */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
