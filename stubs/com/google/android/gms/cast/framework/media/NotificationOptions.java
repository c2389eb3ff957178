// Stand-in for the Cast framework's notification options
// (com.google.android.gms.cast.framework.media.NotificationOptions).
package com.google.android.gms.cast.framework.media;

/**
 * build() returns the builder's own object, which later setters still change, unlike the
 * library's.
 */
public class NotificationOptions {
    private String targetActivityClassName;

    private NotificationOptions() {
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder() {
        }

        public Builder setTargetActivityClassName(String className) {
            options.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
