/*
 * Holds the column labels and string values of a result set in memory so they can be stored as
 * JSON text and later read back through the ResultSet interface. capture reads every remaining row
 * of a live ResultSet. serialize writes a JSON object holding the format tag, the labels and the
 * rows, and deserialize rebuilds the lists and rejects any other tag. toResultSet wraps the lists
 * in a dynamic proxy whose handler, Lecture, keeps its own cursor, so each call returns an
 * independent forward-only reader over the same rows.
 */
package com.sydarex.prismalogistique.others;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copie en memoire des lignes d'un jeu de resultats : elle est enregistree avec le checkpoint
 * d'idempotence, puis rejouee sous forme de ResultSet (un proxy en lecture seule, colonnes lues
 * sans tenir compte de la casse, comme SQL Server).
 */
public final class SqlResultSnapshot {

    /** Format de la serialisation ; un autre format n'est pas rejoue. */
    private static final String FORMAT = "SqlResultSnapshot/1";

    /**
     * Labels in column order; position i matches index i of every row array.
     */
    private final List<String> colonnes;
    private final List<String[]> lignes;

    private SqlResultSnapshot(List<String> colonnes, List<String[]> lignes) {
        this.colonnes = colonnes;
        this.lignes = lignes;
    }

    /**
     * No columns and no rows, so next on its reader returns false at once.
     */
    public static SqlResultSnapshot empty() {
        return new SqlResultSnapshot(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Consumes rs from its current position to the end and leaves it open; closing it stays with
     * the caller.
     */
    public static SqlResultSnapshot capture(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        List<String> colonnes = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // The label rather than the name is stored, so an alias in the query is what later
            // lookups must use.
            colonnes.add(metaData.getColumnLabel(i));
        }
        List<String[]> lignes = new ArrayList<>();
        while (rs.next()) {
            String[] ligne = new String[colonnes.size()];
            for (int i = 0; i < ligne.length; i++) {
                // Every value is stored as getString text, whatever its SQL type, so typed getters
                // on the replay must parse it back.
                ligne[i] = rs.getString(i + 1);
            }
            lignes.add(ligne);
        }
        return new SqlResultSnapshot(colonnes, lignes);
    }

    public String serialize() {
        try {
            JSONArray lignesJson = new JSONArray();
            for (String[] ligne : lignes) {
                JSONArray ligneJson = new JSONArray();
                for (String valeur : ligne) {
                    // JSONObject.NULL keeps a SQL null distinct from the text "null" in the
                    // output.
                    ligneJson.put(valeur == null ? JSONObject.NULL : valeur);
                }
                lignesJson.put(ligneJson);
            }
            return new JSONObject()
                    .put("format", FORMAT)
                    .put("colonnes", new JSONArray(colonnes))
                    .put("lignes", lignesJson)
                    .toString();
        } catch (JSONException e) {
            // A JSON failure while writing is rethrown unchecked, so serialize declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException si le texte n'est pas dans le format courant.
     */
    public static SqlResultSnapshot deserialize(String texte) {
        try {
            // A null text is parsed as an empty string, which is not valid JSON and ends as the
            // IllegalArgumentException below.
            JSONObject json = new JSONObject(texte == null ? "" : texte);
            if (!FORMAT.equals(json.optString("format"))) {
                throw new IllegalArgumentException("Format de résultat inconnu : " + json.optString("format"));
            }
            List<String> colonnes = new ArrayList<>();
            JSONArray colonnesJson = json.getJSONArray("colonnes");
            for (int i = 0; i < colonnesJson.length(); i++) {
                colonnes.add(colonnesJson.getString(i));
            }
            List<String[]> lignes = new ArrayList<>();
            JSONArray lignesJson = json.getJSONArray("lignes");
            for (int i = 0; i < lignesJson.length(); i++) {
                JSONArray ligneJson = lignesJson.getJSONArray(i);
                // Each row array is sized from the column list, so every rebuilt row has exactly
                // one slot per column.
                String[] ligne = new String[colonnes.size()];
                for (int j = 0; j < ligne.length; j++) {
                    ligne[j] = ligneJson.isNull(j) ? null : ligneJson.getString(j);
                }
                lignes.add(ligne);
            }
            return new SqlResultSnapshot(colonnes, lignes);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Résultat illisible", e);
        }
    }

    public ResultSet toResultSet() {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class}, new Lecture());
    }

    /**
     * Integer arguments are 1-based JDBC indexes: with two columns, 1 gives 0 and 2 gives 1, while
     * 0 or 3 throw. Other arguments are compared with the labels ignoring case, so "ID" finds a
     * column labelled "id", and the first matching label wins.
     */
    private int indexColonne(Object colonne) throws SQLException {
        if (colonne instanceof Integer) {
            int index = (Integer) colonne;
            if (index >= 1 && index <= colonnes.size()) return index - 1;
        } else {
            for (int i = 0; i < colonnes.size(); i++) {
                if (colonnes.get(i).equalsIgnoreCase((String) colonne)) return i;
            }
        }
        throw new SQLException("Colonne inconnue : " + colonne);
    }

    /** Parcourt les lignes de la copie, en avant seulement. */
    private final class Lecture implements InvocationHandler {
        /**
         * -1 is before the first row; once past the last row, position equals lignes.size().
         */
        private int position = -1;
        private boolean ferme;
        /**
         * Updated by each value read, so wasNull reports on the last value fetched.
         */
        private boolean dernierNull;

        @Override
        public Object invoke(Object proxy, Method methode, Object[] args) throws Throwable {
            switch (methode.getName()) {
                case "next":
                    verifierOuvert();
                    // With three rows, successive calls move position to 0, 1 and 2 returning
                    // true, then to 3 returning false; later calls stay at 3 and keep returning
                    // false.
                    if (position < lignes.size()) position++;
                    return position < lignes.size();
                case "close":
                    // Closing only sets the flag; next and value reads then throw, while isClosed
                    // and wasNull still answer.
                    ferme = true;
                    return null;
                case "isClosed":
                    return ferme;
                case "wasNull":
                    return dernierNull;
                case "findColumn":
                    return indexColonne(args[0]) + 1;
                case "getString":
                case "getObject":
                    return valeur(args[0]);
                case "getInt": {
                    String valeur = valeur(args[0]);
                    // A null value reads as 0, as JDBC getInt does, and wasNull then tells it
                    // apart from a stored 0; text that is not an integer throws
                    // NumberFormatException.
                    return valeur == null ? 0 : Integer.parseInt(valeur.trim());
                }
                case "getMetaData":
                    return Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(),
                            new Class<?>[]{ResultSetMetaData.class}, (p, m, a) -> {
                                if (m.getName().equals("getColumnCount")) return colonnes.size();
                                if (m.getName().equals("getColumnLabel") || m.getName().equals("getColumnName")) {
                                    return colonnes.get((Integer) a[0] - 1);
                                }
                                throw new SQLFeatureNotSupportedException(m.getName());
                            });
                // Object methods also reach the handler through the proxy, so hashCode and equals
                // are answered by identity here.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SqlResultSnapshot" + colonnes + " x" + lignes.size();
                default:
                    // Every other ResultSet method, including typed getters other than getInt,
                    // throws instead of returning a default.
                    throw new SQLFeatureNotSupportedException(methode.getName());
            }
        }

        private String valeur(Object colonne) throws SQLException {
            verifierOuvert();
            // Reading before the first next or after the end throws rather than returning a value.
            if (position < 0 || position >= lignes.size()) {
                throw new SQLException("Aucune ligne courante");
            }
            String valeur = lignes.get(position)[indexColonne(colonne)];
            dernierNull = valeur == null;
            return valeur;
        }

        private void verifierOuvert() throws SQLException {
            if (ferme) throw new SQLException("ResultSet fermé");
        }
    }
}
