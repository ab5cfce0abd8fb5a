/*
 * Runs the single steps of a scripted dynamic screen. Each public method reads from and writes to
 * static state shared through DynamicActivity: string variables in hashMap, named string lists in
 * listHashMap, the recycler items, the table's stock list, the dictionnaire array and the widgets
 * found by tag under view_content. Every argument arrives as a string. An "IsParametre" flag of
 * "1" means the argument is a variable name to look up in hashMap rather than a literal. Results
 * are stored back in hashMap under a result name, so later actions can read them. The picker
 * actions write their value only when the user confirms the dialog, after the method has returned.
 */
package com.sydarex.prismalogistique.models;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.FonctionValeur;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.sydarex.prismalogistique.controlers.DynamicActivity.COUNT_ID_TABLEAU;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.adapter;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.arrayListTableLayout;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.dateFormat;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.dictionnaire;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.hashMap;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.itemRecyclerViewList;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.listHashMap;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.listTableauItemStock;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.recyclerView;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.sv;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.tableLayout;
import static com.sydarex.prismalogistique.controlers.DynamicActivity.view_content;

public class MyAction {
    private Activity activity;
    /**
     * Each call to action_date replaces the held dialog, so this field only refers to the most
     * recent one; the same holds for the time picker below.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private Context context;
    public MyAction(Context context, Activity activity){
        // context builds dialogs and adapters; activity is needed only to find table rows by
        // numeric id in action_clear.
        this.context = context;
        this.activity = activity;
    }
    //Action contient
    public void action_contains(String source, String nomSource, String valeurSource, String valeurSourceIsParametre, String nomResultat) {
        // Stores "true" or "false" under nomResultat. The recyclerview branch always looks
        // valeurSource up in hashMap and matches by substring on each item's value member. The
        // variable branch is a substring test, for example "AB12" containing literal "12" gives
        // "true". The tableau and list branches test for an equal element through
        // ArrayList.contains.
        Boolean resultat = false;
        try {
            switch (source) {
                case "recyclerview":
                    if(itemRecyclerViewList != null){
                        for (int i = 0; i < itemRecyclerViewList.size(); i++) {
                            if (itemRecyclerViewList.get(i).getValueMember().contains(hashMap.get(valeurSource))) {
                                resultat = true;
                            }
                        }
                    }
                    break;
                case "variable":
                    if (valeurSourceIsParametre.equals("1")) valeurSource = hashMap.get(valeurSource);
                    resultat = hashMap.get(nomSource).contains(valeurSource);
                    break;
                case "tableau":
                    resultat = listTableauItemStock.contains(hashMap.get(valeurSource));
                    break;
                case "list":
                    resultat = listHashMap.get(nomSource).contains(hashMap.get(valeurSource));
            }
        }catch (NullPointerException e){
            e.getStackTrace();
        }
        hashMap.put(nomResultat, String.valueOf(resultat));
    }
    //Action compter
    public void action_count(String nomResultat, String source, String nomList) {
        // Any source not matched below leaves count at 0, so "0" is stored.
        int count = 0;
        switch (source) {
            case "tableau": {
                // Les lignes supprimées sont marquées "null" et ne sont pas comptées
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < listTableauItemStock.size(); i++) {
                    if (!listTableauItemStock.get(i).equals("null")) list.add(listTableauItemStock.get(i));
                }
                count = list.size();
                break;
            }
            case "recyclerview": {
                // Unlike the tableau branch, every recycler item is counted, with no marker
                // filtering.
                count = itemRecyclerViewList.size();
                break;
            }
            case "list": {
                count = listHashMap.get(nomList).size();
                break;
            }
            case "dictionnaire": {
                // dictionnaire is the array filled by the "dictionnaire" branch of action_split.
                count = dictionnaire.length;
                break;
            }
        }
        hashMap.put(nomResultat, String.valueOf(count));
    }
    //Action longueur
    public void action_length(String source, String decallage, String nomResultat){
        // The offset is added to the string's length, so "abc" with decallage "-1" stores "2". A
        // non-integer offset throws NumberFormatException out of the method.
        int longueur = hashMap.get(source).length() + Integer.parseInt(decallage);
        hashMap.put(nomResultat, String.valueOf(longueur));
    }
    //Action sous-chaine
    public void action_substring(String valeurString, String valeurDebut, String valeurFin, String valeurDebutIsParametre, String valeurFinIsParametre, String nomResultat){
        try {
            // The begin index is inclusive and the end is exclusive: "ABCDEF" with bounds 1 and 4
            // gives "BCD". A missing variable, non-numeric bounds or out-of-range bounds are
            // caught, and nomResultat then keeps its previous value.
            String string = hashMap.get(valeurString);
            String debut = valeurDebutIsParametre.equals("1") ? hashMap.get(valeurDebut) : valeurDebut;
            String fin = valeurFinIsParametre.equals("1") ? hashMap.get(valeurFin) : valeurFin;
            String resultat = string.substring(Integer.parseInt(debut),Integer.parseInt(fin));
            hashMap.put(nomResultat, resultat);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Action séparation
    public void action_split(String valeurString, String separateur, String valeurSeparateur, String nomResultat1, String nomResultat2){
        // String.split takes a regular expression, so "*" and "|" are escaped to be matched
        // literally; any other separator is passed on as a pattern unchanged.
        String chaine = hashMap.get(valeurString);
        String[] arrayString;
        switch (separateur) {
            case "variable": {
                if(valeurSeparateur.equals("*")) arrayString = chaine.split("\\*");
                else if(valeurSeparateur.equals("|")) arrayString = chaine.split("\\|");
                else arrayString = chaine.split(valeurSeparateur);
                // Only the first two parts are kept: "A|B|C" split on "|" stores "A" and "B". A
                // string with no separator yields one part, and reading index 1 throws
                // ArrayIndexOutOfBoundsException.
                hashMap.put(nomResultat1, arrayString[0]);
                hashMap.put(nomResultat2, arrayString[1]);
                break;
            }
            case "dictionnaire": {
                // Replaces the whole shared array, which action_count then reports the length of.
                if(valeurSeparateur.equals("*")) dictionnaire = chaine.split("\\*");
                else if(valeurSeparateur.equals("|")) dictionnaire = chaine.split("\\|");
                else dictionnaire = chaine.split(valeurSeparateur);
                break;
            }
        }
    }
    //Action remplacer
    public void action_remplace(String valeurString, String valeurRemplacer, String valeurRemplace, String nomResultat){
        Log.e("TEST","R.1 : "+valeurString);
        String string = hashMap.get(valeurString);
        Log.e("TEST","R.2 : "+string);
        // Unlike split, String.replace matches literally and replaces every occurrence: "a-b-c"
        // with "-" and "/" gives "a/b/c".
        String resultat = string.replace(valeurRemplacer, valeurRemplace);
        Log.e("TEST","R.3 : "+valeurRemplacer);
        Log.e("TEST","R.4 : "+resultat);
        hashMap.put(nomResultat, resultat);
    }
    //Action calcul
    public void action_calcul(String valeur1, String valeur1IsParametre, String valeur2, String valeur2IsParametre, String operateur, String nomResultat) {
        String val1 = valeur1IsParametre.equals("1") ? hashMap.get(valeur1) : valeur1;
        String val2 = valeur2IsParametre.equals("1") ? hashMap.get(valeur2) : valeur2;

        // "+" and "-" parse integers, so "1.5" throws NumberFormatException. "*" and "/" parse
        // doubles and always store a decimal form: "6" times "2" gives "12.0" and "7" divided by
        // "2" gives "3.5". An unknown operator stores nothing.
        switch (operateur) {
            case "+": {
                int resultat = Integer.parseInt(val1) + Integer.parseInt(val2);
                hashMap.put(nomResultat, String.valueOf(resultat));
                break;
            }
            case "-": {
                int resultat = Integer.parseInt(val1) - Integer.parseInt(val2);
                hashMap.put(nomResultat, String.valueOf(resultat));
                break;
            }
            case "*": {
                double resultat = Double.parseDouble(val1) * Double.parseDouble(val2);
                hashMap.put(nomResultat, String.valueOf(resultat));
                break;
            }
            case "/": {
                // Division by zero on doubles does not throw; it yields "Infinity" or "NaN".
                double resultat = Double.parseDouble(val1) / Double.parseDouble(val2);
                hashMap.put(nomResultat, String.valueOf(resultat));
                break;
            }
        }
    }
    //Action création de chaine
    public void action_createString(String nomResultat, NodeList listChaineCreateString){
        String resultat="";
        // Builds the string from the child "element" nodes in document order. Text and other
        // non-element nodes, such as whitespace between tags, are skipped. For example, text "Qte:
        // " followed by text "QTE" with recuperation "1" and QTE = "5" gives "Qte: 5".
        for (int i = 0; i < listChaineCreateString.getLength(); i++) {
            Node nodeCreateString = listChaineCreateString.item(i);
            if (nodeCreateString.getNodeType() == Node.ELEMENT_NODE && nodeCreateString.getNodeName().equals("element")) {
                Element elementCreateString = (Element) nodeCreateString;

                String text = elementCreateString.hasAttribute("text") ? elementCreateString.getAttribute("text") : "";
                String recuperation = elementCreateString.hasAttribute("recuperation") ? elementCreateString.getAttribute("recuperation") : "0";
                // With recuperation "1", the text is a variable name. A missing variable appends
                // the word "null", because a null is concatenated.
                if (recuperation.equals("1")) resultat += hashMap.get(text);
                else if (text.equals("\\n")) resultat += System.lineSeparator();
                else resultat += text;
            }
        }
        hashMap.put(nomResultat, resultat);
    }
    //Action calendrier
    public void action_calendrier(String programme, String durationValue, String date, String nomResultat){
        try {
            // Starts from the current moment when date is "getDate()", and otherwise from the
            // variable named by date, parsed with the shared dateFormat. It then adds
            // durationValue units of the field chosen from programme; a negative value subtracts,
            // and Calendar.add carries into larger fields. Parse or number errors are caught,
            // leaving the result unchanged.
            Calendar c = Calendar.getInstance();
            int field = FonctionValeur.formatCalendarToValue(programme);

            if (!date.equals("getDate()")) c.setTime(dateFormat.parse(hashMap.get(date)));
            c.add(field ,Integer.parseInt(durationValue));
            String dateAjoutee = dateFormat.format(c.getTime());
            hashMap.put(nomResultat, dateAjoutee);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //Action index
    public void action_indexOf(String source, String cle, String valeur, String nomResultat, String type) {
        // An unknown type or cle stores nothing.
        switch (type) {
            case "variable": {
                int index = 0;
                String chaine = hashMap.get(source);
                switch (cle) {
                    case "premiereValeur":
                        // indexOf and lastIndexOf store "-1" when valeur is absent.
                        index = chaine.indexOf(valeur);
                        hashMap.put(nomResultat, String.valueOf(index));
                        break;
                    case "derniereValeur":
                        index = chaine.lastIndexOf(valeur);
                        hashMap.put(nomResultat, String.valueOf(index));
                        break;
                    case "nombreTotal":
                        int nb = 0;
                        // The search resumes at the end of each match, so only non-overlapping
                        // matches are counted: "aaaa" with "aa" gives 2.
                        while ((index = chaine.indexOf(valeur, index)) != -1) {
                            index = index + valeur.length();
                            nb++;
                        }
                        hashMap.put(nomResultat, String.valueOf(nb));
                        break;
                }
                break;
            }
            case "list": {
                ArrayList<String> list = listHashMap.get(source);
                // An absent value also stores "0", the same as a match at the first position.
                if(list.contains(valeur)) hashMap.put(nomResultat, String.valueOf(list.indexOf(valeur)));
                else hashMap.put(nomResultat, "0");
                break;
            }
        }
    }
    //Action actualisation
    public void action_actualisation(String source, String nomSource, String valeur, String valeurIsParametre) {
        // The view is found by its tag, nomSource, and receives either the literal or the resolved
        // variable.
        String value = valeurIsParametre.equals("1") ? hashMap.get(valeur) : valeur;

        switch (source) {
            case "label": {
                TextView txt = view_content.findViewWithTag(nomSource);
                txt.setText(value);
                break;
            }
            case "imageBouton": {
                ImageButton imageButton = view_content.findViewWithTag(nomSource);
                // A keyed tag needs a resource id as its key; the plain tag keeps the button's name.
                imageButton.setTag(R.id.valeur_image_bouton, value);
                break;
            }
            case "edittext": {
                EditText edt = view_content.findViewWithTag(nomSource);
                edt.setText(value);
                break;
            }
            case "lookup": {
                Spinner spinn = view_content.findViewWithTag(nomSource);
                try {
                    // The spinner's values are kept under the list name prefixed with "VM_". The
                    // throwaway ArrayAdapter is built only to find the value's position through
                    // getPosition.
                    ArrayList<String> list = listHashMap.get("VM_"+nomSource);
                    spinn.setSelection(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, list).getPosition(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "tableau": {
                // value is a 1-based row number, so "3" with five rows targets child index 2.
                // Values outside 1 to the row count do nothing.
                int numeroLigne = Integer.parseInt(value);
                Log.e("TEST","I : "+numeroLigne);
                Log.e("TEST","TT : "+tableLayout.getChildCount());
                final View myLine;
                if((numeroLigne-1) < tableLayout.getChildCount() && (numeroLigne-1) >= 0) {
                    myLine = tableLayout.getChildAt(numeroLigne - 1);
                    // The scroll is posted to the current thread's looper rather than run
                    // immediately; myLine is final so the Runnable can capture it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sv.smoothScrollTo(0, myLine.getBottom());
                            Log.e("TEST", "LA");
                        }
                    });
                }
                break;
            }
        }
    }
    //Ajouter date
    public void action_date(String nomSource, String format, String nomResultat){
        // The picker opens on today's date. The chosen date is written to the TextView tagged
        // nomSource and to nomResultat only inside the callback.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        switch (format) {
            case "dd/MM/yy": {
                datePickerDialog = new DatePickerDialog(context, (vue, annee, mois, jour) -> {

                    // Days below 10 are zero-padded: jour = 5 gives "05".
                    String date = jour<10 ? "0"+jour : String.valueOf(jour);
                    // The DatePicker month is 0-based, hence +1. mois<9 pads months below October:
                    // mois=2 gives "/03/". The year is appended with all of its digits.
                    date += mois<9 ? "/0"+(mois+1)+"/"+annee : "/"+(mois+1)+"/"+annee;

                    TextView txt = view_content.findViewWithTag(nomSource);
                    txt.setText(date);
                    hashMap.put(nomResultat,date);
                }, year, month, day);
                // The 1900 to 2100 bounds are applied only to this format; the MM/yy picker below
                // is unrestricted.
                DatePicker picker = datePickerDialog.getDatePicker();

                Calendar startDate = Calendar.getInstance();
                startDate.set(1900, Calendar.JANUARY, 1);
                Calendar endDate = Calendar.getInstance();
                endDate.set(2100, Calendar.DECEMBER, 31);

                picker.setMinDate(startDate.getTimeInMillis());
                picker.setMaxDate(endDate.getTimeInMillis());

                datePickerDialog.show();
                break;
            }
            case "MM/yy": {
                datePickerDialog = new DatePickerDialog(context, (vue, annee, mois, jour) -> {
                    // Only month and year are kept, with the same 0-based month correction: mois =
                    // 10 gives "11/" followed by the year.
                    String date = mois<9 ? "0"+(mois+1)+"/"+annee : (mois+1)+"/"+annee;
                    TextView txt = view_content.findViewWithTag(nomSource);
                    txt.setText(date);
                    hashMap.put(nomResultat,date);
                }, year, month, day);

                datePickerDialog.show();
                break;
            }
        }
    }
    //Action ajout
    public void action_add(String source, String valeurSource, String resultat, String nomResultat) {
        // The value is resolved first. "dur" is a literal, "edittext" is the trimmed text of the
        // field tagged valeurSource (kept as "" when blank), and "hashmap" reads a variable. Any
        // other source leaves "".
        String value = "";
        switch (source) {
            case "dur": {
                value = valeurSource;
                break;
            }
            case "edittext": {
                EditText edt = view_content.findViewWithTag(valeurSource);
                if (!edt.getText().toString().trim().isEmpty()) value = edt.getText().toString().trim();
                break;
            }
            case "hashmap": {
                value = hashMap.get(valeurSource);
                break;
            }
        }
        try {
            switch (resultat) {
                case "hashmap": {
                    hashMap.put(nomResultat, value);
                    break;
                }
                case "label": {
                    TextView txt = view_content.findViewWithTag(nomResultat);
                    // Appends rather than replaces, so repeated adds build up one line per call.
                    txt.setText(txt.getText()+value+"\n");
                    break;
                }
                case "button": {
                    Button btn = view_content.findViewWithTag(nomResultat);
                    btn.setText(value);
                    break;
                }
                case "list": {
                    try {
                        // A missing list makes add throw NullPointerException, and the inner catch
                        // then creates the list holding this single value.
                        ArrayList<String> listString = listHashMap.get(nomResultat);
                        listString.add(value);
                        listHashMap.put(nomResultat, listString);
                    } catch (NullPointerException e) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(value);
                        listHashMap.put(nomResultat, list);
                    }
                    break;
                }
                case "recyclerview": {
                    ItemRecyclerView itemRecyclerView = new ItemRecyclerView();
                    itemRecyclerView.setDisplayMember(value);
                    itemRecyclerView.setValueMember(value);
                    itemRecyclerViewList.add(itemRecyclerView);
                    // The adapter must be notified, or the recycler keeps showing its old items.
                    adapter.notifyDataSetChanged();
                    break;
                }
                case "tableau": {
                    // Inserts at the shared position COUNT_ID_TABLEAU, shifting later entries one
                    // place to the right.
                    listTableauItemStock.add(COUNT_ID_TABLEAU, value);
                    break;
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            Log.e("TEST_NULL","Null : "+e.getMessage());
        }
    }
    //Action vider
    public void action_clear(String source, String valeurSource, String valeurSourceIsParametre, String source2, String valeurSource2) {
        // Any source not matched below does nothing.
        switch (source){
            case "list": {
                try {
                    if (listHashMap.get(source2) != null){
                        ArrayList<String> list = listHashMap.get(source2);

                        // The flag doubles as a mode: "1" empties the whole list. Otherwise
                        // valeurSource2 "1" removes the last element, and any other value removes
                        // the first element equal to the variable named by valeurSource.
                        if (valeurSourceIsParametre.equals("1")) {
                            list.clear();
                            listHashMap.put(source2, list);
                        } else {
                            if (valeurSource2.equals("1")) {
                                int index = list != null ? list.size() - 1 : -1;
                                if(index != -1){
                                    list.remove(index);
                                    listHashMap.put(source2, list);
                                }
                            } else {
                                // hashMap.get returns a String, so this calls remove(Object) and
                                // deletes by value, not by index.
                                list.remove(hashMap.get(valeurSource));
                                listHashMap.put(source2, list);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case "recyclerview": {
                try {
                    if (itemRecyclerViewList != null) {
                        if (valeurSourceIsParametre.equals("1")) {
                            itemRecyclerViewList.clear();
                        } else {
                            // Removes each item whose value or display member contains the
                            // variable. i is stepped back after a removal because the next item
                            // shifts into the same index. For example, ["AB","CD","ABX"] searched
                            // for "AB" leaves ["CD"].
                            for (int i = 0; i < itemRecyclerViewList.size(); i++) {
                                if (itemRecyclerViewList.get(i).getValueMember().contains(hashMap.get(valeurSource)) | itemRecyclerViewList.get(i).getDisplayMember().contains(hashMap.get(valeurSource))) {
                                    itemRecyclerViewList.remove(i);
                                    i--;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case "tableau": {
                try {
                    // Inserting "null" at p and then removing p + 1 swaps the row's entry for the
                    // marker in place. ["A","B","C"] with p = 1 becomes ["A","null","C"], so later
                    // entries keep their indices and action_count skips the marker.
                    listTableauItemStock.add(Integer.parseInt(hashMap.get(valeurSource)), "null");
                    int pos = Integer.parseInt(hashMap.get(valeurSource));
                    // The row's own item is removed by its position: an earlier row may hold the
                    // same value.
                    listTableauItemStock.remove(pos + 1);
                    // The table row's view id is the same number as its position in the stock
                    // list. The variable holding that position is removed after the row is gone.
                    TableRow tr = activity.findViewById(Integer.parseInt(hashMap.get(valeurSource)));
                    tableLayout.removeView(tr);
                    hashMap.remove(valeurSource);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("TEST","Erreur Clear Tableau : "+e.getMessage());
                }
                break;
            }
            case "edittext": {
                EditText edt = view_content.findViewWithTag(valeurSource);
                edt.setText("");
                break;
            }

        }
    }
    //Action lock
    public void action_lock(String source, String nomSource, String valeurSource) {
        switch (source) {
            case "label": {
                TextView txt = view_content.findViewWithTag(nomSource);
                // "1" disables the view; any other value enables it.
                if (valeurSource.equals("1")) txt.setEnabled(false);
                else txt.setEnabled(true);
                break;
            }
            case "date": {
                TextView txt = view_content.findViewWithTag(nomSource);
                if (valeurSource.equals("1")) txt.setEnabled(false);
                else txt.setEnabled(true);
                break;
            }
            case "lookup": {
                Spinner spinn = view_content.findViewWithTag(nomSource);
                if (valeurSource.equals("1")) {
                    spinn.setEnabled(false);
                    // Locking also resets the spinner to its first entry.
                    spinn.setSelection(0);
                } else spinn.setEnabled(true);
                break;
            }
        }
    }
    //Action recuperation
    public void action_recuperation(String source, String valeur, String nomResultat, NodeList listChaineRecupereTab, String nomlist) {
        // Any exception, such as a missing list or an index out of range, is caught, and
        // nomResultat then keeps its previous value.
        try {
            switch (source) {
                case "calendrier": {
                    String value = "";
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH is 0-based, hence the +1. The month and day are zero-padded
                    // to two digits. An unknown valeur stores "".
                    if (valeur.equals("annee")) value = String.valueOf(calendar.get(Calendar.YEAR));
                    else if (valeur.equals("mois")) {
                        int mois = calendar.get(Calendar.MONTH);
                        value = mois + 1 < 10 ? "0" + (mois + 1) : String.valueOf(mois + 1);
                    } else if (valeur.equals("jour")) {
                        int jour = calendar.get(Calendar.DAY_OF_MONTH);
                        value = jour < 10 ? "0" + jour : String.valueOf(jour);
                    }
                    hashMap.put(nomResultat, value);
                    break;
                }
                case "list": {
                    String value = "null";
                    ArrayList<String> listString = listHashMap.get(nomlist);
                    // "premier" and "0" read the first entry, and "dernier" reads the last; any
                    // other valeur is parsed as an index. For an empty list, "dernier" shows a
                    // message and stores the string "null".
                    if (valeur.equals("premier") || valeur.equals("0")) {
                        value = listString.get(0);
                    } else if (valeur.equals("dernier")) {
                        int dernierIndex = listString.size() - 1;
                        if (dernierIndex != -1) value = listString.get(dernierIndex);
                        else
                            Snackbar.make(view_content, "La liste est vide", Snackbar.LENGTH_LONG).show();
                    } else {
                        value = listString.get(Integer.parseInt(valeur));
                    }
                    hashMap.put(nomResultat, value);
                    break;
                }
                case "recyclerview": {
                    String value = "null";
                    // Same selection rules as the list branch, applied to the value members of the
                    // recycler items.
                    if (valeur.equals("premier") || valeur.equals("0")) {
                        value = itemRecyclerViewList.get(0).getValueMember();
                    } else if (valeur.equals("dernier")) {
                        int dernier = itemRecyclerViewList.size() - 1;
                        if (dernier != -1) value = itemRecyclerViewList.get(dernier).getValueMember();
                        else
                            Snackbar.make(view_content, "La liste est vide", Snackbar.LENGTH_LONG).show();
                    } else {
                        value = itemRecyclerViewList.get(Integer.parseInt(valeur)).getValueMember();
                    }
                    hashMap.put(nomResultat, value);
                    Log.e("TEST", "R:" + nomResultat+" "+value);
                    break;
                }
                case "tableau": {
                    String idSelectedTableLayout = hashMap.get("IdSelectedTableLayout");
                    // The table to read is chosen by the index held in the variable
                    // IdSelectedTableLayout.
                    HashMap table = arrayListTableLayout.get(Integer.parseInt(idSelectedTableLayout));
                    for (int k = 0; k < listChaineRecupereTab.getLength(); k++) {
                        Node nodeChaineRecupereTab = listChaineRecupereTab.item(k);
                        // Each "valeur" child copies the table entry named by elementARecuperer
                        // into the variable named by nomSave. A missing entry throws on toString;
                        // the outer catch stops the loop, and earlier copies stay in place.
                        if (nodeChaineRecupereTab.getNodeType() == Node.ELEMENT_NODE && nodeChaineRecupereTab.getNodeName().equals("valeur")) {
                            Element elementChaineRecupereTab = (Element) nodeChaineRecupereTab;
                            String resultatChaineRecupereTab = elementChaineRecupereTab.hasAttribute("elementARecuperer") ? elementChaineRecupereTab.getAttribute("elementARecuperer") : "";
                            String saveChaineRecupereTab = elementChaineRecupereTab.hasAttribute("nomSave") ? elementChaineRecupereTab.getAttribute("nomSave") : "";
                            hashMap.put(saveChaineRecupereTab, table.get(resultatChaineRecupereTab).toString());
                            Log.e("TEST", "R " + saveChaineRecupereTab + " " + table.get(resultatChaineRecupereTab).toString());
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Action temps
    public void action_time(String nomSource, String nomResultat){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The picker uses a 24-hour clock. Hours and minutes are zero-padded, so 9 and 5 give
        // "09:05", written to the TextView tagged nomSource and to nomResultat in the callback.
        timePickerDialog = new TimePickerDialog(context, (vue, heures, minutes) -> {
            String time = heures<10 ? "0"+heures : String.valueOf(heures);
                time += minutes<10 ? ":0"+minutes : ":"+String.valueOf(minutes);

                TextView txt = view_content.findViewWithTag(nomSource);
                txt.setText(time);
                hashMap.put(nomResultat,time);
        }, hour, minute, true);
        timePickerDialog.show();
    }
    // Action visibilite
    public void action_visibility(String nom, String nomSource, int visibilite, String valeurSource) {
        // visibilite is passed straight to setVisibility, so it must be one of the View visibility
        // constants. An unknown nom does nothing.
        switch (nom) {
            case "RecyclerView": {
                // The shared recycler and the search view tagged nomSource are shown or hidden
                // together.
                recyclerView.setVisibility(visibilite);
                SearchView recherche = view_content.findViewWithTag(nomSource);
                recherche.setVisibility(visibilite);
                break;
            }
            case "EditText": {
                EditText edt = view_content.findViewWithTag(nomSource);
                edt.setVisibility(visibilite);
                break;
            }
            case "Lookup": {
                Spinner spinn = view_content.findViewWithTag(nomSource);
                spinn.setVisibility(visibilite);
                break;
            }
            case "Label":
            case "DateTime": {
                TextView txt = view_content.findViewWithTag(nomSource);
                txt.setVisibility(visibilite);
                break;
            }
            case "CheckBox": {
                CheckBox check = view_content.findViewWithTag(nomSource);
                check.setVisibility(visibilite);
                break;
            }
            case "Bouton": {
                // Buttons are found by the tag "action_" plus valeurSource; nomSource is not used
                // here.
                Button btn = view_content.findViewWithTag("action_" + valeurSource);
                btn.setVisibility(visibilite);
                break;
            }
            case "ImageBouton": {
                ImageButton imageButton = view_content.findViewWithTag("action_" + valeurSource);
                imageButton.setVisibility(visibilite);
                break;
            }
            case "Tableau": {
                // Acts on the single shared table layout, so nomSource and valeurSource are
                // ignored.
                tableLayout.setVisibility(visibilite);
                break;
            }
        }
    }
}
