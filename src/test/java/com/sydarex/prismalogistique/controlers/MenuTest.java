/*
 * Robolectric tests cover the menu built from dbo.menu, its nested sub-menus and the logout. Each
 * test runs on prisma_menu, which holds user 5 (profile 3, password 'secret') and a menu tree, and
 * a licence for store 1 points the app at it. In that tree, rows 1 and 2 are top-level entries of
 * profile 3 and row 3 belongs to profile 9. Rows 10 and 11 are children of row 1, and row 20 is a
 * child of row 10. Tests reach the menu either by a real login (Outils.connecter) or through
 * menuOuvert, which stores a kept session before building MainActivity.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.MotDePasseHash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The main menu (MenuFragment), its sub-menus (SousMenuFragment) and the logout. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final String BASE = "prisma_menu";

    @Before
    public void menus() {
        BaseDeDonnees.creer(BASE);
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.utilisateur (idPersonne, identifiant, nomUtilisateur, idMagasin, idProfilPDA, motDePasseHash)"
                + " VALUES (5, 'jdupont', 'Jean Dupont', 1, 3, ?)", MotDePasseHash.creer("secret", 1000));
        // Rows without idAction (1 and 10) are branches that list their children. Rows with an
        // idAction and xml (2, 11 and 20) are leaves that open a module. Row 3 must never appear
        // for profile 3.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.menu (id, idParent, idProfilPDA, ordre, libelle, idAction, xml) VALUES"
                + " (1, NULL, 3, 1, 'Réception', NULL, NULL),"
                + " (2, NULL, 3, 2, 'Inventaire', 'INV', '<formulaire/>'),"
                + " (3, NULL, 9, 1, 'Autre profil', NULL, NULL),"
                + " (10, 1, 3, 1, 'Contrôle', NULL, NULL),"
                + " (11, 1, 3, 2, 'Réception simple', 'REC', '<formulaire/>'),"
                + " (20, 10, 3, 1, 'Contrôle qualité', 'CQ', '<formulaire/>')");
        Outils.licence(BASE, "1", "Entrepôt Nord | PDA");
    }

    @Test
    public void apresLaConnexionLeMenuMontreLesEntreesDuProfil() {
        MainActivity activite = Outils.connecter(0, "secret");
        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);

        // Only profile 3's top-level rows are shown, in ordre order. "Autre profil" (profile 9)
        // and all child rows are left out.
        assertEquals(Arrays.asList("Réception", "Inventaire"), Outils.tuiles(activite.findViewById(R.id.rv_menu)));
        assertEquals("Jean Dupont", ((TextView) activite.findViewById(R.id.tv_welcome)).getText().toString());
    }

    @Test
    public void uneBrancheOuvreSesEnfantsNiveauParNiveauEtLeRetourRemonte() {
        MainActivity activite = menuOuvert();

        Outils.toucherTuile(activite.findViewById(R.id.rv_menu), "Réception");
        assertEquals("Réception", ((TextView) activite.findViewById(R.id.tv_name_module)).getText().toString());
        // Touching a branch lists only its direct children. The grandchild "Contrôle qualité"
        // appears only one level further down.
        assertEquals(Arrays.asList("Contrôle", "Réception simple"), Outils.tuiles(activite.findViewById(R.id.recyclerView_sous_menu)));

        Outils.toucherTuile(activite.findViewById(R.id.recyclerView_sous_menu), "Contrôle");
        assertEquals(Arrays.asList("Contrôle qualité"), Outils.tuiles(activite.findViewById(R.id.recyclerView_sous_menu)));

        // Back goes up a single level, from the children of "Contrôle" to those of "Réception",
        // not to the top menu.
        activite.findViewById(R.id.btn_back).performClick();
        Outils.attendre(() -> true);
        assertEquals(Arrays.asList("Contrôle", "Réception simple"), Outils.tuiles(activite.findViewById(R.id.recyclerView_sous_menu)));
    }

    @Test
    public void uneFeuilleOuvreSonModule() {
        MainActivity activite = menuOuvert();

        Outils.toucherTuile(activite.findViewById(R.id.rv_menu), "Inventaire");

        Intent module = Outils.activiteLancee(activite, DynamicActivity.class);
        // A leaf hands its xml and idAction to DynamicActivity together with fixed extras: the
        // file name myData.xml, isPrincipal 1 and the tile's label as nomModule.
        assertEquals("<formulaire/>", module.getStringExtra("xml"));
        assertEquals("INV", module.getStringExtra("idAction"));
        assertEquals("myData.xml", module.getStringExtra("name"));
        assertEquals(1, module.getIntExtra("isPrincipal", 0));
        assertEquals("Inventaire", module.getStringExtra("nomModule"));
    }

    @Test
    public void laDeconnexionRevientALaConnexionEtLibereLaSession() {
        Outils.stockage().edit().putString("ID_POSTE", "PDA-test").commit();
        // This session row for user 5 on machine PDA-test, the stored ID_POSTE, is what the logout
        // is expected to remove. The final wait needs the table to be empty.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.PrismaGestionCo_Session (idPersonne, machine, pid, isSessionMobilite) VALUES (5, 'PDA-test', 0, 1)");
        MainActivity activite = menuOuvert();

        activite.findViewById(R.id.btn_quit).performClick();

        Outils.attendre(() -> Outils.ecran(activite) instanceof AuthentificationFragment);
        // The three user keys set by menuOuvert must all be gone after the logout.
        assertFalse(Outils.stockage().contains("ID_UTILISATEUR"));
        assertFalse(Outils.stockage().contains("ID_PROFIL_PDA"));
        assertFalse(Outils.stockage().contains("NOM_UTILISATEUR"));
        Outils.attendre(() -> "0".equals(BaseDeDonnees.valeur(BASE, "SELECT count(*) FROM dbo.PrismaGestionCo_Session")));
    }

    /** The menu of a session kept from before (no fresh launch), as the app reopens it. */
    private static MainActivity menuOuvert() {
        // With these keys stored, building MainActivity directly reopens the menu instead of the
        // login, as SessionTest also shows.
        Outils.stockage().edit().putString("ID_UTILISATEUR", "5").putString("ID_PROFIL_PDA", "3")
                .putString("NOM_UTILISATEUR", "Jean Dupont").putString("LANGUE", "FR").commit();
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Outils.ecran(activite) instanceof MenuFragment);
        // The tile list is read once here and its result discarded, so callers start from a menu
        // whose tiles have already been listed.
        Outils.tuiles(activite.findViewById(R.id.rv_menu));
        return activite;
    }
}
