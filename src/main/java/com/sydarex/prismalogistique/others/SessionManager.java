/*
 * Decides whether a login is stored in the "STOCKAGE" preferences and clears it at logout. A
 * session counts only when both the user id and the PDA profile id are present, non-blank and not
 * "0". Logout stops the server session first, then removes the five identity keys.
 */
package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.content.SharedPreferences;

/** Gère le cycle de vie de la session applicative persistée localement. */
public final class SessionManager {
    private SessionManager() {}

    public static boolean hasAuthenticatedSession(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "STOCKAGE", Context.MODE_PRIVATE);
        return hasAuthenticatedValues(
                preferences.getString("ID_UTILISATEUR", null),
                preferences.getString("ID_PROFIL_PDA", null));
    }

    /**
     * Package-private and free of Context, so the rule can be checked with plain strings.
     */
    static boolean hasAuthenticatedValues(String idUtilisateur,
                                          String idProfilPda) {
        return isPresentAndNonZero(idUtilisateur)
                && isPresentAndNonZero(idProfilPda);
    }

    /**
     * " 0 " is rejected after trimming, but "00" is accepted because only the exact text "0" is
     * compared.
     */
    private static boolean isPresentAndNonZero(String value) {
        return value != null
                && !value.trim().isEmpty()
                && !"0".equals(value.trim());
    }

    /** Arrête la session serveur, puis supprime l'identité enregistrée. */
    public static void clearAuthentication(Context context) {
        SessionServeur.arreterSession(context);
        // commit() writes synchronously, so the identity is already gone from storage when this
        // method returns.
        context.getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE)
                .edit()
                .remove("ID_UTILISATEUR")
                .remove("ID_PROFIL_PDA")
                .remove("ID_ZONE")
                .remove("NOM_SOCIETE")
                .remove("NOM_UTILISATEUR")
                .commit();
    }
}
