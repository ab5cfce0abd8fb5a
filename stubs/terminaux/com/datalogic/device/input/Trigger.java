/*
 * Stand-in for Datalogic's SDK: one of the terminal's scan triggers, which can be switched on or
 * off.
 */
package com.datalogic.device.input;

public class Trigger {
    private volatile boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
