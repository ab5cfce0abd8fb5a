/*
 * Keeps at most one idle database connection for reuse between borrow and return calls, with all
 * state static and guarded by one lock. emprunter hands out the kept connection when nothing is
 * lent, the URL matches, it was used less than INACTIVITE_MAX_MS ago, it is open and it was reset
 * through a non-public SQL Server driver method found by reflection; otherwise it opens a new one
 * through GestionBDD. rendre puts the tracked connection back and schedules its closing after the
 * idle period on a single daemon timer thread, and fermer drops it at once. Closing always happens
 * outside the lock.
 */
package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ConnexionGardee {

    private static final String TAG = "CONNEXION_GARDEE";

    /**
     * Duree d'inactivite au-dela de laquelle la connexion gardee n'est plus reempruntee
     * et est fermee.
     */
    static final long INACTIVITE_MAX_MS = 20_000;

    /**
     * Guards gardee, urlGardee, dernierUsage, fermetureProgrammee, pretee, urlPretee and the
     * reflective lookup fields.
     */
    private static final Object VERROU = new Object();
    /**
     * The daemon thread never keeps the process alive, and its single thread runs both timed and
     * immediate closes one after another.
     */
    private static final ScheduledExecutorService MINUTERIE =
            Executors.newSingleThreadScheduledExecutor(corps -> {
                Thread thread = new Thread(corps, "ConnexionGardee-fermeture");
                thread.setDaemon(true);
                return thread;
            });

    private static Connection gardee;
    private static String urlGardee;
    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not affect the idle window.
     */
    private static long dernierUsage;
    private static ScheduledFuture<?> fermetureProgrammee;

    /**
     * Connexion renvoyee par l'emprunt courant, a rendre a {@link #rendre} avec la meme instance.
     */
    private static Connection pretee;
    private static String urlPretee;

    private static Method remiseAZero;
    /**
     * Makes the reflective lookup run once. A failed lookup leaves remiseAZero null for the life
     * of the process, so no connection is ever tracked or kept.
     */
    private static boolean remiseAZeroCherchee;

    private ConnexionGardee() {
    }

    public static Connection emprunter(Context context) {
        return emprunter(GestionBDD.urlPda(context));
    }

    /**
     * Emprunt par URL.
     */
    static Connection emprunter(String urlCourante) {
        if (urlCourante == null) {
            return null;
        }
        Connection aFermer = null;
        synchronized (VERROU) {
            if (gardee != null) {
                // The reset is tested last, so it only runs on a connection that passed the
                // cheaper checks, and a failed reset discards the connection like any other failed
                // check.
                if (pretee != null
                        || !urlCourante.equals(urlGardee)
                        || SystemClock.elapsedRealtime() - dernierUsage >= INACTIVITE_MAX_MS
                        || !estOuverte(gardee)
                        || !remettreAZero(gardee)) {
                    // Connexion gardee non reutilisable : on la ferme, sauf si une autre
                    // connexion est deja empruntee, auquel cas elle reste gardee.
                    if (pretee == null) {
                        // The connection is detached under the lock and closed after the lock is
                        // released, so a slow close does not hold up other threads.
                        aFermer = gardee;
                        gardee = null;
                        annulerFermetureProgrammee();
                    }
                } else {
                    // The connection moves from kept to lent, and its pending timed close is
                    // cancelled.
                    pretee = gardee;
                    urlPretee = urlGardee;
                    gardee = null;
                    annulerFermetureProgrammee();
                    return pretee;
                }
            }
        }
        fermerSansBruit(aFermer);

        // The connection is opened outside the lock, so another thread may borrow in the meantime,
        // which is why the state is checked again below.
        Connection nouvelle = GestionBDD.ouvrirPourGarde(urlCourante);
        if (nouvelle == null) {
            return null;
        }
        synchronized (VERROU) {
            // A connection is tracked only when nothing is lent or kept and a reset method exists.
            // For example, if two threads borrow at once, the first new connection becomes pretee
            // and the second is returned untracked, so rendre closes it.
            if (pretee == null && gardee == null && remiseAZeroDisponible()) {
                pretee = nouvelle;
                urlPretee = urlCourante;
            }
            // Sinon la connexion reste utilisable mais n'est pas tracee : elle sera fermee
            // a la restitution.
        }
        return nouvelle;
    }

    /**
     * Restitue une connexion empruntee. Seule l'instance renvoyee par l'emprunt courant peut
     * etre gardee : tout autre appel ferme la connexion sans reinitialiser l'etat de l'emprunt.
     */
    public static void rendre(Connection connection, boolean reutilisable) {
        if (connection == null) {
            return;
        }
        boolean aFermer = true;
        synchronized (VERROU) {
            // Identity comparison: only the exact tracked instance can be kept.
            if (connection == pretee) {
                pretee = null;
                // A connection returned as not reusable, or already closed, is closed, and the
                // lent slot is freed in either case.
                if (reutilisable && estOuverte(connection)) {
                    gardee = connection;
                    urlGardee = urlPretee;
                    // The idle window is counted from this return. For example, a connection
                    // returned at 100000 ms is reused by a borrow at 115000 ms, but a borrow at
                    // 120000 ms fails the check because the gap reaches 20000.
                    dernierUsage = SystemClock.elapsedRealtime();
                    programmerFermeture(connection);
                    aFermer = false;
                }
                urlPretee = null;
            }
        }
        if (aFermer) {
            fermerSansBruit(connection);
        }
    }

    /**
     * Ferme la connexion gardee.
     */
    public static void fermer() {
        Connection aFermer;
        synchronized (VERROU) {
            // Only the kept connection is dropped; a lent connection stays lent until rendre.
            aFermer = gardee;
            gardee = null;
            urlGardee = null;
            annulerFermetureProgrammee();
        }
        if (aFermer != null) {
            // Fermeture hors du verrou, sur le fil de la minuterie.
            MINUTERIE.execute(() -> fermerSansBruit(aFermer));
        }
    }

    private static void programmerFermeture(Connection connection) {
        // At most one timed close is pending at a time.
        annulerFermetureProgrammee();
        fermetureProgrammee = MINUTERIE.schedule(() -> {
            Connection aFermer = null;
            synchronized (VERROU) {
                // The identity check makes a timer do nothing when it fires after its connection
                // was borrowed, replaced or dropped.
                if (gardee == connection) {
                    aFermer = gardee;
                    gardee = null;
                    urlGardee = null;
                }
            }
            fermerSansBruit(aFermer);
        }, INACTIVITE_MAX_MS, TimeUnit.MILLISECONDS);
    }

    private static void annulerFermetureProgrammee() {
        if (fermetureProgrammee != null) {
            // cancel(false) does not interrupt a task that is already running; the identity check
            // inside the task covers that case.
            fermetureProgrammee.cancel(false);
            fermetureProgrammee = null;
        }
    }

    private static boolean estOuverte(Connection connection) {
        try {
            // Any exception from isClosed counts as closed.
            return !connection.isClosed();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called only under VERROU in this class, which guards its lazily set static fields.
     */
    private static boolean remiseAZeroDisponible() {
        if (!remiseAZeroCherchee) {
            remiseAZeroCherchee = true;
            try {
                Class<?> classeConnexion =
                        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                Method methode = classeConnexion.getDeclaredMethod("resetPooledConnection");
                // Needed because the driver method is not public.
                methode.setAccessible(true);
                remiseAZero = methode;
            } catch (Throwable e) {
                // Methode non publique du driver introuvable : aucune connexion ne sera gardee.
                Log.e(TAG, "Remise a zero de session indisponible, aucune connexion ne sera "
                        + "gardee : " + e);
            }
        }
        return remiseAZero != null;
    }

    private static boolean remettreAZero(Connection connection) {
        if (!remiseAZeroDisponible()) {
            return false;
        }
        try {
            // Any failure, including a connection that is not that driver's class, returns false,
            // and the caller then discards the connection.
            remiseAZero.invoke(connection);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Remise a zero de session en echec : " + e);
            return false;
        }
    }

    /**
     * A null argument is ignored, so callers can pass a slot that may be empty, and close errors
     * are swallowed.
     */
    private static void fermerSansBruit(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Throwable ignoree) {
            // Erreur de fermeture ignoree.
        }
    }
}
