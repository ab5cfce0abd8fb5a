/*
 * Shrinks a TextView's text until its widest single word fits the inner width. ajuster resets the
 * size to 16 sp and posts appliquer so that it runs once layout has given the view a width.
 * appliquer measures every whitespace-separated word at each trial size, stepping down 0.5 sp
 * until the widest word fits or 11 sp is reached.
 */
package com.sydarex.prismalogistique.others;

import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Ajuste la taille du texte d'une tuile. Le texte n'est jamais agrandi :
 * la taille commence au maximum puis descend par petits pas uniquement si
 * un mot est trop large.
 */
public final class TexteTuile {

    private static final float TAILLE_MAX_SP = 16f;
    private static final float TAILLE_MIN_SP = 11f;
    private static final float PAS_SP = 0.5f;

    private TexteTuile() {
    }

    public static void ajuster(TextView tuile) {
        tuile.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAILLE_MAX_SP);
        // If this runs before layout, getWidth is 0 and appliquer returns, so the view keeps 16
        // sp.
        tuile.post(() -> appliquer(tuile));
    }

    private static void appliquer(TextView tuile) {
        int largeur = tuile.getWidth() - tuile.getCompoundPaddingLeft()
                - tuile.getCompoundPaddingRight();
        CharSequence texte = tuile.getText();
        if (largeur <= 0 || texte == null || texte.length() == 0) {
            return;
        }

        String[] mots = texte.toString().trim().split("\\s+");
        // The paint is copied so that trial sizes never change the view's own paint.
        TextPaint peinture = new TextPaint(tuile.getPaint());
        float unite = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1f, tuile.getResources().getDisplayMetrics());

        float taille = TAILLE_MAX_SP;
        // If the widest word first fits at 14.5 sp, the loop stops after three steps. Once taille
        // reaches 11 sp, the loop exits without measuring, so 11 sp is used even if the word still
        // overflows.
        while (taille > TAILLE_MIN_SP) {
            peinture.setTextSize(taille * unite);
            float motMax = 0f;
            for (String mot : mots) {
                motMax = Math.max(motMax, peinture.measureText(mot));
            }
            if (motMax <= largeur) {
                break;
            }
            taille -= PAS_SP;
        }

        if (taille != TAILLE_MAX_SP) {
            tuile.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(TAILLE_MIN_SP, taille));
        }
    }
}
