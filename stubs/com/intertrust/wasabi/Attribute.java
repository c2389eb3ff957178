// Stand-in for the DRM runtime's metadata attribute (com.intertrust.wasabi.Attribute): an empty one.
package com.intertrust.wasabi;

public class Attribute {
    public String getName() {
        return "";
    }

    public Object getValue() {
        return "";
    }
}
