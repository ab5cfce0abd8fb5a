package com.sydarex.prismalogistique.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.sydarex.prismalogistique.App;
import com.sydarex.prismalogistique.controlers.MainActivity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Controle de session cote serveur, specifique au client mobile PDA.
 *
 * <p>La session est verifiee et enregistree par la procedure
 * {@code PrismaGestionCo_Session_VerifierEtEnregistrer}, puis liberee par un
 * DELETE dans la table {@code PrismaGestionCo_Session}.
 *
 * <p>Trois mecanismes maintiennent ce controle vivant :
 * <ul>
 *   <li>{@link #demarrerSession} appelle {@link #verifierEtEnregistrer} juste
 *       apres l'authentification.</li>
 *   <li>Un heartbeat en arriere-plan relance la verification toutes les
 *       {@value #INTERVALLE_HEARTBEAT_SECONDES} s ; apres
 *       {@value #REFUS_AVANT_DECONNEXION} refus consecutifs, l'operateur est
 *       renvoye vers l'ecran de connexion.</li>
 *   <li>{@link #arreterSession} libere la ligne a la deconnexion.</li>
 * </ul>
 *
 * <p>Identite d'appel : le poste est identifie par un identifiant stable
 * ({@link #identifiantPoste}) et le {@code pid} vaut toujours 0. Les comptes
 * techniques (identifiant inferieur ou egal a 1) ne sont pas entretenus.
 */
public final class SessionServeur {

    /** Valeur de pid transmise pour les sessions PDA. */
    private static final int PID_PDA = 0;

    /**
     * Frequence du heartbeat, en secondes.
     */
    private static final long INTERVALLE_HEARTBEAT_SECONDES = 45L;

    /** Nombre de refus consecutifs toleres avant de deconnecter. */
    private static final int REFUS_AVANT_DECONNEXION = 3;

    /** Delai max d'une requete de controle, pour ne pas geler un thread. */
    private static final int TIMEOUT_REQUETE_SECONDES = 15;

    private static final String TAG = "SESSION_SERVEUR";

    private static final String PROCEDURE =
            "[dbo].[PrismaGestionCo_Session_VerifierEtEnregistrer]";

    /** Identifiant de la personne dont la session est entretenue par le heartbeat. */
    private static volatile String idPersonneSession;

    private static volatile int refusConsecutifs;

    private static ScheduledExecutorService ordonnanceur;
    private static ScheduledFuture<?> heartbeat;

    private SessionServeur() {
    }

    /**
     * Enregistre la session serveur et demarre le heartbeat.
     *
     * <p>Appelee juste apres un login reussi, avec une connexion deja ouverte
     * par l'appelant. Un refus est journalise et renvoye tel quel.
     *
     * @return le resultat brut, pour que l'appelant puisse decider.
     */
    public static synchronized Resultat demarrerSession(Context context, Connection connexion, String idPersonne) {
		// Stops any earlier heartbeat and queues release of the previously held identity, then
		// waits for the queued releases so that none can delete the row registered below. The wait
		// is bounded by a delete's connection and query timeouts.
		arreterSession(context);
        try {
            ordonnanceur().submit(() -> { }).get(2L * TIMEOUT_REQUETE_SECONDES, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            Log.w(TAG, "demarrerSession : liberation precedente non terminee : " + e);
        }

        if (!estIdentifiantNumerique(idPersonne)) {
            // La procedure attend un INT strict : un identifiant non numerique
            // ferait echouer la conversion implicite et produirait un message
            // serveur incomprehensible. On n'emet donc pas d'enregistrement.
            Log.e(TAG, "idPersonne non numerique : controle de session ignore.");
            // A non-numeric id does not block login. It is reported as authorised and
            // unregistered, so no heartbeat starts.
            return new Resultat(true, null, false);
        }

        Resultat resultat = verifierEtEnregistrer(context, connexion, idPersonne);

        if (!resultat.autorise) {
            Log.w(TAG, "demarrerSession : connexion refusee par le serveur.");
            return resultat;
        }

        if (!resultat.sessionEnregistree) {
            // Aucune session enregistree : pas de session a entretenir, donc
            // pas de heartbeat.
            Log.i(TAG, "Controle de session inactif sur cette base : heartbeat non demarre.");
            return resultat;
        }

		// Comptes techniques : pas de heartbeat
		if(Integer.parseInt(idPersonne.trim()) <= 1) {
		
        // Ids 0 and 1 are technical accounts and get no heartbeat. parseInt cannot overflow here:
        // the 9-digit check caps the value at 999,999,999, below Integer.MAX_VALUE
        // (2,147,483,647).
        Log.i(TAG, "demarrerSession : compte technique, heartbeat non demarre.");
            return resultat;
		}

        Log.i(TAG, "demarrerSession : session enregistree, heartbeat toutes les "
                + INTERVALLE_HEARTBEAT_SECONDES + " s.");
        // The id is stored trimmed so the heartbeat and the delete send the same form.
        idPersonneSession = idPersonne.trim();
        // The counter is reset so refusals from an earlier session do not count toward this one.
        refusConsecutifs = 0;
        demarrerHeartbeat(context.getApplicationContext());
        return resultat;
    }

    /**
     * Arrete le heartbeat et libere la ligne de la session serveur.
     *
     * <p>Le DELETE part dans le thread d'ordonnancement pour ne pas bloquer
     * l'UI. Si la base est injoignable a ce moment-la, la ligne expirera seule.
     */
    public static synchronized void arreterSession(Context context) {
        arreterHeartbeat();

        // When no session is held in memory, the id stored in preferences is used so that a row
        // left by an earlier run can still be freed.
        String idPersonne = idPersonneSession != null ? idPersonneSession : lireIdUtilisateur(context);
        // Cleared here so that any heartbeat run that has not yet started returns early.
        idPersonneSession = null;
        refusConsecutifs = 0;

        // The order matters: the null check comes before the digit check, and parseInt runs only
        // after both have passed.
        if (idPersonne == null || !estIdentifiantNumerique(idPersonne)
                || Integer.parseInt(idPersonne.trim()) <= 1) {
            // Ni session ouverte ni identifiant exploitable.
            Log.i(TAG, "arreterSession : aucune session stockee, rien a liberer.");
            return;
        }

        // The application context is used so that queued work does not hold onto an activity.
        final Context contexteApplicatif = context.getApplicationContext();
        final String identifiant = idPersonne.trim();
		final String poste = identifiantPoste(contexteApplicatif);

        Log.i(TAG, "arreterSession : liberation differee d'une session orpheline.");
        // Runs on the same single thread as the heartbeat, so a delete never runs alongside a
        // heartbeat query.
        ordonnanceur().execute(new Runnable() {
            @Override
            public void run() {
                supprimerSession(contexteApplicatif, identifiant, poste);
            }
        });
    }

    private static synchronized void arreterHeartbeat() {
        if (heartbeat != null) {
            // With false, a run already in progress is allowed to finish rather than being
            // interrupted.
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }

    // -------------------------------------------------------------------------
    // Verification et enregistrement
    // -------------------------------------------------------------------------

    private static Resultat verifierEtEnregistrer(Context context, Connection connexion, String idPersonne) {
	        String requete = "exec " + PROCEDURE
                + " @idPersonne = " + idPersonne.trim()
                + ", @machine = '" + identifiantPoste(context) + "'"
                + ", @pid = " + PID_PDA
                + ", @isSessionMobilite = 1";

        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connexion.createStatement();
            // Sans delai maximal, un serveur muet figerait ce thread indefiniment.
            statement.setQueryTimeout(TIMEOUT_REQUETE_SECONDES);
            resultSet = SQLRequete.executerRequete(statement, requete);

            if (resultSet.next()) {
                boolean autorise = "1".equals(valeur(resultSet.getString("Success")));
                String message = valeur(resultSet.getString("Message"));
                // Session reellement enregistree seulement si le serveur a
                // autorise sans renvoyer de message.
                boolean sessionEnregistree = autorise && message == null;
                // If the server returns Success "1" with an empty Message, the session is
                // authorised and registered. If it returns Success "1" with any text, the session
                // is authorised but not registered, so no heartbeat starts.
                return new Resultat(autorise, message, sessionEnregistree);
            }
        } catch (Exception e) {
            // Procedure indisponible ou erreur d'execution :
            // on ne bloque jamais la connexion pour autant.
            Log.i(TAG, "Controle de session indisponible : " + e.getMessage());
        } finally {
            fermer(resultSet);
            fermer(statement);
        }
        // Reached when there is no row or an error occurs. Login is allowed but nothing is
        // registered, so callers start no heartbeat.
        return new Resultat(true, null, false);
    }

    // -------------------------------------------------------------------------
    // Heartbeat
    // -------------------------------------------------------------------------

    private static void demarrerHeartbeat(final Context contexteApplicatif) {
        // With a fixed delay, the next run is timed from the end of the previous one, so a query
        // held up to the 15 s timeout never overlaps the next run. The first run waits a full
        // interval because registration has just happened.
        heartbeat = ordonnanceur().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                executerHeartbeat(contexteApplicatif);
            }
        }, INTERVALLE_HEARTBEAT_SECONDES, INTERVALLE_HEARTBEAT_SECONDES, TimeUnit.SECONDS);
    }

    private static void executerHeartbeat(Context context) {
        // Reads the volatile field once so the id cannot change partway through this run.
        String idPersonne = idPersonneSession;
        if (idPersonne == null) {
            return;
        }
        Connection connexion = null;
        try {
            connexion = GestionBDD.connectSqlServerUseURL(context);
            if (connexion == null) {
                // Base momentanement injoignable : on conserve la session, la
                // prochaine impulsion retentera.
                Log.i(TAG, "Heartbeat : base injoignable, session conservee.");
                // An unreachable base counts neither as a refusal nor as a confirmation.
                return;
            }
            Resultat resultat = verifierEtEnregistrer(context, connexion, idPersonne);
            if (!resultat.autorise) {
                refusConsecutifs++;
                Log.w(TAG, "Heartbeat refuse (" + refusConsecutifs + "/" + REFUS_AVANT_DECONNEXION + ")");
                // The counter only moves on a refusal. With 3 refusals in a row at 45 s spacing,
                // the operator is logged out on the third. An unreachable base or an
                // authorised-but-unregistered reply leaves the count unchanged.
                if (refusConsecutifs >= REFUS_AVANT_DECONNEXION) {
                    signalerSessionPerdue(context, resultat.message);
                }
            } else if (resultat.sessionEnregistree) {
                // Session confirmee : le compteur de refus repart de zero.
                refusConsecutifs = 0;
            }
        } catch (Exception e) {
            // Erreur passagere : on ne deconnecte pas l'operateur.
            Log.e(TAG, "Heartbeat en erreur : " + e.getMessage());
        } finally {
            fermer(connexion);
        }
    }

    /**
     * Deconnecte l'operateur : la session a ete ouverte depuis un autre terminal.
     * <p>Efface l'authentification, affiche un dialogue non annulable, puis
     * renvoie sur l'ecran de connexion.
     */
    private static void signalerSessionPerdue(final Context contexteApplicatif, final String message) {
        // The heartbeat is stopped first so later runs cannot raise the dialog again.
        arreterHeartbeat();
        Log.w(TAG, "Session perdue, message serveur : " + message);

        // The dialog and activity start must run on the main thread, not on the scheduler thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Authentication is cleared even when no activity is showing, so the next start
                // requires a login.
                SessionManager.clearAuthentication(contexteApplicatif);
                final Activity activiteCourante = App.getActiviteCourante();
                if (activiteCourante == null || activiteCourante.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activiteCourante)
                        .setTitle("Session interrompue")
                        .setMessage("Votre compte a été utilisé pour se connecter sur un autre terminal.\n\nVous allez être redirigé vers l'écran de connexion.")
                        .setCancelable(false)
                    .setPositiveButton("OK", (dialogInterface, which) -> retournerAuLogin(activiteCourante))
                        .show();
            }
        });
    }

    private static void retournerAuLogin(Activity activity) {
			
        Intent retourLogin = new Intent(activity, MainActivity.class);
        // Clearing the task means Back cannot return to screens of the lost session.
        retourLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(retourLogin);
    }

    private static void supprimerSession(Context context, String idPersonne, String poste) {
        Connection connexion = null;
        Statement statement = null;
        try {
            long debut = SystemClock.uptimeMillis();
            connexion = GestionBDD.connectSqlServerUseURL(context);
            if (connexion == null) {
                Log.i(TAG, "supprimerSession : base injoignable, la session expirera seule.");
                return;
            }
            statement = connexion.createStatement();
            statement.setQueryTimeout(TIMEOUT_REQUETE_SECONDES);
            // Supprime précisement notre session PDA identifiée par son triplet :
            // deux postes du meme operateur ne terminent jamais l'un l'autre.
            int lignes = statement.executeUpdate(
                    "DELETE FROM PrismaGestionCo_Session WHERE idPersonne = "
                            + idPersonne + " AND machine = '" + poste + "' AND pid = " + PID_PDA);
            Log.i(TAG, "supprimerSession : " + lignes + " ligne(s) en "
                    + (SystemClock.uptimeMillis() - debut) + " ms.");
        } catch (Exception e) {
            // Une session orpheline expire d'elle-meme : on ne fait que
            // journaliser l'echec.
            Log.e(TAG, "Suppression de session impossible : " + e.getMessage());
        } finally {
            fermer(statement);
            fermer(connexion);
        }
    }

    // -------------------------------------------------------------------------
    // Utilitaires
    // -------------------------------------------------------------------------

    /**
     * Identifiant stable du poste, genere une fois puis conserve.
     * A defaut d'ANDROID_ID lisible, un UUID aleatoire est utilise.
     */
    static String identifiantPoste(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        String dejaStocke = preferences.getString("ID_POSTE", null);
			
			
        // A blank stored value is treated as absent and regenerated.
        if (dejaStocke != null && !dejaStocke.trim().isEmpty()) {
            return dejaStocke;
        }

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception erreur) {
            Log.e(TAG, "ANDROID_ID illisible : " + erreur.getMessage());
        }

        // Falls back to a random UUID when ANDROID_ID is null or blank. It is stored below, so
        // later calls reuse it.
        String base = androidId == null || androidId.trim().isEmpty() ? UUID.randomUUID().toString() : androidId;
        String genere = nettoyer("PDA-" + base);
        // commit writes before returning, so the id is persisted before it is sent to the server.
        preferences.edit().putString("ID_POSTE", genere).commit();
        return genere;
    }

    /**
     * Reduit l'identifiant aux caracteres sans risque dans une chaine SQL et
     * a 255 caracteres au plus.
     */
    private static String nettoyer(String valeur) {
        // Keeps only letters, digits, dot, underscore and hyphen. For example, "PDA-ab:cd" becomes
        // "PDA-abcd".
        String nettoye = valeur.replaceAll("[^A-Za-z0-9._-]", "");
        if (nettoye.length() > 255) {
            nettoye = nettoye.substring(0, 255);
        }
        // Calls here always start with "PDA-", which survives filtering, so the fallback is never
        // reached from identifiantPoste.
        return nettoye.isEmpty() ? "PDA-inconnu" : nettoye;
    }

    private static String lireIdUtilisateur(Context context) {
        try {
            return context.getApplicationContext()
                    .getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE)
                    .getString("ID_UTILISATEUR", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Vrai si la valeur est composee de 1 a 9 chiffres, ce qui tient toujours
     * dans un INT cote serveur.
     */
    private static boolean estIdentifiantNumerique(String valeur) {
        if (valeur == null) {
            return false;
        }
        String nettoye = valeur.trim();
        // A limit of 9 digits keeps every accepted value within int range for the parseInt calls
        // above.
        if (nettoye.isEmpty() || nettoye.length() > 9) {
            return false;
        }
        for (int i = 0; i < nettoye.length(); i++) {
            if (!Character.isDigit(nettoye.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalise une valeur renvoyee par le serveur : une chaine vide ou
     * blanche devient null.
     */
    private static String valeur(String valeur) {
        if (valeur == null) {
            return null;
        }
        String nettoyee = valeur.trim();
        // For example, "  " becomes null, so an empty Message counts as no message.
        return nettoyee.isEmpty() ? null : nettoyee;
    }

    private static void fermer(AutoCloseable ressource) {
        if (ressource == null) {
            return;
        }
        try {
            ressource.close();
        } catch (Exception ignored) {
            // fermeture best effort
        }
    }

    private static synchronized ScheduledExecutorService ordonnanceur() {
        // The executor is rebuilt if it has been shut down. A single thread keeps heartbeats and
        // deletes in submission order.
        if (ordonnanceur == null || ordonnanceur.isShutdown()) {
            ordonnanceur = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "pda-session-heartbeat");
                    // As a daemon thread, it does not keep the process alive on its own.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return ordonnanceur;
    }

    /**
     * Decision remontee à l'appelant.
     */
    public static final class Resultat {
        public final boolean autorise;
        public final String message;
        /**
         * Vrai seulement si le serveur a autorise la session sans renvoyer
         * de message.
         */
        final boolean sessionEnregistree;

        private Resultat(boolean autorise, String message, boolean sessionEnregistree) {
            this.autorise = autorise;
            this.message = message;
            this.sessionEnregistree = sessionEnregistree;
        }
    }
}
