/*
 * Holds application information mapped by Gson from JSON: version, licence count under "nb", key
 * name under "nom" and key type, all read through getters. idMagasin has no SerializedName, so
 * Gson matches it by its own field name.
 */
package com.sydarex.prismalogistique.models;

import com.google.gson.annotations.SerializedName;

public class InformationApp {
    @SerializedName("version")
    String version;
    @SerializedName("nb")
    Integer nbLicence;
    @SerializedName("nom")
    String nomCle;
    @SerializedName("typeCle")
    String typeCle;
    private int idMagasin;

    public String getVersion() {
        return version;
    }

    public Integer getNbLicence() {
        return nbLicence;
    }

    public String getNomCle() {
        return nomCle;
    }

    public String getTypeCle() {
        return typeCle;
    }

    public int getIdMagasin() {
        return idMagasin;
    }
}
