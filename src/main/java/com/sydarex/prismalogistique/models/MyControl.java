/*
 * Creates Android widgets in code from values already turned into ints, each given
 * LinearLayout.LayoutParams, so they are meant for a LinearLayout parent. The context passed at
 * construction creates every view. The value 666, which FonctionValeur.colorToValue returns for an
 * unknown color name, is read here as "no color" and leaves the default in place. Each view's tag
 * holds the name or id string passed in.
 */
package com.sydarex.prismalogistique.models;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.FonctionValeur;

public class MyControl {
    private Context context;

    public MyControl(Context context) {
        this.context = context;
    }

    /**
     * The tag comes from name. Text color is always applied, and only the background tint is
     * skipped when backgroundTint is 666.
     */
    public Button creationButton(int width, int height, int weight, int gravity, String texte, String name, float texteSize, int backgroundTint, int colorText, String idControl) {
        Button button = new Button(this.context);
        LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(width, height, weight);
        layoutButton.gravity = gravity;
        button.setLayoutParams(layoutButton);
        button.setText(texte);
        button.setTextColor(colorText);
        button.setTag(name);
        button.setTextSize(texteSize);
        // Skipping the tint keeps the theme's own button background.
        if (backgroundTint != 666)
            button.setBackgroundTintList(ColorStateList.valueOf(backgroundTint));
        return button;
    }

    /**
     * typefaceStyle is a Typeface style, such as the result of FonctionValeur.typeFaceStyle.
     * tailleVariable and bordure take effect only when they equal "1", and null throws.
     */
    public TextView creationTextView(int width, int height, int weight, String texte, String name, float texteSize, int gravity, int typefaceStyle, int colorText, String tailleVariable,String bordure) {
        TextView textView = new TextView(this.context);
        LinearLayout.LayoutParams layoutTextView = new LinearLayout.LayoutParams(width, height, weight);
        textView.setLayoutParams(layoutTextView);
        textView.setText(texte);
        textView.setTag(name);
        textView.setTextSize(texteSize);
        textView.setGravity(gravity);
        // Passing the current typeface with a style keeps the font family and only adds bold or
        // italic.
        textView.setTypeface(textView.getTypeface(), typefaceStyle);
        // Unlike the button, text color is skipped on 666, so the theme's default text color
        // stays.
        if (colorText != 666)
            textView.setTextColor(colorText);
        // ScrollingMovementMethod lets text that is taller than the view scroll inside it.
        if (tailleVariable.equals("1"))
            textView.setMovementMethod(new ScrollingMovementMethod());
        if (bordure.equals("1"))
            textView.setBackgroundResource(R.drawable.border_edittext);
        return textView;
    }


    /**
     * The image name goes through FonctionValeur.imageToValue, so an unknown name shows the close
     * icon.
     */
    public ImageButton creationImageButton(int width, int height, float weight, int gravity, String tag, String image, int colorImageTint, String idControl) {
        ImageButton imageButton = new ImageButton(this.context);
        LinearLayout.LayoutParams layoutImageButton = new LinearLayout.LayoutParams(width, height, weight);
        layoutImageButton.gravity = gravity;
        imageButton.setLayoutParams(layoutImageButton);
        imageButton.setTag(tag);
        imageButton.setImageResource(FonctionValeur.imageToValue(image));

        // The tint applies to the button's background, not to its image.
        if (colorImageTint != 666) {
            imageButton.setBackgroundTintList(ColorStateList.valueOf(colorImageTint));
        }

        return imageButton;
    }

    /**
     * typeData is an InputType bitmask, for example from FonctionValeur.inputTypeToValue, and
     * alignement is a View text alignment constant, for example from alignementToValue. Unlike the
     * button, the tag is idControl.
     */
    public EditText creationEditText(int width, int height, float weight, int typeData, String idControl, String hint, float textSize, int gravity, String texte, int alignement) {

        EditText editText = new EditText(this.context);
        LinearLayout.LayoutParams layoutEditText = new LinearLayout.LayoutParams(width, height, weight);
        editText.setLayoutParams(layoutEditText);
        editText.setInputType(typeData);
        editText.setTag(idControl);
        editText.setHint(hint);
        editText.setTextSize(textSize);
        editText.setGravity(gravity);
        editText.setText(texte);
        // Selecting all on focus means typing replaces the prefilled value instead of appending to
        // it.
        editText.setSelectAllOnFocus(true);
        editText.setTextAlignment(alignement);
        editText.setBackgroundResource(R.drawable.border_edittext);
        return editText;
    }

    public TextView creationDateView(int width, int height, int weight, String texte, String idControl, float textSize) {
        TextView textView = new TextView(this.context);
        LinearLayout.LayoutParams layoutDateView = new LinearLayout.LayoutParams(width, height, weight);
        textView.setLayoutParams(layoutDateView);
        // texte is only the initial text. Nothing here opens a date picker.
        textView.setText(texte);
        textView.setTag(idControl);
        textView.setTextSize(textSize);
        // Always centered and bordered like the edit fields, whatever the caller's layout.
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.border_edittext);
        return textView;
    }

    /**
     * The gravity goes into the layout params, so it places the box within its parent rather than
     * aligning its text.
     */
    public CheckBox creationCheckBox(int width, int height ,int weight , String texte , int gravity , String idControle ) {
            CheckBox checkBox = new CheckBox(this.context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,height,weight);
            param.gravity = gravity ;
            checkBox.setText(texte);
            checkBox.setTag(idControle);
            checkBox.setLayoutParams(param);
        return checkBox;
    }



}
