/*
 * Robolectric tests cover the company choice that follows a login by a user of store 0. The group
 * database prisma_groupe holds user 5 with idMagasin 0. prisma_societe_b holds its company name
 * and the same user's profile 8, zone 4 and language EN. Each test fills dbo.acces_societe with
 * the companies the user may pick. Picking one is expected to switch the stored connection string
 * to that company's database and load the user's settings from it, while with no rows the menu
 * opens on the group database.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.MotDePasseHash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The choice of company (SocieteFragment) after a login in store 0. */
@RunWith(RobolectricTestRunner.class)
public class SocieteTest {

    private static final String BASE = "prisma_groupe";

    @Before
    public void groupe() {
        BaseDeDonnees.creer(BASE);
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.utilisateur (idPersonne, identifiant, idMagasin, idProfilPDA, motDePasseHash)"
                + " VALUES (5, 'jdupont', 0, 3, ?)", MotDePasseHash.creer("secret", 1000));
        BaseDeDonnees.creer("prisma_societe_b");
        BaseDeDonnees.executer("prisma_societe_b", "INSERT INTO dbo.societe VALUES ('Société B')");
        BaseDeDonnees.executer("prisma_societe_b", "INSERT INTO dbo.utilisateur (idPersonne, identifiant, idProfilPDA, idZonePicking, langue)"
                + " VALUES (5, 'jdupont', 8, 4, 'EN')");
        Outils.licence(BASE, "0", "Groupe | PDA");
    }

    @Test
    public void laSocieteChoisieDevientLaBaseDuMenu() {
        // Each row gives the user, a database name, the shown name and a key. prisma_societe_a is
        // never created, and only B is connected to.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.acces_societe VALUES (5, 'prisma_societe_a', 'Société A', 'K1'), (5, 'prisma_societe_b', 'Société B', 'K2')");
        MainActivity activite = Outils.connecter(0, "secret");
        Outils.attendre(() -> Outils.ecran(activite) instanceof SocieteFragment);
        Spinner societes = activite.findViewById(R.id.spinner_societe);
        Outils.attendre(() -> societes.getCount() == 2);

        assertEquals("Société A", societes.getItemAtPosition(0));
        // Position 0 is Société A, so position 1 picks Société B.
        societes.setSelection(1);
        Outils.attendre(() -> true);
        activite.findViewById(R.id.btn_connexion_societe).performClick();

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        // The connection string now names prisma_societe_b. ID_PROFIL_PDA 8, ID_ZONE 4,
        // NOM_SOCIETE and LANGUE EN all come from that database, not from the group's profile 3.
        assertTrue(Outils.stockage().getString("CHAINE_DE_CONNEXION", "").contains(";databaseName=prisma_societe_b;"));
        assertEquals("8", Outils.stockage().getString("ID_PROFIL_PDA", null));
        assertEquals("4", Outils.stockage().getString("ID_ZONE", null));
        assertEquals("Société B", Outils.stockage().getString("NOM_SOCIETE", null));
        assertEquals("EN", Outils.stockage().getString("LANGUE", null));
    }

    @Test
    public void laConnexionALaSocieteAttendSaBaseDerriereSonDialogue() throws Exception {
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.acces_societe VALUES (5, 'prisma_societe_b', 'Société B', 'K2')");
        MainActivity activite = Outils.connecter(0, "secret");
        Outils.attendre(() -> Outils.ecran(activite) instanceof SocieteFragment);
        Spinner societes = activite.findViewById(R.id.spinner_societe);
        Outils.attendre(() -> societes.getCount() == 1);
        // Another session holds the company's table for three seconds.
        Thread verrou = new Thread(() -> BaseDeDonnees.executer("prisma_societe_b",
                "BEGIN; LOCK TABLE dbo.societe IN ACCESS EXCLUSIVE MODE; SELECT pg_sleep(3); COMMIT"));
        // The thread holds an ACCESS EXCLUSIVE lock on dbo.societe for three seconds. Any read of
        // the table by the app blocks until the COMMIT.
        verrou.start();
        // The click must come only after the lock is confirmed in pg_locks, or the app could read
        // the table before it is locked.
        Outils.attendre(() -> "1".equals(BaseDeDonnees.valeur("prisma_societe_b",
                "SELECT count(*) FROM pg_locks WHERE relation = 'dbo.societe'::regclass AND mode = 'AccessExclusiveLock'")));

        activite.findViewById(R.id.btn_connexion_societe).performClick();

        // Right after the click a dialog is showing and the screen is still SocieteFragment. The
        // connection waits behind the lock instead of failing, and the menu follows once the lock
        // is released.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Outils.ecran(activite) instanceof SocieteFragment);
        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        assertEquals("8", Outils.stockage().getString("ID_PROFIL_PDA", null));
        // The join waits for the locking thread to finish before the test returns.
        verrou.join();
    }

    @Test
    public void sansSocieteLeMenuSOuvreDirectement() {
        MainActivity activite = Outils.connecter(0, "secret");

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        // With no acces_societe row, the stored connection string keeps the group database
        // prisma_groupe.
        assertTrue(Outils.stockage().getString("CHAINE_DE_CONNEXION", "").contains(";databaseName=" + BASE + ";"));
    }
}
