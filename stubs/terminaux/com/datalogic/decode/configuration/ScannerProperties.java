/*
 * Stand-in for Datalogic's SDK (ScannerProperties): the wedge settings of the terminal's scanner.
 * edit() copies the settings that the scanner holds, store() writes a copy back to it. The scanner
 * is the device itself, so its settings are kept for the process, as the terminal keeps them.
 */
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

public class ScannerProperties {

    private static ScannerProperties duScanner = new ScannerProperties();

    public final KeyboardWedge keyboardWedge = new KeyboardWedge();
    public final IntentWedge intentWedge = new IntentWedge();

    public static ScannerProperties edit(BarcodeManager manager) {
        synchronized (ScannerProperties.class) {
            return duScanner.copie();
        }
    }

    public int store(BarcodeManager manager, boolean enregistrerEnFlash) {
        synchronized (ScannerProperties.class) {
            duScanner = copie();
        }
        return 0;
    }

    private ScannerProperties copie() {
        ScannerProperties copie = new ScannerProperties();
        copie.keyboardWedge.enable.set(keyboardWedge.enable.get());
        copie.intentWedge.enable.set(intentWedge.enable.get());
        copie.intentWedge.action.set(intentWedge.action.get());
        copie.intentWedge.category.set(intentWedge.category.get());
        copie.intentWedge.deliveryMode.set(intentWedge.deliveryMode.get());
        return copie;
    }

    public static class Propriete<T> {
        private T valeur;

        public void set(T valeur) {
            this.valeur = valeur;
        }

        public T get() {
            return valeur;
        }
    }

    public static class KeyboardWedge {
        public final Propriete<Boolean> enable = new Propriete<>();
    }

    public static class IntentWedge {
        public final Propriete<Boolean> enable = new Propriete<>();
        public final Propriete<String> action = new Propriete<>();
        public final Propriete<String> category = new Propriete<>();
        public final Propriete<IntentDeliveryMode> deliveryMode = new Propriete<>();
    }
}
