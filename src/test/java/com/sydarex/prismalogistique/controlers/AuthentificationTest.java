/*
 * Checks the login screen against a real store database. Before each test, the licence stub is
 * started and the database is recreated with two users: one with a password hash, one with a
 * password kept in clear. A granted licence then points at that database. Each test reaches the
 * screen through the shared helpers, signs in by picking a user and typing a password, by a
 * scanner broadcast, or after breaking the database. It reads the result from the snackbar, the
 * latest dialog, the saved preferences or the session table.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.MotDePasseHash;
import com.sydarex.prismalogistique.stubs.ServeurLicences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** The login among the store's users (AuthentificationFragment), behind a granted licence. */
@RunWith(RobolectricTestRunner.class)
public class AuthentificationTest {

    private static final String BASE = "prisma_auth";

    @Before
    public void magasin() throws Exception {
        ServeurLicences.demarrer();
        // The licence journal is cleared so that the badge test only sees lines written during its
        // own run.
        Files.deleteIfExists(ServeurLicences.JOURNAL);
        BaseDeDonnees.creer(BASE);
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.societe VALUES ('Sydarex Logistique')");
        // User 5 has only a hash of "secret" (1000 iterations) and no clear copy kept. The spinner
        // lists this user first, so tests select it with position 0.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.utilisateur (idPersonne, identifiant, nomUtilisateur, idMagasin, idProfilPDA, idZonePicking, motDePasseHash, motDePasseIterations, motDePasseConserverEnClair)"
                + " VALUES (5, 'jdupont', 'Jean Dupont', 1, 3, 2, ?, 1000, 0)", MotDePasseHash.creer("secret", 1000));
        // User 6 keeps "clair" in clear with the keep-in-clear flag set, at position 1. The
        // migration tests and the legacy-check tests rely on both of these values.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.utilisateur (idPersonne, identifiant, nomUtilisateur, idMagasin, idProfilPDA, motDePasse, motDePasseConserverEnClair)"
                + " VALUES (6, 'mmartin', 'Marie Martin', 1, 4, 'clair', 1)");
        Outils.licence(BASE, "1", "Entrepôt Nord | PDA");
    }

    @Test
    public void lesUtilisateursDuMagasinRemplissentLaListe() {
        MainActivity activite = Outils.ecranDeConnexion();

        Spinner spinner = activite.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("jdupont", spinner.getItemAtPosition(0));
        assertEquals("mmartin", spinner.getItemAtPosition(1));
        // The version and store labels are read from the same activity, once the user list has
        // loaded.
        assertEquals("Version 2.0.0", ((TextView) activite.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Entrepôt Nord | PDA", ((TextView) activite.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void sansMotDePasseLaConnexionEstRefusee() {
        MainActivity activite = Outils.ecranDeConnexion();

        activite.findViewById(R.id.btn_sign_in).performClick();

        Outils.attendre(() -> Outils.snackbar(activite) != null);
        assertEquals("Aucun mot de passe.", Outils.snackbar(activite));
    }

    @Test
    public void leBonMotDePasseOuvreLeMenuEtEnregistreLIdentite() {
        MainActivity activite = Outils.connecter(0, "secret");

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        assertEquals("5", Outils.stockage().getString("ID_UTILISATEUR", null));
        assertEquals("3", Outils.stockage().getString("ID_PROFIL_PDA", null));
        // The zone comes from the idZonePicking column, which is 2 for user 5.
        assertEquals("2", Outils.stockage().getString("ID_ZONE", null));
        assertEquals("Sydarex Logistique", Outils.stockage().getString("NOM_SOCIETE", null));
        assertEquals("FR", Outils.stockage().getString("LANGUE", null));
        assertEquals("Jean Dupont", Outils.stockage().getString("NOM_UTILISATEUR", null));
        // A successful sign-in also leaves exactly one session row for the user.
        assertEquals("1", BaseDeDonnees.valeur(BASE, "SELECT count(*) FROM dbo.PrismaGestionCo_Session WHERE idPersonne = 5"));
    }

    @Test
    public void unMauvaisMotDePasseEstRefuse() {
        MainActivity activite = Outils.connecter(0, "faux");

        Outils.attendre(() -> Outils.snackbar(activite) != null);
        assertEquals("Identifiant ou mot de passe incorrect.", Outils.snackbar(activite));
        assertFalse(Outils.stockage().contains("ID_UTILISATEUR"));
    }

    @Test
    public void unMotDePasseEnClairEstMigreVersUneEmpreinte() {
        MainActivity activite = Outils.connecter(1, "clair");

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        // After a clear-password sign-in, user 6's hash column holds a hash that verifies against
        // "clair".
        assertTrue(MotDePasseHash.verifier("clair",
                BaseDeDonnees.valeur(BASE, "SELECT motDePasseHash FROM dbo.utilisateur WHERE idPersonne = 6")));
    }

    @Test
    public void sansEmpreinteNiClairConserveLaConnexionEstRefusee() {
        // With the keep-in-clear flag cleared, the clear password alone no longer lets user 6 in.
        BaseDeDonnees.executer(BASE, "UPDATE dbo.utilisateur SET motDePasseConserverEnClair = 0 WHERE idPersonne = 6");
        MainActivity activite = Outils.connecter(1, "clair");

        Outils.attendre(() -> Outils.snackbar(activite) != null);
        assertEquals("Identifiant ou mot de passe incorrect.", Outils.snackbar(activite));
    }

    @Test
    public void uneBaseHistoriqueConnecteParLAncienControle() {
        // With the hash-based check removed from the database, user 6 still signs in with the
        // clear password. The profile saved is 4, taken from that user's row.
        BaseDeDonnees.executer(BASE, "DROP FUNCTION dbo.spu_pda_global_authentification_hash");
        MainActivity activite = Outils.connecter(1, "clair");

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        assertEquals("4", Outils.stockage().getString("ID_PROFIL_PDA", null));
    }

    @Test
    public void unCompteOuvertSurUnAutreTerminalEstRefuse() {
        // A mobility session row for user 5 on another machine makes this sign-in fail. The check
        // at 313 shows no identity is saved.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.PrismaGestionCo_Session (idPersonne, machine, pid, isSessionMobilite) VALUES (5, 'PDA-autre', 0, 1)");
        Outils.connecter(0, "secret");

        assertTrue(Outils.attendreMessage(null).startsWith("Votre compte est déjà connecté sur un autre terminal."));
        assertFalse(Outils.stockage().contains("ID_UTILISATEUR"));
    }

    @Test
    public void uneBaseInjoignableEstSignalee() {
        // The first-connection string set by the licence is replaced by one on a port where no
        // database answers, before the screen starts.
        Outils.stockage().edit().putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION",
                "jdbc:sqlserver://localhost:5999;databaseName=" + BASE + ";user=prisma;password=prisma").commit();
        Outils.lancer();

        assertEquals("Impossible de se connecter à la base de données.", Outils.attendreMessage(null));
    }

    @Test
    public void uneBaseSansLaProcedureDesUtilisateursEstIncompatible() {
        // Without the users function, the screen reports the database as incompatible rather than
        // unreachable.
        BaseDeDonnees.executer(BASE, "DROP FUNCTION dbo.spu_pda_global_utilisateur");
        Outils.lancer();

        assertEquals("La base de données n'est pas compatible avec cette version de l'application.",
                Outils.attendreMessage(null));
    }

    @Test
    public void unBadgeScanneConnecteSonUtilisateur() throws Exception {
        // The scanner service's package is installed first, so that the screen accepts its
        // broadcasts.
        Outils.installer("com.symbol.datawedge");
        MainActivity activite = Outils.ecranDeConnexion();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.prismalogistique.ACTION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", "MMARTIN*clair"));

        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        assertEquals("6", Outils.stockage().getString("ID_UTILISATEUR", null));
        // Any background work the badge started has finished before the journal is read.
        Outils.terminerTachesDeFond();
        assertFalse("The badge is no licence key", Files.exists(ServeurLicences.JOURNAL)
                && Files.readAllLines(ServeurLicences.JOURNAL).contains("MMARTIN*clair"));
    }

    @Test
    public void changerDeSocieteOuvreLeGestionnaireDeCles() {
        MainActivity activite = Outils.ecranDeConnexion();

        activite.findViewById(R.id.tv_change_societe).performClick();

        // No assert is needed here: activiteLancee throws if the key manager was never started.
        Outils.activiteLancee(activite, GestionCelIdentificationActivity.class);
    }
}
