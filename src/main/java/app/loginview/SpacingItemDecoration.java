/*
 * Adds equal padding around every grid item. Half of each spacing goes on both sides, so two
 * neighbours end up one full spacing apart while the outer edges get half.
 */
package app.loginview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.UiUtil;

/**
 * 用于设置grid布局item的上下左右间距
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpacing;
    private int verticalSpacing;

    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, Context context) {
        // dp values are converted to pixels once, using the given context.
        this.horizontalSpacing  = UiUtil.dpToPx(context, horizontalSpacing);
        this.verticalSpacing = UiUtil.dpToPx(context, verticalSpacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getChildAdapterPosition(view);//获得child的下标
        parent.getAdapter().getItemCount();
        // Integer halving drops odd remainders, e.g. 9 px gives 4 per side and an 8 px gap between
        // neighbours.
        outRect.top  = verticalSpacing/2;
        outRect.bottom = verticalSpacing/2;
        outRect.left =  horizontalSpacing/2;
        outRect.right = horizontalSpacing/2;
    }
}
