package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GestionBDD {
    private static SharedPreferences sharedPreferences ;
    private static String maChaineDeConnexion ;

    private static final String PREFIXE_URL = "jdbc:sqlserver://";
    private static final String PREFIXE_URL_JTDS = "jdbc:jtds:sqlserver://";
    private static final String PILOTE = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    // Ajoute loginTimeout et socketTimeout si absents.
    private static String ajouterTimeoutsALaChaine(String chaineBrute) {
        if (chaineBrute == null) return null;
        String resultat = chaineBrute;
        if (!resultat.contains("loginTimeout=")) resultat += ";loginTimeout=15";
        if (!resultat.contains("socketTimeout=")) resultat += ";socketTimeout=30000";
        return resultat;
    }

    /**
     * Convertit une chaîne JDBC « jTDS » en chaîne JDBC « Microsoft ». Le paramètre
     * {@code ssl} décide du chiffrement ajouté en fin de chaîne, {@code socketTimeout}
     * passe des secondes aux millisecondes, {@code appName} et {@code instance} sont
     * renommés en {@code applicationName} et {@code instanceName}. Une chaîne qui n'est
     * pas au format jTDS est renvoyée telle quelle.
     */
    static String versUrlMicrosoft(String chaineBrute) {
        if (chaineBrute == null || !chaineBrute.regionMatches(true, 0, PREFIXE_URL_JTDS, 0, PREFIXE_URL_JTDS.length()))
            return chaineBrute;
        String sansPrefixe = chaineBrute.substring(PREFIXE_URL_JTDS.length());
        String[] morceaux = sansPrefixe.split(";");
        StringBuilder msUrl = new StringBuilder("jdbc:sqlserver://");
        msUrl.append(nettoyerServeur(morceaux[0]));
        boolean chiffrementActif = false;
        for (int i = 1; i < morceaux.length; i++) {
            String param = morceaux[i];
            int egal = param.indexOf('=');
            if (egal <= 0) continue;
            String cle = param.substring(0, egal).trim();
            String valeur = param.substring(egal + 1);
            if (cle.equalsIgnoreCase("ssl")) {
                chiffrementActif = !valeur.trim().equalsIgnoreCase("off");
                continue;
            }
            // On recalcule la négociation de chiffrement plus bas, donc on ne copie ni
            // encrypt, ni trustServerCertificate venus de jTDS.
            if (cle.equalsIgnoreCase("encrypt")
                    || cle.equalsIgnoreCase("trustServerCertificate")
                    || cle.equalsIgnoreCase("trustStoreType")) continue;
            if (cle.equalsIgnoreCase("socketTimeout")) {
                try {
                    valeur = String.valueOf(Long.parseLong(valeur.trim()) * 1000L);
                } catch (NumberFormatException ignore) {
                    continue;
                }
            } else if (cle.equalsIgnoreCase("appName")) {
                cle = "applicationName";
            } else if (cle.equalsIgnoreCase("instance")) {
                cle = "instanceName";
            }
            msUrl.append(';').append(cle).append('=').append(valeur);
        }
        msUrl.append(chiffrementActif ? ";encrypt=true;trustServerCertificate=false" : ";encrypt=false");
        return msUrl.toString();
    }

    // Retire le préfixe "tcp:" et remplace la virgule du port par deux-points (HOST,PORT => HOST:PORT).
    private static String nettoyerServeur(String hote) {
        String nettoye = hote.trim();
        if (nettoye.regionMatches(true, 0, "tcp:", 0, 4)) nettoye = nettoye.substring(4);
        return nettoye.replace(",", ":");
    }

    // Chaîne .NET complète (renvoyée par l'API de récupération) => URL Microsoft.
    private static String urlDepuisChaineServeur(String chaineServeur) {
        String[] parties = chaineServeur.split(";");
        return PREFIXE_URL + nettoyerServeur(parties[0].replace("Data Source=", "")) + ";"
                + parties[1].replace("Initial Catalog", "databaseName") + ";"
                + parties[3].replace("User ID", "user") + ";"
                + parties[4].replace("Password", "password");
    }

    // Retire les paramètres encrypt, trustServerCertificate et trustStoreType de la chaîne ;
    // le chiffrement est ensuite ajouté par connect().
    private static String sansChiffrement(String chaineBrute) {
        StringBuilder resultat = new StringBuilder();
        for (String param : chaineBrute.split(";")) {
            String propre = param.trim();
            if (propre.isEmpty()) continue;
            String cle = propre.contains("=") ? propre.substring(0, propre.indexOf('=')).trim() : propre;
            if (cle.equalsIgnoreCase("encrypt")
                    || cle.equalsIgnoreCase("trustServerCertificate")
                    || cle.equalsIgnoreCase("trustStoreType")) continue;
            if (resultat.length() > 0) resultat.append(';');
            resultat.append(param);
        }
        return resultat.toString();
    }

    // Installe la configuration TLS du pilote, charge le pilote MSSQL et ajoute
    // sslProtocol=TLSv1.2 si absent.
    private static Connection ouvrirConnexion(String chaineConnexion) throws SQLException, ClassNotFoundException {
        TlsPiloteSql.installer();
        Class.forName(PILOTE);
        String chaine = chaineConnexion;
        if (!chaine.contains("sslProtocol=")) chaine = chaine + ";sslProtocol=TLSv1.2";
        return DriverManager.getConnection(chaine);
    }

    // Ajoute applicationName=jTDS_<version>_<idUtilisateur> à la chaîne de connexion pour
    // identifier la connexion côté SQL Server.
    private static String ajouterAppName(Context context, String chaineBrute) {
        return ajouterAppName(context, chaineBrute, null);
    }

    private static String ajouterAppName(Context context, String chaineBrute, String idUtilisateur) {
        if (chaineBrute == null) return null;
        // Une chaîne qui porte déjà applicationName ou appName est laissée telle quelle.
        if (chaineBrute.contains("applicationName=") || chaineBrute.contains("appName=")) return chaineBrute;
        String version = "NA";
        try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception e) { Log.e("TEST", "Err -> ajouterAppName (version) : " + e.getMessage()); }
        if (idUtilisateur == null) {
            try { idUtilisateur = context.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE).getString("ID_UTILISATEUR", "0"); }
            catch (Exception e) { idUtilisateur = "0"; }
        }
        String appName = nettoyerAppName("jTDS" + "_" + version + "_" + idUtilisateur);
        return chaineBrute + ";applicationName=" + appName;
    }

    // Ne garde que les caractères alphanumériques, '.', '_' et '-', tronque à 100 caractères ;
    // "jTDS" si le résultat est vide.
    private static String nettoyerAppName(String nom) {
        if (nom == null) return "jTDS";
        String propre = nom.replaceAll("[^A-Za-z0-9._-]", "");
        if (propre.length() > 100) propre = propre.substring(0, 100);
        if (propre.isEmpty()) propre = "jTDS";
        return propre;
    }

    // Active SET XACT_ABORT ON sur la connexion ; une erreur est seulement journalisée.
    private static void activerXactAbort(Connection c) {
        if (c == null) return;
        try (Statement st = c.createStatement()) {
            st.execute("SET XACT_ABORT ON");
        } catch (Exception e) {
            Log.e("TEST", "Err -> activerXactAbort : " + e.getMessage());
        }
    }

    public static Connection connectSqlServerUseURL(Context activityContext) {
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        Connection connection = null;
        // Conversion jTDS -> URL Microsoft avant l'ajout des timeouts et d'applicationName.
        String chaineStockee = versUrlMicrosoft(sharedPreferences.getString("CHAINE_DE_CONNEXION", null));
        String url_de_connexion = ajouterAppName(activityContext, ajouterTimeoutsALaChaine(chaineStockee));
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            connection = ouvrirConnexion(url_de_connexion);
            activerXactAbort(connection);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TEST", "Err -> connectSqlServerUseURL : " + ex.getMessage());
        }
        return connection;
    }

    // Chaîne de connexion principale au format Microsoft, avec timeouts et applicationName.
    // Retourne null si aucune chaîne stockée.
    static String urlPda(Context activityContext) {
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        String stockee = versUrlMicrosoft(sharedPreferences.getString("CHAINE_DE_CONNEXION", null));
        return stockee == null ? null : ajouterAppName(activityContext, ajouterTimeoutsALaChaine(stockee));
    }

    // Ouvre une connexion sur une chaîne MSSQL déjà formatée (cf. urlPda), sans revalider
    // la chaîne ni son appName.
    static Connection ouvrirPourGarde(String urlMicrosoft) {
        Connection connection = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            connection = ouvrirConnexion(urlMicrosoft);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TEST", "Err -> ouvrirPourGarde : " + ex.getMessage());
        }
        return connection;
    }

    // Variante où l'identifiant utilisateur de l'appName est fourni par l'appelant.
    public static Connection connectSqlServerUseURLPourUtilisateur(Context activityContext, String id) {
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        Connection connection = null;
        String chaineStockee = versUrlMicrosoft(sharedPreferences.getString("CHAINE_DE_CONNEXION", null));
        if(chaineStockee == null) {
            Log.e("TEST", "Chaîne de connexion introuvable !");
            return null;
        }
        String url_de_connexion = ajouterAppName(activityContext, ajouterTimeoutsALaChaine(chaineStockee), id);
        Connection connexionOuverte = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            connexionOuverte = ouvrirConnexion(url_de_connexion);
            activerXactAbort(connexionOuverte);

            // Journalise le nom d'application réellement reçu par SQL Server.
            String sql = "SELECT APP_NAME() AS appNameEnCours";
            ResultSet rs = SQLRequete.requeteSqlForDatabase(connexionOuverte, sql);
            if (rs != null) {
                if (rs.next()) Log.i("DEBUG_SQL", "Chaîne APP_NAME() retourné par SQL : " + rs.getString("appNameEnCours"));
                rs.close();
            }
            connection = connexionOuverte;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TEST", "Err -> connectSqlServerUseURL : " + ex.getMessage());
            // The connection is not handed back, so it is closed here.
            if (connexionOuverte != null) try { connexionOuverte.close(); } catch (SQLException ignored) {}
        }
        return connection;
    }

    public static void modificationBaseDeDonnees(Context activityContext, String bdd) {
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        // Remplace le 2e paramètre de la chaîne stockée par databaseName=<nouvelle base>.
        String url = sharedPreferences.getString("CHAINE_DE_CONNEXION", null);
        String[] tmp = url.split(";");
        url = url.replace(tmp[1], "databaseName=" + bdd);
        sharedPreferences.edit()
                .putString("CHAINE_DE_CONNEXION", url)
                .apply();
    }

    // Récupération de la chaîne de connexion à partir de la clé licence
    public static boolean recuperationChaineDeConnexion(Context activityContext, String cle, int idMagasin, String nomSociete, String exploitation, Boolean memePremiereConnexion ) {
        boolean running = false ;
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL("https://licences.example/index.php?action=connexionString&cle="+cle);
            connection = (HttpURLConnection) url.openConnection(); // Ouvre la connexion
            int responseCode = connection.getResponseCode(); // Obtient le code de réponse HTTP
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Invalid response from server: " + responseCode); // Erreur en cas de code d'erreur
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream())); // Ouvre un flux pour lire la réponse
            }
            String line = ""; // Variable pour stocker chaque ligne lue
            Connection connection_bdd_test ;
            while ((line = reader.readLine()) != null) {
                // Convertit le format .NET renvoyé par l'API en URL Microsoft (cf. urlDepuisChaineServeur).

                connection_bdd_test = connect(urlDepuisChaineServeur(line));

                if (connection_bdd_test != null) {
                    try {
                        // Fermer la connexion après la vérification
                        connection_bdd_test.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("DEBUG_CONNEXION", "Succès de connexion à la base avec cette chaîne.");

                    String stringApiChainConnexion = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION","[]");

                    JSONObject toSave = new JSONObject();
                    try {
                        toSave.put("nom",nomSociete + " | " + exploitation);
                        toSave.put("cle",cle);
                        toSave.put("idMagasin",idMagasin);
                        toSave.put("chaine",maChaineDeConnexion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray JSONChainApiConnexion = null;
                    try {
                        JSONChainApiConnexion = new JSONArray(stringApiChainConnexion);
                        boolean update = false ;
                        for (int i = 0; i < JSONChainApiConnexion.length(); i++) {
                            JSONObject obj = JSONChainApiConnexion.getJSONObject(i);
                            if (obj.getString("cle").equals(cle) && Integer.parseInt(obj.getString("idMagasin")) == idMagasin) {
                                update = true ;
                                break;
                            }
                        }
                        if (!update) {
                            JSONChainApiConnexion.put(toSave);
                            sharedPreferences.edit()
                                    .putString("LISTE_CHAINE_DE_CONNEXION", JSONChainApiConnexion.toString())
                                    .apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (memePremiereConnexion) {
                        sharedPreferences.edit()
                                .putString("CHAINE_DE_CONNEXION", maChaineDeConnexion)
                                .putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION", maChaineDeConnexion)
                                .putString("NOM_SOCIETE_HEADER", nomSociete + " | " + exploitation)
                                .apply();
                    }
                    running = true;
                }
                else {
                    Log.e("DEBUG_CONNEXION", "Échec de connexion à la base avec cette chaîne.");
                    running = false ;
                }
            }
        } catch (Exception e) {
            Log.e("TEST", e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect(); // Ferme la connexion HTTP
            }
        }
        return running ;
    }

    // Re-synchronise la chaîne de connexion stockée pour une clé et un magasin avec celle
    // renvoyée par le serveur ; met aussi à jour CHAINE_DE_CONNEXION si la clé est la licence active.
    public static boolean resyncChaineDeConnexion(Context activityContext, String cle, int idMagasin) {
        boolean running = false ;
        sharedPreferences = activityContext.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL("https://licences.example/index.php?action=connexionString&cle="+cle);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) return false;
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            Connection connection_bdd_test ;
            while ((line = reader.readLine()) != null) {
                connection_bdd_test = connect(urlDepuisChaineServeur(line));
                if (connection_bdd_test != null) {
                    try { connection_bdd_test.close(); } catch (Exception ex) { ex.printStackTrace(); }
                    String stringApiChainConnexion = sharedPreferences.getString("LISTE_CHAINE_DE_CONNEXION","[]");
                    JSONArray JSONChainApiConnexion = new JSONArray(stringApiChainConnexion);
                    for (int i = 0; i < JSONChainApiConnexion.length(); i++) {
                        JSONObject obj = JSONChainApiConnexion.getJSONObject(i);
                        if (obj.getString("cle").equals(cle) && Integer.parseInt(obj.getString("idMagasin")) == idMagasin) {
                            obj.put("chaine",maChaineDeConnexion);
                            JSONChainApiConnexion.put(i, obj);
                            break;
                        }
                    }
                    sharedPreferences.edit().putString("LISTE_CHAINE_DE_CONNEXION", JSONChainApiConnexion.toString()).apply();
                    if (cle.equals(sharedPreferences.getString("KEY_LICENCE",null))) {
                        sharedPreferences.edit().putString("CHAINE_DE_CONNEXION", maChaineDeConnexion).putString("CHAINE_DE_CONNEXION_PREMIERE_CONNEXION", maChaineDeConnexion).apply();
                    }
                    Log.e("RESYNC", "Resync OK pour le magasin : " + idMagasin);
                    running = true;
                }
            }
        } catch (Exception e) {
            Log.e("RESYNC", "Erreur resync magasin " + idMagasin + " : " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return running ;
    }

    public static Connection connect(String url) {
        Connection connection = null;
        if(url==null) return connection ;

        // On convertit d'abord la chaîne jTDS en URL Microsoft, puis on la purge des paramètres
        // de chiffrement : on tente une connexion sans TLS, puis avec TLS en cas d'échec.
        System.out.println("Trying to connect without TLS...");
        String chaineBase = sansChiffrement(versUrlMicrosoft(url));
        String chaine = ajouterTimeoutsALaChaine(chaineBase + ";encrypt=false");
        try {
            connection = ouvrirConnexion(chaine);
            maChaineDeConnexion = chaine ;
            activerXactAbort(connection);
            System.out.println("Connected successfully without TLS.");
        } catch (SQLException ex) {
            System.out.println("Connection without TLS failed: " + ex.getMessage());
            Log.w("CONNEXION_SQL", "Echec sans TLS", ex);
            try {
                System.out.println("Retrying with TLS...");
                String chaineTls = ajouterTimeoutsALaChaine(sansChiffrement(versUrlMicrosoft(url)) + ";encrypt=true;trustServerCertificate=false");
                connection = ouvrirConnexion(chaineTls);
                maChaineDeConnexion = chaineTls ;
                activerXactAbort(connection);
                System.out.println("Connected successfully with TLS.");
            } catch (SQLException | ClassNotFoundException ex2) {
                System.out.println("Connection with TLS also failed: " + ex2.getMessage());
                Log.w("CONNEXION_SQL", "Echec avec TLS", ex2);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return connection;
    }
}
