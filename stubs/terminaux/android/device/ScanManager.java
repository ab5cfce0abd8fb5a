/*
 * Stand-in for Urovo's SDK (android.device.ScanManager): the terminal's scanner, which is opened
 * and whose trigger is locked or unlocked. Its state is the device's, kept for the process.
 */
package android.device;

public class ScanManager {

    private static boolean ouvert;
    private static boolean declencheurVerrouille = true;

    public boolean openScanner() {
        ouvert = true;
        return true;
    }

    public boolean unlockTrigger() {
        if (!ouvert) {
            return false;
        }
        declencheurVerrouille = false;
        return true;
    }

    public boolean getTriggerLockState() {
        return declencheurVerrouille;
    }
}
