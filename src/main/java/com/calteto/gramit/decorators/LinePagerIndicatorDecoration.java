/*
 * Reserves a fixed strip under every item. After the children are drawn, it paints a centred row
 * of round-capped lines across the bottom of the RecyclerView, one line per adapter item. The
 * active line is the first visible position, so the parent needs an adapter and a
 * LinearLayoutManager.
 */
package com.calteto.gramit.decorators;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps room below the pages and draws one short line per page there, the page on screen in the
 * active colour.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * The density is read once from the system display metrics, which turns the dp sizes below
     * into pixels.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private final int indicatorHeight = (int) (16 * DENSITY);
    private final float lineWidth = 16 * DENSITY;
    private final float lineGap = 4 * DENSITY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int activeColor;
    private final int inactiveColor;

    public LinePagerIndicatorDecoration(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        paint.setStrokeWidth(2 * DENSITY);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Every item gets the same bottom offset, which leaves room for the lines under the pages.
        outRect.bottom = indicatorHeight;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = parent.getAdapter().getItemCount();
        int active = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // With width 400, two items and density 1, x = (400 - 32 - 4) / 2 = 182, so the lines span
        // 182 to 198 and 202 to 218.
        float x = (parent.getWidth() - count * lineWidth - (count - 1) * lineGap) / 2;
        // The lines run through the middle of the strip, at 200 - 8 = 192 for a height of 200.
        float y = parent.getHeight() - indicatorHeight / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == active ? activeColor : inactiveColor);
            canvas.drawLine(x, y, x + lineWidth, y, paint);
            x += lineWidth + lineGap;
        }
    }
}
