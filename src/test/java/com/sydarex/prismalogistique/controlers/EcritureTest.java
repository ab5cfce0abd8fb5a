/*
 * Tests writes made from a module screen that the menu opens. The form's "enregistrer" action runs
 * an insert of the typed code that also returns the row count as "total", then copies that total
 * into the lblTotal label. Tests switch the stored connection string between the database's port
 * and an unreachable one to make the screen wait, retry or give up. They read the waiting
 * operation ids from the "pda_pending_sql_operations" preferences. The photo test drives the
 * camera intent and the screen's photo list instead.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SQLRequete;
import com.sydarex.prismalogistique.others.SqlExecutionContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

/** The user's writes on the module screen: run once, wait for the network, cancel; and photos. */
@RunWith(RobolectricTestRunner.class)
public class EcritureTest {

    private static final String BASE = "prisma_ecriture";
    /**
     * {edtCode} is replaced by the field's text. For "A1", the query inserts 'A1' and then returns
     * total = 1 on an empty table.
     */
    private static final String ECRITURE = "INSERT INTO dbo.mouvement (code) VALUES ('{edtCode}'); SELECT count(*) AS total FROM dbo.mouvement";
    /**
     * Buttons are found by the tag "action_" plus their action name, so renaming an action breaks
     * enregistrer() and the photo test.
     */
    private static final String FORMULAIRE = "<formulaire>"
            + "<EditText nom='edtCode'/>"
            + "<Label nom='lblTotal'/>"
            + "<Bouton nom='btnEnregistrer' texte='Enregistrer' action='enregistrer'/>"
            + "<Bouton nom='btnPhoto' texte='Photo' action='photo'/>"
            + "<action nom='enregistrer'>"
            + "<requete ecriture='1' typeOperation='INSERT' idCommande='edtCode' destination='variables' titre='Réception'>" + ECRITURE + "</requete>"
            + "<actualisation source='label' nomSource='lblTotal' valeur='total' valeurIsParametre='1'/>"
            + "</action>"
            + "<action nom='photo'><photo liste='photos'/></action>"
            + "</formulaire>";

    private DynamicActivity module;

    @Before
    public void module() {
        BaseDeDonnees.creer(BASE);
        // The primary key makes a second 'A1' fail with a duplicate-key error. The refusal test
        // relies on that, and a replayed write would hit it too.
        BaseDeDonnees.executer(BASE, "CREATE TABLE dbo.mouvement (code text PRIMARY KEY)");
        // The module is opened through a menu row for profile 3, signed in as user 5, so the write
        // context below uses "Module", "MOD" and "5".
        module = Outils.ouvrirModule(BASE, FORMULAIRE);
        ((EditText) DynamicActivity.view_content.findViewWithTag("edtCode")).setText("A1");
    }

    @Test
    public void uneEcritureDontLaReponseSEstPerdueEstRejoueeSansDoublon() throws Exception {
        baseInjoignable();
        enregistrer();
        // The screen keeps waiting for the network instead of failing, with the operation id
        // stored as pending.
        Outils.attendre(() -> statut().startsWith("En attente du réseau"));
        // The first attempt did reach the server, which wrote the row; its answer was lost.
        String operation = operationEnAttente();
        // The same write is run directly under the pending operation id, as if the server had
        // received it. The context's values match the form: typeOperation INSERT and the code A1
        // as idCommande.
        try (Connection connexion = GestionBDD.connectSqlServerUseURL(RuntimeEnvironment.getApplication())) {
            SQLRequete.requeteSqlForDatabase(connexion, ECRITURE.replace("{edtCode}", "A1"),
                    new SqlExecutionContext(operation, "Module", "MOD", "INSERT", "5", "A1")).close();
        }

        baseJoignable();
        // Once reachable, the screen's retry ends with total 1 and no duplicate-key error. The row
        // written at 437 is not inserted again.
        Outils.attendre(() -> total().equals("1"));
        assertEquals("1", BaseDeDonnees.valeur(BASE, "SELECT count(*) FROM dbo.mouvement"));
        assertTrue(operationsEnAttente().getAll().isEmpty());
    }

