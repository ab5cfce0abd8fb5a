/*
 * Lets the signed-in user pick a company, then loads that company's session settings before
 * opening the main menu. On view creation it reads the user and store ids from the "STOCKAGE"
 * preferences, shows a progress dialog and starts a background task. That task runs a stored
 * procedure for the user's companies and fills two parallel lists: company names for the spinner
 * and matching Societe objects. Picking a spinner row sets baseDeDonnees, and the button passes it
 * to GestionBDD before a second task writes profile, zone, name and language to preferences and
 * opens MenuFragment. Both tasks share the dbConn and rs fields and the progress dialog.
 */
package com.sydarex.prismalogistique.controlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.Societe;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SQLRequete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class SocieteFragment extends Fragment {

    /**
     * Holds the "STOCKAGE" preferences, which initialisation reads ids from and recuperationInfo
     * writes session values to.
     */
    private SharedPreferences sharedPreferences;
    
    private Button bConnexion;

    private Spinner spinner;

    ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * Index i here is the display name of listSocieteComplete.get(i); both lists are appended
     * together row by row, so spinner positions map onto listSocieteComplete.
     */
    ArrayList<String> listSpinner = new ArrayList<>();

    ArrayList<Societe> listSocieteComplete = new ArrayList<>();

    /**
     * baseDeDonnees stays null until the spinner reports a selection; the ids come from
     * preferences.
     */
    private String baseDeDonnees, idPersonne, idMagasin;
    
    /**
     * Set by either task; AsyncTaskRecuperationInfo only navigates when it is non-null.
     */
    private Fragment selectedFragment = null;
    
    CustomProgressBar customProgressBar = new CustomProgressBar();

    /**
     * Shared by both loaders, each of which opens and closes it in its own finally block.
     */
    private Connection dbConn = null;

    private ResultSet rs = null;

    public SocieteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * ******** MENU *******
     * */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is hidden while this view exists and shown again in onDestroyView, so the
        // company screen appears without it.
        if(((AppCompatActivity) requireActivity()).getSupportActionBar() != null)
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(((AppCompatActivity) requireActivity()).getSupportActionBar() != null)
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
    }
    /*
     * ******** MENU *******
     * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_societe, container, false);
        // declaration must run first because it assigns bConnexion and spinner and starts the
        // company load.
        declaration(view);

        bConnexion.setOnClickListener(buttonClick -> connexion());
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the parallel list; for example, choosing the second name (i =
                // 1) takes the database of the second row read.
                baseDeDonnees = listSocieteComplete.get(i).getBaseDeDonnees();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        
        return view;
    }

    private void declaration(View view){
        sharedPreferences = requireContext().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        spinner = view.findViewById(R.id.spinner_societe);
        bConnexion = view.findViewById(R.id.btn_connexion_societe);
        initialisation();
    }

    private void initialisation(){
        // "0" is used when no id is stored and is passed unchanged to the procedure.
        idPersonne = sharedPreferences.getString("ID_UTILISATEUR", "0");
        idMagasin = sharedPreferences.getString("ID_MAGASIN", "0");
        // The adapter holds its own list, which onPostExecute fills from listSpinner on the UI
        // thread.
        spinnerArrayAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        spinner.setAdapter(spinnerArrayAdapter);
        // Dismissed in AsyncTaskRecuperationData.onPostExecute once the spinner is filled.
        customProgressBar.showDialog(getActivity(), 1);
        new AsyncTaskRecuperationData().execute();
    }

    private void recuperation(){
        try{
            // Called from doInBackground, so the connection and query run off the UI thread.
            dbConn = GestionBDD.connectSqlServerUseURL(requireContext());
            if(dbConn != null) {
                String requete = "exec [dbo].[spu_pda_global_societe] ?";
                PreparedStatement statement = dbConn.prepareStatement(requete);
                statement.setString(1, idPersonne);
                rs = statement.executeQuery();
                // Each row adds one entry to both lists, keeping them the same length and order.
                while (rs.next()) {
                    Societe societe = new Societe();
                    societe.setBaseDeDonnees(rs.getString("baseDeDonnees"));
                    societe.setNomSociete(rs.getString("nomSociete"));
                    societe.setKeyStandard(rs.getString("keyStandard"));

                    listSpinner.add(rs.getString("nomSociete"));
                    listSocieteComplete.add(societe);
                }
            }
        }catch (SQLException e) {
            // Rows read before a failure stay in the lists and still reach the spinner.
            e.printStackTrace();
        }finally {
            // The result set is closed before the connection; errors while closing are only
            // printed.
            if(rs != null)
                try{
                    rs.close();
                }
            catch(Exception new_e){new_e.printStackTrace();
            }
            if (dbConn != null){
                try{
                    dbConn.close();
                }
                catch(Exception new_e){
                    new_e.printStackTrace();
                }
            }
        }
    }

    class AsyncTaskRecuperationData extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so a rerun starts from empty lists.
            listSpinner.clear();
            listSocieteComplete.clear();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Any exception is printed, so onPostExecute always runs; its result string is not
                // used.
                recuperation();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The list was filled off the UI thread, so the spinner gets its rows here.
                spinnerArrayAdapter.clear();
                spinnerArrayAdapter.addAll(listSpinner);
                customProgressBar.dialog.dismiss();
                
                // Zero rows, whether the procedure returned none or no connection was obtained,
                // skips the choice and recuperationInfo entirely and replaces frameLayout with
                // MenuFragment.
                if(listSpinner.size() == 0){
                    selectedFragment = new MenuFragment();
                    requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, selectedFragment).commit();
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    
    private void connexion(){
        // The selected database name reaches GestionBDD before recuperationInfo opens its
        // connection.
        GestionBDD.modificationBaseDeDonnees(requireContext(), baseDeDonnees);
        // The queries run on a background thread; the dialog stays up until they end.
        customProgressBar.showDialog(getActivity(), 1);
        new AsyncTaskRecuperationInfo().execute();
    }

    class AsyncTaskRecuperationInfo extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Runs the authentication query off the UI thread; exceptions are printed and
                // onPostExecute still runs.
                recuperationInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                customProgressBar.dialog.dismiss();
                // With no connection, selectedFragment remains unset and only the dialog is
                // closed.
                if (selectedFragment != null)
                    requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, selectedFragment).commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void recuperationInfo(){
        // Defaults written when the procedure returns no row: language "FR", empty profile and
        // name, null zone.
        String langue = "FR", idProfilPDA = "", nomSociete = "", idZoneParDefaut = null;

        try{
            dbConn = GestionBDD.connectSqlServerUseURL(requireContext());
            if(dbConn != null) {
                String requete = "exec [dbo].[spu_pda_global_authentification_societe] ?, ?";
                PreparedStatement statement = dbConn.prepareStatement(requete);
                statement.setString(1, idPersonne);
                statement.setString(2, idMagasin);
                rs = statement.executeQuery();

                // Only the last row's values are kept; with two rows, the second row's values are
                // the ones written.
                while (rs.next()) {
                    idProfilPDA = rs.getString("idProfilPDA");
                    idZoneParDefaut = rs.getString("idZonePicking");
                    nomSociete = rs.getString("nomSociete");
                    langue = rs.getString("langue");
                }

                //Ecriture dans le shared
                sharedPreferences.edit().putString("ID_PROFIL_PDA", idProfilPDA).putString("ID_ZONE", idZoneParDefaut).putString("NOM_SOCIETE", nomSociete).putString("LANGUE", langue).apply();

                // The menu opens, in onPostExecute, only when a connection was obtained. Otherwise
                // the user stays on this screen.
                selectedFragment = new MenuFragment();
            }
        }catch (SQLException e) {
            // A SQL failure skips both the preferences write and setting selectedFragment.
            e.printStackTrace();
        }finally {
            if(rs != null)
                try{
                    rs.close();
                }
                catch(Exception new_e){new_e.printStackTrace();
                }
            if (dbConn != null){
                try{
                    dbConn.close();
                }
                catch(Exception new_e){
                    new_e.printStackTrace();
                }
            }
        }
    }
}
