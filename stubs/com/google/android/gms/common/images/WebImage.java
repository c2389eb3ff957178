// Stand-in for the Cast framework's image reference (com.google.android.gms.common.images.WebImage):
// it only keeps the URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
