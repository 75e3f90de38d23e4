/*
 * Shows a dialog where a picker view sets the base color, a gradient view sets its HSV value, and
 * a card previews their mix. Both views report changes through listeners attached in show, which
 * update the color and alpha fields and recolor the card. On OK the registered
 * OnColorChangedListener receives the final color, the base color and the gradient value, while
 * cancel reports nothing.
 */
package com.evmelio.photo.surgery.uibody.util.colorpicker

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.evmelio.photo.surgery.R
import kotlin.math.max
import kotlin.math.min

class ColorPickerDialog(
    mInflater: LayoutInflater,
    color: Int = Color.BLACK,
    alpha: Int = 255
) {
    fun interface OnColorChangedListener {
        fun onColorChanged(color: Int, baseColor: Int, alpha: Int)
    }

    // Main view of the dialog
    val rootView: View = mInflater.inflate(R.layout.dialog_colorpicker_view, null)

    // View that allows the user to pick a color
    val colorPickerView : ColorPickerView = rootView.findViewById(R.id.color_picker_view)

    // Gradient that is used to select the brightness value
    val gradientView : GradientView = rootView.findViewById(R.id.color_picker_gradient_view)

    // Card that previews the picked color
    val cardView : CardView = rootView.findViewById(R.id.color_picker_cardview)

    var listener : OnColorChangedListener? = null
    private var color: Int = color
    private var alpha: Int = alpha

    /**
     * Keeps hue and saturation and replaces brightness with value clamped to 0..255 over 255; for
     * example, red with 128 gives v≈0.50, about 0xFF800000. The result is always opaque.
     */
    fun colorWithValue(color: Int, value: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        val v = max(0, min(value, 255))
        hsv[2] = v / 255.0f
        return Color.HSVToColor(hsv)
    }

    /**
     * Wraps the lambda in the fun interface, replacing any earlier listener.
     */
    fun setOnColorChangedListener(listener: (color: Int, baseColor: Int, alpha: Int) -> Unit) {
        this.listener = OnColorChangedListener(listener)
    }

    fun show(context: Context, title: String) {
        colorPickerView.setColorListener { color, _ ->
            this.color = color
            gradientView.setColors(Color.BLACK, color)
            gradientView.refresh()
            val colorPicked = colorWithValue(this.color, gradientView.getGradientValue())
            cardView.setCardBackgroundColor(colorPicked)
        }
        // Pushed after the color listener is attached, so any callback it triggers already finds
        // the gradient and card to update.
        colorPickerView.setColor(this.color)

        gradientView.setGradientListener { alpha ->
            this.alpha = alpha
            val colorPicked = colorWithValue(this.color, this.alpha)
            cardView.setCardBackgroundColor(colorPicked)
        }
        gradientView.setGradientValue(this.alpha)
        gradientView.setColors(Color.BLACK, this.color)

        // Sets the preview directly, so the card is right even if no listener fires.
        cardView.setCardBackgroundColor(colorWithValue(this.color, this.alpha))

        AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            .setView(rootView)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener?.onColorChanged(
                    colorWithValue(this.color, gradientView.getGradientValue()),
                    this.color,
                    gradientView.getGradientValue()
                )
            }.create().show()
    }
}
