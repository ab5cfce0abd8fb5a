/*
 * Shows the menu entries of the connected profile in a two-column grid and handles logout.
 * onCreateView binds the views through declaration, which reads the language, profile id and user
 * name from the "STOCKAGE" preferences and then starts a background task. The task runs the menu
 * stored procedure and collects the rows into menusLus off the main thread. Only its onPostExecute
 * moves them into menuList, the list the adapter was built on, and refreshes the grid. A load
 * error is kept in erreurChargement and shown in a Snackbar once the progress dialog closes.
 */
package com.sydarex.prismalogistique.controlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.adapters.MenuFragmentAdapter;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.Menu;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SessionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu principal : les entrees du profil connecte dans une grille de deux colonnes, et la
 * deconnexion.
 */
public class MenuFragment extends Fragment {

    /**
     * Built in initialisation over menuList, so it must be notified whenever menuList changes.
     */
    private MenuFragmentAdapter adapter;
    private TextView tvWelcome;
    private Button btnQuit;
    private String langue, idProfilPda;
    private RecyclerView recyclerView;
    /**
     * This same list instance is handed to the adapter and is only cleared and refilled, so the
     * adapter keeps seeing its contents.
     */
    private List<Menu> menuList = new ArrayList<>();
    // Rows read by the background task; onPostExecute hands them to menuList, the grid's list.
    private final List<Menu> menusLus = new ArrayList<>();
    CustomProgressBar customProgressBar = new CustomProgressBar();
    private SharedPreferences sharedPreferences;

    /**
     * Set and closed by recuperation on the background thread; the finally block closes whatever
     * was opened.
     */
    private Connection dbConn = null;

    private ResultSet rs = null;

    // The message of a failed load, shown once the task ends.
    private String erreurChargement;

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        declaration(view);

        btnQuit.setOnClickListener(buttonClick -> deconnexion());

        return view;
    }

    private void declaration(View view){
        // Missing keys fall back to "FR" for the language and "0" for the profile id, and these
        // values are then sent as the procedure's parameters.
        sharedPreferences = requireContext().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        langue = sharedPreferences.getString("LANGUE", "FR");
        idProfilPda = sharedPreferences.getString("ID_PROFIL_PDA", "0");
        recyclerView = view.findViewById(R.id.rv_menu);
        tvWelcome = view.findViewById(R.id.tv_welcome);
        btnQuit = view.findViewById(R.id.btn_quit);
        initialisation();
    }

    private void initialisation(){
        // The adapter is attached before the task starts, so the grid exists empty until
        // onPostExecute fills menuList and notifies it.
        adapter = new MenuFragmentAdapter(getActivity(), menuList);
        recyclerView.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        tvWelcome.setText(sharedPreferences.getString("NOM_UTILISATEUR", ""));
        // The progress dialog opened here is dismissed in onPostExecute.
        customProgressBar.showDialog(getActivity(), 1);
        new AsyncTaskRecuperationData().execute();
    }

    private void deconnexion(){
        // La session serveur est liberee et l'identite effacee avant le retour a la connexion.
        SessionManager.clearAuthentication(requireContext());
        // Replacing the content of R.id.frameLayout brings back the login screen; no back stack
        // entry is added.
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new AuthentificationFragment()).commit();
    }

    private void recuperation(Context context){
        try{
            dbConn = GestionBDD.connectSqlServerUseURL(context);
            // With no connection the grid stays empty.
            if(dbConn != null){
                // The procedure takes the profile id first and the language second, matching
                // setString indexes 1 and 2.
                String requete = "exec [dbo].[spu_pda_global_menu] ?, ?";
                PreparedStatement statement = dbConn.prepareStatement(requete);
                statement.setString(1, idProfilPda);
                statement.setString(2, langue);
                rs = statement.executeQuery();

                // Passes rs and menusLus to SousMenuFragment.lireMenus, so the adapter's own list
                // is not touched off the main thread.
                SousMenuFragment.lireMenus(rs, menusLus);
            }
        }catch (SQLException e) {
            e.printStackTrace();
            // Only an SQLException sets the message; a null connection leaves it null, so the grid
            // stays empty without a Snackbar.
            erreurChargement = e.getMessage();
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

    class AsyncTaskRecuperationData extends AsyncTask<Void, Integer, String> {
        /**
         * Taken when the task is built on the main thread, while the fragment is attached, so
         * doInBackground needs no fragment context.
         */
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so a reload starts with both lists
            // empty and no old error.
            menuList.clear();
            menusLus.clear();
            erreurChargement = null;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                recuperation(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                customProgressBar.dialog.dismiss();
                // Copying here, on the main thread and just before notifyDataSetChanged, keeps the
                // list and the adapter in step.
                menuList.addAll(menusLus);
                adapter.notifyDataSetChanged();
                if (erreurChargement != null)
                    Snackbar.make(recyclerView, "Chargement du menu impossible : " + erreurChargement, Snackbar.LENGTH_LONG).show();
            }catch (Exception e){
                // Any failure while updating the dialog, list or Snackbar is only printed.
                e.printStackTrace();
            }
        }
    }
}
