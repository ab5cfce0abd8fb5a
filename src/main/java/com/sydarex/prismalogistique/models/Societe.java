/*
 * Company entry mapped by Gson, holding its name, a standard key and a database name, with JSON
 * keys equal to the field names and a plain getter and setter for each.
 */
package com.sydarex.prismalogistique.models;

import com.google.gson.annotations.SerializedName;

public class Societe {



    @SerializedName("nomSociete")
    private String nomSociete ;
    @SerializedName("keyStandard")
    private String keyStandard ;
    @SerializedName("baseDeDonnees")
    private String baseDeDonnees ;

    public String getNomSociete() {
        return nomSociete;
    }

    public void setNomSociete(String nomSociete) {
        this.nomSociete = nomSociete;
    }

    public String getKeyStandard() {
        return keyStandard;
    }

    public void setKeyStandard(String keyStandard) {
        this.keyStandard = keyStandard;
    }

    public String getBaseDeDonnees() {
        return baseDeDonnees;
    }

    public void setBaseDeDonnees(String baseDeDonnees) {
        this.baseDeDonnees = baseDeDonnees;
    }
}
