/*
 * Menu entry mapped by Gson, where "miniature" fills imageMenu and "id" fills idMenu while the
 * other keys match their fields. Every value, ids included, is kept as a string, and each field
 * has a plain getter and setter.
 */
package com.sydarex.prismalogistique.models;

import com.google.gson.annotations.SerializedName;

public class Menu {

    @SerializedName("libelle")
    private String libelle;
    @SerializedName("miniature")
    private String imageMenu;
    @SerializedName("id")
    private String idMenu;
    @SerializedName("xml")
    private String xml;
    @SerializedName("idAction")
    private String idAction;

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getImageMenu() {
        return imageMenu;
    }

    public void setImageMenu(String imageMenu) {
        this.imageMenu = imageMenu;
    }

    public String getIdMenu() {
        return idMenu;
    }

    public void setIdMenu(String idMenu) {
        this.idMenu = idMenu;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getIdAction() {
        return idAction;
    }

    public void setIdAction(String idAction) {
        this.idAction = idAction;
    }
}
