/*
 * Manages the licence keys saved on the device, kept as a JSON array under
 * "LISTE_CHAINE_DE_CONNEXION" in the "STOCKAGE" preferences and shown by name in a spinner. A new
 * key can come from the add dialog's text field, from a camera QR scan, or from a hardware scanner
 * broadcast chosen by the "SCAN_MODE" preference. Each of these starts AsynTask_NewLicence, which
 * checks the key's format, verifies it through Retrofit and GestionBDD on a background thread, and
 * leaves a code in resultatKey that onPostExecute turns into a list refresh or an error dialog.
 * Connecting copies the selected entry into the active-key preferences and opens MainActivity, and
 * deleting removes an entry and moves the active key if needed. The network receiver is registered
 * in onStart and removed in onStop, and the scan receiver is registered in onResume and removed in
 * onPause.
 */
package com.sydarex.prismalogistique.controlers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.Trigger;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.InformationApp;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SQLRequete;
import com.sydarex.prismalogistique.services.NetworkReceiver;
import com.sydarex.prismalogistique.webservices.RetrofitClient;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GestionCelIdentificationActivity extends ImmersiveActivity {
    private Spinner spinner;
    private Button bConnexion,bDelete,bAdd;
    /**
     * Adapter built over listSpinner, which is cleared and refilled in place so the adapter sees
     * the new contents after notifyDataSetChanged.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    ArrayList<String>listSpinner=new ArrayList<>();
    private String  key;
    private AlertDialog dialogLicence;
    private SharedPreferences sharedPreferences;
    /**
     * Parsed copy of the stored list, rebuilt with listSpinner in the same order, so a spinner
     * position is also an index into this array.
     */
    JSONArray jsonArray;
    String mySelection;
    /**
     * Set only by onItemSelected; connexion and supprimer use it as an index into a freshly parsed
     * copy of the stored list, so they rely on that list keeping the order the spinner was filled
     * with.
     */
    Integer mySelectionPosition;
    CustomProgressBar customProgressBar=new CustomProgressBar();
    /**
     * Result code shared by the background task and the UI thread: 0 after the reset in
     * onPreExecute, 1 when the server count is 1 and the connection string was fetched, 2 for a
     * rejected format, 3 when fetching the connection string failed. It may also hold any other
     * count the server returns.
     */
    Integer resultatKey=0;
    /**
     * These four names build the claim-scanner broadcast sent in activationScan mode 3.
     */
    public String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    public String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    public String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    public String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    /**
     * Action used by the scan receiver's filter from onResume, and the action the mode 3 scanner
     * service is asked to send its data with.
     */
    public String ACTION_BROADCAST_RECEIVER="com.prismalogistique.ACTION";
    public String CATEGORY_BROADCAST_RECEIVER="android.intent.category.DEFAULT";
    /**
     * Barcode extra read by the receiver in mode 2; the next one is read in mode 1.
     */
    public String EXTRA_BARCODE_STRING ="com.datalogic.decode.intentwedge.barcode_string";
    public String EXTRA_DATA_STRING="com.symbol.datawedge.data_string";
    NetworkReceiver networkReceiver=new NetworkReceiver();


    //Déclaration Database
    private Connection dbConn = null;
    private ResultSet rs = null;


    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the receiver is only active while the activity
        // is started.
        IntentFilter intentFilter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver=new NetworkReceiver();
        registerReceiver(networkReceiver,intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (networkReceiver!=null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("ZEBRA_SCAN_DEBUG", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestion_cel_identification);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Must run before the listeners below are attached, because it looks up the buttons and
        // the spinner.
        declaration();
        bConnexion.setOnClickListener(v->connexion());
        bDelete.setOnClickListener(v->supprimer());
        bAdd.setOnClickListener(v->fenetreDeLicence());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The position indexes jsonArray, which was built in the same order as the
                    // spinner labels, so the "nom" read here matches the label shown. A
                    // JSONException is rethrown unchecked.
                    mySelection= jsonArray.getJSONObject(position).getString("nom");  // Texte sélectionné
                    mySelectionPosition=position;

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    private void declaration(){
        sharedPreferences=getSharedPreferences("STOCKAGE",MODE_PRIVATE);
        spinner=findViewById(R.id.spinner_cle);
        bConnexion=findViewById(R.id.btn_connexion);
        bDelete=findViewById(R.id.btn_delete);
        bAdd=findViewById(R.id.btn_add);
        initialisation();
    }
    private void initialisation(){
        // The adapter wraps listSpinner itself, so recuperationListe can refresh the spinner by
        // changing that list.
        spinnerArrayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,listSpinner);
        spinner.setAdapter(spinnerArrayAdapter);
        recuperationListe();

    }
    private void recuperationListe(){
        listSpinner.clear();
        // With nothing stored, the default "[]" gives an empty spinner. Each entry must have
        // "nom". A malformed entry stops the loop, the error is logged, and the names added so far
        // stay.
        String liste=sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION","[]");
        try {
            jsonArray = new JSONArray(liste);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                listSpinner.add(jsonObject.getString("nom"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spinnerArrayAdapter.notifyDataSetChanged();
    }
    /**
     * Offers three ways to submit a key: text arriving in the field (for example from a
     * keyboard-wedge scanner), the camera button, and the Valider button. All three start
     * AsynTask_NewLicence behind a progress dialog.
     */
    private void fenetreDeLicence(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_new_licence, null);
        EditText mLicence=dialogView.findViewById(R.id.text_new_licence);
        mLicence.setFocusable(true);
        mLicence.setFocusableInTouchMode(true);
        mLicence.requestFocus();
        // Keeps the soft keyboard hidden while the field holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Button bValider,bAnnuler;
        bValider=dialogView.findViewById(R.id.btnValidationNewLicence);
        bAnnuler=dialogView.findViewById(R.id.btnAnnulationNewLicence);

        // Ajout d'un listener pour détecter la fin de saisie
        mLicence.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String qrCodeData = s.toString();
                // Fires on the first non-empty content. The watcher then removes itself, so later
                // edits in the same dialog start no more tasks; after that, only Valider submits
                // the field again.
                if (!qrCodeData.isEmpty()) {
                    // Arrêter la saisie pour éviter des appels multiples
                    mLicence.removeTextChangedListener(this);
                    key = qrCodeData;
                    customProgressBar.showDialog(GestionCelIdentificationActivity.this, 1);
                    Log.e("DEBUG_NEW_LICENCE", "key = " + key);
                    new AsynTask_NewLicence().execute(key);
                }
            }
        });

        Button btnScanCamera = dialogView.findViewById(R.id.btnScanCamera);
        btnScanCamera.setOnClickListener(v -> {
            // The scan result comes back through this activity's onActivityResult, which starts
            // the same validation task.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt("Scannez le QR code avec la caméra");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(false);
            integrator.initiateScan();
        });

        builder.setView(dialogView);
        dialogLicence=builder.create();
        dialogLicence.show();
        // Submits whatever the field holds, even if the text watcher already submitted it.
        bValider.setOnClickListener(v->{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLicence.getWindowToken(), 0);
            String saisie= mLicence.getText().toString();
            Log.e("TEST", "KEY : " + saisie);
            customProgressBar.showDialog(this,1);
            new AsynTask_NewLicence().execute(saisie);
        });
        bAnnuler.setOnClickListener(v->dialogLicence.dismiss());
    }
    /**
     * Accepts a JSON object only if it has "cle". Non-JSON text is accepted if it has at least 10
     * characters and no spaces. Examples: {"cle":"K"} passes, "ABCDEFGHIJ" passes, "ABC DEFGHIJ"
     * and "short" fail. A JSON object without "cle" fails and does not fall back to the raw-key
     * rule.
     */
    private boolean isQRCodeValid(String input) {
        try {
            // Essaie de parser le QR code en JSON
            JSONObject json = new JSONObject(input);
            return json.has("cle"); // Vérifie que la clé "cle" est présente
        } catch (JSONException e) {
            // Si ce n'est pas un JSON, accepte une clé brute d'au moins 10 caractères sans espace
            return input != null && input.length() >= 10 && !input.contains(" ");
        }
    }

    /**
     * Shown by onPostExecute when resultatKey is 2.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Le QR code scanné n'est pas valide.")
                .setPositiveButton("OK", null)
                .show();
    }
    /**
     * Shown by onPostExecute for any resultatKey other than 1 or 2.
     */
    private void showBddErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Connexion impossible avec la base de donnée.")
                .setPositiveButton("OK", null)
                .show();
    }
    /**
     * Runs inside doInBackground, because the Retrofit call below is executed synchronously. A
     * JSON key is unpacked here: {"cle":"K","idMagasin":12} gives key2 "K" and idStorePDA "12". A
     * missing idMagasin gives 0 through optInt, and a raw key keeps the "0" default.
     */
    private void verificationNumeroLicence(String key2) {
        try {
            String idStorePDA = "0";
            if (isQRCodeJson(key2)) {
                JSONObject jsonObject = new JSONObject(key2);
                idStorePDA = String.valueOf(jsonObject.optInt("idMagasin", 0));
                key2 = jsonObject.getString("cle");
            }
            String nd = "verifClePDAv2";
            // The second argument is the fixed string "verifClePDAv2".
            Call<InformationApp> callLicence = RetrofitClient.getClient().getLicence(key2, nd);
            final Response<InformationApp> responseLicence = callLicence.execute();
            final InformationApp infoAppLicence = responseLicence.body();

            // On a non-success response body() is null. The resulting exception is caught below,
            // resultatKey stays 0, and the database error dialog is shown.
            resultatKey = infoAppLicence.getNbLicence();
            // Only a count of 1 continues. Any other count stays in resultatKey and decides which
            // dialog onPostExecute shows.
            if(resultatKey == 1) {
                boolean keyLicence = GestionBDD.recuperationChaineDeConnexion(this, key2, Integer.parseInt(idStorePDA),infoAppLicence.getNomCle(),infoAppLicence.getTypeCle(),false);
                if(!keyLicence){
                    //échec de la récupération de la chaîne de connexion à la base de données
                    resultatKey = 3;
                } else {
                    // The store name lookup runs only when the JSON key carried a positive
                    // idMagasin.
                    if(Integer.parseInt(idStorePDA) > 0) {
                        recuperationNameMagasin(Integer.parseInt(idStorePDA), key2,infoAppLicence.getTypeCle());
                    }
                    // The active key and store id are saved only after the connection string was
                    // fetched successfully.
                    sharedPreferences.edit().putString("KEY_LICENCE", key2).putString("ID_MAGASIN", idStorePDA).apply();
                }
            }

        } catch (IOException ignored) {
            Log.e("TEST", ignored.getMessage());
            ignored.printStackTrace();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
    /**
     * Runs the stored procedure for the store id and keeps the "nom" of the last row, or "" if
     * there are no rows. It then renames the first saved entry whose cle and idMagasin both match
     * to "nom | type" and sets the header to the same text. Example: "Store A" and "PRO" give
     * "Store A | PRO".
     */
    private void recuperationNameMagasin(int id , String key2, String typeLicence){
        try {
            dbConn = GestionBDD.connectSqlServerUseURL(this);
            if (dbConn != null) {
                String query="exec [dbo].[spu_pda_global_name_magasin] "+ id;
                String nom="";
                rs=SQLRequete.requeteSqlForDatabase(dbConn,query);
                while(rs.next()){
                    nom =rs.getString("nom");
                }
                String listeJsonString = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION", "[]");

                try {
                    JSONArray jsonArrays = new JSONArray(listeJsonString);
                    for(int i = 0 ; i < jsonArrays.length();i++) {
                        JSONObject jsonObject = jsonArrays.getJSONObject(i);

                        // idMagasin is stored as a string and parsed here. A non-numeric value
                        // throws NumberFormatException, which neither local catch handles, so it
                        // reaches the generic catch in verificationNumeroLicence before
                        // KEY_LICENCE is saved.
                        if(jsonObject.getString("cle").equals(key2) && Integer.parseInt(jsonObject.getString("idMagasin")) == id) {
                            jsonObject.put("nom",nom+" | "+typeLicence);
                            SharedPreferences.Editor editor=sharedPreferences.edit();
                            // The whole array is written back, with only the renamed entry
                            // changed.
                            editor.putString("LISTE_CHAINE_DE_CONNEXION",jsonArrays.toString());
                            editor.putString("NOM_SOCIETE_HEADER",nom+" | "+typeLicence);
                            editor.apply();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException ignored) {
            Log.e("TEST",ignored.getMessage());
            ignored.printStackTrace();
        } finally {
            // Both resources are closed whether or not the query succeeded.
            if (rs != null) {
                try{
                    rs.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (dbConn != null) {
                try {
                    dbConn.close();
                }
                catch (Exception e){
                    e.printStackTrace();

                }
            }
        }
    }
    /**
     * A new instance is created for each submission. resultatKey is reset on the UI thread,
     * written in the background, and read in onPostExecute.
     */
    class AsynTask_NewLicence extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
            resultatKey=0;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The input is returned unchanged; onPostExecute ignores it and acts only on
            // resultatKey.
            String result = strings[0]; // Utiliser la clé scannée comme résultat

            Log.e("DEBUG_NEW_LICENCE", "doInBackground lancé avec key = " + result);

            // Valider le QR code scanné
            try {
                // A format rejection sets 2 without contacting the server. Exceptions are only
                // logged, leaving whatever code was reached.
                if (isQRCodeValid(result)) {
                    verificationNumeroLicence(result);
                } else {
                    resultatKey = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result; // Retourner la clé scannée
        }

        @Override
        protected void onPostExecute(String loc) {
            try {
                // If this dismiss throws, the catch below skips all of the result handling.
                customProgressBar.dialog.dismiss();
                if (resultatKey == 1) {
                    // The list is reloaded from preferences and the add dialog is closed.
                    recuperationListe(); // Rafraîchir la liste après validation
                    dialogLicence.dismiss();
                } else if (resultatKey == 2) {
                    showErrorDialog();
                } else {
                    // Covers 0 (exception or null body), 3 (connection string failure) and any
                    // other server count.
                    showBddErrorDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads the stored list again and copies the selected entry's cle, idMagasin, nom and chaine
     * into the active preferences. The chaine is also saved as the first-connection string. Then
     * it opens MainActivity and finishes, so Back does not return here. An exactly "[]" list does
     * nothing.
     */
    private void connexion(){
        String listeJsonString = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION", "[]");
        if (!listeJsonString.equals("[]")) {

            try {
                // This local array is used here instead of the field.
                JSONArray jsonArray = new JSONArray(listeJsonString);
                JSONObject jsonObject = jsonArray.getJSONObject(mySelectionPosition);
                String key2 = jsonObject.getString("cle");
                String idMagasin = jsonObject.getString("idMagasin");
                String nomSociety = jsonObject.getString("nom");
                String chaine = jsonObject.getString("chaine");

                sharedPreferences.edit().putString("KEY_LICENCE", key2).putString("ID_MAGASIN", idMagasin).putString("NOM_SOCIETE_HEADER", nomSociety).putString("CHAINE_DE_CONNEXION", chaine).putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION", chaine).apply();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }
    }
    /**
     * Back always leads to MainActivity, and this activity is finished.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Reads the entry's name and key when the button is pressed. The confirmation then works on
     * that parsed snapshot. When the last entry goes, every active-key preference is removed and
     * MainActivity opens. Otherwise the spinner is reloaded, and if the deleted key equals
     * KEY_LICENCE, the first remaining entry becomes active.
     */
    private void supprimer() {
        String listLicences = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION", "[]");
        if (!listLicences.equals("[]")) {

            try {
                JSONArray myJsonListe=new JSONArray(listLicences);
                String myNomSociete=myJsonListe.getJSONObject(mySelectionPosition).getString("nom");
                String myKey=myJsonListe.getJSONObject(mySelectionPosition).getString("cle");
                String myKeyEnregistrer=sharedPreferences.getString("KEY_LICENCE",null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Etes-vous sur de vouloir supprimer cette clé? (" +" "+ myNomSociete +" "+ ")");
                builder.setCancelable(false);
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The entry is removed from the snapshot, and the snapshot is saved back
                        // as the whole list.
                        myJsonListe.remove(mySelectionPosition);
                        sharedPreferences.edit().putString("LISTE_CHAINE_DE_CONNEXION",myJsonListe.toString()).apply();
                        if(myJsonListe.length()==0){
                            // The list key is removed too, so later reads fall back to "[]".
                            sharedPreferences.edit().remove("KEY_LICENCE").remove("ID_MAGASIN").remove("CHAINE_DE_CONNEXION") .remove("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION").remove("LISTE_CHAINE_DE_CONNEXION").remove("NOM_SOCIETE_HEADER").apply();

                            //si la liste en totalité est vide il retourne à la page MainActivity
                            Intent intent=new Intent(GestionCelIdentificationActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else{
                            // Keys are compared by cle only, so deleting any entry with the active
                            // key's cle moves the active key, even if the store differs.
                            if(myKey.equals(myKeyEnregistrer)){
                                try {
                                    // Entry 0 of the remaining list becomes the active key, store,
                                    // connection strings and header.
                                    sharedPreferences.edit().putString("KEY_LICENCE",myJsonListe.getJSONObject(0).getString("cle")).putString("ID_MAGASIN",myJsonListe.getJSONObject(0).getString("idMagasin")).putString("CHAINE_DE_CONNEXION",myJsonListe.getJSONObject(0).getString("chaine")).putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION",myJsonListe.getJSONObject(0).getString("chaine")).putString("NOM_SOCIETE_HEADER",myJsonListe.getJSONObject(0).getString("nom")).apply();
                                } catch (JSONException ignored) {ignored.printStackTrace();}
                                recuperationListe();
                            } else{
                                recuperationListe();
                            }

                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();


            } catch (JSONException ignored) {

            }

        }



    }
    /**
     * Unlike isQRCodeValid, this has no raw-key fallback. verificationNumeroLicence uses it to
     * decide whether to unpack cle and idMagasin.
     */
    private boolean isQRCodeJson(String qrData) {
        try {
            JSONObject jsonObject = new JSONObject(qrData);
            return jsonObject.has("cle"); // Vérifie si l'objet JSON contient la clé "cle"
        } catch (JSONException e) {
            return false; // Si une exception est levée, ce n'est pas un JSON
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns null for request codes that do not belong to the scanner library, so other
        // results pass through untouched. Null contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan annulé", Toast.LENGTH_SHORT).show();
            } else {
                String qrCodeData = result.getContents(); // Données scannées
                Log.e("QR_CAMERA","Données scannées : " + qrCodeData);
                key = qrCodeData; // Assigner la clé scannée
                customProgressBar.showDialog(GestionCelIdentificationActivity.this, 1);
                Log.e("DEBUG_NEW_LICENCE","clé scannée : " + qrCodeData);
                new AsynTask_NewLicence().execute(key);
            }
        }
    }
    //Enregistrement du récepteur de scan et activation du lecteur
    @Override
    public void onResume() {
        // The receiver is first registered for the app's own action. activationScan may unregister
        // it and register it again with another filter. onPause removes it once either way.
        super.onResume();
        Log.e("ZEBRA_SCAN_DEBUG", "onResume: registering receiver");
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
        registerReceiver(myBroadcastReceiver3, intentFilter, Context.RECEIVER_EXPORTED);
        Log.e("ZEBRA_SCAN_DEBUG", "Receiver registered, calling activationScan");
        activationScan();
    }
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(myBroadcastReceiver3);

    }
    /**
     * Prepares the scanner chosen by "SCAN_MODE". The default 0, and any value outside 1 to 5,
     * does nothing. Results arrive in myBroadcastReceiver3, whose switch uses the same mode.
     */
    private void activationScan(){
        Log.e("modescan_DEBUG",  "displayScanResult | modeDeScan=" + sharedPreferences.getInt("SCAN_MODE",0));
        switch(sharedPreferences.getInt("SCAN_MODE",0)){
            case 1://Scan avec Symbol
                // Resumes the scanner input plugin; the receiver reads the scanned text from
                // EXTRA_DATA_STRING.
                Intent intentSymbol=new Intent();
                intentSymbol.setAction("com.symbol.datawedge.api.ACTION");
                intentSymbol.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "RESUME_PLUGIN");
                sendBroadcast(intentSymbol);
                break;
            case 2://Scan avec Datalogic
                // Enables every available trigger; the receiver reads EXTRA_BARCODE_STRING.
                KeyboardManager keyboardManager=new KeyboardManager();
                //Recuperation de l'ensemble des trigger pour activer le scan avec tous les boutons de l'appareil
                Iterable<Trigger> triggers = keyboardManager.getAvailableTriggers();
                for(Trigger t:triggers){
                    t.setEnabled(true);
                }
                break;
            case 3://Scan avec Intermec
                //Definition des filtres pour recevoir les données scannées
                IntentFilter intentFilter=new IntentFilter();
                intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
                intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
                // onResume has already registered the receiver: it is released first so that it
                // is not registered twice.
                unregisterReceiver(myBroadcastReceiver3);
                registerReceiver(myBroadcastReceiver3, intentFilter, Context.RECEIVER_EXPORTED);
                // These properties ask the service to deliver scans as an intent with
                // ACTION_BROADCAST_RECEIVER; the receiver reads the "data" extra.
                Bundle dpr_props=new Bundle();
                dpr_props.putBoolean("DPR_DATA_INTENT",true);
                dpr_props.putString("DPR_DATA_INTENT_ACTION",ACTION_BROADCAST_RECEIVER);
                Intent intentIntermec = new Intent();
                intentIntermec.setAction(ACTION_CLAIM_SCANNER);
                intentIntermec.setPackage("com.intermec.datacollectionservice");
                intentIntermec.putExtra(EXTRA_SCANNER,"dcs.scanner.imager");
                intentIntermec.putExtra(EXTRA_PROFILE, "DEFAULT");
                intentIntermec.putExtra(EXTRA_PROPERTIES, dpr_props);
                sendBroadcast(intentIntermec);
                break;
            case 4://Scan via les événements device.scanner.EVENT
                // The receiver is registered again for "device.scanner.EVENT" only, so it no
                // longer hears the app's own action in this mode.
                Intent intentTrigger=new Intent("device.common.ENABLED_TRIGGER");
                intentTrigger.putExtra("EXTRA_ENABLED_TRIGGER",1);
                sendBroadcast(intentTrigger);
                unregisterReceiver(myBroadcastReceiver3);
                IntentFilter intentFilterPointMobile=new IntentFilter();
                intentFilterPointMobile.addAction("device.scanner.EVENT");
                intentFilterPointMobile.addCategory(CATEGORY_BROADCAST_RECEIVER);
                registerReceiver(myBroadcastReceiver3,intentFilterPointMobile, Context.RECEIVER_EXPORTED);
                break;
            case 5://Scan avec ScanManager
                // The receiver keeps the filter from onResume and reads the "barcode" bytes and
                // the "length" extra.
                ScanManager manager = new ScanManager();
                manager.openScanner();
                manager.unlockTrigger();
                break;
        }
    }
    /**
     * Intents without an action are ignored. The mode decides which extra holds the scan, and the
     * value is wrapped in a one-element array for execute. Modes 4 and 5 start the task without
     * showing the progress dialog. Any exception is only logged.
     */
    private BroadcastReceiver myBroadcastReceiver3 =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent myIntent) {
            if(myIntent.getAction()!=null){
                try{
                    Log.e("modescan_DEBUG",  "displayScanResult | modeDeScan=" + sharedPreferences.getInt("SCAN_MODE",0));
                    switch(sharedPreferences.getInt("SCAN_MODE",0)){
                        case 1:
                            String[] result1=new String[1];
                            result1[0]=myIntent.getStringExtra(EXTRA_DATA_STRING);
                            customProgressBar.showDialog(GestionCelIdentificationActivity.this,1);
                            new AsynTask_NewLicence().execute(result1);
                            break;
                        case 2:
                            String[]result2=new String[1];
                            result2[0]=myIntent.getStringExtra(EXTRA_BARCODE_STRING);
                            customProgressBar.showDialog(GestionCelIdentificationActivity.this,1);
                            new AsynTask_NewLicence().execute(result2);
                            break;
                        case 3:
                            String[] result3=new String[1];
                            result3[0]=myIntent.getStringExtra("data");
                            customProgressBar.showDialog(GestionCelIdentificationActivity.this,1);
                            new AsynTask_NewLicence().execute(result3);
                            break;
                        case 4:
                            if("device.scanner.EVENT".equals(myIntent.getAction())){
                                // Only events marked as a successful decode are used; others are
                                // ignored.
                                boolean decode=myIntent.getBooleanExtra("EXTRA_EVENT_DECODE_RESULT",false);
                                if(decode){
                                    String[] result4=new String[1];
                                    int decode_length = myIntent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH",0);
                                    byte[] decode_value = myIntent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
                                    // Decodes the first decode_length bytes with the platform
                                    // default charset and trims surrounding whitespace. For
                                    // example, a length of 12 uses bytes 0 to 11.
                                    result4[0]=new String(decode_value,0,decode_length).trim();
                                    new AsynTask_NewLicence().execute(result4);
                                }
                            }
                            break;
                        case 5:
                            byte[] bValues = myIntent.getByteArrayExtra("barcode");
                            int iDataLen = myIntent.getIntExtra("length", 0);
                            String[] result5=new String[1];
                            // Same decoding as mode 4, with the length taken from the "length"
                            // extra (default 0).
                            result5[0]=new String(bValues,0,iDataLen).trim();
                            new AsynTask_NewLicence().execute(result5);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
    };

}
