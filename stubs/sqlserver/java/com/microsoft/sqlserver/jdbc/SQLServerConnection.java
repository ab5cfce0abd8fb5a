/*
 * Stand-in for Microsoft's SQL Server JDBC driver: a connection that runs the app's T-SQL on
 * PostgreSQL. Batches sent through createStatement() go to LotTransactSql, which keeps SQL Server's
 * transaction count (@@TRANCOUNT) and XACT_ABORT setting; exec and {call} statements become calls
 * of the schema's functions. Errors carry SQL Server's numbers (see SQLServerException).
 */
package com.microsoft.sqlserver.jdbc;

import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;
import org.postgresql.util.PSQLException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends the PostgreSQL driver's connection, unlike Microsoft's driver, whose connection talks to
 * SQL Server. Plain statements run through LotTransactSql, while prepared and callable ones run as
 * one PostgreSQL prepared statement after traduireAppel. All of them are proxies over Instruction,
 * which keeps their results.
 */
public class SQLServerConnection extends PgConnection {

    /** @@TRANCOUNT */
    int nombreDeTransactions;
    /** An error left the transaction uncommittable (XACT_STATE() = -1). */
    boolean transactionCondamnee;
    boolean xactAbort;

    SQLServerConnection(HostSpec[] serveurs, Properties proprietes, String url) throws SQLException {
        super(serveurs, proprietes, url);
    }

    @Override
    public Statement createStatement() {
        return proxy(Statement.class, new Instruction(null));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return proxy(PreparedStatement.class, new Instruction(super.prepareStatement(LotTransactSql.traduireAppel(sql))));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return proxy(CallableStatement.class, new Instruction(super.prepareStatement(LotTransactSql.traduireAppel(sql))));
    }

    /** Resets the session before the connection is lent again, as a pool does. */
    void resetPooledConnection() throws SQLException {
        if (nombreDeTransactions > 0) {
            terminerParAnnulation();
        }
        xactAbort = false;
        try (Statement reinitialisation = super.createStatement()) {
            reinitialisation.execute("RESET ALL");
        }
    }

    Statement statementPostgres() throws SQLException {
        return super.createStatement();
    }

    PreparedStatement preparerPostgres(String sql) throws SQLException {
        return super.prepareStatement(sql);
    }

    void debuterTransaction() throws SQLException {
        if (nombreDeTransactions == 0) {
            setAutoCommit(false);
            transactionCondamnee = false;
        }
        nombreDeTransactions++;
    }

