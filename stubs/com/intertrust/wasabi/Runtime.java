// Stand-in for the DRM runtime entry point (com.intertrust.wasabi.Runtime). It comes up and says it
// is personalised, but the licence server always refuses: checkLicense and processServiceToken throw.
package com.intertrust.wasabi;

import java.util.EnumMap;
import java.util.Map;

public final class Runtime {
    public enum Property { ROOTED_OK, KEY_SPACE, NEMO_DEVICE_ID, PERSONALITY_NODE_ID }

    private static final Map<Property, Object> properties = new EnumMap<Property, Object>(Property.class);

    private Runtime() {
    }

    public static synchronized void setProperty(Property p, Object value) throws ErrorCodeException {
        properties.put(p, value);
    }

    public static synchronized Object getProperty(Property p) throws ErrorCodeException {
        Object value = properties.get(p);
        return value == null ? "" : value;
    }

    /** May be called repeatedly. */
    public static void initialize(String dataDirPath) throws ErrorCodeException {
    }

    public static boolean isPersonalized() throws ErrorCodeException {
        return true;
    }

    public static void personalize() throws ErrorCodeException {
    }

    /** There is never a licence: always throws. */
    public static void checkLicense(String contentId) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "no license");
    }

    /** The licence server refuses every token: always throws. */
    public static void processServiceToken(String token) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "license refused");
    }
}
