/*
 * Holds the body-editing screen's state in an androidx ViewModel, so it outlives configuration
 * changes: flags, colors, target size, the chosen template and view type, and a list of selected
 * indices that advanceIndex steps through. Defaults come from private constants in the companion
 * object. The companion also returns those constants through getters, so other code can read the
 * same values without an instance. getFilterDirectory builds a path prefix under the folder
 * FileUtil returns.
 */
package com.evmelio.photo.surgery.uibody

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.evmelio.photo.surgery.uibody.util.GLPoseData.BodyTemplate
import com.evmelio.photo.surgery.uibody.util.GLPoseData.ViewType
import com.evmelio.photo.surgery.util.FileUtil
import java.io.File

class BodyEditViewModel : ViewModel() {

    var isDirty = false
    var currentIndex = 0
    var lastIndex = 0
    var cropOffset = 0
    var isHighQuality = false
    var outputUri: Uri? = null

    /**
     * advanceIndex walks this list. currentIndex is a position in this list, not one of its
     * values.
     */
    var selectedIndices = ArrayList<Int>()

    var filterType: ViewType = DEFAULT_FILTER_TYPE
    var bodyPart: BodyTemplate = DEFAULT_BODY_PART
    var backgroundColor = Color.BLACK
    var penColor = Color.WHITE
    var targetWidth = DEFAULT_WIDTH
    var targetHeight = DEFAULT_HEIGHT
    var brushSize = DEFAULT_SAMPLES
    var colorIndex = -1
    var canvasSize = Point(720, 1280)
    var filterPrefix: String = ""
    var zoomLevel = 1

    var processing: Boolean = false
    var isFlipped: Boolean = false
    var isPortrait: Boolean = false
    var isSmoothed: Boolean = false
    var isMirrored: Boolean = false

    // Moves to the next selected index; wraps to 0 and returns true when the end is reached.
    fun advanceIndex(): Boolean {
        // With 3 entries and currentIndex 2, the increment gives 3, which is at least the size, so
        // the index resets to 0 and true is returned. With an empty list, the first call already
        // wraps and returns true.
        if (++currentIndex >= selectedIndices.size) {
            currentIndex = 0
            return true
        }
        return false
    }

    // Path prefix for filter files inside the folder from FileUtil, or null when that folder is unavailable.
    fun getFilterDirectory(context: Context): String? {
        val rootFolder: File? = FileUtil.getAppFilesFolder(context)
        return if (rootFolder != null) {
            // Only a string is built here. Callers append their own name after "filter_".
            rootFolder.absolutePath + File.separator + "filter_"
        }
        else {
            null
        }
    }

    companion object {

        /**
         * The instance fields above start from these values, and the getters below return the same
         * ones, so both stay in step.
         */
        private val DEFAULT_WIDTH = 1200
        private val DEFAULT_HEIGHT = 800
        /**
         * Also serves as the starting brushSize.
         */
        private val DEFAULT_SAMPLES = 4
        private val DEFAULT_BODY_PART: BodyTemplate = BodyTemplate.UPPER_BODY
        private val DEFAULT_FILTER_TYPE: ViewType = ViewType.Type1

        private val DEFAULT_OPTION = 1
        private val SAMPLE_RATIO = 2
        private val DEFAULT_SCALE = 0.45f
        private val PREVIEW_SIZE = 400

        fun getPreviewSize(): Int {
            return PREVIEW_SIZE
        }

        fun getDefaultSamples(): Int {
            return DEFAULT_SAMPLES
        }

        fun getDefaultWidth(): Int {
            return DEFAULT_WIDTH
        }

        fun getDefaultBodyPart(): BodyTemplate {
            return DEFAULT_BODY_PART
        }

        fun getDefaultFilterType(): ViewType {
            return DEFAULT_FILTER_TYPE
        }

        fun getDefaultHeight(): Int {
            return DEFAULT_HEIGHT
        }

        fun getSampleRatio(): Int {
            return SAMPLE_RATIO
        }

        fun getDefaultScale(): Float {
            return DEFAULT_SCALE
        }

        fun getDefaultOption(): Int {
            return DEFAULT_OPTION
        }
    }
}
