/*
 * Shows a login screen that lists the users for the saved ID_MAGASIN value, checks the chosen
 * user's password against a SQL Server database and then opens the next screen. On creation, a
 * background task fetches the user list through a stored procedure and retries once after
 * resynchronising the connection string. It fills a spinner whose entries stay index-aligned with
 * a parallel list of person ids. A login, started by the button or by a scanned "name*password"
 * code, runs on a single static worker thread: it reads the profile and password hash, migrates a
 * plain stored password or falls back to an older procedure, then opens a server session. The
 * result is posted to the UI thread, which stores the profile in shared preferences and swaps
 * fragments or reports the failure; a busy flag keeps one login in flight at a time.
 */
package com.sydarex.prismalogistique.controlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.Trigger;
import com.google.android.material.snackbar.Snackbar;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.Login;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.MotDePasseHash;
import com.sydarex.prismalogistique.others.SQLRequete;
import com.sydarex.prismalogistique.others.SessionServeur;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The instance fields are shared by the UI thread, the AsyncTask and the authentication worker;
 * the busy flag and the two parallel lists are the state each path must keep consistent.
 */
@SuppressWarnings("SpellCheckingInspection")
public class AuthentificationFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one worker thread: logins queue and run
     * one after another in submission order, never in parallel, even across a recreated fragment.
     */
    private static final ExecutorService AUTHENTIFICATION_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String TAG_AUTH = "AUTHENTIFICATION";
    /**
     * Compared with SQLException.getErrorCode(): in authentifier this code alone decides the
     * fallback to the older procedure, while recuperation also accepts 208 and matching message
     * text.
     */
    private static final int ERREUR_PROCEDURE_INTROUVABLE = 2812;

    private Spinner spinner;
    private EditText etPassword;
    private TextView tvVersion, tvNameSociete;
    /**
     * Set on the caller's thread before submitting work, and cleared either on the UI thread or on
     * the worker when the fragment is detached; volatile so each thread sees the latest write.
     */
    private volatile boolean authentificationEnCours = false;

    /**
     * identifiant holds the selected spinner text and idPersonne the id at the same index;
     * connexion only checks identifiant but sends idPersonne to the login.
     */
    private String identifiant;
    private String idPersonne;
    private ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * listSpinner and listSpinnerId are parallel: index i of each describes the same user. They
     * are filled together row by row in recuperation and cleared together everywhere, so
     * onItemSelected and the scan loop can look one up from the other.
     */
    private ArrayList<String> listSpinner = new ArrayList<>();
    private ArrayList<String> listSpinnerId = new ArrayList<>();
    /**
     * idMagasin is the raw string from preferences ("0" when absent), turned into an int by
     * idMagasinEntier; numeroVersionApp stays "0" when package info cannot be read.
     */
    private String idMagasin, numeroVersionApp="0";

    private SharedPreferences sharedPreferences;

    private CustomProgressBar customProgressBar = new CustomProgressBar();
    /**
     * dbConn and rs are fields so that both recuperation's finally and onCreateView's finally can
     * close them; erreurConnexion is null on success, otherwise "connexion" or "schema", and
     * selects the message in onPostExecute.
     */
    private Connection dbConn = null;
    private ResultSet rs = null;
    private String erreurConnexion = null;


    /*
    ==================================================================================================================
    =====================================================*
    /   *                                   REDEFINITION FRAGMENT                                                =*
    =====================================================*
    ==================================================================================================================*/


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the action bar while this screen is shown; onDestroyView shows it again, so the
        // two must stay paired or the bar remains hidden on later screens.
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Counterpart of onViewCreated: restores the bar as this view is torn down.
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentification, container, false);
        // Any exception from setup is only printed, so a view is still returned even if wiring
        // failed part-way.
        try {
            declaration(view);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // Closes whatever connection and result set the fields still reference; close errors
            // are printed and ignored.
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dbConn != null) try {
                dbConn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    private void declaration(View view) {
        // Preferences and views are bound before initialisation runs, because it reads
        // sharedPreferences, spinner and tvVersion.
        sharedPreferences = requireContext().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        spinner = view.findViewById(R.id.spinner);
        etPassword = view.findViewById(R.id.et_password);
        Button btnConnexion = view.findViewById(R.id.btn_sign_in);
        tvVersion = view.findViewById(R.id.tv_version);
        tvNameSociete = view.findViewById(R.id.tv_name);
        TextView tvChangerSociete = view.findViewById(R.id.tv_change_societe);


        initialisation();

        // A tap goes through connexion, which validates the input before lancerAuthentification
        // starts the background login.
        btnConnexion.setOnClickListener(v -> connexion());


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i also indexes listSpinnerId, which holds because the adapter was
                // filled from listSpinner in the same order; with names [A, B] and ids [7, 9],
                // picking B sets idPersonne to 9.
                identifiant = (String) adapterView.getItemAtPosition(i);
                idPersonne = listSpinnerId.get(i);
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        tvChangerSociete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts GestionCelIdentificationActivity on top of this screen; nothing here
                // waits for a result from it.
                Intent intent = new Intent(getContext(), GestionCelIdentificationActivity.class);
                startActivity(intent);
            }
        });


    }

    private void initialisation() {

        // The adapter holds its own list, which onPostExecute fills from listSpinner on the UI
        // thread.
        spinnerArrayAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        spinner.setAdapter(spinnerArrayAdapter);

        PackageInfo packageInfo = null;

        try {
            // The lookup uses a fixed package name; if it is not found, the exception is swallowed
            // and the label keeps the default "0".
            packageInfo = requireActivity().getPackageManager().getPackageInfo("com.sydarex.prismalogistique", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (packageInfo != null) {
            numeroVersionApp = packageInfo.versionName;
        }

        // append keeps the label text from the layout and adds the version after it.
        tvVersion.append(numeroVersionApp);
        // idMagasin must be set before the task starts, since recuperation builds its query from
        // it on the background thread.
        idMagasin =sharedPreferences.getString("ID_MAGASIN", "0");
        tvNameSociete.setText(sharedPreferences.getString("NOM_SOCIETE_HEADER", "Nom de la société"));

        // The progress dialog opened here is dismissed in onPostExecute once the user list has
        // been fetched.
        customProgressBar.showDialog(getActivity(), 1);

        new AsyncTaskRecuperationData().execute();
    }


    /**
     * Recuperation de la liste des identifiants possibles
     */
    private void recuperation() {
        // Cleared first so that the retry in doInBackground starts from a clean state; any later
        // failure sets it to "connexion" or "schema" and returns early.
        erreurConnexion = null;

        try {
            dbConn = GestionBDD.connectSqlServerUseURL(requireContext());
            // A null connection counts as a connection failure, not a schema one.
            if (dbConn == null) {
                this.erreurConnexion = "connexion";
                return;
            }

            // L'identifiant du magasin est injecte sous forme d'entier uniquement.
            String requete = "exec [dbo].[spu_pda_global_utilisateur] " + idMagasinEntier();
            rs = SQLRequete.requeteSqlForDatabase(dbConn, requete);

            // lastQueryError is read right after the call, so it reflects this query. Text
            // mentioning a missing procedure or an invalid object name marks an incompatible
            // schema; anything else marks a connection failure. For example, "Could not find
            // stored procedure 'x'" lowercases to a match and yields "schema".
            if (SQLRequete.lastQueryError != null) {
                String err = SQLRequete.lastQueryError.toLowerCase();
                Log.e("TEST", "recuperation SQL error : " + err);
                if (err.contains("could not find stored procedure") || err.contains("invalid object name")) {
                    this.erreurConnexion = "schema";
                } else {
                    this.erreurConnexion = "connexion";
                }
                return;
            }

            // Each row adds the name and the id at the same index of the two lists; a result with
            // no rows leaves both lists empty and sets no error.
            while (rs.next()) {
                Login login = new Login();
                login.setIdentifiant(rs.getString("identifiant"));
                login.setIdPersonne(rs.getString("idPersonne"));
                listSpinner.add(rs.getString("identifiant"));
                listSpinnerId.add(rs.getString("idPersonne"));
            }



        } catch (SQLException e) {
            // Classification mirrors the query-error branch above: either vendor code, or the same
            // message texts, gives "schema"; anything else gives "connexion".
            int vendorCode = e.getErrorCode();
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            Log.e("TEST", "SQL error code=" + vendorCode + " msg=" + msg);
            if (vendorCode == ERREUR_PROCEDURE_INTROUVABLE || vendorCode == 208
                    || msg.contains("could not find stored procedure") || msg.contains("invalid object name")) {
                this.erreurConnexion = "schema";
            } else {
                this.erreurConnexion = "connexion";
            }
        } finally {
            // Both are closed here even on success, so the fields never hold an open handle after
            // this method returns.
            try {
                if (rs != null) rs.close();
            } catch (SQLException ignored) {
            }
            try {
                if (dbConn != null) dbConn.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void connexion() {

        // Surrounding spaces are trimmed, so a password made only of spaces counts as empty.
        String password = etPassword.getText().toString().trim();


        // Both a password and a selected identifiant are required; identifiant stays null until
        // the spinner reports a selection, so an empty list also stops here.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(identifiant)) {
            Snackbar.make(MainActivity.view_content_main, "Aucun mot de passe.", Snackbar.LENGTH_SHORT).show();
            return;
        }

        lancerAuthentification(idPersonne, password);
    }

    /**
     * Lance l'authentification hors du thread UI, puis applique le resultat sur l'UI.
     *
     * Une seule authentification a la fois : taper sur le bouton pendant une connexion
     * ne doit pas ouvrir une seconde session SQL en parallele.
     */
    private void lancerAuthentification(final String identifiantUtilisateur, final String motDePasse) {
        // The check and the set happen on the calling thread; the button listener and the
        // broadcast receiver both run on the main thread, so two quick triggers cannot both pass.
        if (authentificationEnCours) {
            return;
        }
        authentificationEnCours = true;

        // The application context and the store id are captured here on the UI thread, so the
        // worker never calls requireContext on a fragment that may be detached by then.
        final Context applicationContext = requireContext().getApplicationContext();
        final int magasin = idMagasinEntier();

        // Dismissed in appliquerAuthentification when the result reaches the UI.
        customProgressBar.showDialog(getActivity(), 1);

        AUTHENTIFICATION_EXECUTOR.execute(() -> {
            ResultatAuthentification resultat;
            try {
                // Any unexpected exception from authentifier becomes CONNEXION_IMPOSSIBLE, so a
                // result always exists and the busy flag is cleared on one of the two paths below.
                resultat = authentifier(applicationContext, identifiantUtilisateur, motDePasse, magasin);
            } catch (Exception e) {
                Log.e(TAG_AUTH, "Erreur d'authentification : " + e.getMessage());
                resultat = ResultatAuthentification.connexionImpossible();
            }

            Activity activity = getActivity();
            if (activity == null) {
                // Le fragment n'est plus attache : l'UI ne peut
                // plus etre touchee, mais une session ouverte doit etre liberee.
                authentificationEnCours = false;
                if (resultat.statut == StatutAuthentification.OK) {
                    SessionServeur.arreterSession(applicationContext);
                }
                return;
            }

            final ResultatAuthentification resultatFinal = resultat;
            // The UI update is posted to the main thread, where appliquerAuthentification clears
            // the busy flag and checks again that the fragment can still change its views.
            activity.runOnUiThread(() ->
                    appliquerAuthentification(applicationContext, identifiantUtilisateur, resultatFinal));
        });
    }

    /**
     * Parses the trimmed store id and falls back to 0 when it is null or not an integer: " 12 "
     * gives 12, while "abc" and null give 0.
     */
    private int idMagasinEntier() {
        try {
            String brut = idMagasin == null ? "0" : idMagasin.trim();
            return Integer.parseInt(brut);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Applique sur l'UI le resultat calcule par {@link #authentifier}.
     */
    private void appliquerAuthentification(final Context applicationContext,
                                           final String identifiantUtilisateur,
                                           final ResultatAuthentification resultat) {
        // Cleared before anything else so that a new login is possible whatever happens next,
        // including on the early return.
        authentificationEnCours = false;
        try {
            if (customProgressBar.dialog != null) {
                customProgressBar.dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        // isStateSaved guards the fragment transactions below, which would throw if committed
        // after state is saved; an OK result here has already opened a session, so that session is
        // closed.
        if (!isAdded() || isStateSaved()) {
            // L'UI n'est plus exploitable : la session, si ouverte, est liberee.
            if (resultat.statut == StatutAuthentification.OK) {
                SessionServeur.arreterSession(applicationContext);
            }
            return;
        }

        switch (resultat.statut) {
            case OK:
                ProfilPda profil = resultat.profil;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // ID_UTILISATEUR receives the id passed to the login (the person id from the list
                // or the scan), not the displayed name.
                editor.putString("ID_UTILISATEUR", identifiantUtilisateur);
                editor.putString("ID_PROFIL_PDA", profil.idProfilPDA);
                editor.putString("ID_ZONE", profil.idZone);
                editor.putString("NOM_SOCIETE", profil.nomSociete);
                editor.putString("LANGUE", profil.langue);
                editor.putString("NOM_UTILISATEUR", profil.nomUtilisateur);
                editor.apply();

                // Routing depends on the store id read at screen creation: a positive id goes to
                // the menu, while 0 or an unparsable value goes to company selection.
                if (idMagasinEntier() > 0) {
                    Fragment fragment = new MenuFragment();
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frameLayout, fragment)
                            .commit();

                } else {
                    Fragment fragment = new SocieteFragment();
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frameLayout, fragment)
                            .commit();
                }
                break;

            case INCORRECT:
                Snackbar.make(MainActivity.view_content_main, "Identifiant ou mot de passe incorrect.", Snackbar.LENGTH_SHORT).show();
                break;

            case SESSION_REFUSEE:
                Log.i("SESSION_SERVEUR", "Connexion refusée, message serveur : " + resultat.messageSession);
                new AlertDialog.Builder(requireContext())
                        .setTitle("Connexion refusée")
                        .setMessage("Votre compte est déjà connecté sur un autre terminal.\n\n" +
                                "Déconnectez-vous de cet autre terminal, ou patientez quelques minutes " +
                                "si l'application y a été fermée brutalement.")
                        .setPositiveButton("OK", null)
                        .show();
                break;

            // CONNEXION_IMPOSSIBLE and any unexpected status share the same database error
            // message.
            case CONNEXION_IMPOSSIBLE:
            default:
                Snackbar.make(MainActivity.view_content_main, "Impossible de se connecter à la base de données.", Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Authentifie l'utilisateur contre la base de donnees.
     *
     * <p><b>Ne touche JAMAIS a l'interface</b> : s'execute hors du thread UI grace a
     * {@link #AUTHENTIFICATION_EXECUTOR}. Les differents statuts sont exposes via
     * {@link ResultatAuthentification}.
     *
     * <p>Le profil et l'empreinte du mot de passe sont lus via
     * {@code dbo.spu_pda_global_authentification_hash}, puis le mot de passe est verifie.
     *
     * <p>Si cette procedure est absente de la base, la procedure historique
     * (clair compare en SQL) est appelee en secours.
     */
    private ResultatAuthentification authentifier(Context applicationContext,
                                                  String identifiantUtilisateur,
                                                  String motDePasse,
                                                  int magasin) {
        // identifiantUtilisateur is the numeric person id; a non-numeric value is reported as a
        // wrong login rather than as a connection error.
        int idProfil;
        try {
            idProfil = Integer.parseInt(identifiantUtilisateur.trim());
        } catch (Exception e) {
            return ResultatAuthentification.incorrect();
        }

        // A connection owned by this method alone, separate from the dbConn field; it is closed in
        // the finally below.
        Connection dbConnection = GestionBDD.connectSqlServerUseURL(applicationContext);
        if (dbConnection == null) {
            return ResultatAuthentification.connexionImpossible();
        }

        ProfilPda profil;
        try {
            try {
                profil = lireProfilAvecHash(dbConnection, idProfil, magasin);

                // profil egal null signifie "mot de passe incorrect".
                if (profil != null && !verifierMotDePasse(dbConnection, idProfil, motDePasse, profil)) {
                    profil = null;
                }
            } catch (SQLException e) {
                // Only this exact vendor code triggers the fallback, and unlike recuperation no
                // message text is checked; any other SQLException is rethrown to the outer catch
                // and reported as CONNEXION_IMPOSSIBLE.
                if (e.getErrorCode() != ERREUR_PROCEDURE_INTROUVABLE) {
                    throw e;
                }
                // Procedure a hash absente : base historique.
                Log.i(TAG_AUTH, "spu_pda_global_authentification_hash absente : contrôle historique.");
                profil = verifierAncienControle(dbConnection, idProfil, motDePasse, magasin);
            }

            if (profil == null) {
                return ResultatAuthentification.incorrect();
            }

            // Session unique : n'echoue que si un autre terminal occupe deja le compte.
            SessionServeur.Resultat session =
                    SessionServeur.demarrerSession(applicationContext, dbConnection, identifiantUtilisateur);
            // The session is opened on the same connection only after the password is accepted, so
            // a wrong password never reaches this call; SESSION_REFUSEE carries the server message
            // for the log.
            if (!session.autorise) {
                return ResultatAuthentification.sessionRefusee(session.message);
            }

        } catch (SQLException e) {
            Log.e(TAG_AUTH, "SQL error code=" + e.getErrorCode() + " msg=" + e.getMessage());
            return ResultatAuthentification.connexionImpossible();
        } finally {
            try {
                // The checking connection is closed on every path, including the early returns
                // from inside the try.
                dbConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("DEBUG_ID", "id utilisateur transmis à la connexion : " + identifiantUtilisateur);
        // Connexion ouverte au nom de l'utilisateur, refermee aussitot.
        Connection connexionUtilisateur = GestionBDD.connectSqlServerUseURLPourUtilisateur(applicationContext, identifiantUtilisateur);
        // Whether this connection opens or is null does not change the result: OK is returned
        // either way once the session was granted.
        if (connexionUtilisateur != null) {
            try {
                connexionUtilisateur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ResultatAuthentification.ok(profil);
    }

    /**
     * Interroge {@code dbo.spu_pda_global_authentification_hash} et renvoie le
     * profil accompagne des donnees de son mot de passe, sinon {@code null}.
     */
    private ProfilPda lireProfilAvecHash(Connection dbConnection, int idProfil, int magasin) throws SQLException {
        // Both parameters are bound as ints and the query times out after 30 seconds; the
        // statement and the result set close through try-with-resources.
        try (CallableStatement cs = dbConnection.prepareCall(
                "{call dbo.spu_pda_global_authentification_hash(?, ?)}")) {
            cs.setQueryTimeout(30);
            cs.setInt(1, idProfil);
            cs.setInt(2, magasin);

            try (ResultSet rsProfil = SQLRequete.executerRequete(cs)) {
                ProfilPda profil = null;
                // If several rows come back, the last one wins; no rows leaves null, which
                // authentifier treats as a wrong login.
                while (rsProfil.next()) {
                    profil = ProfilPda.depuis(rsProfil);
                    profil.motDePasseHash = rsProfil.getString("motDePasseHash");
                    profil.iterations = rsProfil.getString("motDePasseIterations");
                    profil.conserverClair = rsProfil.getString("motDePasseConserverEnClair");
                }
                return profil;
            }
        }
    }

    /**
     * Verifie le mot de passe saisi contre le profil lu en base.
     * Un mot de passe sans empreinte reconnue est migre vers un hash.
     */
    private boolean verifierMotDePasse(Connection dbConnection, int idProfil, String motDePasse,
                                       ProfilPda profil) throws SQLException {
        // Three cases apply. A recognised hash is checked directly; otherwise a conserverClair
        // flag of "0" rejects the login; otherwise the typed password is sent for migration, and
        // its success decides the login. For example, an unrecognised hash with conserverClair
        // null goes to migration, while " 0 " trims to "0" and fails.
        if (MotDePasseHash.estFormatReconnu(profil.motDePasseHash)) {
            long debut = SystemClock.elapsedRealtime();
            boolean ok = MotDePasseHash.verifier(motDePasse, profil.motDePasseHash);
            // Only the duration is logged, never the password or the hash.
            Log.i(TAG_AUTH, "Vérification du hash : " + (SystemClock.elapsedRealtime() - debut) + " ms");
            return ok;
        }

        String conserverClair = profil.conserverClair == null ? null : profil.conserverClair.trim();
        if ("0".equals(conserverClair)) {
            // Le clair n'est plus conserve : seul le hash fait foi.
            return false;
        }

        // Migration sur le mot de passe que l'on vient d'obtenir.
        return migrerVersHash(dbConnection, idProfil, motDePasse,
                MotDePasseHash.iterationsDepuisParametre(profil.iterations));
    }

    /**
     * Remplace le mot de passe clair stocke en base par son empreinte.
     *
     * @return true si la migration a bien ete appliquee.
     */
    private boolean migrerVersHash(Connection dbConnection, int idProfil, String motDePasse,
                                   int iterations) throws SQLException {
        // The hash is built on the device with the iteration count read from the profile, before
        // the database is contacted.
        String hash = MotDePasseHash.creer(motDePasse, iterations);

        try (CallableStatement cs = dbConnection.prepareCall(
                "{call dbo.spu_pda_global_authentification_migration(?, ?, ?)}")) {
            cs.setQueryTimeout(30);
            cs.setInt(1, idProfil);
            cs.setString(2, motDePasse);
            cs.setString(3, hash);

            try (ResultSet rsMigration = SQLRequete.executerRequete(cs)) {
                // Success needs a first row whose valide column is 1; no row or any other value is
                // a failure, so verifierMotDePasse returns false and the login ends as INCORRECT.
                boolean ok = rsMigration.next() && rsMigration.getInt("valide") == 1;
                if (ok) {
                    Log.i(TAG_AUTH, "Hash du mot de passe créé (migration).");
                }
                return ok;
            }
        }
    }

    /**
     * Filet de compatibilite : appelle l'ancien controle (mot de passe compare en clair
     * cote SQL). Utilise uniquement contre une base de donnees historique, ou la
     * procedure {@code dbo.spu_pda_global_authentification_hash} n'existe pas.
     *
     * @return le profil renvoye par la procedure, sinon {@code null}.
     */
    private ProfilPda verifierAncienControle(Connection dbConnection, int idProfil, String motDePasse,
                                             int magasin) throws SQLException {
        // Same shape as lireProfilAvecHash, but the password is the second parameter and the store
        // id the third; the hash-related fields of the profile stay null.
        try (CallableStatement cs = dbConnection.prepareCall("{call dbo.spu_pda_global_authentification(?, ?, ?)}")) {
            cs.setQueryTimeout(30);
            cs.setInt(1, idProfil);
            cs.setString(2, motDePasse);
            cs.setInt(3, magasin);

            try (ResultSet rsHistorique = SQLRequete.executerRequete(cs)) {
                ProfilPda profil = null;
                // The last row wins; an empty result leaves null, which authentifier reports as
                // INCORRECT.
                while (rsHistorique.next()) {
                    profil = ProfilPda.depuis(rsHistorique);
                }
                return profil;
            }
        }
    }


    /*
    ==================================================================================================================
    =====================================================*
    /   *                                   CLASS ASYNCTASK                                                      =*
    =====================================================*
    ==================================================================================================================*/
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskRecuperationData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Tasks before execution of doInBackground
            listSpinner.clear();
            // The lists and the error are reset on the UI thread before the background fetch
            // starts, so a rerun does not append to old entries.
            listSpinnerId.clear();
            erreurConnexion = null;
        }

        @Override
        protected String doInBackground(Integer... parameter) {
            // Task execution
            try {
                recuperation();

                // En cas d'erreur, la chaine de connexion est resynchronisee
                // et la recuperation retentee une fois.
                if (erreurConnexion != null) {
                    // The retry needs a saved licence key; without one, or when resync returns
                    // false, the first error stands. A non-numeric saved ID_MAGASIN makes parseInt
                    // throw; the catch below prints it, and the retry is skipped.
                    String cleSaved = sharedPreferences.getString("KEY_LICENCE", null);
                    int magSaved = Integer.parseInt(sharedPreferences.getString("ID_MAGASIN", "0"));
                    if (cleSaved != null) {
                        boolean rsOk = GestionBDD.resyncChaineDeConnexion(requireContext(), cleSaved, magSaved);
                        if (rsOk) {
                            // Cleared again so that any rows added before the first failure are
                            // not duplicated by the second attempt.
                            listSpinner.clear();
                            listSpinnerId.clear();
                            recuperation();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            // Tasks after execution of doInBackground
            try {
                // The adapter gets the fetched names on the UI thread; on error it is emptied
                // again along with both lists, leaving nothing to select and nothing to match a
                // scan against.
                spinnerArrayAdapter.clear();
                spinnerArrayAdapter.addAll(listSpinner);
                // Closes the dialog opened in initialisation.
                customProgressBar.dialog.dismiss();
                if (erreurConnexion != null) {
                    listSpinner.clear();
                    listSpinnerId.clear();
                    spinnerArrayAdapter.clear();
                    // "schema" gets the incompatible-version text and every other error gets the
                    // connection text; the dialog cannot be dismissed by tapping outside it.
                    String message = "schema".equals(erreurConnexion)
                            ? "La base de données n'est pas compatible avec cette version de l'application."
                            : "Impossible de se connecter à la base de données.";
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Erreur de connexion")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /*
    ==================================================================================================================
    =====================================================*
    /   *                              METHODES RECEPTION SCAN COMMANDE                                          =*
    =====================================================*
    ==================================================================================================================*/


    public String ACTION_BROADCAST_RECEIVER = "com.prismalogistique.ACTION";
    /**
     * The action and the category make up the filter registered in onResume; mode 3 asks the
     * scanner service to broadcast with this same action.
     */
    public String CATEGORY_BROADCAST_RECEIVER = "android.intent.category.DEFAULT";
    /**
     * Key read in mode 2; the data-string key below is read in mode 1.
     */
    public String EXTRA_BARCODE_STRING = "com.datalogic.decode.intentwedge.barcode_string";

    // DataWedge
    public String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

    // DPR
    public String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    /**
     * Keys of the claim-scanner intent sent in activationScan for mode 3.
     */
    public String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    public String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    public String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    /**
     * Receives scan broadcasts, extracts the code according to SCAN_MODE and starts a login for
     * the listed user whose name matches.
     */
    private BroadcastReceiver myBroadcastReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                try {
                    String codeScanne = "";
                    // SCAN_MODE selects how the barcode arrives: modes 5 and 4 send bytes plus a
                    // length, and modes 1 to 3 send a string extra under different keys; 0 or any
                    // other value leaves the code empty.
                    int idMode = sharedPreferences.getInt("SCAN_MODE", 0);


                    switch (idMode) {
                        case 5:
                            byte[] receptionBarCode = intent.getByteArrayExtra("barcode");
                            int barCodeLength = intent.getIntExtra("length", 0);

                            // The bytes are decoded with the platform default charset, up to the
                            // length given in the extra.
                            codeScanne = new String(receptionBarCode, 0, barCodeLength).trim();
                            break;

                        case 4:
                            // Mode 4 ignores any other action and any event without a decode
                            // result, leaving the code empty.
                            if ("device.scanner.EVENT".equals(intent.getAction())) {
                                if (intent.getBooleanExtra("EXTRA_EVENT_DECODE_RESULT", false)) {
                                    int decodeLength = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", 0);
                                    byte[] barcode = intent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
                                    codeScanne = new String(barcode, 0, decodeLength).trim();
                                }
                            }

                            break;

                        //INTERMEC
                        case 3:
                            codeScanne = intent.getStringExtra("data");
                            break;

                        //DATALOGIC
                        case 2:
                            codeScanne = intent.getStringExtra(EXTRA_BARCODE_STRING);
                            break;

                        //SYMBOL
                        case 1:
                            codeScanne = intent.getStringExtra(EXTRA_DATA_STRING);
                            break;
                    }


                    // Format attendu : identifiant*motdepasse
                    String[] splitscan = codeScanne.split("\\*");
                    // A code without '*' has no second part, so reading splitscan[1] throws and
                    // the catch drops the scan; for "user1*pw*x" the password is "pw" and the rest
                    // is ignored. An empty code from an unmatched mode ends the same way.
                    String identifiantScan = splitscan[0];
                    String passwordScan = splitscan[1];

                    // Names are compared case-insensitively, so "USER1" matches "user1"; the first
                    // match starts the login with the id at the same index, and an unknown name
                    // does nothing.
                    for (int i = 0; i < listSpinner.size(); i++) {
                        if (listSpinner.get(i).toUpperCase().equals(identifiantScan.toUpperCase())) {
                            lancerAuthentification(listSpinnerId.get(i), passwordScan);
                            return;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // This filter matches the app's own action; activationScan may replace this registration
        // for modes 3 and 4.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);
        intentFilter.addAction(ACTION_BROADCAST_RECEIVER);

        // Registered as exported so that broadcasts sent by other packages, such as scanner
        // services, can reach it.
        getContext().registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);


        // Runs after registration so that the receiver is already listening when the scanner is
        // activated.
        activationScan();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Balances the single registration left in place by onResume and activationScan.
        requireContext().unregisterReceiver(myBroadcastReceiver);
    }

    private void activationScan() {

        // Each mode prepares a different scanner; 0 or any unknown value does nothing beyond the
        // registration made in onResume.
        int id = sharedPreferences.getInt("SCAN_MODE", 0);

        switch (id) {
            case 1:
                Intent scanIntent = new Intent();
                // Mode 1 asks the scanner input plugin to resume.
                scanIntent.setAction("com.symbol.datawedge.api.ACTION");
                scanIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "RESUME_PLUGIN");
                getContext().sendBroadcast(scanIntent);
                break;
            case 2:
                // Mode 2 enables every available hardware trigger.
                KeyboardManager mgr = new KeyboardManager();
                List<Trigger> triggers = mgr.getAvailableTriggers();
                for (Trigger t : triggers) {
                    t.setEnabled(true);
                }
                break;
            case 3:
                IntentFilter intentFilterHoneywell = new IntentFilter();
                intentFilterHoneywell.addCategory(CATEGORY_BROADCAST_RECEIVER);
                intentFilterHoneywell.addAction(ACTION_BROADCAST_RECEIVER);

                // onResume has already registered the receiver: it is released first so that it
                // is not registered twice.
                getContext().unregisterReceiver(myBroadcastReceiver);
                getContext().registerReceiver(myBroadcastReceiver, intentFilterHoneywell, Context.RECEIVER_EXPORTED);

                // These properties ask the scanner service to deliver data as an intent carrying
                // ACTION_BROADCAST_RECEIVER, the action the receiver filters on.
                Bundle properties = new Bundle();
                properties.putBoolean("DPR_DATA_INTENT", true);
                properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BROADCAST_RECEIVER);

                Intent intent = new Intent();
                intent.setAction(ACTION_CLAIM_SCANNER);
                intent.setPackage("com.intermec.datacollectionservice");
                intent.putExtra(EXTRA_SCANNER, "dcs.scanner.imager");
                intent.putExtra(EXTRA_PROFILE, "DEFAULT");
                intent.putExtra(EXTRA_PROPERTIES, properties);

                getContext().sendBroadcast(intent);
                break;
            case 4:

                // Mode 4 enables the trigger, then re-registers the receiver for
                // device.scanner.EVENT only, the action its onReceive branch expects; the app's
                // own action is no longer in the filter.
                Intent intentTrigger = new Intent("device.common.ENABLED_TRIGGER");
                intentTrigger.putExtra("EXTRA_ENABLED_TRIGGER", 1);
                getContext().sendBroadcast(intentTrigger);
                getContext().unregisterReceiver(myBroadcastReceiver);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("device.scanner.EVENT");
                intentFilter.addCategory(CATEGORY_BROADCAST_RECEIVER);

                getContext().registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);

                break;

            case 5:
                // Mode 5 opens the scanner of a new ScanManager and unlocks its trigger.
                ScanManager localScanManager = new ScanManager();
                localScanManager.openScanner();
                localScanManager.unlockTrigger();
                break;
        }
    }

    /**
     * Statut de l'authentification, transporte du thread d'arriere-plan
     * vers l'interface utilisateur.
     */
    private enum StatutAuthentification {
        /** Connexion reussie, la session serveur est ouverte. */
        OK,
        /** Identifiant inconnu ou mot de passe incorrect. */
        INCORRECT,
        /** Un autre terminal occupe deja le compte. */
        SESSION_REFUSEE,
        /** La base de donnees est injoignable ou erronee. */
        CONNEXION_IMPOSSIBLE
    }

    /**
     * Donnees du profil renvoyees par une authentification reussie.
     */
    private static final class ProfilPda {
        /**
         * These defaults are overwritten in depuis, the only place shown that creates a profile,
         * with column values that may be null.
         */
        String idProfilPDA = "";
        String idZone = null;
        String nomSociete = "";
        String langue = "FR";
        String nomUtilisateur = "";

        // Renseignes uniquement par la procedure a hash.
        String motDePasseHash;
        /**
         * iterations is kept as text and converted by MotDePasseHash.iterationsDepuisParametre;
         * conserverClair is compared with "0" after trimming.
         */
        String iterations;
        String conserverClair;

        /**
         * Reads the five columns common to both procedures; lireProfilAvecHash sets the hash
         * fields afterwards when they are present.
         */
        static ProfilPda depuis(ResultSet resultSet) throws SQLException {
            ProfilPda profil = new ProfilPda();
            profil.idProfilPDA = resultSet.getString("idProfilPDA");
            profil.idZone = resultSet.getString("idZonePicking");
            profil.nomSociete = resultSet.getString("nomSociete");
            profil.langue = resultSet.getString("langue");
            profil.nomUtilisateur = resultSet.getString("nomUtilisateur");
            return profil;
        }
    }

    /**
     * Resultat renvoye par {@link #authentifier}.
     */
    private static final class ResultatAuthentification {
        /**
         * Only OK carries a profile and only SESSION_REFUSEE carries a message; the other fields
         * are null, so callers read profil only after checking statut.
         */
        final StatutAuthentification statut;
        final ProfilPda profil;
        final String messageSession;

        private ResultatAuthentification(StatutAuthentification statut, ProfilPda profil, String messageSession) {
            this.statut = statut;
            this.profil = profil;
            this.messageSession = messageSession;
        }

        /**
         * Each factory fixes one status, which keeps the combination of fields consistent with it.
         */
        static ResultatAuthentification ok(ProfilPda profil) {
            return new ResultatAuthentification(StatutAuthentification.OK, profil, null);
        }

        static ResultatAuthentification incorrect() {
            return new ResultatAuthentification(StatutAuthentification.INCORRECT, null, null);
        }

        static ResultatAuthentification sessionRefusee(String message) {
            return new ResultatAuthentification(StatutAuthentification.SESSION_REFUSEE, null, message);
        }

        static ResultatAuthentification connexionImpossible() {
            return new ResultatAuthentification(StatutAuthentification.CONNEXION_IMPOSSIBLE, null, null);
        }
    }


}
