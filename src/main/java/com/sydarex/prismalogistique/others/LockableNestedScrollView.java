package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView dont l'enfant peut être mesuré à la hauteur du viewport courant.
 *
 * Tant que setLockHeight(true) est actif, le premier enfant prend exactement la hauteur
 * de la vue (moins les marges internes). setLockHeight(false) lui rend sa hauteur selon
 * son contenu.
 */
public class LockableNestedScrollView extends NestedScrollView {

    private boolean lockHeight = false;

    public LockableNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public LockableNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLockHeight(boolean lockHeight) {
        if (this.lockHeight == lockHeight) return;
        this.lockHeight = lockHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!lockHeight || getChildCount() == 0) return;
        View child = getChildAt(0);
        int vueHauteur = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int largeurSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width);
        int hauteurSpec = MeasureSpec.makeMeasureSpec(Math.max(0, vueHauteur), MeasureSpec.EXACTLY);
        child.measure(largeurSpec, hauteurSpec);
    }
}
