/*
 * Backs a grid of media buckets, where each row shows a Glide-loaded thumbnail and the bucket
 * name. addItem keeps at most one entry per non-null bucket name and appends a new MediaStoreData
 * built from the given one. removeById and clearItems edit the same list that getCount, getItem
 * and getView read. None of these methods call notifyDataSetChanged themselves.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.evmelio.photo.surgery.R;

import java.util.List;

public class GalleryAdapter extends ArrayAdapter<com.evmelio.photo.surgery.fragment.MediaStoreData> {
    Context context;
    /**
     * The list handed to the ArrayAdapter constructor; every read and edit in this class goes to
     * it.
     */
    List<com.evmelio.photo.surgery.fragment.MediaStoreData> items;
    /**
     * View ids inside each row layout, looked up in getView for the thumbnail and the caption.
     */
    private int imageViewId;
    private int textViewId;

    public GalleryAdapter(Context context, int resource, int textViewId, int imageViewId, List<com.evmelio.photo.surgery.fragment.MediaStoreData> items) {
        super(context, resource, textViewId, items);
        this.context=context;
        this.items=items;
        this.textViewId=textViewId;
        this.imageViewId=imageViewId;
    }

    /**
     * Returns false without adding when an entry already has the same bucketName. Entries with a
     * null name are skipped in the comparison, and data with a null bucketName never matches, so
     * it is always appended. Example: with Camera and a null-named entry present, adding Camera
     * returns false and adding another null-named one returns true.
     */
    public boolean addItem(com.evmelio.photo.surgery.fragment.MediaStoreData data) {
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).bucketName == null) { continue; }
            if (items.get(i).bucketName.equals(data.bucketName) == true) { return false; }
        }
        com.evmelio.photo.surgery.fragment.MediaStoreData item = new com.evmelio.photo.surgery.fragment.MediaStoreData(data);
        items.add(item);
        return true;
    }

    @Override
    public com.evmelio.photo.surgery.fragment.MediaStoreData getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return (items == null || position >= items.size()) ? null : items.get(position);
    }

    /**
     * Removes only the first entry with a matching rowId; no match leaves the list unchanged.
     */
    public void removeById(int rowId) {
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).rowId == rowId) {
                items.remove(i);
                return;
            }
        }
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base ArrayAdapter inflates or reuses the row and fills textViewId from the item's
        // toString; the caption is replaced below with bucketName.
        View view = super.getView(position, convertView, parent);
        if (position < items.size()) {
            ImageView iv = (ImageView) view.findViewById(imageViewId);
            TextView tv = (TextView) view.findViewById(textViewId);

            com.evmelio.photo.surgery.fragment.MediaStoreData dat = items.get(position);
            if (dat != null) {
                // Thumbnails are decoded at the grid cell size and center-cropped to fill it, with
                // a placeholder shown until loading completes.
                int width = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_grid_width);
                int height = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_grid_height);
                // The signature changes when the mime type, modification date or orientation
                // changes, so Glide reloads instead of reusing a cached thumbnail for the same
                // uri.
                MediaStoreSignature sig = new MediaStoreSignature(dat.mimeType, dat.dateModified, dat.orientation);
                Glide.with(getContext())
                        .load(dat.uri)
                        .signature(sig)
                        .centerCrop()
                        .override(width, height)
                        .placeholder(R.drawable.placeholder)
                        .into(iv);

                tv.setText(dat.bucketName);
            }
        }

        return view;
    }
}
