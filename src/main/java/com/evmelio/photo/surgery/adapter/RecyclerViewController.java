/*
 * Holds a RecyclerView and its adapter, sets up the horizontal BaseLinearLayoutManager, and drives
 * selection and scrolling. Callers assign recyclerView directly and set the adapter through
 * setAdapter. setupLayoutManager, selectPosition and ensureCenterOffset return early while their
 * references are null. setupLayoutManager must run before ensureCenterOffset, because
 * ensureCenterOffset casts the current layout manager to BaseLinearLayoutManager.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvitia.base.util.DensityUtil;

public class RecyclerViewController<VH extends BaseRecyclerAdapter> {

    public RecyclerView recyclerView = null;
    protected BaseRecyclerAdapter adapter = null;


    public void setAdapter(VH adapter) {
        this.adapter = adapter;
    }

    public VH getAdapter() {
        return (VH) adapter;
    }

    public void setupLayoutManager(WindowManager windowManager, Context context) {
        if (recyclerView == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The first offset assumes a 50 dp item against the full screen width. On a 1080 pixel
        // screen where 50 dp is 150 pixels, the offset is 540 - 75 = 465.
        int itemWidth = DensityUtil.dpToPx(context, 50);

        // center offset is needed to let first item to center.
        BaseLinearLayoutManager layoutManager
                = new BaseLinearLayoutManager(context, (width / 2) - (itemWidth / 2));
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
    }

    // index < 0 : deselect
    public void selectPosition(int position) {
        if (recyclerView == null || adapter == null) {
            return;
        }

        if (position >= 0) {
            adapter.setSelectedPosition(position);
            // Position 0 jumps there without animation. Other positions animate with the
            // offset-aware scroller.
            if (position == 0) {
                recyclerView.scrollToPosition(0);
            } else {
                recyclerView.smoothScrollToPosition(position);
            }
        } else {
            // Deselecting also scrolls back to the start.
            adapter.setSelectedPosition(RecyclerView.NO_POSITION);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void centerAndSelect(int position) {
        // Replaces the estimated offset with measured widths first, so the scroll below centres
        // the item using the real list and item size.
        ensureCenterOffset();
        // Requires recyclerView and an adapter to be set, because unlike the other methods this
        // one does not check them.
        recyclerView.smoothScrollToPosition(position);
        getAdapter().setSelectedPosition(position);
    }

    public void ensureCenterOffset() {
        if (recyclerView == null || adapter == null) {
            return;
        }

        BaseLinearLayoutManager layoutManager = (BaseLinearLayoutManager) recyclerView.getLayoutManager();

        // Applied at most once: after the flag is set, later width changes are not picked up. If
        // either width is still 0, the flag stays false and the next call tries again.
        if (!layoutManager.isOffsetApplied()) {
            layoutManager.applyCenterOffset(recyclerView.getWidth(), adapter.getItemWidth());
        }
    }
}
