/*
 * Adapter over a caller-owned list of ItemData that shows a resource image, or a file image loaded
 * through ImageLoader, together with a label. Each item also carries four lookup tables for code
 * that reads it back through getItem. Adding, removing and clearing change the shared list without
 * notifying the adapter, so the caller must trigger the refresh.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelio.photo.surgery.util.ImageLoader;

import java.util.List;

public class PhotoItemAdapter extends BaseRecyclerAdapter {

    List<ItemData> items;
    private ImageLoader imageLoader = null;

    public PhotoItemAdapter(Context context, int layoutRes, int imageViewId,
                            int textViewId, List<ItemData> list, int targetSize) {
        super(context, layoutRes, imageViewId, textViewId);
        items = list;
        imageLoader = new ImageLoader(context);
        imageLoader.targetSize = targetSize;
    }

    public void addItem(int imageResId, String imageUrl, String label, int[] valueTable, int[] redTable, int[] greenTable, int[] blueTable) {
        ItemData item = new ItemData();
        // The id is the list size plus one at the moment of adding: a list of 3 gives id 4. After
        // removing id 1 from ids 1, 2 and 3, the next add gets id 3 again.
        item.itemId = items.size() + 1;
        item.imageResId = imageResId;
        item.imagePath = imageUrl;
        item.label = label;
        // The arrays are kept by reference, so later changes the caller makes to them show up in
        // the item.
        item.valueTable = valueTable;
        item.redTable = redTable;
        item.greenTable = greenTable;
        item.blueTable = blueTable;
        items.add(item);
    }

    public String resolvePath(String label) {
        return imageLoader.getCachedFile(label).getAbsolutePath();
    }

    public ItemData getItem(int index) {
        // Both bounds are checked, so any index outside 0 to size - 1 returns null.
        if (index >= items.size() || index < 0) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TextView textView = holder.textView;
        ImageView imageView = holder.imageView;

        // Out-of-range positions and null entries skip binding but still get their selected state
        // set below.
        if (position < items.size()) {
            ItemData item = items.get(position);
            if (item != null) {
                // A positive resource id takes priority over the path. With neither set, the
                // recycled view is cleared.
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
        // Set on every bind, so a recycled view drops the selected look of the row it showed
        // before.
        holder.itemView.setSelected(selectedPosition == position);

    }

    public void removeItemById(int itemId) {
        // Only the first item with the id is removed, which matters once an id has been reused
        // after removals.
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


    @Override
    public int getItemCount() {
        return items.size();
    }

}
