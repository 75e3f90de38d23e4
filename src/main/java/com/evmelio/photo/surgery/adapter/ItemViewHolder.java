/*
 * Looks up the image and text views by id once, when the holder is created, so binding needs no
 * view search. A missing id leaves that field null.
 */
package com.evmelio.photo.surgery.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public ImageView imageView;

    public ItemViewHolder(View itemView, int imageViewId, int textViewId) {
        super(itemView);

        this.imageView = (ImageView) itemView.findViewById(imageViewId);
        this.textView = (TextView) itemView.findViewById(textViewId);
    }
}
