/*
 * Stand-in for Point Mobile's SDK (device.sdk.ScanManager): the decoding settings of the terminal's
 * scanner, kept for the process as the terminal keeps them.
 */
package device.sdk;

public class ScanManager {

    private static int typeDeResultat = 2;
    private static int modeDeDeclenchement = 1;
    private static int bip = 0;

    public int aDecodeGetResultType() {
        return typeDeResultat;
    }

    public void aDecodeSetResultType(int type) {
        typeDeResultat = type;
    }

    public void aDecodeSetTriggerMode(int mode) {
        modeDeDeclenchement = mode;
    }

    public void aDecodeSetBeepEnable(int actif) {
        bip = actif;
    }
}
