/*
 * Checks a key against the vendor's version service and, when a newer APK is listed, offers it in
 * a dialog, downloads it to the cache while hashing it, and hands it to the platform package
 * installer. verifier runs the check on one background executor and delivers a Consigne, or null,
 * on the main thread. proposer shows the offer; telecharger and telechargerEtControler download
 * and verify the file; installer commits a session whose outcome reaches ResultatInstallation.
 * Static fields shared by these steps remember postponed versions, the open dialog, whether an
 * install is running, and the offer waiting for the install permission. A mandatory offer comes
 * back after refusal, failure or cancellation.
 */
package com.sydarex.prismalogistique.others;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sydarex.prismalogistique.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MiseAJourApp {

    private static final String TAG = "MISE_A_JOUR_APP";
    private static final String ACTION_RESULTAT_INSTALLATION = "com.sydarex.prismalogistique.RESULTAT_INSTALLATION";

    private static final int DELAI_CONNEXION_MS = 5_000;
    private static final int DELAI_LECTURE_VERSION_MS = 10_000;
    private static final int DELAI_LECTURE_APK_MS = 30_000;

    private static final String DOSSIER_CACHE = "mise_a_jour";

    /**
     * A single thread, so a check and a download never overlap: each task waits for the previous
     * one to finish.
     */
    private static final ExecutorService EXECUTEUR = Executors.newSingleThreadExecutor();
    /**
     * Every dialog change and every callback is posted through this handler, because the work
     * itself runs on the executor thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // Versions écartées par « Plus tard » pendant cette session.
    private static final Set<String> REPORTEES = new HashSet<>();

    /**
     * The last proposal dialog shown. The dismiss listener clears it, so a second proposer call
     * while it is visible does nothing.
     */
    private static AlertDialog fenetreOuverte = null;

    // Sans cela, deux pressions sur « Installer » lanceraient deux installations
    // et deux fenêtres de progression.
    private static volatile boolean installationEnCours = false;

    // La consigne en cours d'installation et son activité, gardées pour
    // reproposer une mise à jour obligatoire si l'installation échoue.
    private static Consigne consigneConfiee = null;
    /**
     * Held weakly so a pending install does not keep a closed activity alive. get() may therefore
     * return null when the result arrives.
     */
    private static WeakReference<Activity> activiteConfiee = new WeakReference<>(null);

    // Offerte à une machine où l'installation de paquets n'est pas encore permise,
    // gardée pour reprendre le téléchargement au retour des réglages.
    private static Consigne enAttenteAutorisation = null;

    /**
     * Ce que dit le serveur : l'APK livré, et si la mise à jour est obligatoire.
     */
    public static final class Consigne {
        public final Apk apk;

        /** Version actuellement installée, telle qu'affichée dans la fenêtre. */
        public final String versionInstallee;

        /** Version installée inférieure à {@code versionMin}. */
        public final boolean obligatoire;

        Consigne(Apk pApk, boolean pObligatoire, String pVersionInstallee) {
            apk = pApk;
            obligatoire = pObligatoire;
            versionInstallee = pVersionInstallee;
        }
    }

    /**
     * L'APK tel que le catalogue le décrit.
     */
    public static final class Apk {

        /** Nom de version affiché. */
        public final String version;

        /** Code de version de l'APK. */
        public final long versionCode;

        /**
         * Download address, kept only if adresseApkAutorisee accepted it in lireConsigne.
         */
        public final String url;

        /** Empreinte hexadécimale attendue (64 caractères). */
        public final String sha256;

        Apk(String pVersion, long pVersionCode, String pUrl, String pSha256) {
            version = pVersion;
            versionCode = pVersionCode;
            url = pUrl;
            sha256 = pSha256;
        }
    }

    /**
     * Receives the result of verifier on the main thread; the argument is null whenever no offer
     * applies.
     */
    public interface Rappel {
        void surConsigne(Consigne consigne);
    }

    private MiseAJourApp() {
        // Classe utilitaire.
    }

    /* =========================================================================
     * Point d'entrée
     * ========================================================================= */

    /**
     * Interroge le serveur et rend le résultat sur le thread principal. {@code null}
     * dans tous les autres cas : pas de clé, app déjà à jour, quelque chose a mal
     * tourné.
     *
     * @param context Contexte applicatif ou d'activité.
     * @param auth Clé transmise au serveur ; vide, aucune vérification.
     * @param rappel Consigne reçue, sur le thread principal.
     */
    public static void verifier(final Context context, final String auth, final Rappel rappel) {

        // The application context is used so the queued task does not hold the activity.
        Context contexteApp = context.getApplicationContext();

        EXECUTEUR.execute(() -> {

            Consigne consigne;
            try {
                // Each check first empties the download folder, which removes any APK left behind
                // by an earlier download or install.
                nettoyerCache(contexteApp);
                consigne = lireConsigne(contexteApp, auth);
            } catch (Exception pEx) {
                // Only the exception class is logged. Any failure, whether network, JSON or
                // package lookup, ends as a null result.
                Log.w(TAG, "Vérification de version impossible : " + pEx.getClass().getSimpleName());
                consigne = null;
            }
            final Consigne fConsigne = consigne;

            // The callback is always called, including with null, so the caller always gets an
            // answer.
            UI.post(() -> rappel.surConsigne(fConsigne));
        });
    }

    /**
     * Appelle l'action {@code versionPDA} et extrait l'APK du retour.
     * <p>
     * Rend {@code null} si le mode n'est pas « app », si l'APK est incomplet ou
     * son adresse refusée, ou si la version installée est déjà à jour.
     */
    private static Consigne lireConsigne(Context context, String auth) throws Exception {

        // A null or blank key returns null without any network call.
        if ((auth == null) || auth.trim().isEmpty())
            return null;

        // The key is trimmed and URL-encoded before being added as the last query parameter.
        String adresse = "https://www.editeur-logiciel.example/Logiciel/index.php?action=versionPDA&cle="
                + URLEncoder.encode(auth.trim(), "UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(adresse).openConnection();
        conn.setConnectTimeout(DELAI_CONNEXION_MS);
        conn.setReadTimeout(DELAI_LECTURE_VERSION_MS);
        conn.setUseCaches(false);

        StringBuilder corps = new StringBuilder();
        try {
            // Any status other than 200 returns null; the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (BufferedReader entree = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String ligne;
                // Reading stops once 8192 characters are gathered. Lines are joined without their
                // line breaks, which JSON parsing does not need.
                while (((ligne = entree.readLine()) != null) && (corps.length() < 8192)) {
                    corps.append(ligne);
                }
            }
        } finally {
            conn.disconnect();
        }

        // A body that is not valid JSON throws here, and verifier turns that into null.
        JSONObject reponse = new JSONObject(corps.toString());
        // A missing mode gives null, which does not equal "app", so no offer is made.
        if (!"app".equals(reponse.optString("mode", null)))
            return null;

        JSONObject jsonApk = reponse.optJSONObject("apk");
        if (jsonApk == null)
            return null;

        // Missing fields fall back to defaults that fail the checks below. The hash is lowercased,
        // so an uppercase hash from the server is still accepted.
        Apk apk = new Apk(jsonApk.optString("version", "")
                , jsonApk.optLong("versionCode", 0)
                , jsonApk.optString("url", "")
                , jsonApk.optString("sha256", "").toLowerCase(Locale.ROOT));

        // For example, versionCode 0, a 63-character hash or an address on another host rejects
        // the whole offer.
        if ((apk.versionCode <= 0) || !apk.sha256.matches("[0-9a-f]{64}")
                || !adresseApkAutorisee(apk.url)) {
            Log.w(TAG, "Consigne de version ignorée : APK incomplet ou adresse refusée.");
            return null;
        }

        PackageInfo installe = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long codeInstalle;

        // getLongVersionCode exists only from API 28; older systems read the int field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            codeInstalle = installe.getLongVersionCode();
        } else {
            codeInstalle = installe.versionCode;
        }

        // An installed code equal to or above the listed one, for example 42 against 42, means no
        // offer.
        if (codeInstalle >= apk.versionCode)
            return null;

        boolean obligatoire = false;
        // An absent or JSON-null versionMin leaves the update optional. The minimum is compared
        // with the installed versionName, not with the version code.
        if (!reponse.isNull("versionMin"))
        {
            String versionMin = reponse.optString("versionMin", null);
            // For example, installed "2.3.9" against minimum "2.4" compares 3 with 4, gives -1,
            // and makes the update mandatory.
            if ((versionMin != null) && (comparerVersions(installe.versionName, versionMin) < 0))
            {
                obligatoire = true;
            }
        }

        return new Consigne(apk, obligatoire, installe.versionName);
    }

    /**
     * Accepte une adresse https sur le domaine de l'éditeur, ou une adresse de
     * même protocole, hôte et port que le serveur de version.
     */
    static boolean adresseApkAutorisee(String pUrl)
    {
        try 
        {
            // A malformed or empty address throws; the empty catch then leads to false.
            URL url = new URL(pUrl);
            String hote = url.getHost().toLowerCase(Locale.ROOT);

            // First rule: https, and a host equal to the vendor domain or ending in "." followed
            // by it. The leading dot stops a host that merely ends with the same letters from
            // matching.
            if ("https".equals(url.getProtocol())
                && (hote.equals("editeur-logiciel.example") || hote.endsWith(".editeur-logiciel.example"))) 
            {
                return true;
            }

            // Second rule: same protocol, host and port as the version service. getPort is -1 when
            // no port is written, so an address with an explicit :443 fails this test.
            URL serveur = new URL("https://www.editeur-logiciel.example/Logiciel/index.php?action=versionPDA&cle=");
            return url.getProtocol().equals(serveur.getProtocol())
                    && hote.equals(serveur.getHost().toLowerCase(Locale.ROOT))
                    && (url.getPort() == serveur.getPort());
        } catch (Exception pEx) {
        }
        return false;
    }

    /** Compare deux {@code versionName} segment par segment : 1.0.10 l'emporte sur 1.0.9. */
    static int comparerVersions(String a, String b) {

        // Null counts as an empty string. The split is on a literal dot, and an empty segment
        // reads as 0.
        String[] segA = (a == null ? "" : a).split("[.]");
        String[] segB = (b == null ? "" : b).split("[.]");

        // The shorter version is padded with zeros, so "1.2" and "1.2.0" compare equal.
        for (int i = 0; i < Math.max(segA.length, segB.length); i++) {
            int va = (i < segA.length) ? entierDebut(segA[i]) : 0;
            int vb = (i < segB.length) ? entierDebut(segB[i]) : 0;
            if (va != vb)
                return Integer.compare(va, vb);
        }
        return 0;
    }

    /** Les chiffres de tête : « 1 » dans « 1-rc2 ». 0 si le segment n'en a pas. */
    private static int entierDebut(String segment) {

        int resultat = 0;
        // Reading stops at the first non-digit, or once the value reaches 100000, which keeps the
        // int from overflowing: "1234567" gives 123456.
        for (int i = 0; (i < segment.length()) && Character.isDigit(segment.charAt(i)) && (resultat < 100_000); i++) {
            resultat = resultat * 10 + (segment.charAt(i) - '0');
        }
        return resultat;
    }

    /* =========================================================================
     * Proposition et bouton Refuser
     * ========================================================================= */

    /**
     * Vrai tant que cette version n'a pas été écartée par « Plus tard »
     * — et toujours quand la mise à jour est obligatoire.
     */
    public static boolean aProposer(Consigne consigne) {
        // Postponement is keyed by version name and kept only in memory, so it lasts until the
        // process ends. A mandatory offer ignores it.
        return (consigne != null) && (consigne.obligatoire || !REPORTEES.contains(consigne.apk.version));
    }

    /**
     * Affiche la proposition si elle se justifie encore et si aucune fenêtre de
     * proposition n'est déjà ouverte. Sans activité, sans mise à jour ou si elle a
     * déjà été reportée cette session : ne fait rien.
     *
     * @param activity Activité au premier plan.
     * @param consigne Consigne renvoyée par {@link #verifier}.
     */
    public static void proposer(Activity activity, Consigne consigne) {

        // A null consigne fails aProposer, so this one test also covers the no-update case.
        if ((activity == null) || activity.isFinishing() || !aProposer(consigne))
            return;

        // Only one proposal dialog at a time; a second call while it is visible is dropped.
        if ((fenetreOuverte != null) && fenetreOuverte.isShowing())
            return;

        // Not cancelable, so back or an outside touch cannot close it without a choice. The
        // dismiss listener frees fenetreOuverte for the next offer.
        AlertDialog.Builder constructeur = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setOnDismissListener(dialog -> fenetreOuverte = null)
                .setPositiveButton(R.string.maj_bouton_installer, (dialog, which) -> telecharger(activity, consigne));

        if (consigne.obligatoire) {
            // Pas de bouton pour reporter une mise à jour obligatoire.
            constructeur.setTitle(R.string.maj_titre_obligatoire)
                    .setMessage(activity.getString(R.string.maj_message_obligatoire, consigne.versionInstallee, consigne.apk.version));
        } else {
            // Only the optional offer gets "Later", which adds the version to REPORTEES so
            // aProposer rejects it for the rest of the session.
            constructeur.setTitle(R.string.maj_titre_disponible)
                    .setMessage(activity.getString(R.string.maj_message_disponible, consigne.apk.version, consigne.versionInstallee))
                    .setNegativeButton(R.string.maj_bouton_plus_tard, (dialog, which) -> REPORTEES.add(consigne.apk.version));
        }

        fenetreOuverte = constructeur.show();
    }

    /** Revient des réglages d'autorisation et reprend le téléchargement offert. */
    public static void reprendreApresAutorisation(Activity activity) {

        // The offer is read into a local and cleared before use, so a second return from the
        // settings screen does not start it twice.
        Consigne attente = enAttenteAutorisation;
        if ((attente == null) || (activity == null))
            return;

        enAttenteAutorisation = null;

        // The permission is checked again, because the user may have left the settings screen
        // without granting it.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            telecharger(activity, attente);
        } else {
            // Autorisation toujours refusée : on repropose la mise à jour.
            proposer(activity, attente);
        }
    }

    /**
     * Affiche la progression pendant le téléchargement, contrôle l'empreinte et
     * remet l'APK au paquet installeur.
     *
     * @param activity Activité au premier plan, conservée pour la boîte de résultat.
     * @param consigne Consigne dont l'APK est à récupérer.
     */
    private static void telecharger(Activity activity, Consigne consigne) {

        // Sans l'autorisation d'installer des paquets, on propose d'abord
        // d'ouvrir les réglages.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {

            // The offer is stored before opening the settings screen, so
            // reprendreApresAutorisation can resume it afterwards.
            DialogInterface.OnClickListener regler = (d, which) -> {
                enAttenteAutorisation = consigne;

                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                        , Uri.parse("package:" + activity.getPackageName())));
            };

            // Obligatoire : « Plus tard » repropose la mise à jour.
            DialogInterface.OnClickListener plusTard = consigne.obligatoire
                    ? (d, which) -> proposer(activity, consigne)
                    : (d, which) -> REPORTEES.add(consigne.apk.version);

            // Not cancelable: the user must choose between the settings screen and "Later".
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.maj_titre_autorisation)
                    .setMessage(R.string.maj_message_autorisation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.maj_bouton_reglages, regler)
                    .setNegativeButton(R.string.maj_bouton_plus_tard, plusTard)
                    .show();
            return;
        }

        // Density rounded to whole pixels; at density 2.625 this gives 3, so the 24 dp side
        // padding becomes 72 px.
        int dp = Math.round(activity.getResources().getDisplayMetrics().density);

        LinearLayout corps = new LinearLayout(activity);
        corps.setOrientation(LinearLayout.VERTICAL);
        corps.setPadding(24 * dp, 16 * dp, 24 * dp, 8 * dp);
        
        // Indéterminée jusqu'au premier pourcentage : le serveur peut ne pas
        // annoncer la taille.
        ProgressBar barre = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 100 matches the percentages sent by telechargerEtControler.
        barre.setMax(100);
        barre.setIndeterminate(true);

        TextView pourcent = new TextView(activity);
        pourcent.setGravity(Gravity.END);
        pourcent.setPadding(0, 8 * dp, 0, 0);

        corps.addView(barre);
        corps.addView(pourcent);

        // An install already in progress makes this call return silently; the views built above
        // are simply discarded.
        if (installationEnCours)
            return;
        installationEnCours = true;

        // Kept for ResultatInstallation, which has no other way to reach the offer or the
        // activity.
        consigneConfiee = consigne;
        activiteConfiee = new WeakReference<>(activity);

        // A one-element array lets the Cancel button set the flag that the download loop reads on
        // the executor thread.
        boolean[] annule = {false};

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.maj_titre_telechargement, consigne.apk.version))
                .setView(corps)
                .setCancelable(false)
                .setNegativeButton(R.string.maj_bouton_annuler, (d, which) -> annule[0] = true)
                .show();

        Context contexteApp = activity.getApplicationContext();
        // Queued on the same single thread as the checks, so it starts only after any check in
        // progress ends.
        EXECUTEUR.execute(() -> {

            File fichier = null;
            String erreur = null;
            boolean confiee = false;

            try {
                // The percentage is computed on the worker thread, and each UI change is posted to
                // the main thread. The first value switches the bar out of indeterminate mode.
                fichier = telechargerEtControler(contexteApp, consigne.apk, annule, pct -> UI.post(() -> {
                    barre.setIndeterminate(false);
                    barre.setProgress(pct);
                    pourcent.setText(pct + " %");
                }));

                // Sinon annulation : rien à installer.
                if (fichier != null) {
                    // installer only commits the session. confiee becomes true only once commit
                    // has returned, so any earlier failure resets installationEnCours below.
                    installer(contexteApp, fichier);
                    confiee = true;
                }
            } catch (EmpreinteIncorrecte pEx) {
                // A hash mismatch gets its own message; every other failure gets the generic
                // download error.
                erreur = contexteApp.getString(R.string.maj_erreur_empreinte);
            } catch (Exception pEx) {
                // Le détail part en journal, pas à l'écran.
                Log.w(TAG, "Mise à jour impossible : " + pEx.getClass().getSimpleName()
                        + " " + pEx.getMessage());
                erreur = contexteApp.getString(R.string.maj_erreur_telechargement);
            } finally {
                // Une installation confiée au système reste en cours jusqu'à son
                // résultat, reçu par ResultatInstallation.
                if (!confiee) {
                    // Reset on cancellation and on failure. After a successful commit, the
                    // receiver resets it when the result arrives.
                    installationEnCours = false;
                }
                // The file is deleted in every case; once committed, the session holds its own
                // copy of the bytes.
                if (fichier != null) {
                    //noinspection ResultOfMethodCallIgnored
                    fichier.delete();
                }

                final String fErreur = erreur;
                UI.post(() -> {

                    // The Cancel button may already have closed the dialog.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A finishing activity gets no result dialog and no new offer.
                    if (activity.isFinishing())
                        return;

                    if (fErreur != null) 
                    {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.maj_titre_echec)
                                .setMessage(fErreur)
                                .setCancelable(false)
                                .setPositiveButton("OK", (d, which) -> {
                                    // After a failure, a mandatory update is offered again once OK
                                    // is pressed.
                                    if (consigne.obligatoire) {
                                        proposer(activity, consigne);
                                    }
                                })
                                .show();
                    } else if (annule[0] && consigne.obligatoire) {
                        // A cancelled mandatory update is offered again; a cancelled optional one
                        // ends silently.
                        proposer(activity, consigne);
                    }
                });
            }
        });
    }

    /* =========================================================================
     * Téléchargement et contrôle
     * ========================================================================= */

    /** Progression en pourcentages, remontée par {@link #telechargerEtControler}. */
    private interface Avancement {
        /**
         * Called only when the whole percentage changes, with values from 0 to 100.
         */
        void surPourcent(int pct);
    }

    /**
     * Lève cette exception quand l'APK téléchargé ne correspond pas au catalogue.
     */
    private static final class EmpreinteIncorrecte extends Exception {
    }

    /**
     * Télécharge l'APK en cache et en calcule l'empreinte au fil de la lecture,
     * sans le relire ensuite. Rend le fichier si tout est en ordre, {@code null}
     * si l'annulation l'a emporté.
     */
    private static File telechargerEtControler(Context context, Apk apk, boolean[] annule, Avancement avancement)
            throws Exception {

        // If the folder is missing and cannot be created, an exception is thrown, which shows the
        // download error.
        File dossier = new File(context.getCacheDir(), DOSSIER_CACHE);
        if (!dossier.isDirectory() && !dossier.mkdirs()) {
            throw new IllegalStateException("cache");
        }

        // Un fichier par code de version.
        File fichier = new File(dossier, "PDA_" + apk.versionCode + ".apk");

        // The address was already accepted by adresseApkAutorisee when the offer was read.
        HttpURLConnection conn = (HttpURLConnection) new URL(apk.url).openConnection();
        conn.setConnectTimeout(DELAI_CONNEXION_MS);
        conn.setReadTimeout(DELAI_LECTURE_APK_MS);
        // Une redirection n'est pas suivie : l'autorisation couvre l'adresse
        // contrôlée, pas celle vers laquelle elle renverrait.
        conn.setInstanceFollowRedirects(false);

        // The hash is updated with each buffer as it is written, so the file is never read a
        // second time.
        MessageDigest empreinte = MessageDigest.getInstance("SHA-256");

        try {
            // Because redirects are not followed, a 3xx reply also fails here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }

            // getContentLength gives -1 when the size is unknown. Progress is then never reported,
            // and the bar stays indeterminate.
            long total = conn.getContentLength();
            long recu = 0;
            int pct = -1;

            try (InputStream entree = conn.getInputStream();
                 OutputStream sortie = new FileOutputStream(fichier)) {

                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = entree.read(tampon)) != -1) {
                    // Cancellation is checked after each read and before writing, so at most one
                    // more buffer is fetched after the button is pressed.
                    if (annule[0]) {
                        // Annulé : le fichier partiel est effacé.
                        //noinspection ResultOfMethodCallIgnored
                        fichier.delete();
                        return null;
                    }
                    sortie.write(tampon, 0, lu);
                    empreinte.update(tampon, 0, lu);
                    recu += lu;

                    if (total > 0) {
                        // The arithmetic is done in long so recu * 100 cannot overflow. For
                        // example, 65536 bytes of 200000 gives 6553600 / 200000 = 32 %.
                        int courant = (int) (recu * 100 / total);
                        if (courant != pct) {
                            pct = courant;
                            avancement.surPourcent(pct);
                        }
                    }
                }
            }
        } finally {
            conn.disconnect();
        }

        // Covers a cancellation set after the last read, when the loop has ended normally.
        if (annule[0]) {
            //noinspection ResultOfMethodCallIgnored
            fichier.delete();
            return null;
        }

        StringBuilder trouve = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all, in the same form as the
        // lowercased catalog hash.
        for (byte octet : empreinte.digest()) {
            trouve.append(String.format(Locale.ROOT, "%02x", octet));
        }

        // On a mismatch the file is deleted before throwing, so no unverified APK stays in the
        // cache.
        if (!trouve.toString().equals(apk.sha256)) {
            //noinspection ResultOfMethodCallIgnored
            fichier.delete();
            Log.w(TAG, "APK refusé : empreinte SHA-256 différente du catalogue.");
            throw new EmpreinteIncorrecte();
        }

        return fichier;
    }

    /* =========================================================================
     * Installation par le paquet installeur
     * ========================================================================= */

    /**
     * Copie l'APK dans une session du paquet installeur et la valide. Le résultat
     * arrive par {@link ResultatInstallation}.
     */
    private static void installer(Context context, File fichier) throws Exception {

        PackageInstaller installeur = context.getPackageManager().getPackageInstaller();

        // MODE_FULL_INSTALL replaces the whole installed package with the APK written below.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // La session ne peut installer que le paquet de l'app.
        params.setAppPackageName(context.getPackageName());
        // The no-confirmation request exists only from API 31. The system may still ask the user,
        // which ResultatInstallation handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Demande, si le système le permet, une mise à jour sans confirmation.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        // The session id is also the PendingIntent request code below, so each session gets its
        // own PendingIntent.
        int idSession = installeur.createSession(params);
        PackageInstaller.Session session = installeur.openSession(idSession);

        try {
            // The write declares the file's exact length, matching the bytes copied from it.
            try (InputStream entree = new FileInputStream(fichier);
                 OutputStream flux = session.openWrite("PrismaLogistique.apk", 0, fichier.length())) {

                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = entree.read(tampon)) != -1) {
                    flux.write(tampon, 0, lu);
                }
                // fsync makes sure the written bytes are stored before the stream closes and the
                // session is committed.
                session.fsync(flux);
            }

            // From API 31 the PendingIntent must be mutable so the installer can add the status
            // extras that ResultatInstallation reads.
            PendingIntent retour = PendingIntent.getBroadcast(context, idSession
                    , new Intent(context, ResultatInstallation.class).setAction(ACTION_RESULTAT_INSTALLATION)
                    , PendingIntent.FLAG_UPDATE_CURRENT
                            | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0));

            // commit returns at once; the outcome arrives later as a broadcast to
            // ResultatInstallation.
            session.commit(retour.getIntentSender());
        } catch (Exception e) {
            // Nothing was committed: the staged session and its bytes are dropped.
            session.abandon();
            throw e;
        } finally {
            // close releases only this handle; the committed session goes on without it.
            session.close();
        }
    }

    /* =========================================================================
     * Cache et blocage
     * ========================================================================= */

    /**
     * Vide le dossier d'APK téléchargés.
     */
    private static void nettoyerCache(Context context) {

        // listFiles returns null when the folder does not exist yet, for example before the first
        // download.
        File[] restes = new File(context.getCacheDir(), DOSSIER_CACHE).listFiles();
        if (restes == null)
            return;
        for (File reste : restes) {
            //noinspection ResultOfMethodCallIgnored
            reste.delete();
        }
    }

    /** Vrai quand la mise à jour est obligatoire. */
    public static boolean bloqueLaConnexion(Consigne consigne) {
        // True only for a non-null mandatory offer; it reads the same flag that removes the
        // "Later" button.
        return (consigne != null) && consigne.obligatoire;
    }

    /**
     * Réception du résultat de la session d'installation.
     */
    public static class ResultatInstallation extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing status extra counts as a failure and takes the default branch.
            int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

            switch (statut) {

                // The system needs the user's confirmation. The install is still running, so
                // installationEnCours stays set.
                case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                    // La boîte de confirmation est à lancer depuis la réception.
                    Intent confirmation = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmation != null) {
                        // The receiver's context is not an activity, so the new-task flag is
                        // needed to start the confirmation screen.
                        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmation);
                    }
                    break;
                }

                case PackageInstaller.STATUS_SUCCESS:
                    // The install has finished, so new installs are allowed again.
                    installationEnCours = false;
                    break;

                default:
                    // Échec : rien n'a été installé.
                    installationEnCours = false;

                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Log.w(TAG, "Installation non faite, statut " + statut
                            + " : " + message);
                    // STATUS_FAILURE_ABORTED, for example when the user declines the confirmation,
                    // gets the "cancelled" message; every other status gets the "refused" one.
                    boolean annule = statut == PackageInstaller.STATUS_FAILURE_ABORTED;

                    Toast.makeText(context, annule ? R.string.maj_installation_annulee : R.string.maj_installation_refusee
                            , Toast.LENGTH_LONG).show();

                    // Une version obligatoire est reproposée.
                    Activity activite = activiteConfiee.get();
                    // Both values were stored by telecharger; the activity is null if it has since
                    // been collected.
                    Consigne consigne = consigneConfiee;
                    if ((activite != null) && (consigne != null) && consigne.obligatoire) {
                        // Posted to the main thread because proposer builds a dialog.
                        UI.post(() -> proposer(activite, consigne));
                    }
                    break;
            }
        }
    }
}
