/*
 * Shared constants: the base URL for HTTP calls, key strings grouped under SharedPreference for
 * settings such as licence, company, connection strings, user, station, store, language, scan mode
 * and storage, and one mode value.
 */
package com.sydarex.prismalogistique.others;

public class FichierConfiguration {
    public static final class HTTP {
        public static final String BASE_URL = "https://www.vendor.example/";
    }

    public static final class SharedPreference {
        /**
         * Each key string equals its constant's name; changing a value changes the key itself, not
         * only the constant.
         */
        public static final String KEY_LICENCE = "KEY_LICENCE" ;
        public static final String ID_PROFIL_PDA = "ID_PROFIL_PDA";
        public static final String ID_ZONE = "ID_ZONE";
        public static final String NOM_SOCIETE_HEADER = "NOM_SOCIETE_HEADER";
        public static final String NOM_SOCIETE = "NOM_SOCIETE" ;
        public static final String CHAINE_DE_CONNEXION = "CHAINE_DE_CONNEXION";
        public static final String NOM_UTILISATEUR = "NOM_UTILISATEUR";
        public static final String ID_POSTE = "ID_POSTE";
        public static final String ID_UTILISATEUR = "ID_UTILISATEUR";
        public static final String ID_MAGASIN = "ID_MAGASIN";
        public static final String LANGUE = "LANGUE";
        public static final String SCAN_MODE = "SCAN_MODE";
        public static final String LISTE_CHAINE_DE_CONNEXION = "LISTE_CHAINE_DE_CONNEXION";
        public static final String STOCKAGE = "STOCKAGE";
        public static final String CHAINE_DE_CONNEXION_PREMIERE_CONNEXION = "CHAINE_DE_CONNEXION_PREMIERE_CONNEXION";
    }

    public static final class VALEUR {
        /**
         * The only mode value defined here.
         */
        public static final int MODE_STANDARD = 1;
    }
}
