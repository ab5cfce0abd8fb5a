package com.sydarex.prismalogistique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.sydarex.prismalogistique.controlers.MainActivity;
import com.sydarex.prismalogistique.stubs.ServeurLicences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The start, as a launcher starts the app, on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Before
    public void serveurDeLicences() throws Exception {
        ServeurLicences.demarrer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h640dp-xhdpi")
    public void unPremierDemarrageDemandeLaLicenceEtLaisseUneCapture() throws Exception {
        MainActivity activite = Outils.lancer();

        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.text_licence).getVisibility());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.btnValidationLicence).getVisibility());
        assertNotNull(licence.findViewById(R.id.btnScanCamera));

        View ecran = activite.getWindow().getDecorView();
        Bitmap capture = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        ecran.draw(canvas);
        View fenetre = licence.getWindow().getDecorView();
        canvas.translate((ecran.getWidth() - fenetre.getWidth()) / 2f, (ecran.getHeight() - fenetre.getHeight()) / 2f);
        fenetre.draw(canvas);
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
}
