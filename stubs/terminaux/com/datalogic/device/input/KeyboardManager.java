/*
 * Stand-in for Datalogic's SDK (KeyboardManager): the terminal's scan triggers, the same ones for
 * every manager since they are the device's keys.
 */
package com.datalogic.device.input;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KeyboardManager {

    private static final List<Trigger> DECLENCHEURS = Collections.unmodifiableList(
            Arrays.asList(new Trigger(), new Trigger(), new Trigger()));

    public List<Trigger> getAvailableTriggers() {
        return DECLENCHEURS;
    }
}
