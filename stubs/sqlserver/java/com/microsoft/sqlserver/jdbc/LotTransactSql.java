/*
 * Stand-in for SQL Server: runs one T-SQL batch of the app on PostgreSQL, with SQL Server's meaning.
 * The batch's own statements are interpreted here: DECLARE, SET (variables, XACT_ABORT), SELECT
 * @v = ..., IF ... [ELSE ...], BEGIN ... END, BEGIN/COMMIT/ROLLBACK TRANSACTION,
 * EXEC sys.sp_getapplock (a PostgreSQL advisory lock held until the transaction ends) and
 * EXEC sys.sp_set_session_context. Expressions, queries and writes go to PostgreSQL once the
 * T-SQL forms are rewritten (variables as literals, @@TRANCOUNT, @@ROWCOUNT, XACT_STATE(),
 * APP_NAME(), SYSDATETIME(), CONVERT(type, x), N'...', [names], table hints) and EXEC proc args
 * becomes SELECT * FROM proc(args).
 */
package com.microsoft.sqlserver.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LotTransactSql {

    /** Words that begin a statement, and so end the condition of an IF. */
    private static final Set<String> DEBUTS = Set.of("BEGIN", "SELECT", "INSERT", "UPDATE", "DELETE",
            "SET", "EXEC", "EXECUTE", "COMMIT", "ROLLBACK", "IF", "DECLARE", "WITH", "MERGE", "TRUNCATE");
    private static final Pattern AFFECTATION = Pattern.compile("(?is)^SELECT\\s+@\\w+\\s*=.*");
    private static final Pattern INDICATIONS = Pattern.compile(
            "(?i)\\bWITH\\s*\\(\\s*((?:NOLOCK|UPDLOCK|HOLDLOCK|ROWLOCK|XLOCK|READPAST|SERIALIZABLE)(?:\\s*,\\s*\\w+)*)\\s*\\)");

    private final SQLServerConnection connexion;
    private final SQLServerConnection.Instruction instruction;
    private final String texte;
    private int pos;
    private final Map<String, Object> variables = new HashMap<>();
    private final List<Object> resultats = new ArrayList<>();
    /** @@ROWCOUNT */
    private int lignes;

    LotTransactSql(SQLServerConnection connexion, SQLServerConnection.Instruction instruction, String texte) {
        this.connexion = connexion;
        this.instruction = instruction;
        this.texte = texte;
    }

    List<Object> executer() throws SQLException {
        try {
            while (true) {
                sauterSeparateurs();
                if (pos >= texte.length()) return resultats;
                instruction(true);
            }
        } catch (SQLException e) {
            throw connexion.apresErreur(e);
        }
    }

    /** A statement prepared by the app: exec or {call} of a procedure, or plain SQL. */
    static String traduireAppel(String sql) throws SQLException {
        String appel = sql.trim();
        if (appel.startsWith("{") && appel.endsWith("}")) {
            appel = appel.substring(1, appel.length() - 1).trim().replaceFirst("(?i)^call\\s+", "");
            int parenthese = appel.indexOf('(');
            return "SELECT * FROM " + (parenthese < 0 ? appel + "()" : appel);
        }
        Matcher exec = Pattern.compile("(?is)^EXEC(?:UTE)?\\s+(\\S+)\\s*(.*)$").matcher(appel);
        if (exec.matches()) {
            return "SELECT * FROM " + sansCrochets(exec.group(1)) + "(" + argumentsNommes(exec.group(2)) + ")";
        }
        return new LotTransactSql(null, null, "").traduire(appel);
    }

    // ------------------------------------------------------------------ statements

    private void instruction(boolean executer) throws SQLException {
        sauterSeparateurs();
        String mot = motA(pos);
        if (mot.equals("IF")) {
            si(executer);
            return;
        }
        if (mot.equals("BEGIN") && !motA(pos + 5).startsWith("TRAN")) {
            pos += 5;
            while (true) {
                sauterSeparateurs();
                if (pos >= texte.length()) throw SQLServerConnection.erreur(102, "Incorrect syntax near 'BEGIN'.");
                if (motA(pos).equals("END")) {
                    pos += 3;
                    return;
                }
                instruction(executer);
            }
        }
        int fin = chercher(texte, pos + mot.length(), m -> m.equals("END") || m.equals("ELSE"), true);
        String sql = texte.substring(pos, fin).trim();
        pos = fin < texte.length() && texte.charAt(fin) == ';' ? fin + 1 : fin;
        if (executer) {
            simple(mot, sql);
        }
    }

    private void si(boolean executer) throws SQLException {
        pos += 2;
        int finCondition = chercher(texte, pos, DEBUTS::contains, false);
        String condition = texte.substring(pos, finCondition);
        pos = finCondition;
        boolean vrai = executer && ((Number) evaluer("CASE WHEN " + condition + " THEN 1 ELSE 0 END")).intValue() == 1;
        instruction(executer && vrai);
        int apres = pos;
        sauterSeparateurs();
        if (motA(pos).equals("ELSE")) {
            pos += 4;
            instruction(executer && !vrai);
        } else {
            pos = apres;
        }
    }

    private void simple(String mot, String sql) throws SQLException {
        String reste = sql.substring(mot.length()).trim();
        switch (mot) {
            case "DECLARE":
                for (String declaration : decouper(reste, ',')) {
                    int egal = chercherCaractere(declaration, '=');
                    String nom = declaration.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
                    // The declared type is not used: the value is kept as PostgreSQL returns it,
                    // unlike SQL Server, which converts it to the declared type (DECLARE @n INT =
                    // '5' holds the text '5' here, the integer 5 there).
                    variables.put(nom, egal < 0 ? null : evaluer(declaration.substring(egal + 1)));
                }
                break;
            case "SET":
                if (reste.toUpperCase(Locale.ROOT).startsWith("XACT_ABORT")) {
                    connexion.xactAbort = reste.toUpperCase(Locale.ROOT).endsWith("ON");
                } else if (reste.startsWith("@")) {
                    int egal = chercherCaractere(reste, '=');
                    variables.put(reste.substring(0, egal).trim().toLowerCase(Locale.ROOT), evaluer(reste.substring(egal + 1)));
                }
                break;
            case "BEGIN":
                connexion.debuterTransaction();
                break;
            case "COMMIT":
                connexion.validerTransaction();
                break;
            case "ROLLBACK":
                connexion.annulerTransaction();
                break;
            case "EXEC":
            case "EXECUTE":
                procedure(reste);
                break;
            default:
                if (AFFECTATION.matcher(sql).matches()) {
                    affecter(sql);
                } else {
                    requete(traduire(sql));
                }
        }
    }

    /** SELECT @a = expression, ... [FROM ...]: the last row gives the values. */
    private void affecter(String sql) throws SQLException {
        int from = chercher(sql, 6, m -> m.equals("FROM"), false);
        List<String> noms = new ArrayList<>();
        StringBuilder colonnes = new StringBuilder();
        for (String element : decouper(sql.substring(6, from), ',')) {
            int egal = chercherCaractere(element, '=');
            noms.add(element.substring(0, egal).trim().toLowerCase(Locale.ROOT));
            colonnes.append(colonnes.length() == 0 ? "" : ", ").append(element.substring(egal + 1));
        }
        Statement statement = instruction.ouvrir(connexion.statementPostgres());
        try (ResultSet rs = statement.executeQuery(traduire("SELECT " + colonnes + " " + sql.substring(from)))) {
            lignes = 0;
            while (rs.next()) {
                lignes++;
                for (int i = 0; i < noms.size(); i++) {
                    variables.put(noms.get(i), rs.getObject(i + 1));
                }
            }
        }
    }

    private void procedure(String appel) throws SQLException {
        String retour = null;
        Matcher affectation = Pattern.compile("^(@\\w+)\\s*=\\s*").matcher(appel);
        if (affectation.find()) {
            retour = affectation.group(1).toLowerCase(Locale.ROOT);
            appel = appel.substring(affectation.end());
        }
        String[] nomEtArguments = appel.split("\\s+", 2);
        String nom = sansCrochets(nomEtArguments[0]);
        String arguments = nomEtArguments.length > 1 ? nomEtArguments[1] : "";
        String court = nom.toLowerCase(Locale.ROOT).replaceFirst("^sys\\.", "");
        Object valeurDeRetour = 0;
        if (court.equals("sp_getapplock")) {
            valeurDeRetour = verrou(parametres(arguments));
        } else if (court.equals("sp_set_session_context")) {
            Map<String, Object> parametres = parametres(arguments);
            // @read_only is ignored here, unlike SQL Server, where a key set with @read_only = 1
            // can't be changed again in that session.
            try (PreparedStatement statement = connexion.preparerPostgres("SELECT set_config(?, ?, false)")) {
                instruction.ouvrir(statement);
                statement.setString(1, "session_context." + String.valueOf(parametres.get("@key")).toLowerCase(Locale.ROOT));
                statement.setString(2, parametres.get("@value") == null ? "" : parametres.get("@value").toString());
                statement.execute();
            }
        } else {
            requete("SELECT * FROM " + nom + "(" + traduire(argumentsNommes(arguments)) + ")");
        }
        if (retour != null) {
            variables.put(retour, valeurDeRetour);
        }
    }

    /**
     * sp_getapplock owned by the transaction: 0 granted at once, 1 granted after waiting, -1 timed
     * out, -999 outside a transaction.
     */
    private int verrou(Map<String, Object> parametres) throws SQLException {
        if (connexion.nombreDeTransactions == 0) {
            return -999;
        }
        Object delai = parametres.get("@locktimeout");
        long attente = delai == null ? -1 : ((Number) delai).longValue();
        long limite = System.currentTimeMillis() + attente;
        boolean attendu = false;
        // @LockMode and @LockOwner are ignored: every lock here is exclusive and ends with the
        // transaction, unlike SQL Server, where Shared locks can be held together and @LockOwner =
        // 'Session' keeps the lock past the transaction.
        try (PreparedStatement statement = connexion.preparerPostgres("SELECT pg_try_advisory_xact_lock(hashtextextended(?, 0))")) {
            instruction.ouvrir(statement);
            statement.setString(1, String.valueOf(parametres.get("@resource")));
            while (true) {
                try (ResultSet rs = statement.executeQuery()) {
                    rs.next();
                    if (rs.getBoolean(1)) return attendu ? 1 : 0;
                }
                if (attente >= 0 && System.currentTimeMillis() >= limite) return -1;
                attendu = true;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
    }

    /** @name = value, ... of a system procedure, the values evaluated. */
    private Map<String, Object> parametres(String arguments) throws SQLException {
        Map<String, Object> parametres = new HashMap<>();
        for (String argument : decouper(arguments, ',')) {
            int egal = chercherCaractere(argument, '=');
            parametres.put(argument.substring(0, egal).trim().toLowerCase(Locale.ROOT), evaluer(argument.substring(egal + 1)));
        }
        return parametres;
    }

    private void requete(String sql) throws SQLException {
        Statement statement = instruction.ouvrir(connexion.statementPostgres());
        // Only writes set @@ROWCOUNT here, and a SELECT leaves the previous count, unlike SQL
        // Server, where @@ROWCOUNT becomes the number of rows the SELECT returned.
        if (statement.execute(sql)) {
            resultats.add(statement.getResultSet());
        } else {
            lignes = statement.getUpdateCount();
            resultats.add(lignes);
        }
    }

    private Object evaluer(String expression) throws SQLException {
        Statement statement = instruction.ouvrir(connexion.statementPostgres());
        try (ResultSet rs = statement.executeQuery("SELECT " + traduire(expression))) {
            rs.next();
            return rs.getObject(1);
        }
    }

    // ------------------------------------------------------------------ rewriting

    /** T-SQL text as PostgreSQL, with the batch's variables and session values as literals. */
    String traduire(String sql) throws SQLException {
        StringBuilder sortie = new StringBuilder();
        boolean verrouiller = false;
        Matcher indications = INDICATIONS.matcher(sql);
        StringBuffer sansIndications = new StringBuffer();
        // NOLOCK, ROWLOCK, READPAST and SERIALIZABLE are dropped with no effect, so READPAST does
        // not skip rows other sessions have locked as it does in SQL Server. UPDLOCK, HOLDLOCK or
        // XLOCK on a SELECT add FOR UPDATE, an exclusive row lock, whereas HOLDLOCK in SQL Server
        // takes serializable shared locks.
        while (indications.find()) {
            verrouiller |= indications.group(1).toUpperCase(Locale.ROOT).matches(".*(UPDLOCK|HOLDLOCK|XLOCK).*");
            indications.appendReplacement(sansIndications, "");
        }
        indications.appendTail(sansIndications);
        String source = sansIndications.toString();
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == '\'') {
                int fin = finDeChaine(source, i);
                sortie.append(source, i, fin);
                i = fin;
            } else if (c == '[') {
                int fin = source.indexOf(']', i);
                sortie.append(source, i + 1, fin);
                i = fin + 1;
            } else if (estDebutDeMot(source, i)) {
                int fin = finDeMot(source, i);
                String mot = source.substring(i, fin);
                String majuscules = mot.toUpperCase(Locale.ROOT);
                boolean fonction = source.substring(fin).trim().startsWith("(");
                if (majuscules.equals("N") && fin < source.length() && source.charAt(fin) == '\'') {
                    // N'...' is a plain literal here.
                } else if (majuscules.equals("@@TRANCOUNT")) {
                    sortie.append(connexion.nombreDeTransactions);
                } else if (majuscules.equals("@@ROWCOUNT")) {
                    sortie.append(lignes);
                } else if (mot.startsWith("@")) {
                    String nom = mot.toLowerCase(Locale.ROOT);
                    if (!variables.containsKey(nom)) {
                        throw SQLServerConnection.erreur(137, "Must declare the scalar variable \"" + mot + "\".");
                    }
                    sortie.append(litteral(variables.get(nom)));
                } else if (fonction && majuscules.equals("CONVERT")) {
                    int ouverture = source.indexOf('(', fin);
                    int fermeture = chercher(source, ouverture + 1, m -> false, false, true);
                    String contenu = source.substring(ouverture + 1, fermeture);
                    int virgule = chercherCaractere(contenu, ',');
                    sortie.append("CAST(").append(traduire(contenu.substring(virgule + 1)))
                            .append(" AS ").append(typePostgres(contenu.substring(0, virgule))).append(")");
                    fin = fermeture + 1;
                } else if (fonction && majuscules.equals("XACT_STATE")) {
                    sortie.append(connexion.etatTransaction());
                    fin = source.indexOf(')', fin) + 1;
                } else if (fonction && majuscules.equals("APP_NAME")) {
                    sortie.append("current_setting('application_name')");
                    fin = source.indexOf(')', fin) + 1;
                } else if (fonction && (majuscules.equals("SYSDATETIME") || majuscules.equals("GETDATE"))) {
                    sortie.append("clock_timestamp()");
                    fin = source.indexOf(')', fin) + 1;
                } else if (fonction && majuscules.equals("ISNULL")) {
                    sortie.append("COALESCE");
                } else {
                    sortie.append(mot);
                }
                i = fin;
            } else {
                sortie.append(c);
                i++;
            }
        }
        if (verrouiller && motA(source, 0).equals("SELECT")) {
            sortie.append(" FOR UPDATE");
        }
        return sortie.toString();
    }

    private static String typePostgres(String typeSqlServer) {
        String type = typeSqlServer.trim().toLowerCase(Locale.ROOT);
        if (type.equals("uniqueidentifier")) return "uuid";
        if (type.endsWith("(max)") || type.equals("ntext")) return "text";
        // CONVERT to bit gives the number itself here (CONVERT(bit, 5) is 5), unlike SQL Server,
        // where any nonzero value becomes 1.
        if (type.equals("bit")) return "integer";
        if (type.startsWith("datetime")) return "timestamp";
        return type.startsWith("n") ? type.substring(1) : type;
    }

    private static String litteral(Object valeur) {
        if (valeur == null) return "NULL";
        if (valeur instanceof BigDecimal) return ((BigDecimal) valeur).toPlainString();
        if (valeur instanceof Number) return valeur.toString();
        if (valeur instanceof Boolean) return (Boolean) valeur ? "1" : "0";
        return "'" + valeur.toString().replace("'", "''") + "'";
    }

    /** @name = value becomes PostgreSQL's name => value. */
    private static String argumentsNommes(String arguments) {
        StringBuilder sortie = new StringBuilder();
        for (String argument : decouper(arguments, ',')) {
            Matcher nomme = Pattern.compile("(?s)^\\s*@(\\w+)\\s*=(.*)$").matcher(argument);
            sortie.append(sortie.length() == 0 ? "" : ", ")
                    .append(nomme.matches() ? nomme.group(1) + " => " + nomme.group(2).trim() : argument.trim());
        }
        return sortie.toString();
    }

    private static String sansCrochets(String nom) {
        return nom.replace("[", "").replace("]", "");
    }

    // ------------------------------------------------------------------ scanning

    private void sauterSeparateurs() {
        while (pos < texte.length() && (Character.isWhitespace(texte.charAt(pos)) || texte.charAt(pos) == ';')) {
            pos++;
        }
    }

    private String motA(int debut) {
        return motA(texte, debut);
    }

    private static String motA(String texte, int debut) {
        int i = debut;
        while (i < texte.length() && Character.isWhitespace(texte.charAt(i))) i++;
        return estDebutDeMot(texte, i) ? texte.substring(i, finDeMot(texte, i)).toUpperCase(Locale.ROOT) : "";
    }

    private static int chercher(String texte, int debut, Predicate<String> motDArret, boolean pointVirgule) {
        return chercher(texte, debut, motDArret, pointVirgule, false);
    }

    /**
     * The first place, outside literals, brackets, parentheses and CASE ... END, where a word
     * that stops the search begins, or a ';' (pointVirgule), or the ')' that closes the level of
     * debut (parenthese); the end of the text if none.
     */
    private static int chercher(String texte, int debut, Predicate<String> motDArret, boolean pointVirgule, boolean parenthese) {
        int profondeur = 0;
        int cas = 0;
        int i = debut;
        while (i < texte.length()) {
            char c = texte.charAt(i);
            if (c == '\'') {
                i = finDeChaine(texte, i);
                continue;
            }
            if (c == '[') {
                i = texte.indexOf(']', i) + 1;
                continue;
            }
            if (c == '-' && texte.startsWith("--", i)) {
                int finDeLigne = texte.indexOf('\n', i);
                i = finDeLigne < 0 ? texte.length() : finDeLigne;
                continue;
            }
            if (c == '(') {
                profondeur++;
            } else if (c == ')') {
                if (profondeur == 0 && parenthese) return i;
                profondeur--;
            } else if (c == ';' && profondeur == 0 && pointVirgule) {
                return i;
            } else if (estDebutDeMot(texte, i)) {
                int fin = finDeMot(texte, i);
                String mot = texte.substring(i, fin).toUpperCase(Locale.ROOT);
                if (profondeur == 0) {
                    if (mot.equals("CASE")) {
                        cas++;
                    } else if (mot.equals("END") && cas > 0) {
                        cas--;
                    } else if (cas == 0 && motDArret.test(mot)) {
                        return i;
                    }
                }
                i = fin;
                continue;
            }
            i++;
        }
        return texte.length();
    }

    private static int chercherCaractere(String texte, char caractere) {
        for (int i = 0; i < texte.length(); i++) {
            char c = texte.charAt(i);
            if (c == '\'') {
                i = finDeChaine(texte, i) - 1;
            } else if (c == caractere) {
                return i;
            }
        }
        return -1;
    }

    /** Splits at the separator where it stands outside literals and parentheses. */
    private static List<String> decouper(String texte, char separateur) {
        List<String> morceaux = new ArrayList<>();
        int profondeur = 0;
        int debut = 0;
        for (int i = 0; i < texte.length(); i++) {
            char c = texte.charAt(i);
            if (c == '\'') {
                i = finDeChaine(texte, i) - 1;
            } else if (c == '(') {
                profondeur++;
            } else if (c == ')') {
                profondeur--;
            } else if (c == separateur && profondeur == 0) {
                morceaux.add(texte.substring(debut, i));
                debut = i + 1;
            }
        }
        if (!texte.substring(debut).trim().isEmpty()) {
            morceaux.add(texte.substring(debut));
        }
        return morceaux;
    }

    /** Just past the quote that closes the literal opened at debut ('' stands for a quote). */
    private static int finDeChaine(String texte, int debut) {
        int i = debut + 1;
        while (i < texte.length()) {
            if (texte.charAt(i) == '\'') {
                if (i + 1 < texte.length() && texte.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return texte.length();
    }

    private static boolean estDebutDeMot(String texte, int i) {
        return i < texte.length() && (Character.isLetterOrDigit(texte.charAt(i)) || texte.charAt(i) == '_' || texte.charAt(i) == '@' || texte.charAt(i) == '#')
                && (i == 0 || !estDansMot(texte.charAt(i - 1)));
    }

    private static boolean estDansMot(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static int finDeMot(String texte, int debut) {
        int i = debut;
        while (i < texte.length() && estDansMot(texte.charAt(i))) i++;
        return i;
    }
}