    @Test
    public void sansReseauLEcritureAttendPuisAboutitUneSeuleFois() {
        baseInjoignable();
        enregistrer();
        Outils.attendre(() -> statut().startsWith("En attente du réseau"));
        // The progress dialog's title is the request's titre attribute.
        assertEquals("Réception", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.action_progress_title)).getText().toString());
        String operation = operationEnAttente();

        baseJoignable();
        // The connectivity broadcast triggers the retry without waiting for the screen's own
        // timer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Outils.attendre(() -> total().equals("1"));
        // The idempotence table holds one row, with the pending operation's id, marked TERMINEE.
        assertEquals(operation, BaseDeDonnees.valeur(BASE, "SELECT operationId FROM dbo.PDA_OPERATION_IDEMPOTENCE WHERE statut = 'TERMINEE'"));
        assertEquals("1", BaseDeDonnees.valeur(BASE, "SELECT count(*) FROM dbo.PDA_OPERATION_IDEMPOTENCE"));
        assertTrue(operationsEnAttente().getAll().isEmpty());
    }

    @Test
    public void uneEcritureRefuseeParLaBaseArreteLActionEtOublieSonOperation() {
        // 'A1' already exists, so the first attempt reaches the database and is refused at once.
        BaseDeDonnees.executer(BASE, "INSERT INTO dbo.mouvement VALUES ('A1')");

        enregistrer();

        assertTrue(Outils.attendreMessage(null).startsWith("duplicate key value violates unique constraint"));
        // The label stays empty because the refresh step after the request never runs.
        assertEquals("", total());
        assertTrue(operationsEnAttente().getAll().isEmpty());
    }

    @Test
    public void annulerUneEcritureEnAttenteArreteLAction() {
        baseInjoignable();
        enregistrer();
        Outils.attendre(() -> statut().startsWith("En attente du réseau"));
        Dialog progression = ShadowDialog.getLatestDialog();
        View annuler = progression.findViewById(R.id.action_progress_cancel);
        // The cancel button is hidden at first. It shows only after the main looper's clock moves
        // 120 s further on.
        assertEquals(View.GONE, annuler.getVisibility());

        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, annuler.getVisibility());
        // An attempt still under way at the end of those 120 s ends first, so the write is waiting when cancelled.
        Outils.terminerTachesDeFond();
        annuler.performClick();

        assertEquals("Action annulée.", statut());
        assertTrue(operationsEnAttente().getAll().isEmpty());
        baseJoignable();
        // Another 60 s with the database reachable proves the cancelled write is not retried: no
        // row, and the label stays empty.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Outils.terminerTachesDeFond();
        assertEquals("0", BaseDeDonnees.valeur(BASE, "SELECT count(*) FROM dbo.mouvement"));
        assertEquals("", total());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unePhotoPriseRejointSaListeEtSeSupprime() throws Exception {
        DynamicActivity.view_content.findViewWithTag("action_photo").performClick();

        Intent camera = shadowOf(module).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri sortie = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written where the screen expects it: the "photos" folder of the files
        // directory, under the output URI's last path segment.
        File fichier = new File(new File(module.getFilesDir(), "photos"), sortie.getLastPathSegment());
        try (FileOutputStream image = new FileOutputStream(fichier)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
        }
        // Only after the OK result is received does the screen add the file to the "photos" list,
        // named by the form's liste attribute.
        shadowOf(module).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Outils.attendre(() -> true);

        assertEquals(1, DynamicActivity.listHashMap.get("photos").size());
        // The photos taken are listed in the latest dialog. Its rows appear only after a layout
        // pass, hence the wait below.
        RecyclerView photos = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_photos_prises);
        Outils.attendre(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.bouton_supprimer_photo).performClick();
        assertTrue(DynamicActivity.listHashMap.get("photos").isEmpty());
    }

    private static void enregistrer() {
        DynamicActivity.view_content.findViewWithTag("action_enregistrer").performClick();
    }

    private static String total() {
        return ((TextView) DynamicActivity.view_content.findViewWithTag("lblTotal")).getText().toString();
    }

    private static String statut() {
        TextView statut = ShadowDialog.getLatestDialog().findViewById(R.id.action_progress_status);
        // An empty string is returned when the latest dialog has no status view, so startsWith
        // checks keep waiting.
        return statut == null ? "" : statut.getText().toString();
    }

    private static void baseInjoignable() {
        // The precondition is that the connection string contains ":5432". Otherwise replace
        // changes nothing and the base stays reachable.
        Outils.stockage().edit().putString("CHAINE_DE_CONNEXION", BaseDeDonnees.chaine(BASE).replace(":5432", ":5999")).commit();
    }

    private static void baseJoignable() {
        Outils.stockage().edit().putString("CHAINE_DE_CONNEXION", BaseDeDonnees.chaine(BASE)).commit();
    }

    private static SharedPreferences operationsEnAttente() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pda_pending_sql_operations", Context.MODE_PRIVATE);
    }

    /** The operation id that the screen keeps for its write while it waits. */
    private static String operationEnAttente() {
        // Exactly one pending write is expected. Its stored value is the operation id.
        assertEquals(1, operationsEnAttente().getAll().size());
        return (String) operationsEnAttente().getAll().values().iterator().next();
    }
}
