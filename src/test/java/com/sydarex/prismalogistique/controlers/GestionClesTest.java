/*
 * Tests the key manager with two saved keys, each for its own database. Only the second database
 * has a user, in store 2. The first key is the active licence when the activity starts. Tests
 * select a key in the spinner, then connect or delete, and check which key, store and connection
 * string the preferences keep. They also check what MainActivity shows once relaunched.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The key manager (GestionCelIdentificationActivity): the saved keys, connect and delete. */
@RunWith(RobolectricTestRunner.class)
public class GestionClesTest {

    private GestionCelIdentificationActivity activite;

    @Before
    public void deuxCles() {
        BaseDeDonnees.creer("prisma_cle_a");
        BaseDeDonnees.creer("prisma_cle_b");
        // Only base B has a user, so the relaunched login list can show which database is in use.
        BaseDeDonnees.executer("prisma_cle_b", "INSERT INTO dbo.utilisateur (idPersonne, identifiant, idMagasin) VALUES (7, 'lbernard', 2)");
        Outils.licence("prisma_cle_a", "1", "Entrepôt A | PDA");
        // The key list is rewritten with both keys in the same JSON shape as Outils.licence. Key A
        // is at position 0 and key B at position 1.
        Outils.stockage().edit().putString("LISTE_CHAINE_DE_CONNEXION", "["
                + cle("Entrepôt A | PDA", "CLE-prisma_cle_a", "1", "prisma_cle_a") + ","
                + cle("Entrepôt B | PDA", "CLE-prisma_cle_b", "2", "prisma_cle_b") + "]").commit();
        activite = Robolectric.buildActivity(GestionCelIdentificationActivity.class).setup().get();
    }

    @Test
    public void laConnexionParLaSecondeCleOuvreLaConnexionDeSonMagasin() {
        Spinner cles = activite.findViewById(R.id.spinner_cle);
        assertEquals(2, cles.getCount());
        assertEquals("Entrepôt B | PDA", cles.getItemAtPosition(1));
        cles.setSelection(1);
        // Running the looper delivers the spinner selection before the click reads it.
        Outils.attendre(() -> true);

        activite.findViewById(R.id.btn_connexion).performClick();

        assertEquals("CLE-prisma_cle_b", Outils.stockage().getString("KEY_LICENCE", null));
        assertEquals("2", Outils.stockage().getString("ID_MAGASIN", null));
        assertEquals("Entrepôt B | PDA", Outils.stockage().getString("NOM_SOCIETE_HEADER", null));
        // Connecting copies B's string into CHAINE_DE_CONNEXION; the delete test checks the
        // first-connection key instead.
        assertEquals(BaseDeDonnees.chaine("prisma_cle_b"), Outils.stockage().getString("CHAINE_DE_CONNEXION", null));
        assertTrue(activite.isFinishing());
        Intent relance = Outils.activiteLancee(activite, MainActivity.class);
        MainActivity principale = Robolectric.buildActivity(MainActivity.class, relance).setup().get();
        Spinner utilisateurs = principale.findViewById(R.id.spinner);
        // The relaunched screen lists only lbernard, from base B's store 2.
        Outils.attendre(() -> utilisateurs.getCount() == 1);
        assertEquals("lbernard", utilisateurs.getItemAtPosition(0));
        assertEquals("Entrepôt B | PDA", ((TextView) principale.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void supprimerLaCleActiveRendActiveLaPremiereRestante() {
        // Key A, at position 0, is the active licence.
        supprimer(0);

        Spinner cles = activite.findViewById(R.id.spinner_cle);
        assertEquals(1, cles.getCount());
        assertEquals("Entrepôt B | PDA", cles.getItemAtPosition(0));
        assertEquals("CLE-prisma_cle_b", Outils.stockage().getString("KEY_LICENCE", null));
        assertEquals("2", Outils.stockage().getString("ID_MAGASIN", null));
        // The first key left, B, becomes active: key, store and first-connection string are all
        // replaced.
        assertEquals(BaseDeDonnees.chaine("prisma_cle_b"), Outils.stockage().getString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION", null));
    }

    @Test
    public void supprimerLaDerniereCleRetireLaLicence() {
        // B is deleted first, then A, which by then is the only key at position 0.
        supprimer(1);
        supprimer(0);

        assertFalse(Outils.stockage().contains("KEY_LICENCE"));
        assertFalse(Outils.stockage().contains("LISTE_CHAINE_DE_CONNEXION"));
        Intent relance = Outils.activiteLancee(activite, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, relance).setup();
        // With no key left, the relaunched main screen shows the licence entry dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.text_licence).isShown());
    }

    /** Selects the key at that place, deletes it and confirms. */
    private void supprimer(int position) {
        ((Spinner) activite.findViewById(R.id.spinner_cle)).setSelection(position);
        Outils.attendre(() -> true);
        activite.findViewById(R.id.btn_delete).performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertTrue(Outils.messageDuDernierDialogue().startsWith("Etes-vous sur de vouloir supprimer cette clé?"));
        ((AlertDialog) confirmation).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper after the confirm lets the list and preferences update before the
        // test reads them.
        Outils.attendre(() -> true);
    }

    /**
     * One JSON entry in the key list, with the connection string built from the database name.
     */
    private static String cle(String nom, String cle, String idMagasin, String base) {
        return "{\"nom\":\"" + nom + "\",\"cle\":\"" + cle + "\",\"idMagasin\":\"" + idMagasin
                + "\",\"chaine\":\"" + BaseDeDonnees.chaine(base) + "\"}";
    }
}
