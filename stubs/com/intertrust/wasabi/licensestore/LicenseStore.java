// Stand-in for the DRM runtime's licence store (com.intertrust.wasabi.licensestore.LicenseStore):
// it never holds a licence.
package com.intertrust.wasabi.licensestore;

import com.intertrust.wasabi.ErrorCodeException;

public class LicenseStore {
    public LicenseStore() throws ErrorCodeException {
    }

    public void expungeExpiredLicenses() throws ErrorCodeException {
    }

    public License[] findLicensesByContentIds(String[] contentIds) throws ErrorCodeException {
        return new License[0];
    }

    public void close() throws ErrorCodeException {
    }
}
