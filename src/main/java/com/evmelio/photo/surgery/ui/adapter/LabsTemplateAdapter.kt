/*
 * Shows a list of NamedFloatData templates as icon-and-text rows whose look depends on the item's
 * index: -2 and -1 are list entries with their own icons and dimmed text, while 0 and the other
 * values show a transparent icon with bright text. The row matching the adapter's selection is
 * marked selected.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.Context
import android.graphics.Color
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.ViewModelMain

class LabsTemplateAdapter(model: ViewModelMain,
                        mContext: Context,
                        layoutRes: Int,
                        mImageResId: Int,
                        mTextResId: Int,
                        mListLabsTemplate: List<NamedFloatData>) : BaseItemAdapter(model, mContext, layoutRes, mImageResId, mTextResId) {
    var templates = mListLabsTemplate

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position in templates.indices) {
            val item = templates[position]

            // The first two branches give greyish text at alpha 140 of 255 and size 12. Index 0
            // gets near-white text at size 11. Any other index, including other negative values
            // such as -3, goes to the last branch and gets size 20.
            if (item.index == -2) {
                Glide.with(holder.itemView.context).load(R.drawable.icon_labs_custom_list).into(holder.imageView)
                holder.textView.setTextColor(Color.argb(140, 180, 180, 180))
                holder.textView.textSize = 12f
            } else if(item.index == -1) {
                Glide.with(holder.itemView.context).load(R.drawable.icon_labs_template_list).into(holder.imageView)
                holder.textView.setTextColor(Color.argb(140, 180, 180, 180))
                holder.textView.textSize = 12f
            } else if (item.index == 0) {
                Glide.with(holder.itemView.context).load(R.drawable.icon80_transparent).into(holder.imageView)
                holder.textView.setTextColor(Color.argb(254, 254, 254, 254))
                holder.textView.textSize = 11f
            } else {
                Glide.with(holder.itemView.context).load(R.drawable.icon80_transparent).into(holder.imageView)
                holder.textView.setTextColor(Color.argb(254, 254, 254, 254))
                holder.textView.textSize = 20f
            }

            // The name is set in every branch, after the style, from the same item.
            holder.textView.text = templates[position].name
        }

        // The selection highlight is set even for positions outside the list.
        holder.itemView.isSelected = getSelectedPosition() == position
        super.onBindViewHolder(holder, position)
    }

    override fun getItemCount() = templates.size
}
