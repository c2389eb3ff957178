// Stand-in for a stored DRM licence (com.intertrust.wasabi.licensestore.License). The store stand-in
// never returns one; -1 means "no expiry known".
package com.intertrust.wasabi.licensestore;

public class License {
    public long getExpirationData() {
        return -1L;
    }
}
