/*
 * Replaces the list's contents with one RowItem per string of an array resource. itemType is the
 * string's position, so three strings get 0, 1 and 2, and itemId is -1.
 */
package com.evmelio.photo.surgery.ui.adapter

import android.content.res.Resources

class ListItemLoader {
    companion object ListItemLoaderCompanion {
        fun loadStringArray(resource: Resources, resArr : Int, listItem : ArrayList<RowItem>) {
            listItem.clear()
            val strArr = resource.getStringArray(resArr)
            var index = 0
            for (i in strArr) {
                val r = RowItem()
                r.title = i
                r.itemType = index++
                r.itemId = -1
                listItem.add(r)
            }
        }
    }
}
