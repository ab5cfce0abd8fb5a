/*
 * Main screen of the app. It first picks a barcode scanning mode by checking which scanner service
 * package is installed. It stores that choice as SCAN_MODE in the "STOCKAGE" preferences and sets
 * up that wedge so scans arrive as broadcasts. If no licence key is stored, a dialog that cannot
 * be cancelled collects one by typing, by hardware scan (myBroadcastReceiver) or by camera QR scan
 * (onActivityResult). Every path sets the shared key field and runs AsynTask_Licence, which checks
 * the key with the web service, stores the connection data and store name, and reports through the
 * resultat field. Once a licence is held, verificationUtilisateur shows the menu or the login
 * fragment depending on the session.
 */
package com.sydarex.prismalogistique.controlers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;
import com.datalogic.decode.configuration.IntentDeliveryMode;
import com.datalogic.decode.configuration.ScannerProperties;
import com.datalogic.device.configuration.ConfigException;
import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.Trigger;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.InformationApp;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SQLRequete;
import com.sydarex.prismalogistique.others.SessionManager;
import com.sydarex.prismalogistique.services.NetworkReceiver;
import com.sydarex.prismalogistique.webservices.RetrofitClient;

import device.sdk.ScanManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ImmersiveActivity {

    /**
     * Progress dialog shown before each AsynTask_Licence run and dismissed in its onPostExecute.
     */
    CustomProgressBar customProgressBar = new CustomProgressBar();
    /**
     * Only assigned when no licence is stored, so it stays null once a licence exists;
     * myBroadcastReceiver uses this to ignore scans.
     */
    private AlertDialog dialogLicence;
    private Fragment selectedFragment = null;
    /**
     * Licence key candidate, written on the UI thread and read by AsynTask_Licence.doInBackground;
     * may be raw text or a JSON QR payload.
     */
    private String key;
    /**
     * Root content view stored in a static so code outside this activity can reach it.
     */
    public static View view_content_main;
    /**
     * Outcome of the last licence check: 1 is the server count on success, 2 is set for a
     * malformed key, 3 for a failed connection-string fetch; onPostExecute treats anything other
     * than 1 or 2 as a database error.
     */
    private int resultat;
    private SharedPreferences sharedPreferences ;

    /**
     * Replaced by a fresh instance in every onStart, and unregistered in onStop.
     */
    NetworkReceiver networkReceiver = new NetworkReceiver();

    //Configuration wedge Zebra / Datalogic
    public String ACTION_BROADCAST_RECEIVER = "com.prismalogistique.ACTION";
    /**
     * Category shared by every wedge filter and by the configuration sent to the wedges, so their
     * broadcasts match myBroadcastReceiver.
     */
    public String CATEGORY_BROADCAST_RECEIVER = "android.intent.category.DEFAULT";
    public String EXTRA_BARCODE_STRING = "com.datalogic.decode.intentwedge.barcode_string";
    public String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

    //Configuration wedge HoneyWell
    public String EXTRA_CONTROL = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
    public String EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN";
    public String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    public String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    public String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    public String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    public String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    //Configuration wedge Datalogic
    private BarcodeManager manager = null;

    //Configuration wedge PointMobile
    private ScanManager mScanner;

    //Configuration wedge Urovo
    private android.device.ScanManager mScanManager = null;

    /**
     * Overwritten by configurationPointMobile with the scanner's previous result type before the
     * new one is set.
     */
    private int mBackupResultType = 2;

    /**
     * Connection and result set are kept as fields so that the finally block in
     * recuperationNameMagasin can close whichever of them was opened.
     */
    private Connection dbConn = null;
    private ResultSet rs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must be assigned before verificationModeScan and verificationLicence, which both read
        // and write these preferences.
        sharedPreferences = this.getBaseContext().getSharedPreferences("STOCKAGE", MODE_PRIVATE);

        // A launch from the home launcher logs the user out, while a recreation (saved state
        // present) keeps the session.
        if (isFreshLauncherTask(savedInstanceState)) {
            SessionManager.clearAuthentication(this);
        }

        //recuperation View mère layout main
        view_content_main = findViewById(android.R.id.content);

        // The scan mode must be stored before the licence dialog can accept hardware scans,
        // because myBroadcastReceiver switches on SCAN_MODE.
        verificationModeScan();
        verificationLicence();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connectivity changes go to NetworkReceiver for the time the activity is visible; it is
        // registered not exported, because the broadcast comes from the system.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver = new NetworkReceiver(), intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    private void verificationLicence() {
        // A stored key skips the dialog. The first-connection connection string is copied back
        // into CHAINE_DE_CONNEXION, so every launch starts on it.
        if (sharedPreferences.contains("KEY_LICENCE")) {
            key = sharedPreferences.getString("KEY_LICENCE", null);
            sharedPreferences.edit().putString("CHAINE_DE_CONNEXION",sharedPreferences.getString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION",null)).apply();
            verificationUtilisateur();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Not cancellable, so the user cannot get past it without a valid licence; it is
            // dismissed only when resultat is 1.
            alertDialogBuilder.setCancelable(false);

            View view = getLayoutInflater().inflate(R.layout.dialog_licence, null);
            EditText mLicence = view.findViewById(R.id.text_licence);
            Button mValidationLicence = view.findViewById(R.id.btnValidationLicence);
            Button mBtnScanCamera = view.findViewById(R.id.btnScanCamera);

            mLicence.requestFocus();

            // Reacts to text being inserted, for example by a keyboard wedge.
            mLicence.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    // The listener removes itself on the first non-empty edit so that later
                    // characters do not start more tasks. A wedge that inserts the whole code in
                    // one edit passes it all; text typed by hand is checked after its first
                    // character.
                    if (!text.isEmpty()) {
                        mLicence.removeTextChangedListener(this);
                        key = text;
                        customProgressBar.showDialog(MainActivity.this, 1);
                        AsynTask_Licence task = new AsynTask_Licence();
                        task.execute();
                    }
                }
            });

            // The camera scan is limited to QR codes on camera 0; its result comes back through
            // onActivityResult.
            mBtnScanCamera.setOnClickListener(v -> {
                IntentIntegrator intentIntegrator = new IntentIntegrator(MainActivity.this);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentIntegrator.setPrompt("Scannez le QR code avec la cam\u00e9ra");
                intentIntegrator.setCameraId(0);
                intentIntegrator.setBeepEnabled(true);
                intentIntegrator.setBarcodeImageEnabled(false);
                intentIntegrator.initiateScan();
            });

            mLicence.setVisibility(View.VISIBLE);
            mValidationLicence.setVisibility(View.VISIBLE);
            alertDialogBuilder.setView(view);
            dialogLicence = alertDialogBuilder.create();
            dialogLicence.show();

            // Manual validation hides the keyboard and checks whatever text is in the field, even
            // empty text, which isQRCodeValid then rejects.
            mValidationLicence.setOnClickListener(v -> {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mLicence.getWindowToken(), 0);
                key = mLicence.getText().toString();
                Log.e("test", "Licence saisie");
                customProgressBar.showDialog(MainActivity.this, 1);
                AsynTask_Licence task = new AsynTask_Licence();
                task.execute();
            });
        }
    }

    /**
     * Accepts JSON with a "cle" field, or otherwise any non-JSON string of 10 or more characters
     * without spaces. Example: {"cle":"X"} gives true, "ABCDEFGHIJ" gives true, "ABC DEF GHIJ" and
     * "ABC" give false.
     */
    private boolean isQRCodeValid(String data) {
        try {
            JSONObject qrCodeData = new JSONObject(data);
            return qrCodeData.has("cle");
        } catch (JSONException e) {
            return data != null && data.length() >= 10 && !data.contains(" ");
        }
    }


    /**
     * Runs on the AsyncTask background thread, because the Retrofit call uses the blocking
     * execute().
     */
    private void verificationNumeroLicence(String data) {
        try {
            // A JSON QR code is reduced to its "cle" value, so only the bare key is sent to the
            // server and stored as KEY_LICENCE.
            if (isQRCodeJson(data)) {
                JSONObject qrContent = new JSONObject(data);
                String idMag_ = String.valueOf(qrContent.optInt("idMagasin", 0));
                String cleQr = qrContent.getString("cle");
                data = cleQr;
            }
            InformationApp informationApp = RetrofitClient.getClient().getLicence(data, "verifClePDAv2").execute().body();
            // Only a count of exactly 1 continues; any other value is left in resultat and shown
            // as a database error.
            resultat = informationApp.getNbLicence();

            if (resultat == 1) {
                String idMag = String.valueOf(informationApp.getIdMagasin());

                // Fetches and stores the connection string for this key and store; a false result
                // turns the outcome into 3 and nothing is saved.
                boolean b = GestionBDD.recuperationChaineDeConnexion(MainActivity.this, data, Integer.parseInt(idMag), informationApp.getNomCle(), informationApp.getTypeCle(), true);

                if (!b) {
                    resultat = 3; // Erreur de connexion
                } else {
                    // The store name lookup needs a positive store id; with 0 it is skipped, and
                    // the key and id are still saved.
                    if (Integer.parseInt(idMag) > 0) {
                        recuperationNameMagasin(Integer.parseInt(idMag), data, informationApp.getTypeCle());
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("KEY_LICENCE", data);
                    editor.putString("ID_MAGASIN", idMag);
                    editor.apply();
                }
            }
        } catch (IOException e) {
            Log.e("TEST", "IOException : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("TEST", "Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs a stored procedure with the store id, then writes the name into the matching entry of
     * the JSON list LISTE_CHAINE_DE_CONNEXION and into NOM_SOCIETE_HEADER.
     */
    private void recuperationNameMagasin(int idMag, String cle, String typeApp) {
        try {
            dbConn = GestionBDD.connectSqlServerUseURL(MainActivity.this);
            if (dbConn != null) {
                // The id is an int, so the concatenated statement contains only digits for it.
                String sql = "exec [dbo].[spu_pda_global_name_magasin] " + idMag;
                String name_magasin = "";

                rs = SQLRequete.requeteSqlForDatabase(dbConn, sql);
                // If several rows come back the last one wins; with no rows the name stays empty.
                while (rs.next()) {
                    name_magasin = rs.getString("nom");
                }

                // Met à jour le JSON et les SharedPreferences après avoir récupéré le nom
                String chaineJson = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION", "[]");
                try {
                    JSONArray jsonArray = new JSONArray(chaineJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // An entry matches on both the key and idMagasin, which is stored as a
                        // string and parsed. Only the first match is updated.
                        if (jsonObject.getString("cle").equals(cle) && Integer.parseInt(jsonObject.getString("idMagasin")) == idMag) {
                            // Example: name "Depot A" with type "PDA" gives "Depot A | PDA"; no
                            // row gives " | PDA".
                            jsonObject.put("nom", name_magasin + " | " + typeApp);

                            // Mise à jour des SharedPreferences
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("LISTE_CHAINE_DE_CONNEXION", jsonArray.toString());
                            editor.putString("NOM_SOCIETE_HEADER", name_magasin + " | " + typeApp);
                            editor.apply();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            Log.e("TEST", e.getMessage());
            e.printStackTrace();
        } finally {
            // Both resources are closed even after an SQL error, and a failed close is only
            // logged.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shown when resultat is 2, meaning the scanned or typed key failed isQRCodeValid.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Le QR code scann\u00e9 n'est pas valide.")
                .setPositiveButton("OK", null) // Le bouton "OK" ferme simplement le dialogue
                .show();
    }

    private void showBddErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setMessage("Connexion impossible avec la base de donn\u00e9es.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Called after a licence is confirmed; it first requests storage and camera permissions.
     */
    private void verificationUtilisateur() {
        askPermission();
        boolean hasAuthenticatedSession = SessionManager.hasAuthenticatedSession(this);

        // An existing fragment is kept for an authenticated user so that a recreated activity does
        // not reset the screen. An unauthenticated user always gets the login fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null && hasAuthenticatedSession) {
            return;
        }

        if (hasAuthenticatedSession) {
            selectedFragment = new MenuFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout, selectedFragment)
                    .commit();
        } else {
            // Clears any partial session before the login screen is shown.
            SessionManager.clearAuthentication(this);
            selectedFragment = new AuthentificationFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout, selectedFragment)
                    .commit();
        }
    }

    private boolean isFreshLauncherTask(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // All conditions must hold: no saved state, root of its task, and started by a MAIN intent
        // with the LAUNCHER category.
        return savedInstanceState == null
                && isTaskRoot()
                && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // With no back-stack entries the default back handling applies. Otherwise entries are
        // popped until one is left: 3 entries give 2 pops, and with exactly 1 entry back does
        // nothing.
        if (count == 0) {
            super.onBackPressed();
        } else {
            while (count > 1) {
                getSupportFragmentManager().popBackStack();
                count--;
            }
        }
    }

    private void askPermission() {
        int read_external_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_external_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // If any one of the three permissions is missing, all three are requested together under
        // code 80.
        if (
                write_external_storage != PackageManager.PERMISSION_GRANTED ||
                        read_external_storage != PackageManager.PERMISSION_GRANTED ||
                        camera != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    80
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result indexes follow the request order: 0 is write storage, 1 is read storage, 2 is
        // camera.
        if (requestCode == 80) {
            boolean storagePermissionGranted = grantResults.length > 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean cameraPermissionGranted = grantResults.length > 2 &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * True only when the package exists and is enabled; a missing package throws
     * NameNotFoundException, which gives false.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void verificationModeScan() {
        PackageManager packageManager = getPackageManager();

        boolean zebra = isPackageInstalled("com.symbol.datawedge", packageManager);
        boolean datalogic = isPackageInstalled("com.datalogic.service", packageManager);
        boolean honeywell = isPackageInstalled("com.intermec.datacollectionservice", packageManager);
        boolean zebra14 = isPackageInstalled("com.zebra.devicemanager", packageManager);
        boolean pointMobile = isPackageInstalled("device.apps.emkit", packageManager);
        boolean urovoWedge = isPackageInstalled("com.urovo.enterprisemodeldesktop",packageManager) || isPackageInstalled("com.ubx.datawedge",packageManager);

        // The checks run in a fixed order and the first installed service wins. The stored
        // SCAN_MODE (1 to 5) drives myBroadcastReceiver and activationScan.
        if (zebra || zebra14) {
            sharedPreferences.edit().putInt("SCAN_MODE", 1).apply();
            configurationWedgeZebra();
        } else if (datalogic) {
            sharedPreferences.edit().putInt("SCAN_MODE", 2).apply();
            manager = new BarcodeManager();
            configurationWedgeDataLogic();
        } else if (honeywell) {
            sharedPreferences.edit().putInt("SCAN_MODE", 3).apply();
            configurationWedgeHoneyWell();
        } else if (pointMobile) {
            sharedPreferences.edit().putInt("SCAN_MODE", 4).apply();
            mScanner = new ScanManager();
            configurationPointMobile();
        } else if(urovoWedge){
            sharedPreferences.edit().putInt("SCAN_MODE", 5).apply();
            mScanner = new ScanManager();
            configurationUrovo();
        } else {
            sharedPreferences.edit().putInt("SCAN_MODE", 6).apply();
            // caméra
        }

    }

    private void configurationWedgeZebra(){
        // Wedge output settings: scans are sent as broadcasts with this activity's action and
        // category.
        Bundle configKeystroke = new Bundle();
        configKeystroke.putString("intent_output_enabled", "true");
        configKeystroke.putString("intent_action", ACTION_BROADCAST_RECEIVER);
        configKeystroke.putString("intent_category", CATEGORY_BROADCAST_RECEIVER);
        configKeystroke.putInt("intent_delivery", 2); // 2: Broadcast

        Bundle configIntent = new Bundle();
        configIntent.putString("PLUGIN_NAME", "INTENT");
        configIntent.putString("RESET_CONFIG", "false");
        // Nesting order: PARAM_LIST inside PLUGIN_CONFIG inside SET_CONFIG. CREATE_IF_NOT_EXIST
        // leaves an existing profile with the same name as it is.
        configIntent.putBundle("PARAM_LIST", configKeystroke);

        Bundle activityConfig = new Bundle();
        activityConfig.putBundle("PLUGIN_CONFIG", configIntent);
        activityConfig.putString("PROFILE_NAME", "PrismaMobilite");
        activityConfig.putString("PROFILE_ENABLED", "true");
        activityConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", activityConfig);
        i.putExtra("SEND_RESULT", "LAST_RESULT");
        i.putExtra("COMMAND_IDENTIFIER", "INTENT_API");
        sendBroadcast(i);

        /* Ajout des filtres pour capturer le code */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
        // Exported, because the wedge broadcasts come from another app.
        registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        activationScan();
    }

    private void configurationWedgeDataLogic(){
        try {
            // Properties are edited as a copy and take effect only when store() writes them back
            // to the manager.
            ScannerProperties properties = ScannerProperties.edit(manager);

            properties.keyboardWedge.enable.set(true);
            properties.intentWedge.enable.set(true);
            properties.intentWedge.action.set(ACTION_BROADCAST_RECEIVER);
            properties.intentWedge.category.set(CATEGORY_BROADCAST_RECEIVER);
            properties.intentWedge.deliveryMode.set(IntentDeliveryMode.BROADCAST);

            properties.store(manager, false);
        } catch (Exception e) {
            // Config and decode errors are logged with their error number. The receiver is still
            // registered after a failure.
            if (e instanceof ConfigException) {
                ConfigException ce = (ConfigException) e;
                Log.e("TEST", "Error Config : " + ce.error_number);
            } else if (e instanceof DecodeException) {
                DecodeException de = (DecodeException) e;
                Log.e("TEST", "Error Decode : " + de.error_number);
            } else {
                Log.e("TEST", "Error : " + e.getMessage());
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);

        registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        activationScan();
    }

    private void configurationWedgeHoneyWell(){
        // The claim broadcast carries properties that route decoded data as an intent with this
        // activity's action. setPackage limits delivery to the data collection service.
        Bundle props = new Bundle();
        props.putBoolean("DPR_DATA_INTENT", true);
        props.putString("DPR_DATA_INTENT_ACTION", ACTION_BROADCAST_RECEIVER);

        Intent i = new Intent();
        i.setAction(ACTION_CLAIM_SCANNER);
        i.setPackage("com.intermec.datacollectionservice");
        i.putExtra(EXTRA_SCANNER, "dcs.scanner.imager");
        i.putExtra(EXTRA_PROFILE, "DEFAULT");
        i.putExtra(EXTRA_PROPERTIES, props);
        // This method registers no receiver; onResume and activationScan case 3 do that.
        sendBroadcast(i);
    }

    private void configurationPointMobile(){
        IntentFilter intentFilter = new IntentFilter();
        // This mode listens to the scanner's own event action rather than
        // ACTION_BROADCAST_RECEIVER.
        intentFilter.addAction("device.scanner.EVENT");
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        // Saves the previous result type, then sets result type, trigger mode and beep on the
        // scanner.
        if (null != mScanner) {
            mBackupResultType = mScanner.aDecodeGetResultType();
            mScanner.aDecodeSetResultType(3);
            mScanner.aDecodeSetTriggerMode(0);
            mScanner.aDecodeSetBeepEnable(1);
        }
        activationScan();
    }
    private void configurationUrovo(){
        // The scanner is opened here; activationScan case 5 then unlocks its trigger.
        mScanManager = new android.device.ScanManager();
        mScanManager.openScanner();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
        registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        activationScan();
    }


    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A scan is a licence key only while the licence dialog asks for one.
            if (dialogLicence == null || !dialogLicence.isShowing()) return;
            // Each mode reads the extra its wedge fills, then starts the same licence check.
            // SCAN_MODE 0 or 6 matches no case.
            switch (sharedPreferences.getInt("SCAN_MODE", 0)){
                case 1:
                    //WEDGE INTENT -> zebra
                    key = intent.getStringExtra(EXTRA_DATA_STRING);
                    customProgressBar.showDialog(MainActivity.this, 1);
                    AsynTask_Licence task = new AsynTask_Licence();
                    task.execute();
                    break;
                case 2:
                    //WEDGE INTENT -> datalogic
                    key = intent.getStringExtra(EXTRA_BARCODE_STRING);
                    customProgressBar.showDialog(MainActivity.this, 1);
                    AsynTask_Licence task2 = new AsynTask_Licence();
                    task2.execute();
                    break;
                case 3:
                    //WEDGE Data -> Honeywell
                    String data = intent.getStringExtra("data");
                    key = data;
                    customProgressBar.showDialog(MainActivity.this, 1);
                    AsynTask_Licence task3 = new AsynTask_Licence();
                    task3.execute();
                    break;
                case 4:
                    //WEDGE INTENT -> pointMobile
                    if ("device.scanner.EVENT".equals(intent.getAction()) && intent.getBooleanExtra("EXTRA_EVENT_DECODE_RESULT", false)) {
                        int decodeLength = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", 0);
                        byte[] barcode = intent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
                        // Builds the string from the first decodeLength bytes with the platform
                        // default charset, then trims it.
                        String scanData = new String(barcode, 0, decodeLength);
                        key = scanData.trim();
                        customProgressBar.showDialog(MainActivity.this, 1);
                        AsynTask_Licence task4 = new AsynTask_Licence();
                        task4.execute();
                    }
                    break;
                case 5:
                        //wEDGE INTENT Urovo
                    byte[] barcode = intent.getByteArrayExtra("barcode");
                    int barocdelen = intent.getIntExtra("length", 0);
                    // Uses the same length-bounded decoding as mode 4, with the "barcode" and
                    // "length" extras.
                    String scanData = new String(barcode, 0, barocdelen);
                    key = scanData.trim();
                    customProgressBar.showDialog(MainActivity.this, 1);
                    AsynTask_Licence task5 = new AsynTask_Licence();
                    task5.execute();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and released in onPause, so registrations stay paired with
        // the visible period.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
        registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        activationScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myBroadcastReceiver);
    }

    private void activationScan() {
        // Re-enables scanning for the stored mode; it is called after each configuration and on
        // each resume.
        switch (sharedPreferences.getInt("SCAN_MODE", 0)){
            case 1:
                Intent scanIntent = new Intent();
                scanIntent.setAction("com.symbol.datawedge.api.ACTION");
                // Asks the wedge to resume its scanner input plugin.
                scanIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "RESUME_PLUGIN");
                sendBroadcast(scanIntent);
                break;
            case 2:
                // Enables every hardware trigger the keyboard manager reports.
                List<Trigger> triggers = new KeyboardManager().getAvailableTriggers(); // Get all
                for(Trigger trigger : triggers) {
                    trigger.setEnabled(true);
                }
                break;
            case 3:
                // Interception.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
                intentFilter.addAction(ACTION_BROADCAST_RECEIVER);
                // onResume has already registered the receiver: it is released first so that it
                // is not registered twice.
                unregisterReceiver(myBroadcastReceiver);
                registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                //CONFIGURATION HONEYWELL WEDGE
                configurationWedgeHoneyWell();
                break;
            case 4:
                // Enables the hardware trigger, then swaps the onResume registration for one that
                // filters on the scanner event action, which this mode sends instead.
                Intent intentTrigger = new Intent("device.common.ENABLED_TRIGGER");
                intentTrigger.putExtra("EXTRA_ENABLED_TRIGGER", 1);
                sendBroadcast(intentTrigger);
                unregisterReceiver(myBroadcastReceiver);
                IntentFilter intentFilter1 = new IntentFilter();
                intentFilter1.addAction("device.scanner.EVENT");
                intentFilter1.addCategory(CATEGORY_BROADCAST_RECEIVER);
                registerReceiver(myBroadcastReceiver, intentFilter1, Context.RECEIVER_EXPORTED);
                break;
            case 5:
                // Null unless configurationUrovo ran in this activity instance.
                if(mScanManager!=null){
                    mScanManager.unlockTrigger();
                 }
                 break;
        }
    }

    /**
     * Runs the licence check off the UI thread and applies the outcome on it. All data goes
     * through the key and resultat fields; the String result is always null.
     */
    class AsynTask_Licence extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String res = null;
            try {
                // Malformed keys never reach the network; they are set to 2 directly.
                if(isQRCodeValid(key)){
                    verificationNumeroLicence(key);
                }else{
                    resultat = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The progress dialog is dismissed whatever the outcome.
                customProgressBar.dialog.dismiss();
                if (resultat == 1) {
                    dialogLicence.dismiss();
                    // Reloads the stored key, which for a JSON QR code is the bare "cle" value,
                    // not the scanned payload.
                    key = sharedPreferences.getString("KEY_LICENCE", null);
                    verificationUtilisateur();
                } else if (resultat == 2) {
                    showErrorDialog();
                } else {
                    showBddErrorDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stricter than isQRCodeValid: only JSON containing "cle" counts, and no plain-text fallback
     * applies.
     */
    private boolean isQRCodeJson(String data) {
        try {
            JSONObject qrCodeData = new JSONObject(data);
            return qrCodeData.has("cle");
        } catch (JSONException e) {
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns null for results that do not belong to the QR scanner, which are then ignored;
        // null contents means the user cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan annul\u00e9", Toast.LENGTH_SHORT).show();
            } else {
                String scannedData = result.getContents();
                Log.e("QR_CAMERA", "Donn\u00e9es scann\u00e9es re\u00e7ues");
                // A camera scan goes through the same path as typed or wedge input.
                key = scannedData;
                customProgressBar.showDialog(MainActivity.this, 1);
                AsynTask_Licence task = new AsynTask_Licence();
                task.execute();
            }
        }
    }
}
