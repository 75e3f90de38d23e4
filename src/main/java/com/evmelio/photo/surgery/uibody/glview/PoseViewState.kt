/*
 * Keeps editor settings in pairs: a current value, and a saved value taken at the same moment. It
 * uses the difference within each pair to decide what to send to a GLPoseSurfaceView. The read
 * methods copy values from a BodyEditViewModel into both sides of each pair, so nothing counts as
 * changed right after a read; the plain setters then move only the current side. The apply, push
 * and redraw methods compare pairs and either restore saved values into the model or forward
 * current values to the view. All of them do nothing, model writes included, when the view is
 * null.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.graphics.Color
import android.graphics.Point
import android.net.Uri

import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.uibody.util.GLPoseData.BodyTemplate
import com.evmelio.photo.surgery.uibody.util.GLPoseData.ViewType

class PoseViewState {
    // Current values
    private var brightness = 0
    private var cropX = 0
    private var edgeTrans = false
    private var filterIndex = 0
    private var photoUri: Uri? = null
    private var lineColor = 0
    private var fillColor = 0
    private var photoPath: String
    private var rotation = 0
    /**
     * Starts at 480 by 720 from init. readSurfaceState overwrites this Point in place with set
     * rather than replacing it, so anyone holding the object from getSurfaceSize sees the new
     * size.
     */
    private var surfaceSize: Point
    private var template: BodyTemplate
    private var tileCount = 0
    private var tileSize = 0
    private var vertices: ViewType

    private var zoom = 0


    // Saved values (snapshot taken when the state is read from the model)
    private var savedBrightness = 0
    private var savedCropX = 0
    private var savedEdgeTrans = false
    private var savedFilterIndex = 0
    private var savedPhotoUri: Uri? = null
    private var savedLineColor = 0
    private var savedFillColor = 0
    private var savedPhotoPath: String
    private var savedRotation = 0
    private var savedSurfaceSize: Point
    private var savedTemplate: BodyTemplate
    private var savedTileCount = 0
    private var savedTileSize = 0
    private var savedVertices: ViewType

    private var savedZoom = 0

    /**
     * Some defaults come from static values on BodyEditViewModel. Brightness, zoom, rotation and
     * filterIndex stay 0, edgeTrans stays false and photoUri stays null. Current and saved start
     * equal, so no pair reads as changed before the first read.
     */
    init {
        vertices = BodyEditViewModel.defaultFilterType
        savedVertices = BodyEditViewModel.defaultFilterType
        template = BodyEditViewModel.defaultBodyPart
        savedTemplate = BodyEditViewModel.defaultBodyPart
        tileCount = BodyEditViewModel.getDefaultWidth()
        savedTileCount = BodyEditViewModel.getDefaultWidth()
        tileSize = BodyEditViewModel.getDefaultHeight()
        savedTileSize = BodyEditViewModel.getDefaultHeight()
        cropX = BodyEditViewModel.getSampleRatio()
        savedCropX = BodyEditViewModel.getSampleRatio()
        lineColor = Color.BLACK
        savedLineColor = Color.BLACK
        fillColor = Color.BLACK
        savedFillColor = Color.BLACK
        photoPath = ""
        savedPhotoPath = ""
        surfaceSize = Point(480, 720)
        savedSurfaceSize = Point(480, 720)
    }

    /**
     * For each of the vertices type, template and edge flag whose current value differs from its
     * saved value, sets the model back to the saved value. It then forwards what the model reports
     * to the view; unchanged pairs cause no calls.
     */
    fun applyChanges(arg_model: BodyEditViewModel, arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        // ViewType has an ordinal, so it is an enum and identity comparison here is the same as
        // equality.
        if (vertices !== savedVertices) {
            arg_model.setFilterType(savedVertices)
            arg_surfaceView.setVerticesType(arg_model.getFilterType())
        }
        if (template !== savedTemplate) {
            arg_model.setBodyPart(savedTemplate)
            arg_surfaceView.setTemplate(arg_model.getBodyPart())
        }
        if (edgeTrans != savedEdgeTrans) {
            arg_model.setHighQuality(savedEdgeTrans)
            arg_surfaceView.setEdgeTrans(arg_model.isHighQuality())
        }
    }

    /**
     * Writes all seven saved numeric and color values into the model unconditionally. It then asks
     * the view to reapply model parameters only if at least one current value differs from its
     * saved one. Example: saved zoom 2 and current zoom 3 sets the model's zoom to 2 and calls
     * applyModelParams. With all pairs equal, the model is still written but the view is not
     * called.
     */
    fun pushTo(arg_model: BodyEditViewModel, arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        arg_model.setTargetWidth(savedTileCount)
        arg_model.setTargetHeight(savedTileSize)
        arg_model.setBrushSize(savedCropX)
        arg_model.setZoomLevel(savedZoom)
        arg_model.setBackgroundColor(savedLineColor)
        arg_model.setCropOffset(savedBrightness)
        arg_model.setPenColor(savedFillColor)
        if (tileCount != savedTileCount ||
            tileSize != savedTileSize ||
            cropX != savedCropX ||
            zoom != savedZoom ||
            lineColor != savedLineColor ||
            brightness != savedBrightness ||
            fillColor != savedFillColor
        ) {
            arg_surfaceView.applyModelParams(arg_model)
        }
    }

    /**
     * Same seven-pair comparison as pushTo, but without writing to the model, so the view re-reads
     * whatever the model holds now.
     */
    fun redrawIfChanged(arg_model: BodyEditViewModel, arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        if (tileCount != savedTileCount ||
            tileSize != savedTileSize ||
            cropX != savedCropX ||
            zoom != savedZoom ||
            lineColor != savedLineColor ||
            brightness != savedBrightness ||
            fillColor != savedFillColor
        ) {
            arg_surfaceView.applyModelParams(arg_model)
        }
    }

    /**
     * Each read method sets both sides of its pairs from the model, making them equal. Call it
     * before using the setters, so that later comparisons measure only edits made after the read.
     */
    fun readVerticesAndTemplate(arg_model: BodyEditViewModel) {
        vertices = arg_model.getFilterType()
        savedVertices = vertices
        template = arg_model.getBodyPart()
        savedTemplate = arg_model.getBodyPart()
        edgeTrans = arg_model.isHighQuality()
        savedEdgeTrans = edgeTrans
    }

    /**
     * Copies the model's canvas coordinates into the existing Point objects with set instead of
     * keeping the model's Point.
     */
    fun readSurfaceState(arg_model: BodyEditViewModel) {
        photoUri = arg_model.getOutputUri()
        savedPhotoUri = photoUri
        photoPath = arg_model.getFilterPrefix()
        savedPhotoPath = photoPath
        rotation = arg_model.getColorIndex()
        savedRotation = rotation
        surfaceSize.set(arg_model.getCanvasSize().x, arg_model.getCanvasSize().y)
        savedSurfaceSize.set(surfaceSize.x, surfaceSize.y)
    }

    /**
     * Reads only the filter pair, which applyFilter and applyFilterTo compare.
     */
    fun readFilter(arg_model: BodyEditViewModel) {
        filterIndex = arg_model.getLastIndex()
        savedFilterIndex = filterIndex
    }

    /**
     * Fills the seven pairs that pushTo and redrawIfChanged compare.
     */
    fun readFromCounts(arg_model: BodyEditViewModel) {
        tileCount = arg_model.getTargetWidth()
        savedTileCount = tileCount
        tileSize = arg_model.getTargetHeight()
        savedTileSize = tileSize
        cropX = arg_model.getBrushSize()
        savedCropX = cropX
        zoom = arg_model.getZoomLevel()
        savedZoom = zoom
        lineColor = arg_model.getBackgroundColor()
        savedLineColor = lineColor
        brightness = arg_model.getCropOffset()
        savedBrightness = brightness
        fillColor = arg_model.getPenColor()
        savedFillColor = fillColor
    }


    fun getBrightness(): Int {
        return brightness
    }

    fun getCropXValue(): Int {
        return cropX
    }

    fun getEdgeTrans(): Boolean {
        return edgeTrans
    }

    fun getFilterIndex(): Int {
        return filterIndex
    }

    fun getPhotoUri(): Uri? {
        return photoUri
    }

    fun getLineColor(): Int {
        return lineColor
    }

    fun getFillColor(): Int {
        return fillColor
    }

    fun getPhotoPath(): String {
        return photoPath
    }

    fun getRotation(): Int {
        return rotation
    }

    /**
     * Returns the internal Point, not a copy, so changing it changes this state and the size that
     * writeTo sends.
     */
    fun getSurfaceSize(): Point {
        return surfaceSize
    }

    fun getTemplate(): BodyTemplate {
        return template
    }

    fun getTileCount(): Int {
        return tileCount
    }

    fun getTileSize(): Int {
        return tileSize
    }

    fun getVertices(): ViewType {
        return vertices
    }

    fun getZoom(): Int {
        return zoom
    }

    fun getSavedBrightness(): Int {
        return savedBrightness
    }

    fun getSavedCropX(): Int {
        return savedCropX
    }

    fun getSavedEdgeTrans(): Boolean {
        return savedEdgeTrans
    }

    fun getSavedFilterIndex(): Int {
        return savedFilterIndex
    }

    fun getSavedPhotoUri(): Uri? {
        return savedPhotoUri
    }

    fun getSavedLineColor(): Int {
        return savedLineColor
    }

    fun getSavedFillColor(): Int {
        return savedFillColor
    }

    fun getSavedPhotoPath(): String {
        return savedPhotoPath
    }

    fun getSavedRotation(): Int {
        return savedRotation
    }

    fun getSavedSurfaceSize(): Point {
        return savedSurfaceSize
    }

    fun getSavedTemplate(): BodyTemplate {
        return savedTemplate
    }

    fun getSavedTileCount(): Int {
        return savedTileCount
    }

    fun getSavedTileSize(): Int {
        return savedTileSize
    }

    fun getSavedVertices(): ViewType {
        return savedVertices
    }

    fun getSavedZoom(): Int {
        return savedZoom
    }

    /**
     * Sends the current photo URI, path, rotation and surface size to the model. The size goes
     * into the Point returned by getCanvasSize via set rather than through a setter.
     */
    fun writeTo(arg_model: BodyEditViewModel) {
        arg_model.setOutputUri(photoUri)
        arg_model.setFilterPrefix(photoPath)
        arg_model.setColorIndex(rotation)
        arg_model.getCanvasSize().set(surfaceSize.x, surfaceSize.y)
    }

    /**
     * Same as writeTo but from the saved fields, which hold what readSurfaceState captured unless
     * the saved setters changed them.
     */
    fun writeSavedTo(arg_model: BodyEditViewModel) {
        arg_model.setOutputUri(savedPhotoUri)
        arg_model.setFilterPrefix(savedPhotoPath)
        arg_model.setColorIndex(savedRotation)
        arg_model.getCanvasSize().set(savedSurfaceSize.x, savedSurfaceSize.y)
    }

    /**
     * Unlike applyChanges, sends the current template and edge flag straight to the view for each
     * pair that differs, and leaves the model untouched.
     */
    fun applyTemplateAndEdge(arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        if (template !== savedTemplate) {
            arg_surfaceView.setTemplate(template)
        }
        if (edgeTrans != savedEdgeTrans) {
            arg_surfaceView.setEdgeTrans(edgeTrans)
        }
    }

    /**
     * Forwards the current filter index to the view only when it differs from the saved index; the
     * model is not touched.
     */
    fun applyFilter(arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        if (filterIndex != savedFilterIndex) {
            arg_surfaceView.setFilterIndex(filterIndex)
        }
    }

    /**
     * When the filter pair differs, puts the saved index back into the model and passes what the
     * model then reports to the view.
     */
    fun applyFilterTo(arg_model: BodyEditViewModel, arg_surfaceView: GLPoseSurfaceView?) {
        if (arg_surfaceView == null) {
            return
        }
        if (filterIndex != savedFilterIndex) {
            arg_model.setLastIndex(savedFilterIndex)
            arg_surfaceView.setFilterIndex(arg_model.getLastIndex())
        }
    }

    fun setPhotoPath(arg_photoPath: String) {
        photoPath = arg_photoPath
    }

    fun setPhotoUri(arg_photoUri: Uri?) {
        photoUri = arg_photoUri
    }

    fun setLineColor(arg_lineColor: Int) {
        lineColor = arg_lineColor
    }

    fun setBrightness(arg_brightness: Int) {
        brightness = arg_brightness
    }

    fun setFillColor(arg_fillColor: Int) {
        fillColor = arg_fillColor
    }

    fun setEdgeTrans(arg_edgeTrans: Boolean) {
        edgeTrans = arg_edgeTrans
    }

    fun setFilterIndex(arg_filterIndex: Int) {
        filterIndex = arg_filterIndex
    }

    fun setCropX(arg_cropX: Int) {
        cropX = arg_cropX
    }

    fun setZoom(arg_zoom: Int) {
        zoom = arg_zoom
    }

    fun setTemplate(arg_template: BodyTemplate) {
        template = arg_template
    }

    fun setTileCount(arg_tileCount: Int) {
        tileCount = arg_tileCount
    }

    fun setTileSize(arg_tileSize: Int) {
        tileSize = arg_tileSize
    }

    fun setVertices(arg_vertices: ViewType) {
        vertices = arg_vertices
    }

    fun setRotation(arg_rotation: Int) {
        rotation = arg_rotation
    }

    /**
     * Keeps the caller's Point itself, so a later readSurfaceState writes into that object as
     * well.
     */
    fun setSurfaceSize(arg_surfaceSize: Point) {
        surfaceSize = arg_surfaceSize
    }

    fun setSavedBrightness(arg_savedBrightness: Int) {
        savedBrightness = arg_savedBrightness
    }

    fun setSavedCropX(arg_savedCropX: Int) {
        savedCropX = arg_savedCropX
    }

    fun setSavedEdgeTrans(arg_savedEdgeTrans: Boolean) {
        savedEdgeTrans = arg_savedEdgeTrans
    }

    fun setSavedFilterIndex(arg_savedFilterIndex: Int) {
        savedFilterIndex = arg_savedFilterIndex
    }

    fun setSavedPhotoUri(arg_savedPhotoUri: Uri?) {
        savedPhotoUri = arg_savedPhotoUri
    }

    fun setSavedLineColor(arg_savedLineColor: Int) {
        savedLineColor = arg_savedLineColor
    }

    fun setSavedFillColor(arg_savedFillColor: Int) {
        savedFillColor = arg_savedFillColor
    }

    fun setSavedPhotoPath(arg_savedPhotoPath: String) {
        savedPhotoPath = arg_savedPhotoPath
    }

    fun setSavedRotation(arg_savedRotation: Int) {
        savedRotation = arg_savedRotation
    }

    /**
     * Stores the given Point by reference. Passing the same object given to setSurfaceSize makes
     * both fields share one Point.
     */
    fun setSavedSurfaceSize(arg_savedSurfaceSize: Point) {
        savedSurfaceSize = arg_savedSurfaceSize
    }

    fun setSavedTemplate(arg_savedTemplate: BodyTemplate) {
        savedTemplate = arg_savedTemplate
    }

    fun setSavedTileCount(arg_savedTileCount: Int) {
        savedTileCount = arg_savedTileCount
    }

    fun setSavedTileSize(arg_savedTileSize: Int) {
        savedTileSize = arg_savedTileSize
    }

    fun setSavedVertices(arg_savedVertices: ViewType) {
        savedVertices = arg_savedVertices
    }

    fun setSavedZoom(arg_savedZoom: Int) {
        savedZoom = arg_savedZoom
    }
}
