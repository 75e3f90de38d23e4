/*
 * Shows one row per entry of mListAudio in a selectable list, inflating each row from
 * list_item_audio. Row 0 is the no-music choice and shows that string in both text views; every
 * other row shows the track's title, artist and URI. The row count is the list size, so the list's
 * first entry takes the place of the no-music slot.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.BodyEditViewModel

class AudioListAdapter(
    model: BodyEditViewModel,
    mContext: Context,
    val mListAudio: ArrayList<SaveUtil.AudioItem>
) : SelectableAdapter(model, mContext) {

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val view1 = holder.itemView.findViewById<TextView>(R.id.audiolist_tv1)
        val view2 = holder.itemView.findViewById<TextView>(R.id.audiolist_tv2)
        // The item is read before the position check, so even row 0 needs an entry at index 0.
        val item = mListAudio[position]
        when (position) {
            0 -> {
                view1.text = context.resources.getString(R.string.no_music)
                view2.text = context.resources.getString(R.string.no_music)
            }

            else -> {
                view1.text = "Title: ${item.title}, ${item.artist}"
                view2.text = item.uri.toString()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_audio, parent, false)
        return ItemHolder(view)
    }

    override fun getItemCount() = mListAudio.size
}
