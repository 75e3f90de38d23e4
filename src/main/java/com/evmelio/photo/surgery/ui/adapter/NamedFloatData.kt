/*
 * Holds an id, a name, an index and a float array together.
 */
package com.evmelio.photo.surgery.ui.adapter

class NamedFloatData(val id: Int, val name : String, val index : Int, val data : FloatArray)
