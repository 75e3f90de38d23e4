/*
 * Named item with a changeable selection flag and a count starting at zero.
 */
package com.evmelio.photo.surgery.ui.adapter

class SelectableItem (val id: Int, val name : String, var isSelected : Boolean, var count : Int = 0)
