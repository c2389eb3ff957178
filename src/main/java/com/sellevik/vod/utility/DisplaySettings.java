/*
 * Holds how one setting is presented: whether it is visible and enabled, plus its label, value and
 * hint text. The two flags are primitives that start false, and the three strings start null until
 * set. Nothing ties the flags to the strings.
 */
package com.sellevik.vod.utility;

public class DisplaySettings {
    private boolean visible;
    private boolean enabled;
    private String label;
    private String value;
    private String hint;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

}
