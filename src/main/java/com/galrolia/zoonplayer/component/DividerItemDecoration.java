/*
 * Draws a one-pixel line in the box divider colour along the bottom of every row of a
 * RecyclerView. getItemOffsets reserves one pixel below each child. onDraw runs before the
 * children are drawn and paints the line into that gap, spanning the list's width minus its left
 * and right padding.
 */
package com.galrolia.zoonplayer.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrolia.R;

/**
 * A one-pixel line under each row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public DividerItemDecoration(Context context) {
        mDivider = new ColorDrawable(ContextCompat.getColor(context, R.color.box_divider));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The one-pixel bottom gap is where onDraw paints; without it the line would fall under
        // the top edge of the next row.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + 1);
            mDivider.draw(c);
        }
    }
}
