package com.sydarex.prismalogistique.others;

/**
 * Snapshot stable de l'action qui vient d'être sollicitée par l'utilisateur.
 */
public final class SqlExecutionContext {
    private final String operationId;
    private final String moduleName;
    private final String actionId;
    private final String operationType;
    private final String idOperateur;
    private final String idCommande;

    /**
     * operationId, idOperateur and idCommande are kept as given and may be null. The other three
     * fields are never null.
     */
    public SqlExecutionContext(String operationId, String moduleName, String actionId, String operationType, String idOperateur, String idCommande) {
        this.operationId = operationId;
        this.moduleName = valueOrDefault(moduleName, "Module inconnu");
        this.actionId = valueOrDefault(actionId, "action_inconnue");
        this.operationType = valueOrDefault(operationType, "BDD_inconnue");
        this.idOperateur = idOperateur;
        this.idCommande = idCommande;
    }

    private static String valueOrDefault(String value, String defaut) {
        // Null or blank values take the default. Other values are kept untrimmed, so " Stock "
        // stays " Stock " while "  " becomes the default.
        return value == null || value.trim().isEmpty() ? defaut : value;
    }

    /** Identifiant technique de l'opération utilisateur auquel la requête appartient. */
    public String getOperationId() {
        return operationId;
    }

    /** Module fonctionnel auquel appartient l'action utilisateur. */
    public String getModuleName() {
        return moduleName;
    }

    /** Identifiant stable de l'action affichée à l'utilisateur. */
    public String getActionId() {
        return actionId;
    }

    /** Nature de l'opération en base. */
    public String getOperationType() {
        return operationType;
    }

    /** Opérateur connecté au moment de la sollicitation. */
    public String getIdOperateur() {
        return idOperateur;
    }

    /** Commande ou contexte métier utilisé par l'action. */
    public String getIdCommande() {
        return idCommande;
    }
}
