/*
 * Converts the string settings of a screen description into Android int constants for size, input
 * type, gravity, typeface, color, visibility, text alignment, image resource and calendar field.
 * Each method is a chain of exact, case-sensitive equals tests that ends in a fallback for unknown
 * text, and each throws on a null argument because it calls equals on it. The results are the
 * kinds of values MyControl's creation methods take.
 */
package com.sydarex.prismalogistique.others;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.sydarex.prismalogistique.R;

import java.util.Calendar;

public class FonctionValeur {

    /**
     * Only "wrap_content" gives WRAP_CONTENT; anything else, including "match_parent" or a typo,
     * gives MATCH_PARENT.
     */
    public static int widthToValue(String value) {
        return value.equals("wrap_content") ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Same rule as the width.
     */
    public static int heightToValue(String value) {
        return value.equals("wrap_content") ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Both "number" and "decimal" allow a sign, and "decimal" also adds the decimal flag:
     * CLASS_NUMBER, FLAG_SIGNED and FLAG_DECIMAL. Any unknown text gives plain text input.
     */
    public static int inputTypeToValue(String value) {
        return value.equals("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                value.equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED :
                        value.equals("decimal") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL :
                                InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Only single values are recognised, so a combination such as "center|end" falls through to
     * NO_GRAVITY.
     */
    public static int gravityToValue(String value) {
        return value.equals("center") ? Gravity.CENTER :
                value.equals("center_vertical") ? Gravity.CENTER_VERTICAL :
                        value.equals("center_horizontal") ? Gravity.CENTER_HORIZONTAL :
                                value.equals("end") ? Gravity.END :
                                        value.equals("start") ? Gravity.START :
                                                value.equals("bottom") ? Gravity.BOTTOM :
                                                        value.equals("top") ? Gravity.TOP :
                                                                Gravity.NO_GRAVITY;
    }

    /**
     * Unknown text gives NORMAL. The result is a style, not a typeface.
     */
    public static int typeFaceStyle(String value) {
        return value.equals("bold") ? Typeface.BOLD :
                value.equals("italic") ? Typeface.ITALIC :
                        value.equals("bold_italic") ? Typeface.BOLD_ITALIC :
                                Typeface.NORMAL;

    }

    /**
     * Takes French color names. Unknown or differently cased text, such as "Rouge", returns 666,
     * which MyControl treats as "leave the default".
     */
    public static int colorToValue(String value) {
        return value.equals("rouge") ? Color.RED :
                value.equals("vert") ? Color.GREEN :
                        value.equals("jaune") ? Color.YELLOW :
                                value.equals("blanc") ? Color.WHITE :
                                        value.equals("transparent") ? Color.TRANSPARENT :
                                                value.equals("magenta") ? Color.MAGENTA :
                                                        value.equals("cyan") ? Color.CYAN :
                                                                value.equals("gris") ? Color.GRAY :
                                                                        value.equals("bleu") ? Color.BLUE :
                                                                                value.equals("noir") ? Color.BLACK : 666;
    }

    /**
     * Picks a readable text color for a button background of the same name: white on rouge,
     * magenta, gris, bleu and noir, and black on the rest and on unknown names.
     */
    public static int colorTextToValueButton(String value) {
        return value.equals("rouge") ? Color.WHITE :
                value.equals("vert") ? Color.BLACK :
                        value.equals("jaune") ? Color.BLACK :
                                value.equals("blanc") ? Color.BLACK :
                                        value.equals("transparent") ? Color.BLACK :
                                                value.equals("magenta") ? Color.WHITE :
                                                        value.equals("cyan") ? Color.BLACK :
                                                                value.equals("gris") ? Color.WHITE :
                                                                        value.equals("bleu") ? Color.WHITE :
                                                                                value.equals("noir") ? Color.WHITE : Color.BLACK;
    }

    /**
     * Expects "Gone" and "Invisible" with a capital letter, so "gone" gives VISIBLE.
     */
    public static int visibilityToValue(String value) {
        return value.equals("Gone") ? View.GONE :
                value.equals("Invisible") ? View.INVISIBLE : View.VISIBLE;
    }

    /**
     * "start" and any unknown text both give TEXT_START.
     */
    public static int alignementToValue(String value) {
        int alignement = View.TEXT_ALIGNMENT_TEXT_START;
        if (value.equals("center")) {
            alignement = View.TEXT_ALIGNMENT_CENTER;
        } else if (value.equals("start")) {
            alignement = View.TEXT_ALIGNMENT_TEXT_START;
        } else if (value.equals("end")) {
            alignement = View.TEXT_ALIGNMENT_TEXT_END;
        }
        return alignement;
    }

    /**
     * Unknown names show the same close icon as "close".
     */
    public static int imageToValue(String valueImageButton) {
        return valueImageButton.equals("recherche") ? R.drawable.ic_search :
                valueImageButton.equals("delete") ? R.drawable.ic_delete :
                        valueImageButton.equals("fleche") ? R.drawable.ic_navigate_next :
                                valueImageButton.equals("close") ? R.drawable.ic_close :
                                        valueImageButton.equals("valider") ? R.drawable.ic_check :
                                                valueImageButton.equals("annuler") ? R.drawable.ic_cancel :
                                                        R.drawable.ic_close;
    }

    /**
     * "année" must carry its accent; any other text, "annee" included, also returns YEAR.
     */
    public static int formatCalendarToValue( String format) {
        return  format.equals("jour") ? Calendar.DAY_OF_MONTH :
                format.equals("mois") ? Calendar.MONTH :
                        format.equals("année") ? Calendar.YEAR
                                :Calendar.YEAR;

    }

}
