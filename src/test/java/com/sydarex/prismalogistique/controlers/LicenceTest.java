/*
 * Robolectric tests check that keys refused by the licence server are never stored, whichever way
 * they are entered: typed into the licence dialog, read from a QR code by the camera, or added in
 * the key manager. Before each test the server is started and its journal file is deleted.
 * clesVerifiees therefore reads only the keys checked during the current test. Each test then
 * checks the message shown, the journal's key list and the stored settings.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.client.android.Intents;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.stubs.ServeurLicences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The licence check against the licence server stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Before
    public void serveur() throws Exception {
        ServeurLicences.demarrer();
        // Without this delete, keys checked by earlier tests would stay in the list that
        // clesVerifiees reads.
        Files.deleteIfExists(ServeurLicences.JOURNAL);
    }

    @Test
    public void uneCleSaisieEstRefuseeParLeServeur() {
        Outils.lancer();
        Dialog licence = ShadowDialog.getLatestDialog();

        ((EditText) licence.findViewById(R.id.text_licence)).setText("ABCD-1234-EFGH");
        // The test expects typing the key to reach the server once and the button click a second
        // time, which gives the two identical journal entries asserted below. The first refusal's
        // dialog is dismissed before the click.
        Outils.attendreMessage(licence);
        Dialog premierRefus = ShadowDialog.getLatestDialog();
        premierRefus.dismiss();
        licence.findViewById(R.id.btnValidationLicence).performClick();

        assertEquals("Connexion impossible avec la base de données.", Outils.attendreMessage(premierRefus));
        assertEquals(Arrays.asList("ABCD-1234-EFGH", "ABCD-1234-EFGH"), clesVerifiees());
        // KEY_LICENCE must stay absent, because a refused key is never saved.
        assertFalse(Outils.stockage().contains("KEY_LICENCE"));
    }

    @Test
    public void unQrCodeLuParLaCameraEstRefuseParLeServeur() {
        MainActivity activite = Outils.lancer();
        Dialog licence = ShadowDialog.getLatestDialog();

        licence.findViewById(R.id.btnScanCamera).performClick();
        // The camera button starts a scan for a result, and the test answers it with RESULT_OK and
        // a JSON payload. Only its cle value, QR-CLE-0001, is expected in the journal.
        Intent scan = shadowOf(activite).getNextStartedActivityForResult().intent;
        shadowOf(activite).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "{\"cle\":\"QR-CLE-0001\",\"idMagasin\":3}"));

        assertEquals("Connexion impossible avec la base de données.", Outils.attendreMessage(licence));
        assertEquals(Collections.singletonList("QR-CLE-0001"), clesVerifiees());
        assertFalse(Outils.stockage().contains("KEY_LICENCE"));
    }

    @Test
    public void leGestionnaireDeClesNAjoutePasUneCleRefusee() {
        String cles = "[{\"nom\":\"Entrepôt | PDA\",\"cle\":\"CLE-EXISTANTE\",\"idMagasin\":\"1\",\"chaine\":\"jdbc:sqlserver://localhost:5432;databaseName=prisma\"}]";
        // One key is stored beforehand, so the spinner starts with one entry. After the refusal, a
        // count of 1 and the unchanged JSON show that nothing was added.
        Outils.stockage().edit().putString("LISTE_CHAINE_DE_CONNEXION", cles).commit();
        GestionCelIdentificationActivity activite = Robolectric.buildActivity(GestionCelIdentificationActivity.class).setup().get();

        activite.findViewById(R.id.btn_add).performClick();
        Dialog ajout = ShadowDialog.getLatestDialog();
        ((EditText) ajout.findViewById(R.id.text_new_licence)).setText("NOUVELLE-CLE-42");

        // This dialog's expected message is "donnée" in the singular, unlike the licence dialog's
        // "données", so the two strings are not interchangeable.
        assertEquals("Connexion impossible avec la base de donnée.", Outils.attendreMessage(ajout));
        assertEquals(Collections.singletonList("NOUVELLE-CLE-42"), clesVerifiees());
        assertEquals(1, ((Spinner) activite.findViewById(R.id.spinner_cle)).getCount());
        assertEquals(cles, Outils.stockage().getString("LISTE_CHAINE_DE_CONNEXION", null));
    }

    /**
     * Reads the journal one key per line. It returns an empty list when the file was never written
     * because no key reached the server, since readAllLines then throws.
     */
    private static List<String> clesVerifiees() {
        try {
            return Files.readAllLines(ServeurLicences.JOURNAL);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
