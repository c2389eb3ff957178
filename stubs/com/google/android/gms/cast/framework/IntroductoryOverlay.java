// Stand-in for the Cast framework's first-use overlay
// (com.google.android.gms.cast.framework.IntroductoryOverlay). It shows nothing; remove() calls the
// dismissed listener.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Keeps only the dismissed listener: the activity, menu item, title and single-time flag are
 * ignored, unlike the library, which uses them to place and word the overlay and to show it just
 * once.
 */
public class IntroductoryOverlay {
    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final OnOverlayDismissedListener dismissedListener;

    private IntroductoryOverlay(OnOverlayDismissedListener dismissedListener) {
        this.dismissedListener = dismissedListener;
    }

    public void show() {
    }

    public void remove() {
        if (dismissedListener != null) {
            dismissedListener.onOverlayDismissed();
        }
    }

    public static class Builder {
        private OnOverlayDismissedListener dismissedListener;

        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(int titleResId) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            dismissedListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(dismissedListener);
        }
    }
}
