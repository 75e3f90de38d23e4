/*
 * Adapter over a caller-owned list of LegacyItemData, held by reference, so this adapter and the
 * caller change the same list. Each row shows either a drawable resource or an image loaded by
 * ImageLoader sized toward targetSize, plus a label. addItem, removeItemById, clearItems and
 * setItemValue change the list without notifying the adapter, so the caller has to notify it for
 * the rows to redraw.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelio.photo.surgery.util.ImageLoader;

import java.util.List;

@Deprecated
public class LegacyItemAdapter extends BaseRecyclerAdapter {

    List<LegacyItemData> items;
    private ImageLoader imageLoader = null;

    public LegacyItemAdapter(Context context, int layoutRes, int imageViewId,
                       int textViewId, List<LegacyItemData> list, int targetSize) {
        super(context, layoutRes, imageViewId, textViewId);
        items = list;
        imageLoader = new ImageLoader(context);
        imageLoader.targetSize = targetSize;
    }

    public void addItem(int id, int imageResId, String imageUrl, String label) {
        // Ids stay unique: adding an existing id is ignored, even when its image or label differ.
        for (int i = 0; i < items.size(); ++i) {
            if (id == items.get(i).itemId) {
                return; // already exist
            }
        }

        LegacyItemData item = new LegacyItemData();
        item.itemId = id;
        item.imageResId = imageResId;
        item.imagePath = imageUrl;
        item.label = label;
        items.add(item);
    }

    public String resolvePath(String label) {
        // Uses the label argument as the key for the loader's cached file and returns that file's
        // absolute path. This method does no existence check.
        return imageLoader.getCachedFile(label).getAbsolutePath();
    }


    public LegacyItemData getItem(int index) {
        // An index at or past the end returns null. Indexes below zero go on to items.get.
        if (index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TextView textView = holder.textView;
        ImageView imageView = holder.imageView;

        // Positions past the end and null entries leave the recycled views' old content in place,
        // but they still reach the selected-state update below.
        if (position < items.size()) {
            LegacyItemData item = items.get(position);
            if (item != null) {
                // A positive resource id takes priority over the path. With neither set, the view
                // is cleared.
                if (item.imageResId > 0) {
                    imageView.setImageResource(item.imageResId);
                } else if (item.imagePath != null
                        && item.imagePath.length() > 0) {
                    imageLoader.displayImage(item.imagePath, imageView);
                } else {
                    imageView.setImageDrawable(null);
                }

                textView.setText(item.label);
            }
        }
        // Runs for every bound position, so a recycled view never keeps the selected look of the
        // row it showed before.
        holder.itemView.setSelected(selectedPosition == position);

    }

    public void removeItemById(int itemId) {
        // Stops at the first match, because addItem keeps ids unique.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).itemId == itemId) {
                items.remove(i);
                break;
            }
        }
    }

    public void clearItems() {
        items.clear();
    }

    public void setItemValue(int id, int value) {
        // Unlike removal, this keeps scanning and overwrites the resource id on every match. A
        // value above zero makes the row show that resource instead of its path.
        for (int i = 0; i < items.size(); ++i) {
            LegacyItemData item = items.get(i);
            if (item.itemId == id) {
                item.imageResId = value;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
