/*
 * Stand-in for Datalogic's SDK: how the intent wedge hands a barcode to the app.
 */
package com.datalogic.decode.configuration;

public enum IntentDeliveryMode {
    START_ACTIVITY, START_SERVICE, BROADCAST
}
