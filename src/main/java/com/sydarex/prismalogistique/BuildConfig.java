package com.sydarex.prismalogistique;

/**
 * Constantes de build. Conserve l'URL de vérification de version utilisée par
 * la mise à jour.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sydarex.prismalogistique";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "2.0.0";

    public static final String URL_VERSION_PDA = "https://www.editeur.example/Editeur/index.php?action=versionPDA&cle=";
}
