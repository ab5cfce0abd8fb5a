package com.sydarex.prismalogistique.models;

/**
 * Une ligne d'une liste d'un formulaire : le texte affiche et la valeur que la ligne porte.
 */
public class ItemRecyclerView {

    private String displayMember;
    private String valueMember;

    public String getDisplayMember() {
        return displayMember;
    }

    public void setDisplayMember(String displayMember) {
        this.displayMember = displayMember;
    }

    public String getValueMember() {
        return valueMember;
    }

    public void setValueMember(String valueMember) {
        this.valueMember = valueMember;
    }
}
