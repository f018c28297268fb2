/*
 * Draws the line_divider drawable under each attached list row, spanning the list's width inside
 * its left and right padding.
 */
package br.gov.tordetra.smartcert.ui.adapters.decorators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;

public class SimpleDividerItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public SimpleDividerItemDecorator(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // onDrawOver paints after the rows, so the line sits on top of them. The line starts
            // below the child's bottom margin: a child bottom of 200 px, an 8 px margin and a 2 px
            // drawable give bounds 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