    void validerTransaction() throws SQLException {
        if (nombreDeTransactions == 0) {
            throw erreur(3902, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        if (transactionCondamnee) {
            throw erreur(3930, "The current transaction cannot be committed. Roll back the transaction.");
        }
        if (--nombreDeTransactions == 0) {
            commit();
            setAutoCommit(true);
        }
    }

    void annulerTransaction() throws SQLException {
        if (nombreDeTransactions == 0) {
            throw erreur(3903, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        terminerParAnnulation();
    }

    /** XACT_STATE() */
    int etatTransaction() {
        return nombreDeTransactions == 0 ? 0 : transactionCondamnee ? -1 : 1;
    }

    private void terminerParAnnulation() {
        nombreDeTransactions = 0;
        transactionCondamnee = false;
        try {
            rollback();
            setAutoCommit(true);
        } catch (SQLException connexionPerdue) {
            // The server rolls back on its own what a lost connection leaves open.
        }
    }

    /**
     * An error inside a transaction rolls it back whole with XACT_ABORT ON, and leaves it
     * uncommittable otherwise.
     */
    SQLException apresErreur(SQLException e) {
        SQLException convertie = versSqlServer(e);
        if (nombreDeTransactions > 0) {
            if (xactAbort) {
                terminerParAnnulation();
            } else {
                transactionCondamnee = true;
            }
        }
        return convertie;
    }

    static SQLException erreur(int numero, String message) {
        return new SQLServerException(message, "S0001", numero, null);
    }

    static SQLException versSqlServer(SQLException e) {
        if (e instanceof SQLServerException) {
            return e;
        }
        String etat = e.getSQLState() == null ? "" : e.getSQLState();
        String message = e.getMessage();
        if (e instanceof PSQLException && ((PSQLException) e).getServerErrorMessage() != null) {
            message = ((PSQLException) e).getServerErrorMessage().getMessage();
        }
        // Any SQLState not matched below keeps 50000, and lost connections and cancels get 0,
        // whereas SQL Server sends each error's own number.
        int numero = 50000;
        if (etat.equals("42883")) {
            numero = 2812;
            message = "Could not find stored procedure '" + nomDans(message, "function ([^(\\s]+)") + "'.";
        } else if (etat.equals("42P01")) {
            numero = 208;
            message = "Invalid object name '" + nomDans(message, "\"([^\"]+)\"") + "'.";
        } else if (etat.startsWith("08") || etat.startsWith("57P")) {
            numero = 0;
        } else if (etat.equals("57014")) {
            numero = 0;
            message = message.contains("timeout") ? "The query has timed out." : "The query was canceled.";
        }
        return new SQLServerException(message, etat, numero, e);
    }

    private static String nomDans(String message, String motif) {
        Matcher m = Pattern.compile(motif).matcher(message == null ? "" : message);
        return m.find() ? m.group(1) : "";
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler traitement) {
        return (T) Proxy.newProxyInstance(SQLServerConnection.class.getClassLoader(), new Class<?>[]{type}, traitement);
    }

    /**
     * One statement of the app: its results (result sets and update counts, in order), the
     * PostgreSQL statements behind them, and its query timeout.
     */
    final class Instruction implements InvocationHandler {
        private final PreparedStatement prepare;
        private final List<Statement> ouvertes = Collections.synchronizedList(new ArrayList<>());
        private List<Object> resultats = Collections.emptyList();
        private int index;
        private int delai;
        private volatile Statement enCours;
        private boolean fermee;

        Instruction(PreparedStatement prepare) {
            this.prepare = prepare;
            if (prepare != null) {
                ouvertes.add(prepare);
            }
        }

        /** A PostgreSQL statement for the batch, with this statement's timeout and cancel. */
        Statement ouvrir(Statement statement) throws SQLException {
            statement.setQueryTimeout(delai);
            ouvertes.add(statement);
            enCours = statement;
            return statement;
        }

        @Override
        public Object invoke(Object proxy, Method methode, Object[] args) throws Throwable {
            switch (methode.getName()) {
                case "execute":
                case "executeQuery":
                case "executeUpdate":
                    executer(args == null ? null : (String) args[0]);
                    if (methode.getName().equals("execute")) {
                        return courant() instanceof ResultSet;
                    }
                    for (Object resultat : resultats) {
                        if (methode.getName().equals("executeQuery") && resultat instanceof ResultSet) return resultat;
                        if (methode.getName().equals("executeUpdate") && resultat instanceof Integer) return resultat;
                    }
                    if (methode.getName().equals("executeUpdate")) return 0;
                    throw erreur(0, "The statement did not return a result set.");
                case "getResultSet":
                    return courant() instanceof ResultSet ? courant() : null;
                case "getUpdateCount":
                    return courant() instanceof Integer ? courant() : -1;
                case "getMoreResults":
                    index++;
                    return courant() instanceof ResultSet;
                case "setQueryTimeout":
                    delai = (Integer) args[0];
                    if (prepare != null) prepare.setQueryTimeout(delai);
                    return null;
                case "getQueryTimeout":
                    return delai;
                case "cancel": {
                    Statement statement = enCours;
                    if (statement != null) statement.cancel();
                    return null;
                }
                case "close":
                    fermee = true;
                    synchronized (ouvertes) {
                        for (Statement statement : ouvertes) statement.close();
                    }
                    return null;
                case "isClosed":
                    return fermee;
                case "getConnection":
                    return SQLServerConnection.this;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SQLServerStatement" + (prepare == null ? "" : "[" + prepare + "]");
                default:
                    if (prepare != null && methode.getDeclaringClass().isInstance(prepare)) {
                        try {
                            return methode.invoke(prepare, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                    // Any method not handled above throws here, including every such method on a
                    // plain statement, while Microsoft's statements implement the rest of the JDBC
                    // interfaces.
                    throw new SQLFeatureNotSupportedException(methode.getName());
            }
        }

        private Object courant() {
            return index < resultats.size() ? resultats.get(index) : null;
        }

        private void executer(String sql) throws SQLException {
            index = 0;
            if (sql != null) {
                resultats = new LotTransactSql(SQLServerConnection.this, this, sql).executer();
                return;
            }
            enCours = prepare;
            try {
                resultats = Collections.singletonList(prepare.execute() ? prepare.getResultSet() : (Object) prepare.getUpdateCount());
            } catch (SQLException e) {
                throw apresErreur(e);
            }
        }
    }
}
