/*
 * Stand-in for Datalogic's SDK: the error of a decoding call, with its number.
 */
package com.datalogic.decode;

public class DecodeException extends Exception {
    public int error_number;
}
