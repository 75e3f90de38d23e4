/*
 * Holds one body-list entry: an id, a display name, an image file path or drawable id, a size and
 * a selection flag. All of it is read-only except odata and the flag. Being a data class, its
 * equals and hashCode cover every constructor field, including isSelect, so toggling selection
 * changes equality between two items.
 */
package com.evmelio.photo.surgery.uibody.bodylist

data class BodyListItem(
    private val uid: Int,
    private var odata: Int,
    private val name: String,
    private val path: String,
    private val uniquePath: String,
    private val width: Int,
    private val height: Int,
    private val resourceId: Int,
    private var isSelect: Boolean = false
) {
    fun getOdataValue(): Int {
        return odata
    }

    /**
     * Besides setSelected, this is the only other setter. uid and every other field stay fixed
     * after construction.
     */
    fun setOdataValue(value: Int) {
        odata = value
    }

    fun setSelected(selected: Boolean) {
        isSelect = selected
    }

    val isSelected: Boolean
        get() = isSelect


    val label: String
        get() = name

    val widthValue: Int
        get() = width

    val heightValue: Int
        get() = height

    val drawableId: Int
        get() = resourceId

    val uniquePathValue: String
        get() = uniquePath

    val uidValue: Int
        get() = uid

    val filePath: String
        get() = path

    /**
     * Prints the name ItemBodyList rather than the class name, with the fields in constructor
     * order.
     */
    override fun toString(): String {
        return "ItemBodyList(uid=$uid, odata=$odata, name=$name, path=$path, uniquePath=$uniquePath, width=$width, height=$height, resourceId=$resourceId, isSelect=$isSelect)"
    }

}
