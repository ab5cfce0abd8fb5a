/*
 * Builds the T-SQL text for an idempotent PDA operation, run as two batches on one connection.
 * preparation opens a transaction, stores the operation context in the session, takes an exclusive
 * application lock named after the operation id, then reads, creates or resets the operation's
 * row. completion marks that row TERMINEE and commits. completion expects the transaction that
 * preparation left open, so preparation must run first.
 */
package com.sydarex.prismalogistique.others;

import java.util.UUID;

final class IdempotentSqlBatch {
    private IdempotentSqlBatch() {
    }

    /**
     * Doubling each quote keeps the value inside the literal, so O'Brien becomes N'O''Brien'. Null
     * becomes the keyword NULL, not the text 'NULL'.
     */
    static String nString(String value) {
        return value == null ? "NULL" : "N'" + value.replace("'", "''") + "'";
    }

    /**
     * The id is parsed and then written back out in canonical UUID form, so only a parseable id
     * ever reaches the SQL text. A null or malformed id throws instead.
     */
    static String uuidLiteral(String operationId) {
        if (operationId == null) throw new IllegalArgumentException("Identifiant d'opération PDA absent");
        try { return "N'" + UUID.fromString(operationId.trim()) + "'"; }
        catch (IllegalArgumentException ex) { throw new IllegalArgumentException("Identifiant d'opération PDA invalide : " + operationId); }
    }

    static String intOrNull(Integer value) {
        return value == null ? "NULL" : String.valueOf(value);
    }

    /**
     * Le verrou applicatif est pris avant la lecture du statut de l'opération.
     */
    static String preparation(SqlExecutionContext context, Integer idOperateur) {
        String operationId = uuidLiteral(context.getOperationId());
        // The literal is converted to uniqueidentifier before it is inserted or compared.
        String validId = "CONVERT(uniqueidentifier, " + operationId + ")";
        // With XACT_ABORT ON, any runtime error rolls back the whole transaction, and that also
        // releases the lock owned by the transaction. A negative lockResult means the lock was not
        // granted, so the table is not touched. The returned statut is the value read before any
        // write: NULL means a row was just inserted. TERMINEE or EN_COURS in any case is left
        // unchanged. Any other status is reset to EN_COURS.
        return "SET XACT_ABORT ON; "
                + "DECLARE @lockResult int, @statut varchar(20), @resultat nvarchar(max); "
                + "EXEC sys.sp_set_session_context @key=N'PDA_OPERATION_ID', @value=" + operationId + "; "
                + "EXEC sys.sp_set_session_context @key=N'PDA_MODULE_NAME', @value=" + nString(context.getModuleName()) + "; "
                + "EXEC sys.sp_set_session_context @key=N'PDA_ACTION_ID', @value=" + nString(context.getActionId()) + "; "
                + "EXEC sys.sp_set_session_context @key=N'PDA_OPERATION_TYPE', @value=" + nString(context.getOperationType()) + "; "
                + "EXEC sys.sp_set_session_context @key=N'PDA_ID_OPERATEUR', @value=" + nString(context.getIdOperateur()) + "; "
                + "EXEC sys.sp_set_session_context @key=N'PDA_ID_COMMANDE', @value=" + nString(context.getIdCommande()) + "; "
                + "BEGIN TRANSACTION; "
                + "EXEC @lockResult = sys.sp_getapplock @Resource=" + nString("PDA_OPERATION_" + context.getOperationId())
                + ", @LockMode='Exclusive', @LockOwner='Transaction', @LockTimeout=30000; "
                + "IF @lockResult >= 0 BEGIN "
                + "SELECT @statut = statut, @resultat = resultat FROM dbo.PDA_OPERATION_IDEMPOTENCE WITH (UPDLOCK, HOLDLOCK) WHERE operationId = " + validId + "; "
                + "IF @statut IS NULL INSERT INTO dbo.PDA_OPERATION_IDEMPOTENCE "
                + "(operationId, moduleName, actionId, operationType, idOperateur, idCommande, statut) VALUES ("
                + validId + ", " + nString(context.getModuleName()) + ", " + nString(context.getActionId()) + ", "
                + nString(context.getOperationType()) + ", " + intOrNull(idOperateur) + ", "
                + nString(context.getIdCommande()) + ", 'EN_COURS'); "
                + "ELSE IF UPPER(@statut) NOT IN ('TERMINEE', 'EN_COURS') "
                + "UPDATE dbo.PDA_OPERATION_IDEMPOTENCE SET statut='EN_COURS', resultat=NULL, dateFin=NULL WHERE operationId = " + validId + "; "
                + "END "
                + "SELECT @lockResult AS lockResult, @statut AS statut, @resultat AS resultat;";
    }

    static String completion(String operationId, String resultat) {
        String validId = "CONVERT(uniqueidentifier, " + uuidLiteral(operationId) + ")";
        // The batch commits only when exactly one transaction is open and committable, and exactly
        // one row was updated. Otherwise it leaves the transaction open and returns committed = 0
        // with checkpointRows = -1 or 0, leaving it to the caller to decide.
        return "DECLARE @transactionCount int = @@TRANCOUNT, @transactionState int = XACT_STATE(), "
                + "@checkpointRows int = -1, @committed bit = 0; "
                + "IF @transactionCount = 1 AND @transactionState = 1 BEGIN "
                + "UPDATE dbo.PDA_OPERATION_IDEMPOTENCE SET statut='TERMINEE', resultat=" + nString(resultat)
                + ", dateFin=sysdatetime() WHERE operationId = " + validId + "; "
                + "SET @checkpointRows = @@ROWCOUNT; "
                + "IF @checkpointRows = 1 BEGIN COMMIT TRANSACTION; SET @committed = 1; END END "
                + "SELECT @transactionCount AS transactionCount, @transactionState AS transactionState, "
                + "@checkpointRows AS checkpointRows, @committed AS committed;";
    }
}
