/*
 * Base for list adapters that inflate one item layout, bind through ItemViewHolder and track a
 * single selected position. The item size is known only after an inflated view has been laid out,
 * so getItemWidth and getItemHeight return 0 until then.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    protected int layoutRes;
    protected int imageViewId, textViewId;

    protected Context context;
    protected int itemWidth = 0, itemHeight = 0;
    /**
     * NO_POSITION means nothing is selected. Subclasses compare this value with each bound
     * position to set the selected state.
     */
    protected int selectedPosition = RecyclerView.NO_POSITION;

    public BaseRecyclerAdapter(Context context, int layoutRes, int imageViewId, int textViewId) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.imageViewId = imageViewId;
        this.textViewId = textViewId;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        ItemViewHolder holder = new ItemViewHolder(itemView, imageViewId, textViewId);

        // to get actual item size when it's laid out
        ViewTreeObserver observer = itemView.getViewTreeObserver();
        // If the observer is no longer alive, no listener is attached and the stored size keeps
        // its previous value.
        if( observer.isAlive() )
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this run once per inflated view. Each new holder
                // overwrites the shared width and height with its own measured size.
                itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                itemWidth = itemView.getWidth();
                itemHeight = itemView.getHeight();
            }
        });

        return holder;
    }

    public void setSelectedPosition(int pos){
        this.selectedPosition = pos;
        // Rebinds every row, so both the old and the new selection update their selected look.
        notifyDataSetChanged();
    }
}
