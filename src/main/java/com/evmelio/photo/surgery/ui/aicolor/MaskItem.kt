package com.evmelio.photo.surgery.ui.aicolor

/**
 * Left defaults to -1; the dilate, blur and mean presets have no defaults.
 */
class MaskItem(val index: Int,
               val type: SegmentRegion,
               val left: Int   = -1,
               val name: String,
               val dilate : Int,
               val blur: Int,
               val mean: Int,
               val intensity: Int
)
