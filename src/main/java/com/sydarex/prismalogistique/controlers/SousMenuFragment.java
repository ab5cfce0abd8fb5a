/*
 * Shows the sub-entries of one menu module as a two-column grid. onCreateView reads the parent id
 * and title from the fragment arguments and the language from preferences, binds an adapter to
 * menuList, shows a progress dialog and starts a background task. The task runs a stored procedure
 * with the parent id and language, reads rows into menusLus through lireMenus, and on the UI
 * thread moves them into menuList, refreshes the adapter and shows a Snackbar if the query failed.
 * The back image pops the fragment back stack.
 */
package com.sydarex.prismalogistique.controlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.adapters.SousMenuFragmentAdapter;
import com.sydarex.prismalogistique.models.CustomProgressBar;
import com.sydarex.prismalogistique.models.Menu;
import com.sydarex.prismalogistique.others.GestionBDD;
import com.sydarex.prismalogistique.others.SQLRequete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SousMenuFragment extends Fragment {

    /**
     * Built over menuList itself, so menuList is only changed on the UI thread and followed by
     * notifyDataSetChanged.
     */
    private SousMenuFragmentAdapter adapter;
    private ImageView imBack;
    private TextView tvNameModule;
    private String langue, idParent, nameModule;
    private RecyclerView recyclerView;
    private List<Menu> menuList = new ArrayList<>();
    // Rows read by the background task; onPostExecute hands them to menuList, the grid's list.
    private final List<Menu> menusLus = new ArrayList<>();
    CustomProgressBar customProgressBar = new CustomProgressBar();
    private SharedPreferences sharedPreferences;
    
    private Connection dbConn = null;

    private ResultSet rs = null;

    // The message of a failed load, shown once the task ends.
    private String erreurChargement;

    public SousMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sous_menu, container, false);
        
        // Must run before declaration, since initialisation sets the title from nameModule and the
        // task sends idParent.
        recuperationBundle();
        declaration(view);

        imBack.setOnClickListener(buttonClick -> goToBack());
        
        return view;
    }

    private void recuperationBundle(){
        // The fragment must be created with arguments holding "idParent" and "name";
        // getArguments() returns null otherwise and this line throws.
        idParent = getArguments().getString("idParent");
        nameModule = getArguments().getString("name");
    }

    private void declaration(View view){
        sharedPreferences = requireContext().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        // LANGUE is written by SocieteFragment.recuperationInfo; "FR" is used until then.
        langue = sharedPreferences.getString("LANGUE", "FR");
        recyclerView = view.findViewById(R.id.recyclerView_sous_menu);
        tvNameModule = view.findViewById(R.id.tv_name_module);
        imBack = view.findViewById(R.id.btn_back);
        initialisation();
    }
    
    private void initialisation(){
        adapter = new SousMenuFragmentAdapter(getActivity(), menuList);
        recyclerView.setAdapter(adapter);
        // Two columns, scrolling vertically, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        customProgressBar.showDialog(getActivity(), 1);

        tvNameModule.setText(nameModule);
        new AsyncTaskRecuperationData().execute();
    }

    private void goToBack(){
        requireActivity().getSupportFragmentManager().popBackStack();
    }
    
    private void recuperation(){
        try{
            // A new connection is opened, on the background thread, on every view creation and
            // closed at the end of recuperation, even when the query fails.
            dbConn = GestionBDD.connectSqlServerUseURL(getContext());
            if(dbConn != null){
                String requete = "exec [dbo].[spu_pda_global_sous_menu] ?, ?";
                PreparedStatement statement = dbConn.prepareStatement(requete);
                // Parameter order matches the procedure call: parent id first, then language.
                statement.setString(1, idParent);
                statement.setString(2, langue);
                rs = statement.executeQuery();

                lireMenus(rs, menusLus);
            }
        }catch (SQLException e) {
            e.printStackTrace();
            // Only a SQLException sets erreurChargement; other exceptions reach doInBackground and
            // are just printed.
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
    
    // One menu tile per row, in the procedure's order; MenuFragment reads the first level the same way.
    static void lireMenus(ResultSet rs, List<Menu> menuList) throws SQLException {
        // The caller owns rs and closes it; lireMenus only advances it and appends one Menu per
        // row.
        while (rs.next()) {
            Menu menu = new Menu();
            menu.setIdMenu(rs.getString("id"));
            menu.setLibelle(rs.getString("libelle"));
            menu.setImageMenu(rs.getString("miniature"));
            menu.setIdAction(rs.getString("idAction"));
            menu.setXml(rs.getString("xml"));

            menuList.add(menu);
        }
    }
    
    class AsyncTaskRecuperationData extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Both lists and the error are reset on the UI thread so a rerun starts empty.
            menuList.clear();
            menusLus.clear();
            erreurChargement = null;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                recuperation();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                customProgressBar.dialog.dismiss();
                // Rows read before a failure are still shown, alongside the error Snackbar.
                menuList.addAll(menusLus);
                adapter.notifyDataSetChanged();
                if (erreurChargement != null)
                    Snackbar.make(recyclerView, "Chargement du menu impossible : " + erreurChargement, Snackbar.LENGTH_LONG).show();

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    
}
