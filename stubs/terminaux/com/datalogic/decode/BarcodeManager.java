/*
 * Stand-in for Datalogic's SDK (com.datalogic.decode.BarcodeManager), which only a Datalogic
 * terminal has: a handle on the terminal's one scanner, whose settings ScannerProperties keeps.
 */
package com.datalogic.decode;

public class BarcodeManager {
}
