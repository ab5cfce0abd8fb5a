/*
 * Stand-in for Datalogic's SDK: the error of a configuration call, with its number.
 */
package com.datalogic.device.configuration;

public class ConfigException extends Exception {
    public int error_number;
}
