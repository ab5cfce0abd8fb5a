/*
 * Robolectric tests of DynamicActivity cover how it builds a screen from an XML form and runs the
 * form's named actions against the prisma_module database. FORMULAIRE declares one control of each
 * kind and an 'ouverture' action that fills the lookup, table and list from dbo.zone, dbo.ligne
 * and dbo.article. Its other actions chain queries, splits, calculations and label updates, and
 * some tests use shorter forms of their own. Tests read the built screen through static fields of
 * DynamicActivity (view_content, hashMap, adapter, recyclerView, tableLayout), so they see the
 * module opened last. ouvrir waits on the list before returning.
 */
package com.sydarex.prismalogistique.controlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydarex.prismalogistique.BaseDeDonnees;
import com.sydarex.prismalogistique.Outils;
import com.sydarex.prismalogistique.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The module screen (DynamicActivity): a form of the database, its controls, actions and queries. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private static final String BASE = "prisma_module";

    /**
     * Named controls are found by their nom. A button with an action is found as action_<action>,
     * so btnChercher is looked up as action_chercher. Query columns and control values become
     * entries of DynamicActivity.hashMap. With valeurIsParametre='1', an actualisation shows the
     * variable named by valeur.
     */
    private static final String FORMULAIRE = "<formulaire>"
            + "<Label nom='lblArticle' texte='' bordure='1' tailleVariable='0'/>"
            + "<ligne><EditText nom='edtCode' hint='Code' width='wrap_content' weight='1' action='chercher'/>"
            + "<Bouton nom='btnChercher' texte='Chercher' couleur='vert' width='wrap_content' action='chercher'/></ligne>"
            + "<ImageBouton nom='imgCalculer' image='valider' action='calculer'/>"
            + "<Bouton nom='btnSupprimer' texte='Supprimer la ligne' action='supprimerLigne'/>"
            + "<Bouton nom='btnEchec' texte='Échec' action='echec'/>"
            + "<DateTime nom='dateLivraison' texte='Date'/>"
            + "<CheckBox nom='chkUrgent' texte='Urgent'/>"
            + "<Lookup nom='lkpZone' action='zone'/>"
            + "<Tableau nom='tabLignes' action='ligne'/>"
            + "<RecyclerView nom='lstArticles' action='choisir'/>"
            + "<action nom='ouverture'>"
            + "<requete destination='lookup' nom='lkpZone' affichage='libelle' valeur='code'>SELECT code, libelle FROM dbo.zone ORDER BY code</requete>"
            + "<requete destination='tableau'>SELECT code, libelle, quantite FROM dbo.ligne ORDER BY code</requete>"
            + "<requete destination='recyclerview' affichage='libelle' valeur='code'>SELECT code, libelle FROM dbo.article ORDER BY code</requete>"
            + "</action>"
            + "<action nom='chercher'>"
            + "<requete destination='variables'>SELECT libelle, quantite FROM dbo.article WHERE code = '{edtCode}'</requete>"
            + "<actualisation source='label' nomSource='lblArticle' valeur='libelle' valeurIsParametre='1'/>"
            + "</action>"
            + "<action nom='calculer'>"
            + "<split valeurString='edtCode' separateur='variable' valeurSeparateur='*' nomResultat1='code' nomResultat2='nombre'/>"
            + "<calcul valeur1='nombre' valeur1IsParametre='1' valeur2='3' valeur2IsParametre='0' operateur='+' nomResultat='total'/>"
            + "<createString nomResultat='resume'><element text='code' recuperation='1'/><element text=' x '/><element text='total' recuperation='1'/></createString>"
            + "<actualisation source='label' nomSource='lblArticle' valeur='resume' valeurIsParametre='1'/>"
            + "</action>"
            + "<action nom='choisir'><actualisation source='label' nomSource='lblArticle' valeur='lstArticles' valeurIsParametre='1'/></action>"
            + "<action nom='zone'><actualisation source='label' nomSource='lblArticle' valeur='lkpZone' valeurIsParametre='1'/></action>"
            + "<action nom='ligne'>"
            + "<recuperation source='tableau'><valeur elementARecuperer='libelle' nomSave='libelleLigne'/><valeur elementARecuperer='quantite' nomSave='quantiteLigne'/></recuperation>"
            + "<actualisation source='label' nomSource='lblArticle' valeur='libelleLigne' valeurIsParametre='1'/>"
            + "</action>"
            + "<action nom='supprimerLigne'><clear source='tableau' valeurSource='IdSelectedTableLayout'/></action>"
            + "<action nom='echec'>"
            + "<requete destination='variables'>SELECT 1 / 0 AS division</requete>"
            + "<actualisation source='label' nomSource='lblArticle' valeur='jamais' valeurIsParametre='0'/>"
            + "</action>"
            + "</formulaire>";

    @Before
    public void donnees() {
        BaseDeDonnees.creer(BASE);
        // These are the rows every form reads. dbo.ligne ordered by code gives Palette bois,
        // Carton, Film, and dbo.article ordered by code gives A1, B2, C3.
        BaseDeDonnees.executer(BASE, "CREATE TABLE dbo.article (code text PRIMARY KEY, libelle text, quantite int);"
                + "INSERT INTO dbo.article VALUES ('A1', 'Vis M6', 40), ('B2', 'Écrou M6', 15), ('C3', 'Vis M8', 8);"
                + "CREATE TABLE dbo.zone (code text, libelle text); INSERT INTO dbo.zone VALUES ('Z1', 'Quai'), ('Z2', 'Réserve');"
                + "CREATE TABLE dbo.ligne (code text, libelle text, quantite int);"
                + "INSERT INTO dbo.ligne VALUES ('L1', 'Palette bois', 2), ('L2', 'Carton', 12), ('L3', 'Film', 1)");
    }

    @Test
    public void leFormulaireSOuvreAvecChaqueControle() throws Exception {
        DynamicActivity module = ouvrir(FORMULAIRE);

        assertEquals("Module", module.getTitle().toString());
        assertTrue(DynamicActivity.view_content.findViewWithTag("lblArticle") instanceof TextView);
        assertTrue(DynamicActivity.view_content.findViewWithTag("edtCode") instanceof EditText);
        assertTrue(DynamicActivity.view_content.findViewWithTag("action_chercher") instanceof Button);
        assertTrue(DynamicActivity.view_content.findViewWithTag("action_calculer") instanceof ImageButton);
        assertTrue(DynamicActivity.view_content.findViewWithTag("dateLivraison") instanceof TextView);
        assertTrue(DynamicActivity.view_content.findViewWithTag("chkUrgent") instanceof CheckBox);
        assertTrue(DynamicActivity.view_content.findViewWithTag("lkpZone") instanceof Spinner);
        assertTrue(DynamicActivity.view_content.findViewWithTag("lstArticles") instanceof SearchView);
        assertEquals("tabLignes", DynamicActivity.tableLayout.getTag());
        // The form's XML is written unchanged to myData.xml in the app's files directory.
        assertEquals(FORMULAIRE, new String(Files.readAllBytes(new File(module.getFilesDir(), "myData.xml").toPath()), "UTF-8"));
        // The module's variables already hold the logged-in user's id when the form opens.
        assertEquals("5", DynamicActivity.hashMap.get("ID_UTILISATEUR"));
    }

    @Test
    public void unBoutonChargeDesVariablesEtUneActionEnchaineSesEtapes() {
        ouvrir(FORMULAIRE);
        EditText code = DynamicActivity.view_content.findViewWithTag("edtCode");
        TextView libelle = DynamicActivity.view_content.findViewWithTag("lblArticle");

        code.setText("B2");
        // chercher replaces {edtCode} with the field's text (B2) and stores the row's libelle and
        // quantite as variables. It then shows libelle in lblArticle. The label changes later,
        // hence the wait.
        DynamicActivity.view_content.findViewWithTag("action_chercher").performClick();
        Outils.attendre(() -> libelle.getText().toString().equals("Écrou M6"));
        // Column values are stored as text, so quantite 15 is read back as "15".
        assertEquals("15", DynamicActivity.hashMap.get("quantite"));

        code.setText("A1*4");
        // Trace of calculer: splitting "A1*4" on '*' gives code=A1 and nombre=4. The calcul adds
        // the literal 3 (valeur2IsParametre='0') to nombre, so total=7. createString then joins
        // code, " x " and total into "A1 x 7". The assertion follows the click with no wait.
        DynamicActivity.view_content.findViewWithTag("action_calculer").performClick();
        assertEquals("A1 x 7", libelle.getText().toString());
    }

    @Test
    public void uneListeSeFiltreEtSesChoixLancentSonAction() throws Exception {
        ouvrir("<formulaire>"
                + "<Label nom='lblArticle'/>"
                + "<RecyclerView nom='lstArticles' action='choisir'/>"
                + "<action nom='ouverture'><requete destination='recyclerview' affichage='libelle' valeur='code'>SELECT code, libelle FROM dbo.article ORDER BY code</requete></action>"
                + "<action nom='choisir'><actualisation source='label' nomSource='lblArticle' valeur='lstArticles' valeurIsParametre='1'/></action>"
                + "</formulaire>");
        TextView libelle = DynamicActivity.view_content.findViewWithTag("lblArticle");

        // The filtering, on the filter's worker thread, leaves the shown rows to publishResults.
        Method filtrer = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtrer.setAccessible(true);
        // Calling performFiltering directly filters without publishing, so the adapter still
        // reports all 3 articles.
        filtrer.invoke(DynamicActivity.adapter.getFilter(), "vis");
        assertEquals(3, DynamicActivity.adapter.getItemCount());

        ((SearchView) DynamicActivity.view_content.findViewWithTag("lstArticles")).setQuery("vis", false);
        // "vis" matches "Vis M6" and "Vis M8" despite the case difference, leaving A1 and C3. The
        // second wait is for both rows to be laid out.
        Outils.attendre(() -> DynamicActivity.adapter.getItemCount() == 2);
        Outils.attendre(() -> DynamicActivity.recyclerView.getChildCount() == 2);
        // Row 1 of the filtered list is C3. The click stores the row's valeur column (code), not
        // its shown libelle, under the list's name, then runs choisir.
        DynamicActivity.recyclerView.getChildAt(1).performClick();

        assertEquals("C3", DynamicActivity.hashMap.get("lstArticles"));
        assertEquals("C3", libelle.getText().toString());

        // A second module is opened, and from here on the static fields refer to it.
        DynamicActivity multiple = Outils.ouvrirModule(BASE, "<formulaire>"
                + "<Label nom='lblChoix'/>"
                + "<RecyclerView nom='lstArticles' multiple='1' action='valider'/>"
                + "<action nom='ouverture'><requete destination='recyclerview' affichage='libelle' valeur='code'>SELECT code, libelle FROM dbo.article ORDER BY code</requete></action>"
                + "<action nom='valider'><actualisation source='label' nomSource='lblChoix' valeur='lstArticles' valeurIsParametre='1'/></action>"
                + "</formulaire>");
        Outils.attendre(() -> DynamicActivity.recyclerView.getChildCount() == 3);
        DynamicActivity.recyclerView.getChildAt(0).performClick();
        DynamicActivity.recyclerView.getChildAt(2).performClick();
        // With multiple='1', the clicks on rows 0 and 2 select A1 and C3. The
        // action_validation_multiple menu item then joins them with '*' into "A1*C3" and runs
        // valider.
        multiple.onOptionsItemSelected(new RoboMenuItem(R.id.action_validation_multiple));

        assertEquals("A1*C3", ((TextView) DynamicActivity.view_content.findViewWithTag("lblChoix")).getText().toString());
    }

    @Test
    public void unTableauDonneLesColonnesDeSaLigneEtLaRetire() {
        ouvrir(FORMULAIRE);
        TextView libelle = DynamicActivity.view_content.findViewWithTag("lblArticle");
        // Three children for three dbo.ligne rows means the table shows no header row.
        Outils.attendre(() -> DynamicActivity.tableLayout.getChildCount() == 3);

        // Clicking row 1 (Carton) stores its index "1" as IdSelectedTableLayout and runs ligne.
        // Its recuperation copies the row's libelle and quantite into libelleLigne and
        // quantiteLigne.
        DynamicActivity.tableLayout.getChildAt(1).performClick();
        assertEquals("1", DynamicActivity.hashMap.get("IdSelectedTableLayout"));
        assertEquals("Carton", libelle.getText().toString());
        assertEquals("12", DynamicActivity.hashMap.get("quantiteLigne"));

        // clear removes the selected row, leaving Palette bois and Film, and also removes the
        // IdSelectedTableLayout variable.
        DynamicActivity.view_content.findViewWithTag("action_supprimerLigne").performClick();
        assertEquals(2, DynamicActivity.tableLayout.getChildCount());
        // Column 1 of each row holds libelle, so the new row 1 is Film.
        assertEquals("Film", ((TextView) ((android.widget.TableRow) DynamicActivity.tableLayout.getChildAt(1)).getChildAt(1)).getText().toString());
        assertNull(DynamicActivity.hashMap.get("IdSelectedTableLayout"));
    }

    @Test
    public void retirerUneLigneRetireLaSienneQuandUneLignePrecedenteALeMemeCode() {
        // Renaming L3 to L2 makes two rows share a code, so a removal has to go by the selected
        // row rather than by the first row with that code.
        BaseDeDonnees.executer(BASE, "UPDATE dbo.ligne SET code = 'L2' WHERE code = 'L3'");
        ouvrir("<formulaire>"
                + "<Tableau nom='tabLignes' action='aucune'/>"
                + "<Bouton nom='btnSupprimer' texte='Supprimer la ligne' action='supprimerLigne'/>"
                + "<action nom='ouverture'><requete destination='tableau'>SELECT code, libelle FROM dbo.ligne ORDER BY libelle</requete></action>"
                + "<action nom='supprimerLigne'><clear source='tableau' valeurSource='IdSelectedTableLayout'/><count source='tableau' nomResultat='lignes'/></action>"
                + "</formulaire>");
        Outils.attendre(() -> DynamicActivity.tableLayout.getChildCount() == 3);

        // Carton (L2), Film (L2), Palette bois (L1): Film is removed, then Carton.
        DynamicActivity.tableLayout.getChildAt(1).performClick();
        DynamicActivity.view_content.findViewWithTag("action_supprimerLigne").performClick();
        DynamicActivity.tableLayout.getChildAt(0).performClick();
        DynamicActivity.view_content.findViewWithTag("action_supprimerLigne").performClick();

        // One row, Palette bois, remains. The count on the table stores that number as the text
        // "1".
        assertEquals(1, DynamicActivity.tableLayout.getChildCount());
        assertEquals("1", DynamicActivity.hashMap.get("lignes"));
    }

    @Test
    public void unDictionnaireSeDecoupeSurLaBarreEtSonNombreActualiseUnBoutonImage() {
        // split with separateur='dictionnaire' and no result names keeps the pieces as a
        // dictionary that count measures, so "A1|B2|C3" gives 3. The count is then shown on both
        // the image button and the label.
        ouvrir("<formulaire>"
                + "<Label nom='lblNombre'/>"
                + "<EditText nom='edtCodes'/>"
                + "<ImageBouton nom='imgCompter' image='valider' action='compter'/>"
                + "<action nom='compter'>"
                + "<split valeurString='edtCodes' separateur='dictionnaire' valeurSeparateur='|'/>"
                + "<count source='dictionnaire' nomResultat='nombre'/>"
                + "<actualisation source='imageBouton' nomSource='action_compter' valeur='nombre' valeurIsParametre='1'/>"
                + "<actualisation source='label' nomSource='lblNombre' valeur='nombre' valeurIsParametre='1'/>"
                + "</action>"
                + "</formulaire>");
        ((EditText) DynamicActivity.view_content.findViewWithTag("edtCodes")).setText("A1|B2|C3");
        ImageButton bouton = DynamicActivity.view_content.findViewWithTag("action_compter");

        bouton.performClick();

        assertEquals("3", ((TextView) DynamicActivity.view_content.findViewWithTag("lblNombre")).getText().toString());
        // On an image button, actualisation puts the value in the tag keyed
        // R.id.valeur_image_bouton.
        assertEquals("3", bouton.getTag(R.id.valeur_image_bouton));
    }

    @Test
    public void choisirDansUnLookupDefinitSaVariable() {
        ouvrir(FORMULAIRE);
        Spinner zones = DynamicActivity.view_content.findViewWithTag("lkpZone");
        // The lookup shows the affichage column (libelle) in code order. Selecting position 1
        // stores its valeur column, Z2, under lkpZone and runs zone, which copies that value to
        // the label.
        Outils.attendre(() -> zones.getCount() == 2);
        assertEquals("Réserve", zones.getItemAtPosition(1));

        zones.setSelection(1);
        Outils.attendre(() -> "Z2".equals(DynamicActivity.hashMap.get("lkpZone")));
        assertEquals("Z2", ((TextView) DynamicActivity.view_content.findViewWithTag("lblArticle")).getText().toString());
    }

    @Test
    public void uneRequeteEnEchecArreteLActionEtSeJournalise() {
        ouvrir(FORMULAIRE);

        DynamicActivity.view_content.findViewWithTag("action_echec").performClick();

        // SELECT 1 / 0 fails, and its error text is expected as the message. The actualisation
        // after it never runs, so the label stays empty, and a row with idAction MOD is written to
        // dbo.journal_erreur.
        assertEquals("division by zero", Outils.attendreMessage(null));
        assertEquals("", ((TextView) DynamicActivity.view_content.findViewWithTag("lblArticle")).getText().toString());
        assertEquals("MOD", BaseDeDonnees.valeur(BASE, "SELECT idAction FROM dbo.journal_erreur WHERE message LIKE 'division by zero%'"));
    }

    @Test
    public void unScanRemplitLeChampActifEtLanceSonAction() {
        // DataWedge is marked as installed before the module opens. The scan is then sent as a
        // com.prismalogistique.ACTION broadcast carrying the text in
        // com.symbol.datawedge.data_string.
        Outils.installer("com.symbol.datawedge");
        ouvrir(FORMULAIRE);
        EditText code = DynamicActivity.view_content.findViewWithTag("edtCode");
        // The scan fills the focused field, so edtCode takes focus first. Its chercher action then
        // looks up C3 and shows "Vis M8".
        code.requestFocus();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.prismalogistique.ACTION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", "C3"));

        Outils.attendre(() -> code.getText().toString().equals("C3"));
        Outils.attendre(() -> ((TextView) DynamicActivity.view_content.findViewWithTag("lblArticle")).getText().toString().equals("Vis M8"));
    }

    /** Opens the form and waits for its opening queries. */
    private static DynamicActivity ouvrir(String formulaire) {
        DynamicActivity module = Outils.ouvrirModule(BASE, formulaire);
        // A null adapter ends the wait at once; otherwise the wait lasts until the list has at
        // least one row. Only the list is waited on, which is why the table and lookup tests wait
        // on their own counts.
        Outils.attendre(() -> DynamicActivity.adapter == null || DynamicActivity.adapter.getItemCount() > 0);
        return module;
    }
}
