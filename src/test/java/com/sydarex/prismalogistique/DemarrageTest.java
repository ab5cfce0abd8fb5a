/*
 * Runs Robolectric tests of the app's start through Outils.lancer, with ServeurLicences started
 * before each test. They check four things: the licence dialog appears, a malformed key is refused
 * without being stored, the stored SCAN_MODE and what the app sends depend on which scanner
 * package is installed, and a network loss opens a dialog that hides once a Wi-Fi network returns.
 */
package com.sydarex.prismalogistique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.configuration.IntentDeliveryMode;
import com.datalogic.decode.configuration.ScannerProperties;
import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.Trigger;
import com.sydarex.prismalogistique.controlers.MainActivity;
import com.sydarex.prismalogistique.stubs.ServeurLicences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The start, as a launcher starts the app: licence, scanner and network watch. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Before
    public void serveurDeLicences() throws Exception {
        // Runs before every test, including those that never look at the licence.
        ServeurLicences.demarrer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h640dp-xhdpi")
    public void unPremierDemarrageDemandeLaLicenceEtLaisseUneCapture() throws Exception {
        MainActivity activite = Outils.lancer();

        // The latest dialog right after launch is taken as the licence dialog.
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.text_licence).getVisibility());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.btnValidationLicence).getVisibility());
        assertNotNull(licence.findViewById(R.id.btnScanCamera));

        View ecran = activite.getWindow().getDecorView();
        // The qualifiers give a 400 by 640 dp screen at xhdpi, twice the baseline density, so a
        // decor view filling it makes an 800 by 1280 pixel bitmap.
        Bitmap capture = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        ecran.draw(canvas);
        View fenetre = licence.getWindow().getDecorView();
        // The dialog window is drawn on top after shifting the canvas to centre it: a 600 pixel
        // wide window on an 800 pixel screen gets a horizontal offset of 100.
        canvas.translate((ecran.getWidth() - fenetre.getWidth()) / 2f, (ecran.getHeight() - fenetre.getHeight()) / 2f);
        fenetre.draw(canvas);
        // Nothing is asserted on the image; it is only kept for viewing.
        File fichier = new File("target/demarrage.png").getAbsoluteFile();
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            capture.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Capture de l'écran de démarrage : " + fichier);
    }

    @Test
    public void uneCleMalFormeeEstRefuseeSansEtreEnregistree() {
        MainActivity activite = Outils.lancer();
        Dialog licence = ShadowDialog.getLatestDialog();

        ((EditText) licence.findViewById(R.id.text_licence)).setText("CLE 12345678");

        assertEquals("Le QR code scanné n'est pas valide.", Outils.attendreMessage(licence));
        assertFalse(Outils.stockage().contains("KEY_LICENCE"));
    }

    @Test
    public void leScannerDeLaMarqueInstalleeEstConfigure() {
        // Before any launch the scanner settings are reset: the intent action is cleared and the
        // decode result type is set to 0, so the values checked later can only come from the app.
        BarcodeManager datalogic = new BarcodeManager();
        ScannerProperties aucunReglage = ScannerProperties.edit(datalogic);
        aucunReglage.intentWedge.action.set(null);
        aucunReglage.store(datalogic, false);
        new device.sdk.ScanManager().aDecodeSetResultType(0);

        // With no scanner package installed the stored mode is 6.
        assertEquals(6, modeDeScanAvec(null));

        // Each following call installs one package, expects its own mode value and then checks
        // what the app sent for it: a configuration broadcast, stored settings, a claim broadcast
        // or a changed device setting.
        assertEquals(1, modeDeScanAvec("com.symbol.datawedge"));
        // The profile bundle must name the app's profile and route scans to the
        // com.prismalogistique.ACTION intent.
        Bundle profil = diffusion("com.symbol.datawedge.api.ACTION").getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("PrismaMobilite", profil.getString("PROFILE_NAME"));
        assertEquals("com.prismalogistique.ACTION", profil.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST").getString("intent_action"));

        assertEquals(2, modeDeScanAvec("com.datalogic.service"));
        ScannerProperties reglages = ScannerProperties.edit(datalogic);
        assertEquals("com.prismalogistique.ACTION", reglages.intentWedge.action.get());
        assertEquals(IntentDeliveryMode.BROADCAST, reglages.intentWedge.deliveryMode.get());
        for (Trigger declencheur : new KeyboardManager().getAvailableTriggers()) {
            assertTrue(declencheur.isEnabled());
        }

        assertEquals(3, modeDeScanAvec("com.intermec.datacollectionservice"));
        // The claim broadcast is addressed to the installed package and asks for the DEFAULT
        // profile.
        Intent reclamation = diffusion("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER");
        assertEquals("com.intermec.datacollectionservice", reclamation.getPackage());
        assertEquals("DEFAULT", reclamation.getStringExtra("com.honeywell.aidc.extra.EXTRA_PROFILE"));

        assertEquals(4, modeDeScanAvec("device.apps.emkit"));
        // The result type moves from the 0 set above to 3.
        assertEquals(3, new device.sdk.ScanManager().aDecodeGetResultType());

        assertEquals(5, modeDeScanAvec("com.ubx.datawedge"));
        // The trigger must be left unlocked.
        assertFalse(new android.device.ScanManager().getTriggerLockState());
    }

    @Test
    public void uneCoupureDuReseauEstSignaleeJusquASonRetour() {
        Outils.lancer();
        ConnectivityManager reseau = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the loss.
        NetworkInfo wifi = reseau.getActiveNetworkInfo();

        // A null active network followed by a connectivity broadcast simulates the loss.
        shadowOf(reseau).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Outils.attendre(() -> true);
        Dialog coupure = ShadowDialog.getLatestDialog();
        ArrayList<View> texte = new ArrayList<>();
        coupure.getWindow().getDecorView().findViewsWithText(texte, "Aucun réseau", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(coupure.isShowing());
        assertEquals(1, texte.size());

        // The restored network also gets Wi-Fi transport capabilities, so it appears as Wi-Fi both
        // through NetworkInfo and through NetworkCapabilities.
        shadowOf(reseau).setActiveNetworkInfo(wifi);
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacites).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(reseau).setNetworkCapabilities(reseau.getActiveNetwork(), capacites);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Outils.attendre(() -> true);
        // The dialog found during the loss must be hidden once the network returns.
        assertFalse(coupure.isShowing());
    }

    /** Starts the app on a terminal where only that package (if any) of a scanner brand is installed. */
    private static int modeDeScanAvec(String paquet) {
        if (paquet != null) {
            Outils.installer(paquet);
        }
        Outils.lancer();
        if (paquet != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(paquet);
        }
        return Outils.stockage().getInt("SCAN_MODE", 0);
    }

    /**
     * Returns the first recorded broadcast with that action and fails the test when there is none.
     */
    private static Intent diffusion(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("Aucune diffusion " + action);
    }
}
