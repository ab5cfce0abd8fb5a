/*
 * Runs SQL against a JDBC connection inside a server transaction. The statement runs on a daemon
 * worker thread, and the caller waits for it for at most 30 seconds. On success the transaction is
 * committed; on any failure it is rolled back. Failures are reported through the static
 * lastQueryError rather than thrown, and read calls then return an empty result set. When a
 * SqlExecutionContext is given, a preparation batch either replays a stored result, refuses an
 * operation left in progress, or lets the query run, after which a completion batch stores the
 * result and reports whether it committed.
 */
package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.sydarex.prismalogistique.controlers.DynamicActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class SQLRequete {

    /**
     * Reset to null at the start of each public call and set to a message on any failure, so
     * callers must check it after every call. Messages that carry the uncertain marker can be
     * detected with isUncertainOperationError.
     */
    public static volatile String lastQueryError = null;
    // uptimeMillis() taken in the finally block after join() returns
    // (or times out).
    public static volatile long lastQueryFinishedTime = 0L;

    /**
     * Prefix put on messages for operations whose server-side state cannot be decided, so callers
     * can test for it instead of parsing the French text.
     */
    private static final String UNCERTAIN_OPERATION_MARKER =
            "[PDA_OPERATION_INCERTAINE]";

    /**
     * Result of prepareIdempotentOperation: completed is true with the stored serialized result
     * when the operation already finished earlier, or false with a null result when the query
     * should run now.
     */
    private static final class OperationCheckpoint {
        private final boolean completed;
        private final String serializedResult;

        private OperationCheckpoint(boolean completed,
                                    String serializedResult) {
            this.completed = completed;
            this.serializedResult = serializedResult;
        }
    }

    /**
     * True only for a non-null message containing the marker, such as one built by
     * uncertainOperation; null gives false.
     */
    public static boolean isUncertainOperationError(String message) {
        return message != null && message.contains(UNCERTAIN_OPERATION_MARKER);
    }

    /**
     * The message is the marker, a space, then the given text, so isUncertainOperationError
     * recognises it anywhere it is propagated.
     */
    private static IllegalStateException uncertainOperation(String message) {
        return new IllegalStateException(UNCERTAIN_OPERATION_MARKER + " " + message);
    }

    /**
     * Appends one delimited block per failure, with the current operator and form ids from
     * DynamicActivity. It does nothing when no app context is set, and it only logs its own I/O
     * errors, so it cannot break the query path.
     */
    private static void logToFile(String type, String query, Exception e) {
        try {
            Context context = DynamicActivity.appContext;
            if (context == null) return;

            File logFile = new File(context.getFilesDir(), "pda_database_errors.txt");
            // Opened in append mode so earlier entries are kept.
            FileWriter fw = new FileWriter(logFile, true);
            PrintWriter pw = new PrintWriter(fw);

            pw.println("==================================================");
            pw.println("Date: " + new Date().toString());
            pw.println("Type: " + type);
            pw.println("idPersonne (operateur connecte): " + DynamicActivity.idUtilisateur);
            pw.println("Formulaire (idAction): " + DynamicActivity.idAction);
            pw.println("Query: " + query);
            pw.println("Exception Message: " + e.getMessage());
            pw.print("Stack Trace: ");
            e.printStackTrace(pw);
            pw.println("==================================================");
            pw.println();
            
            pw.flush();
            pw.close();
            Log.i("TEST", "Logged error locally to " + logFile.getAbsolutePath());
        } catch (Exception ex) {
            Log.e("TEST", "Failed to log locally: " + ex.getMessage());
        }
    }

    /**
     * Used only for calls without an execution context. With XACT_ABORT ON, SQL Server rolls back
     * the whole transaction when a statement raises a run-time error. On failure it returns false
     * and fills lastQueryError, with a default text when the driver gives no message.
     */
    private static boolean beginTransaction(Connection dbConn) {
        try (Statement stmt = dbConn.createStatement()) {
            stmt.execute("SET XACT_ABORT ON; BEGIN TRANSACTION");
            return true;
        } catch (Exception e) {
            lastQueryError = e.getMessage() == null
                    ? "Impossible de démarrer la transaction SQL"
                    : e.getMessage();
            Log.e("TEST", "Err -> beginTransaction : " + e.getMessage());
            return false;
        }
    }

    private static boolean commitTransaction(Connection dbConn) {
        try (Statement stmt = dbConn.createStatement()) {
            // The @@TRANCOUNT guard turns COMMIT into a no-op when the transaction has already
            // ended, for example after an abort under XACT_ABORT. A failure is reported as an
            // unknown commit state.
            stmt.execute("IF @@TRANCOUNT > 0 COMMIT TRANSACTION");
            return true;
        } catch (Exception e) {
            lastQueryError = "État du COMMIT inconnu : " + e.getMessage();
            Log.e("TEST", "Err -> commitTransaction : " + e.getMessage());
            return false;
        }
    }

    /**
     * Never throws, and is a no-op when the connection is null or no transaction is open; errors
     * are only logged.
     */
    private static void rollbackTransaction(Connection dbConn) {
        if (dbConn == null) return;
        try (Statement stmt = dbConn.createStatement()) {
            stmt.execute("IF @@TRANCOUNT > 0 ROLLBACK TRANSACTION");
        } catch (Exception e) {
            Log.e("TEST", "Err -> rollbackTransaction : " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing. For example, "12" gives 12, while "" and "abc" give null,
     * and " 12" also gives null because only the emptiness test trims.
     */
    private static Integer parseNullableInteger(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Runs a multi-statement batch and walks every result. Update counts are skipped, and each row
     * of each result set overwrites row, so the last row of the last result set is returned, with
     * the named columns read as strings. It returns null when no result set has a row.
     */
    private static String[] executeBatchReadRow(Connection dbConn,
                                                String batch,
                                                String... columns)
            throws SQLException {
        String[] row = null;
        try (Statement stmt = dbConn.createStatement()) {
            boolean hasResultSet = stmt.execute(batch);
            while (true) {
                if (hasResultSet) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        while (rs.next()) {
                            row = new String[columns.length];
                            for (int i = 0; i < columns.length; i++) {
                                row[i] = rs.getString(columns[i]);
                            }
                        }
                    }
                } else if (stmt.getUpdateCount() == -1) {
                    // getMoreResults false together with update count -1 is the JDBC signal that
                    // no results remain.
                    break;
                }
                hasResultSet = stmt.getMoreResults();
            }
        }
        return row;
    }

    /**
     * Runs the preparation batch, which must return lockResult, statut and resultat. A missing row
     * or a negative lockResult fails as not lockable. TERMINEE yields a checkpoint to replay.
     * EN_COURS throws an uncertain-operation error so a possibly half-applied operation is never
     * rerun. Any other status lets the query run.
     */
    private static OperationCheckpoint prepareIdempotentOperation(
            Connection dbConn,
            SqlExecutionContext executionContext)
            throws Exception {
        String[] prep = executeBatchReadRow(
                dbConn,
                IdempotentSqlBatch.preparation(
                        executionContext,
                        parseNullableInteger(executionContext.getIdOperateur())),
                "lockResult", "statut", "resultat");

        Integer lockResult = prep == null ? null : parseNullableInteger(prep[0]);
        // A null prep gives a null lockResult, so prep[1] and prep[2] are only read once a row
        // exists.
        if (lockResult == null || lockResult < 0) {
            throw new IllegalStateException(
                    "Impossible de verrouiller l'opération PDA");
        }
        String status = prep[1];
        String serializedResult = prep[2];
        if ("TERMINEE".equalsIgnoreCase(status)) {
            return new OperationCheckpoint(true, serializedResult);
        }
        if ("EN_COURS".equalsIgnoreCase(status)) {
            throw uncertainOperation(
                    "Une exécution précédente est restée EN_COURS. "
                            + "L'opération n'est pas rejouée automatiquement.");
        }
        return new OperationCheckpoint(false, null);
    }

    /**
     * Runs the completion batch for the operation id and stored result, reading transactionCount,
     * transactionState, checkpointRows and committed. It returns true only when committed is "1"
     * or "true". Every other path sets lastQueryError and rolls back.
     */
    private static boolean completeIdempotentOperation(
            Connection dbConn,
            SqlExecutionContext executionContext,
            String serializedResult) {
        String[] completion = null;
        try {
            completion = executeBatchReadRow(
                    dbConn,
                    IdempotentSqlBatch.completion(
                            executionContext.getOperationId(),
                            serializedResult),
                    "transactionCount", "transactionState",
                    "checkpointRows", "committed");
        } catch (SQLException e) {
            String message = e.getMessage() == null
                    ? e.getClass().getSimpleName()
                    : e.getMessage();
            // A positive vendor error code means the server answered with an error, so the message
            // is kept as is. A code of 0 or less gives no such sign, so the commit state is
            // reported as unknown.
            lastQueryError = e.getErrorCode() > 0
                    ? message
                    : "État du COMMIT inconnu : " + message;
            Log.e("TEST", "Err -> idempotency completion : " + message);
            rollbackTransaction(dbConn);
            return false;
        } catch (Exception e) {
            lastQueryError = "État du COMMIT inconnu : " + e.getMessage();
            Log.e("TEST", "Err -> idempotency completion : "
                    + e.getMessage());
            rollbackTransaction(dbConn);
            return false;
        }
        // No row came back, so it cannot be known whether the batch committed.
        if (completion == null) {
            lastQueryError =
                    "État du COMMIT inconnu : réponse de clôture absente";
            rollbackTransaction(dbConn);
            return false;
        }
        if (!"1".equals(completion[3]) && !"true".equalsIgnoreCase(completion[3])) {
            Integer transactionCount = parseNullableInteger(completion[0]);
            Integer xactState = parseNullableInteger(completion[1]);
            // @@TRANCOUNT 1 with XACT_STATE 1 is one open, committable transaction, so the failure
            // is put down to a missing checkpoint. Any other pair, such as 0 and 0 or 2 and 1, is
            // reported with the uncertain marker.
            if (transactionCount != null
                    && xactState != null
                    && transactionCount == 1
                    && xactState == 1) {
                lastQueryError = "Checkpoint d'idempotence introuvable";
            } else {
                lastQueryError = uncertainOperation(
                        "La procédure a laissé une transaction incompatible "
                                + "(@@TRANCOUNT=" + completion[0]
                                + ", XACT_STATE=" + completion[1] + ").").getMessage();
            }
            Log.e("TEST", "Err -> idempotency completion : "
                    + lastQueryError);
            rollbackTransaction(dbConn);
            return false;
        }
        return true;
    }

    /**
     * Asks the driver to abort the statement from the waiting thread; null-safe and never throws.
     */
    private static void cancelStatement(Statement stmt) {
        if (stmt == null) return;
        try {
            stmt.cancel();
        } catch (Exception e) {
            Log.e("TEST", "Err -> cancelStatement : " + e.getMessage());
        }
    }

    /**
     * Returns the first result set even when update counts come before it, for example from SET or
     * INSERT statements ahead of a SELECT.
     */
    public static ResultSet executerRequete(Statement stmt, String sql)
            throws SQLException {
        boolean result = stmt.execute(sql);
        return premierJeuDeResultats(stmt, result);
    }

    public static ResultSet executerRequete(PreparedStatement stmt)
            throws SQLException {
        boolean result = stmt.execute();
        return premierJeuDeResultats(stmt, result);
    }

    /**
     * For "UPDATE ...; SELECT ...", execute returns false with a count of n, then getMoreResults
     * returns true and the SELECT's set is returned. If results end first (count -1), it throws,
     * so a statement with no result set fails here instead of yielding null.
     */
    private static ResultSet premierJeuDeResultats(Statement stmt, boolean result)
            throws SQLException {
        while (!result && stmt.getUpdateCount() != -1) {
            result = stmt.getMoreResults();
        }
        if (!result) {
            throw new SQLException("La requête n'a renvoyé aucun jeu de résultats.");
        }
        return stmt.getResultSet();
    }

    /**
     * Failure value of the read calls, so callers get an empty result set; it is null only if
     * building that set fails.
     */
    private static ResultSet getEmptyResultSet() {
        try {
            return SqlResultSnapshot.empty().toResultSet();
        } catch (Exception e) {
            Log.e("TEST", "Error creating empty ResultSet proxy", e);
            return null;
        }
    }

    public static ResultSet requeteSqlForDatabase(Connection dbConn, String requete) {
        return requeteSqlForDatabase(dbConn, requete, null);
    }

    /**
     * Steps run in this order: reset the error, check the connection, open the transaction or
     * prepare the idempotent operation, run on the worker, wait, then commit or complete, or else
     * roll back. Without a context, the live ResultSet is returned after commit. With one, its
     * rows are copied into a snapshot on the worker so they can be serialized, stored and
     * replayed.
     */
    public static ResultSet requeteSqlForDatabase(final Connection dbConn, final String requete,
                                                  final SqlExecutionContext executionContext) {
        lastQueryError = null;
        if (dbConn == null) {
            Log.e("TEST", "requeteSqlForDatabase : dbConn is null");
            lastQueryError = "Connexion impossible au serveur";
            logToFile("CONNECTION_NULL", requete, new Exception("Database connection object is null"));
            return getEmptyResultSet();
        }

        // One-element arrays let the anonymous Runnable hand values back to this method. join
        // establishes happens-before, so writes made before the worker ends are visible once join
        // returns.
        final Statement[] stmtHolder = {null};
        final ResultSet[] resultSetHolder = {null};
        final SqlResultSnapshot[] snapshotHolder = {null};
        // The worker reports its error here; only this call copies it to lastQueryError, so a
        // worker left running by an earlier timeout cannot fail a later call.
        final String[] errorHolder = {null};

        if (executionContext == null && !beginTransaction(dbConn)) {
            if (lastQueryError == null) {
                lastQueryError = "Impossible de démarrer la transaction SQL";
            }
            return getEmptyResultSet();
        }

        // No BEGIN is sent here; the preparation batch runs first on the connection. A completed
        // checkpoint returns the stored snapshot after commit without running requete again. A
        // stored result that cannot be deserialized becomes an uncertain-operation error, and any
        // exception rolls back.
        if (executionContext != null) {
            try {
                OperationCheckpoint checkpoint = prepareIdempotentOperation(dbConn, executionContext);
                if (checkpoint.completed) {
                    SqlResultSnapshot snapshot;
                    try {
                        snapshot = SqlResultSnapshot.deserialize(checkpoint.serializedResult);
                    } catch (IllegalArgumentException legacy) {
                        throw uncertainOperation(
                                "Le résultat enregistré utilise un ancien format et ne peut pas être rejoué automatiquement.");
                    }
                    if (!commitTransaction(dbConn)) return getEmptyResultSet();
                    return snapshot.toResultSet();
                }
            } catch (Exception e) {
                lastQueryError = e.getMessage();
                Log.e("TEST", "Err -> idempotency preparation : " + e.getMessage());
                rollbackTransaction(dbConn);
                return getEmptyResultSet();
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stmtHolder[0] = dbConn.createStatement();
                    // A 30-second server-side limit, equal to the join timeout below.
                    stmtHolder[0].setQueryTimeout(30);

                    ResultSet rs = SQLRequete.executerRequete(stmtHolder[0], requete);
                    // The statement is left open here, because closing it would also close the
                    // ResultSet handed back to the caller.
                    if (executionContext == null) {
                        resultSetHolder[0] = rs;
                    } else {
                        try {
                            snapshotHolder[0] = SqlResultSnapshot.capture(rs);
                        } finally {
                            try { rs.close(); } catch (Exception ignored) {}
                            try { stmtHolder[0].close(); } catch (Exception ignored) {}
                        }
                    }

                } catch (Exception e) {
                    errorHolder[0] = e.getMessage();
                    e.printStackTrace();
                    Log.e("TEST", "Err -> requeteSqlForDatabase : " + e.getMessage());
                    Log.e("TEST", "Err -> requeteSqlForDatabase DD: " + (dbConn != null ? dbConn.toString() : "null"));

                    // Log locally
                    logToFile("QUERY_ERROR", requete, e);

                    // A null statement means createStatement itself failed, and the remote
                    // exception log, which also uses dbConn, is skipped.
                    if (stmtHolder[0] != null) {
                        DynamicActivity.logException(dbConn, "SQL", e.getMessage() + " | requete : " + requete);
                        try { stmtHolder[0].close(); } catch (Exception ignored) {}
                    }
                }
            }
        });

        // As a daemon, a worker stuck in the driver does not block JVM shutdown.
        thread.setDaemon(true);
        boolean timedOut = false;

        try {
            thread.start();
            long joinTimeout = joinTimeoutForCurrentThread();
            thread.join(joinTimeout);

            // The worker is still running, so the driver has not returned in time. The statement
            // is cancelled and closed, the worker is interrupted, and the call fails. Any later
            // error from that worker is never copied, because errorHolder is read only in the else
            // branch.
            if (thread.isAlive()) {
                timedOut = true;
                lastQueryError = "Timeout de la requête (pas de réponse du driver)";
                logToFile("JOIN_TIMEOUT", requete,
                        new Exception("Background thread still alive after " + joinTimeout
                                + "ms join timeout — driver did not honor setQueryTimeout/socketTimeout"));
                cancelStatement(stmtHolder[0]);
                if (stmtHolder[0] != null) {
                    try { stmtHolder[0].close(); } catch (Exception ignored) {}
                }
                thread.interrupt();
            } else {
                // The worker has finished, so its error, or null on success, becomes this call's
                // result.
                lastQueryError = errorHolder[0];
            }

        } catch (InterruptedException e) {
            // The message of an interrupted wait is usually null, so the failure is named here
            // and the thread keeps its interrupt status.
            lastQueryError = "Attente de la requête interrompue";
            Thread.currentThread().interrupt();
            Log.e("TEST", "Err -> requeteSqlForDatabase2 : " + e.getMessage());
            logToFile("THREAD_INTERRUPTED", requete, e);
            e.printStackTrace();
        } finally {
            lastQueryFinishedTime = SystemClock.uptimeMillis();
        }

        // Also catches a worker that ended without a result and without a message, for example an
        // exception whose getMessage() is null, which leaves errorHolder null.
        boolean readIncomplete = executionContext == null
                ? resultSetHolder[0] == null
                : snapshotHolder[0] == null;

        // Any failure rolls back, so nothing from requete is kept.
        if (timedOut || lastQueryError != null || readIncomplete) {
            rollbackTransaction(dbConn);
            logToFile("FAILED_QUERY", requete, new Exception("Query failed or returned null"));
            return getEmptyResultSet();
        }

        // The result is serialized before completion so the stored text matches what is returned;
        // a serialization failure rolls back the query's effects.
        if (executionContext != null) {
            String serializedResult;
            try {
                serializedResult = snapshotHolder[0].serialize();
            } catch (Exception e) {
                lastQueryError = e.getMessage();
                Log.e("TEST", "Err -> idempotency completion : " + e.getMessage());
                rollbackTransaction(dbConn);
                return getEmptyResultSet();
            }
            if (!completeIdempotentOperation(dbConn, executionContext, serializedResult)) {
                return getEmptyResultSet();
            }
            return snapshotHolder[0].toResultSet();
        }

        // If the commit fails, an empty set is returned and lastQueryError reports the commit
        // state as unknown.
        if (!commitTransaction(dbConn)) return getEmptyResultSet();
        return resultSetHolder[0];
    }

    public static void requeteUpdateSqlForDatabase(Connection dbConn, String requete) {
        requeteUpdateSqlForDatabase(dbConn, requete, null);
    }

    /**
     * Follows the same steps as the read call, but for statements without results; the outcome is
     * visible only through lastQueryError. An operation already marked done commits and returns
     * without running requete again.
     */
    public static void requeteUpdateSqlForDatabase(final Connection dbConn, final String requete,
                                                   final SqlExecutionContext executionContext) {
        lastQueryError = null;
        if (dbConn == null) {
            Log.e("TEST", "requeteUpdateSqlForDatabase : dbConn is null");
            lastQueryError = "Connexion impossible au serveur";
            logToFile("CONNECTION_NULL_UPDATE", requete, new Exception("Database connection object is null during update"));
            return;
        }

        final Statement[] stmtHolder = {null};
        // Set only after executeUpdate returns, so a worker that failed or never finished leaves
        // it false and the call rolls back.
        final boolean[] succeededHolder = {false};
        // As in requeteSqlForDatabase, only this call copies its worker's error to lastQueryError.
        final String[] errorHolder = {null};

        if (executionContext == null && !beginTransaction(dbConn)) {
            if (lastQueryError == null) {
                lastQueryError = "Impossible de démarrer la transaction SQL";
            }
            return;
        }
        try {
            if (executionContext != null
                    && prepareIdempotentOperation(
                    dbConn, executionContext).completed) {
                commitTransaction(dbConn);
                return;
            }
        } catch (Exception e) {
            lastQueryError = e.getMessage();
            Log.e("TEST", "Err -> update idempotency preparation : "
                    + e.getMessage());
            rollbackTransaction(dbConn);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stmtHolder[0] = dbConn.createStatement();
                    stmtHolder[0].setQueryTimeout(30);
                    stmtHolder[0].executeUpdate(requete);
                    succeededHolder[0] = true;
                } catch (Exception e) {
                    errorHolder[0] = e.getMessage();
                    e.printStackTrace();
                    Log.e("TEST", e.getMessage());

                    // Log locally
                    logToFile("UPDATE_ERROR", requete, e);
                    DynamicActivity.logException(dbConn, "SQL Update", e.getMessage() + " | requete : " + requete);
                } finally {
                    if (stmtHolder[0] != null) {
                        try { stmtHolder[0].close(); } catch (Exception ignored) {}
                    }
                }
            }
        });

        thread.setDaemon(true);
        boolean timedOut = false;

        try {
            thread.start();
            long joinTimeout = joinTimeoutForCurrentThread();
            thread.join(joinTimeout);

            // On timeout the statement is cancelled and closed and the call fails; the worker's
            // later outcome is ignored.
            if (thread.isAlive()) {
                timedOut = true;
                lastQueryError = "Timeout de la requête (pas de réponse du driver)";
                logToFile("JOIN_TIMEOUT_UPDATE", requete,
                        new Exception("Background thread still alive after " + joinTimeout
                                + "ms join timeout — driver did not honor setQueryTimeout/socketTimeout"));
                cancelStatement(stmtHolder[0]);
                if (stmtHolder[0] != null) {
                    try { stmtHolder[0].close(); } catch (Exception ignored) {}
                }
            } else {
                lastQueryError = errorHolder[0];
            }

        } catch (InterruptedException e) {
            lastQueryError = "Attente de la requête interrompue";
            Thread.currentThread().interrupt();
            Log.e("TEST", "Err -> requeteUpdateSqlForDatabase join : " + e.getMessage());
            logToFile("THREAD_INTERRUPTED_UPDATE", requete, e);
            e.printStackTrace();
        } finally {
            lastQueryFinishedTime = SystemClock.uptimeMillis();
        }

        // Any failure rolls back the update.
        if (timedOut || lastQueryError != null || !succeededHolder[0]) {
            rollbackTransaction(dbConn);
            return;
        }
        // With a context, an empty serialized snapshot is stored as the result, since an update
        // has no rows to replay.
        if (executionContext != null) {
            completeIdempotentOperation(
                    dbConn, executionContext, SqlResultSnapshot.empty().serialize());
        } else {
            commitTransaction(dbConn);
        }
    }

    /**
     * Maximum time, in milliseconds, to wait for the background query
     * thread in join().
     */
    private static long joinTimeoutForCurrentThread() {
            // Equal to the 30-second setQueryTimeout that both workers use.
            return 30_000L; // 30 seconds for background thread
    }
}
