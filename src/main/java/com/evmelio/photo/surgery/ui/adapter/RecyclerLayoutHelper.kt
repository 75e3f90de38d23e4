/*
 * Static helpers that give a RecyclerView a grid, a horizontal snapping list, or a horizontal
 * BaseLinearLayoutManager built with a margin that centres one item. scrollToAdapterPosition then
 * scrolls such a list to a position. It needs applyCenteredLinearLayout to have run first, because
 * it casts the layout manager to BaseLinearLayoutManager and the cast throws for any other
 * manager.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.velvitia.base.util.DensityUtil

class RecyclerLayoutHelper {
    companion object RecyclerLayoutHelperCompanion {
        fun applyGridLayout(recyclerView: RecyclerView, windowManager: WindowManager, context: Context, columnNumber: Int) {
            val layoutManager : GridLayoutManager

            layoutManager = GridLayoutManager(context, columnNumber)
            recyclerView.setLayoutManager(layoutManager)
        }

        fun applyCenteredLinearLayout(recyclerView: RecyclerView,  windowManager: WindowManager, context : Context) {
            val metrics = DisplayMetrics ()
            windowManager.getDefaultDisplay().getMetrics(metrics)
            val w = metrics.widthPixels
            val px = DensityUtil.dpToPx(context, 50)
            // Half the screen width minus half of the 50 dp value in pixels, using integer maths;
            // at 1080 px wide with 150 px for 50 dp it is 540 - 75 = 465.
            val margin = w / 2 - px / 2

            val linearLayoutManager: BaseLinearLayoutManager  = BaseLinearLayoutManager (context, margin)
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL)

            recyclerView.setLayoutManager(linearLayoutManager)
        }

        fun applyHorizontalSnapLayout(recyclerView: RecyclerView,  windowManager: WindowManager, context : Context){
            val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            recyclerView.setLayoutManager(linearLayoutManager)

            // LinearSnapHelper settles the item nearest the centre after a scroll or fling.
            val helper = LinearSnapHelper()
            helper.attachToRecyclerView(recyclerView)
        }

        fun scrollToAdapterPosition(recyclerView: RecyclerView, position : Int, adapter : BaseItemAdapter){
            val linearLayoutManager : BaseLinearLayoutManager  = recyclerView.layoutManager as BaseLinearLayoutManager

            // The centre offset is computed from the list's width and the adapter's item width
            // only while the manager reports not centred.
            if(linearLayoutManager.centered == false){
                linearLayoutManager.setCenterOffset(recyclerView.width, adapter.getItemWidth())
            }

            recyclerView.smoothScrollToPosition(position)
            // The adapter's selection is updated right away, while the smooth scroll is still
            // running.
            adapter.setSelectedPosition(position)
        }
    }
}
