/*
 * Builds and shows a modal progress dialog with no title that the user cannot cancel, picking one
 * of two layouts by type and tinting its backdrop and card. The dialog is stored in the public
 * field and also returned, so the caller can dismiss it; each call replaces the stored reference.
 */
package com.sydarex.prismalogistique.models;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Window;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sydarex.prismalogistique.R;

public class CustomProgressBar {
    public Dialog dialog;

    public Dialog showDialog(Activity activity, int typeprogressbar ){
        dialog = new Dialog(activity, R.style.CustomProgressBarTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        // Type 2 selects the update layout, while 1 and any other value use the plain layout. Both
        // layouts need cp_bg_view and cp_cardview, since findViewById returns null otherwise and
        // the color calls below would throw.
        switch (typeprogressbar){
            case 1:
                dialog.setContentView(R.layout.progress_bar);
                break;
            case 2:
                dialog.setContentView(R.layout.progress_bar_update);
                break;
            default:
                dialog.setContentView(R.layout.progress_bar);
                break;
        }

        ConstraintLayout constraintLayout = dialog.findViewById(R.id.cp_bg_view);
        // An eight-digit color string is read as alpha first, so the backdrop's alpha of 0x10 is
        // much lighter than the card's 0x70.
        constraintLayout.setBackgroundColor(Color.parseColor("#10000000"));

        CardView cardView = dialog.findViewById(R.id.cp_cardview);
        cardView.setCardBackgroundColor(Color.parseColor("#70000000"));

        dialog.show();
        return dialog;
    }
}
