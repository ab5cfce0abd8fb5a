package com.sydarex.prismalogistique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.os.AsyncTask;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarex.prismalogistique.controlers.DynamicActivity;
import com.sydarex.prismalogistique.controlers.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: starting the app as a launcher does, and waiting for its background work. */
public final class Outils {

    private Outils() {
    }

    public static MainActivity lancer() {
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
    }

    /** What a granted licence leaves: the key, the store and the connection string of its database. */
    public static void licence(String base, String idMagasin, String nom) {
        String chaine = BaseDeDonnees.chaine(base);
        stockage().edit()
                .putString("KEY_LICENCE", "CLE-" + base)
                .putString("ID_MAGASIN", idMagasin)
                .putString("NOM_SOCIETE_HEADER", nom)
                .putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION", chaine)
                .putString("LISTE_CHAINE_DE_CONNEXION", "[{\"nom\":\"" + nom + "\",\"cle\":\"CLE-" + base
                        + "\",\"idMagasin\":\"" + idMagasin + "\",\"chaine\":\"" + chaine + "\"}]")
                .commit();
    }

    public static SharedPreferences stockage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    public static void attendre(BooleanSupplier condition) {
        long limite = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Condition jamais remplie");
            }
            // The main looper's clock moves on too, so that layout passes and delayed posts run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the background tasks queued so far (AsyncTask's serial queue) have run. */
    public static void terminerTachesDeFond() {
        boolean[] fini = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... rien) {
                return null;
            }

            @Override
            protected void onPostExecute(Void rien) {
                fini[0] = true;
            }
        }.execute();
        attendre(() -> fini[0]);
    }

    /** Waits for a message box other than the one given, and returns its message. */
    public static String attendreMessage(Dialog precedent) {
        attendre(() -> ShadowDialog.getLatestDialog() != precedent && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !messageDuDernierDialogue().isEmpty());
        return messageDuDernierDialogue();
    }

    /** Installs a package on the terminal, as a scanner brand's service is. */
    public static void installer(String paquet) {
        PackageInfo info = new PackageInfo();
        info.packageName = paquet;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = paquet;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The fragment that the main screen shows. */
    public static Fragment ecran(AppCompatActivity activite) {
        return activite.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    public static String snackbar(Activity activite) {
        TextView texte = activite.findViewById(com.google.android.material.R.id.snackbar_text);
        return texte == null ? null : texte.getText().toString();
    }

    public static String messageDuDernierDialogue() {
        Dialog dialogue = ShadowDialog.getLatestDialog();
        return ((TextView) dialogue.findViewById(android.R.id.message)).getText().toString();
    }

    /** The login screen, once the store's users are loaded. */
    public static MainActivity ecranDeConnexion() {
        MainActivity activite = Outils.lancer();
        Spinner spinner = activite.findViewById(R.id.spinner);
        attendre(() -> spinner.getCount() > 0 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return activite;
    }

    /** Picks the user at that place in the list, types the password and signs in. */
    public static MainActivity connecter(int position, String motDePasse) {
        MainActivity activite = ecranDeConnexion();
        ((Spinner) activite.findViewById(R.id.spinner)).setSelection(position);
        ((EditText) activite.findViewById(R.id.et_password)).setText(motDePasse);
        attendre(() -> true);
        activite.findViewById(R.id.btn_sign_in).performClick();
        return activite;
    }

    /** The labels of the tiles that a menu grid shows, once laid out. */
    public static List<String> tuiles(RecyclerView grille) {
        attendre(() -> grille.getAdapter() != null && grille.getAdapter().getItemCount() > 0
                && grille.getChildCount() == grille.getAdapter().getItemCount());
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < grille.getChildCount(); i++) {
            libelles.add(((TextView) grille.getChildAt(i).findViewById(R.id.text_menu)).getText().toString());
        }
        return libelles;
    }

    public static void toucherTuile(RecyclerView grille, String libelle) {
        grille.getChildAt(tuiles(grille).indexOf(libelle)).findViewById(R.id.carview_menu).performClick();
        attendre(() -> true);
    }

    /** The next activity of that class that the screen started, passing over the others. */
    public static Intent activiteLancee(Activity depuis, Class<?> classe) {
        ShadowLooper.idleMainLooper();
        Intent lancee;
        do {
            lancee = shadowOf(depuis).getNextStartedActivity();
        } while (lancee != null && (lancee.getComponent() == null || !lancee.getComponent().getClassName().equals(classe.getName())));
        if (lancee == null) {
            throw new AssertionError(classe.getSimpleName() + " n'a pas été lancée");
        }
        return lancee;
    }

    /** Opens a module, as a user does: its form is served by a menu tile of the database. */
    public static DynamicActivity ouvrirModule(String base, String formulaire) {
        BaseDeDonnees.executer(base, "DELETE FROM dbo.menu");
        BaseDeDonnees.executer(base, "INSERT INTO dbo.menu (id, idProfilPDA, libelle, idAction, xml) VALUES (1, 3, 'Module', 'MOD', ?)", formulaire);
        licence(base, "1", "Entrepôt Nord | PDA");
        stockage().edit().putString("ID_UTILISATEUR", "5").putString("ID_PROFIL_PDA", "3").putString("LANGUE", "FR").commit();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        toucherTuile(menu.findViewById(R.id.rv_menu), "Module");
        return Robolectric.buildActivity(DynamicActivity.class, activiteLancee(menu, DynamicActivity.class)).setup().get();
    }
}
