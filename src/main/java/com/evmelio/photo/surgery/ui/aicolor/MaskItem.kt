package com.evmelio.photo.surgery.ui.aicolor

/**
 * Left defaults to -1; the colour values have no defaults.
 */
class MaskItem(val index: Int,
               val type: SegmentRegion,
               val left: Int   = -1,
               val name: String,
               val hue : Int,
               val saturation: Int,
               val lightness: Int,
               val intensity: Int
)
