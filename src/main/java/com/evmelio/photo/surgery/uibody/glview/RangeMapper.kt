/*
 * Converts slider positions from 0 to 100 into two integer parameter ranges and back, all through
 * mapRange. It formats values as thousandths with one decimal, and checks the advance panel's
 * radio buttons to match the model's brush size and zoom level. Inputs outside a range are not
 * clamped, so they map outside the other side too.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.view.View
import android.widget.RadioButton
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.BodyEditViewModel

/**
 * Stateless utility for mapping slider values (0–100) to and from
 * parameter ranges, and for updating the advance-value panel views.
 */
object RangeMapper {
    private const val BASE_MIN  = 200
    private const val BASE_MAX  = 4000
    private const val ALT_MIN   = 100
    private const val ALT_MAX   = 3200

    private fun mapRange(
        value: Int,
        inMin: Int = 0,
        inMax: Int = 100,
        outMin: Int = 200,
        outMax: Int = 3500
    ): Int {
        // Multiplying before dividing keeps integer precision, and the division truncates toward
        // zero. For example, 50 maps to 200 + 50*3800/100 = 2100 on the base range, and 2100 maps
        // back to 1900*100/3800 = 50. A parameter of 100 maps to -2.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin)
    }

    fun getBaseMin(): Int = BASE_MIN

    fun getBaseMax(): Int = BASE_MAX

    fun getAltMin(): Int = ALT_MIN

    fun getAltMax(): Int = ALT_MAX

    // ── slider 0-100  →  parameter (base range 200-4000) ─────────────────────
    fun scaleToBase(value: Int): Int = mapRange(value, 0, 100, BASE_MIN, BASE_MAX)

    // ── parameter (base range 200-4000)  →  raw percent (0-100) ──────────────
    fun scaleFromBase(value: Int): Int = mapRange(value, BASE_MIN, BASE_MAX, 0, 100)

    // ── parameter (alt range 100-3200)   →  raw percent (0-100) ──────────────
    fun scaleFromAlt(value: Int): Int = mapRange(value, ALT_MIN, ALT_MAX, 0, 100)

    // ── raw percent (0-100)  →  parameter (alt range 100-3200) ───────────────
    fun scaleToAlt(value: Int): Int = mapRange(value, 0, 100, ALT_MIN, ALT_MAX)

    // ── formatting ────────────────────────────────────────────────────────────
    fun formatValue(value: Int): String = "%.1f".format(value / 1000f)

    // ── advance-value panel setters ───────────────────────────────────────────
    fun setAdvanceBackgroundColor(view: View?, color: Int) {
        // A null panel is ignored.
        view ?: return
        view.findViewById<View>(R.id.bladvance_iv_background).setBackgroundColor(color)
    }

    fun setBrushSizeChecked(view: View?, model: BodyEditViewModel) {
        view ?: return
        // A brush size outside 0..5 falls back to the first button.
        val id = when (model.brushSize) {
            0 -> R.id.bladvance_rb_0
            1 -> R.id.bladvance_rb_1
            2 -> R.id.bladvance_rb_2
            3 -> R.id.bladvance_rb_3
            4 -> R.id.bladvance_rb_4
            5 -> R.id.bladvance_rb_5
            else -> R.id.bladvance_rb_0
        }
        view.findViewById<RadioButton>(id).isChecked = true
    }

    fun setZoomLevelChecked(view: View?, model: BodyEditViewModel) {
        view ?: return
        // A zoom level outside 0..2 falls back to the first button.
        val id = when (model.zoomLevel) {
            0 -> R.id.bladvance_rb_name0
            1 -> R.id.bladvance_rb_name1
            2 -> R.id.bladvance_rb_name2
            else -> R.id.bladvance_rb_name0
        }
        view.findViewById<RadioButton>(id).isChecked = true
    }
}
