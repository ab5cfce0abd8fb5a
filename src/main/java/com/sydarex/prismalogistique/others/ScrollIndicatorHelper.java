/*
 * Makes a view's vertical scrollbar always visible and 8 dp wide, drawn inside the padding on the
 * right. On API 29 (Q) and above it also gives the bar the app's thumb and track drawables. A null
 * view is ignored.
 */
package com.sydarex.prismalogistique.others;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sydarex.prismalogistique.R;

public final class ScrollIndicatorHelper {
    private ScrollIndicatorHelper() {}

    public static void enablePersistentVerticalIndicator(View scrollableView) {
        if (scrollableView == null) return;

        // Converts 8 dp to pixels using the display density; for example, a density of 2.0 gives
        // 16 px.
        int indicatorWidthPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                scrollableView.getResources().getDisplayMetrics()));

        // Scrollbar settings live on View, so any view type is accepted.
        scrollableView.setVerticalScrollBarEnabled(true);
        // With fading off, the bar stays shown when the view is not scrolling.
        scrollableView.setScrollbarFadingEnabled(false);
        scrollableView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scrollableView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        scrollableView.setScrollBarSize(indicatorWidthPx);

        // The thumb and track setters exist only from API 29, so older versions keep the default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollableView.setVerticalScrollbarThumbDrawable(
                    ContextCompat.getDrawable(scrollableView.getContext(), R.drawable.scrollbar_thumb_vertical));
            scrollableView.setVerticalScrollbarTrackDrawable(
                    ContextCompat.getDrawable(scrollableView.getContext(), R.drawable.scrollbar_track_vertical));
        }
    }
}
