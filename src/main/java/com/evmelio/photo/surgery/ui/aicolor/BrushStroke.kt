/*
 * One committed stroke: its edit mode, stroke width and path.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.graphics.Path

class BrushStroke(val brushType: SubMask.EditMode,
                  val width: Float,
                  val path: Path
)
