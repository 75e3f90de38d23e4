/*
 * Highlights one toolbar button in a group and resets the others, for either the template buttons
 * or the vertices buttons. Each pass over a group gives the button whose position in the id array
 * equals the enum value's ordinal the select background, and every other button the plain one.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.view.View

import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.util.GLPoseData.BodyTemplate
import com.evmelio.photo.surgery.uibody.util.GLPoseData.ViewType

internal object ToolbarButtonHighlighter {
    /**
     * A null root does nothing. Example: a template with ordinal 2 gives the third id the select
     * background and the other five the plain one. An ordinal of 6 or more matches no button, so
     * all six become plain.
     */
    fun highlightTemplateButton(arg_template: BodyTemplate, arg_toolbarRoot: View?) {
        if (arg_toolbarRoot == null) {
            return
        }
        val templateButtons = intArrayOf(
            R.id.blt_linbtn_template1, R.id.blt_linbtn_template2, R.id.blt_linbtn_template3,
            R.id.blt_linbtn_template4, R.id.blt_linbtn_template5, R.id.blt_linbtn_template6
        )
        val templateIndex = arg_template.ordinal
        var i = 0.until(templateButtons.size).iterator()
        while (i.hasNext()) {
            val buttonIndex: Int = i.next()
            val button = arg_toolbarRoot.findViewById<View>(templateButtons[buttonIndex])
            if (buttonIndex == templateIndex) {
                button.setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            } else {
                button.setBackgroundResource(R.drawable.selector_process_toolbtn)
            }
        }
    }

    fun highlightVerticesButton(arg_verticesType: ViewType, arg_toolbarRoot: View?) {
        if (arg_toolbarRoot == null) {
            return
        }
        // With three ids, an ordinal above 2 leaves every vertices button plain.
        val verticesButtons = intArrayOf(R.id.blt_linbtn_vertices1, R.id.blt_linbtn_vertices2, R.id.blt_linbtn_vertices3)
        val verticesIndex = arg_verticesType.ordinal
        var i = 0.until(verticesButtons.size).iterator()
        while (i.hasNext()) {
            val buttonIndex: Int = i.next()
            val button = arg_toolbarRoot.findViewById<View>(verticesButtons[buttonIndex])
            if (buttonIndex == verticesIndex) {
                button.setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            } else {
                button.setBackgroundResource(R.drawable.selector_process_toolbtn)
            }
        }
    }
}
