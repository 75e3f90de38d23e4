/*
 * Immutable color entry; left and top default to -1, hue and light to 50.
 */
package com.evmelio.photo.surgery.ui.aicolor

class ColorItem(val index: Int,
                val type: AIColorFragment.ColorKind,
                val left: Int   = -1,
                val top : Int   = -1,
                val hue : Int   = 50,
                val light: Int  = 50,
                val name: String)
