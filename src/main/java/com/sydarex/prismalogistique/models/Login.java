package com.sydarex.prismalogistique.models;

/**
 * Un utilisateur du magasin, tel que la liste de connexion le lit.
 */
public class Login {

    private String identifiant;
    private String idPersonne;

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    public void setIdPersonne(String idPersonne) {
        this.idPersonne = idPersonne;
    }
}
