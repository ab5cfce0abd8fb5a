/*
 * Callback that receives the position of a clicked list item.
 */
package com.sydarex.prismalogistique.models;

public interface ItemListener {
    void onItemClick(int position);
}
