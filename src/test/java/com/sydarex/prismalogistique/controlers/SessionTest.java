/*
 * Robolectric tests cover how the stored login survives app launches and how the server session's
 * heartbeat ends a login that another terminal takes over. Each test starts from prisma_session,
 * with user 5 ('jdupont', password 'secret') in store 1, and a licence pointing at it. The
 * heartbeat test reaches private members of SessionServeur by reflection. It checks that the
 * static heartbeat field is set after login, then calls executerHeartbeat three times directly
 * instead of waiting for the scheduler.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.others.MotDePasseHash;
import com.sydarex.prismalogistique.others.SessionServeur;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The session kept between launches (SessionManager) and the server session's heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String BASE = "prisma_session";

    @Before
    public void magasin() {
        BaseDeDonnees.creer(BASE);
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.utilisateur (idPersonne, identifiant, idMagasin, idProfilPDA, motDePasseHash)"
                + " VALUES (5, 'jdupont', 1, 3, ?)", MotDePasseHash.creer("secret", 1000));
        Outils.licence(BASE, "1", "Entrepôt Nord | PDA");
    }

    @Test
    public void uneSessionGardeeRouvreLeMenuMaisPasUnLancementNeuf() {
        Outils.stockage().edit().putString("ID_UTILISATEUR", "5").putString("ID_PROFIL_PDA", "3").commit();

        // Building MainActivity directly resumes the stored session on the menu. A fresh launch
        // through Outils.lancer() is expected to clear ID_UTILISATEUR and ID_PROFIL_PDA and show
        // the login.
        MainActivity reprise = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Outils.ecran(reprise) instanceof MenuFragment);

        MainActivity lancement = Outils.lancer();
        assertTrue(Outils.ecran(lancement) instanceof AuthentificationFragment);
        assertFalse(Outils.stockage().contains("ID_UTILISATEUR"));
        assertFalse(Outils.stockage().contains("ID_PROFIL_PDA"));
    }

    @Test
    public void troisRefusDuHeartbeatRamenentALaConnexion() throws Exception {
        MainActivity activite = Outils.connecter(0, "secret");
        Outils.attendre(() -> Outils.ecran(activite) instanceof MenuFragment);
        // The heartbeat is scheduled; another terminal then takes the account.
        Field heartbeat = SessionServeur.class.getDeclaredField("heartbeat");
        heartbeat.setAccessible(true);
        assertNotNull(heartbeat.get(null));
        // This row for user 5 on another machine has a last activity ten minutes in the future,
        // which makes each heartbeat run find the account held elsewhere.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.PrismaGestionCo_Session (idPersonne, machine, pid, isSessionMobilite, dateDerniereActivite)"
                + " VALUES (5, 'PDA-autre', 0, 1, now() + interval '10 minutes')");

        // Its runs, as the scheduler makes them every 45 s.
        Method impulsion = SessionServeur.class.getDeclaredMethod("executerHeartbeat", Context.class);
        impulsion.setAccessible(true);
        // Three runs are made because the third refusal is the one expected to end the session.
        for (int i = 0; i < 3; i++) {
            impulsion.invoke(null, RuntimeEnvironment.getApplication());
        }

        // The loss is shown as an AlertDialog titled "Session interrompue". The stored user id is
        // already cleared before the user answers it.
        Outils.attendre(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog perdue = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Session interrompue", shadowOf(perdue).getTitle().toString());
        assertFalse(Outils.stockage().contains("ID_UTILISATEUR"));
        // The positive button starts MainActivity again. That intent, built into a new activity,
        // opens on the login because no user is stored any more.
        perdue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent retour = Outils.activiteLancee(activite, MainActivity.class);
        assertTrue(Outils.ecran(Robolectric.buildActivity(MainActivity.class, retour).setup().get()) instanceof AuthentificationFragment);
    }
}
