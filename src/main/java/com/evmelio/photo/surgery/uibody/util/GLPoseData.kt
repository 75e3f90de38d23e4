/*
 * Builds a textured GL mesh from a body pose and places it in the view. Pose landmarks are
 * flattened to 2D, converted for the current ViewType, and extended with face points and eight
 * fixed border points. Each resulting point is used as both a vertex position and a texture
 * coordinate, and a per-vertex alpha VBO is uploaded alongside. computeTransform picks a scale and
 * translation from the chosen BodyTemplate. The public methods then rewrite vertexBuffer from the
 * untouched vertices array, so calls do not compound. Construction, changeViewType, setFadeEnabled
 * and release all issue GLES20 buffer calls, so they need a current GL context.
 */
package com.evmelio.photo.surgery.uibody.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix
import com.google.mlkit.vision.common.PointF3D
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import java.nio.FloatBuffer
import kotlin.math.abs

class GLPoseData(
    pose: ArrayList<PointF3D>,
    faceData: ArrayList<PointF>,
    bmp: Bitmap,
    var name: String,
    width: Int,
    height: Int,
    vType: ViewType,
    template: BodyTemplate,
    fadeEnabled: Boolean = false
) : GLTextureBase() {

    enum class ViewType {
        Type1, Type2, Type3
    }

    enum class BodyTemplate {
        UPPER_BODY,
        FULL_IMAGE,
        FULL_BODY,
        HEAD_CHEST,
        UNDER_HEAD,
        UPPER_BODY_ANCHOR
    }

    enum class RotationMode {
        NO_ROT, VERT_HEAD
    }

    /**
     * The default is replaced in init by the constructor argument.
     */
    var vType: ViewType = BodyEditViewModel.defaultFilterType
    var template: BodyTemplate
    /**
     * Translation set by computeTransform and added to the scaled vertices by applyTranslation and
     * the blend methods.
     */
    var transX: Float = 0f
    var transY: Float = 0f

    /**
     * Unscaled normalized positions, three floats per vertex. All rewrites of vertexBuffer read
     * from this array and never modify it.
     */
    lateinit var vertices: FloatArray
    var vertexBuffer: FloatBuffer? = null
    var texCoordBuffer: FloatBuffer? = null
    var alphaBuffer: FloatBuffer? = null
    /**
     * Counts the eight border points too, so it is always the converted landmark count plus face
     * points plus 8.
     */
    var vertexCount: Int = 0
    /**
     * GL id of the alpha VBO; 0 means no buffer is held, which the delete guards rely on.
     */
    var vboIndex: Int = 0
    val debugTag = " [ GLPoseData ] "

    /**
     * Letterbox offsets from setViewSize that centre the image inside the view in normalized
     * units.
     */
    var offsetX: Float = 0f
    var offsetY: Float = 0f
    var bitmapSize: Point = Point()
    var viewSize: Point = Point()
    /**
     * Only reset to identity in setViewSize; nothing shown here modifies it further.
     */
    var matrix: FloatArray = FloatArray(16)

    /**
     * Aspect-ratio correction from setViewSize. One axis is always 1 and the other is at most 1.
     */
    var scaleX: Float = 1f
    var scaleY: Float = 1f
    /**
     * Aspect correction multiplied by the template's scale factor; equals scaleX/scaleY for
     * FULL_IMAGE.
     */
    var finalScaleX: Float = 1f
    var finalScaleY: Float = 1f

    var landmarks: ArrayList<PointF3D> = ArrayList()
    /**
     * Ordered as the converted pose landmarks, then the face points, then the eight border points.
     * Indices into it, such as poseIndices1 and index 0, depend on this order.
     */
    var transformedLandmarks: ArrayList<PointF3D> = ArrayList()
    var faceData: ArrayList<PointF>

    /**
     * Padded bounding box of the raw landmarks in normalized 0..1 units, set once in init.
     */
    var bounds: RectF = RectF()
    private var fadeEnabled: Boolean

    /**
     * Order matters here: bitmapSize must be set before setViewSize reads it, and setViewSize must
     * run before rebuildBuffers, because computeTransform uses scaleX/scaleY and the offsets.
     */
    init {
        BodyEditViewModel.defaultBodyPart
        this.name = name
        this.vType = vType
        this.template = template
        this.fadeEnabled = fadeEnabled

        landmarks.clear()
        this.faceData = faceData

        // Depth is discarded; every landmark keeps only x and y, with z set to 0.
        for (p in pose) {
            landmarks.add(PointF3D.from(p.x, p.y, 0f))
        }
        computeBounds(landmarks)

        bitmapSize.set(bmp.width, bmp.height)
        setViewSize(width, height)
        rebuildBuffers()
        loadTexture(bmp)
    }

    /**
     * Uploads one alpha per vertex as a static VBO of vertexCount * 4 bytes. With fade on, the
     * last eight vertices, which are the border points appended by rebuildBuffers, get 0.1 and all
     * others get 1. Returns the buffer id, or 0 if glGenBuffers produced none.
     */
    private fun createAlphaBuffer(fade: Boolean = false): Int {
        val alpha = FloatArray(vertexCount)
        for (i in 0 until alpha.size) {
            if (fade) {
                // the 8 trailing border points get a low alpha
                if (i < vertexCount - 8) {
                    alpha[i] = 1.0f
                } else {
                    alpha[i] = 0.1f
                }
            } else {
                alpha[i] = 1.0f
            }
        }
        alphaBuffer?.clear()
        alphaBuffer = null
        alphaBuffer = helper.toFloatBuffer(alpha)
        val vbo = IntArray(1)
        GLES20.glGenBuffers(1, vbo, 0)
        // Data is uploaded only for a positive id; a 0 result is still returned and the caller
        // stores it.
        if (vbo[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0])
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 4, alphaBuffer, GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        }
        return vbo[0]
    }

    /**
     * Rebuilds the whole mesh from landmarks for the current vType, then replaces the CPU buffers
     * and the alpha VBO and recomputes the transform.
     */
    private fun rebuildBuffers() {
        transformedLandmarks.clear()
        transformedLandmarks = PoseConversion.landmarksForType(landmarks, vType)
        PoseConversion.addFacePoints(faceData, transformedLandmarks)

        // These must be appended last because createAlphaBuffer treats the final eight vertices as
        // the border. They pin the corners and edge midpoints of the texture.
        transformedLandmarks.add(PointF3D.from(0f, 0f, 0f))      // top-left
        transformedLandmarks.add(PointF3D.from(0.5f, 0f, 0f))    // top-middle
        transformedLandmarks.add(PointF3D.from(1f, 0f, 0f))      // top-right
        transformedLandmarks.add(PointF3D.from(1f, 0.5f, 0f))    // right-middle
        transformedLandmarks.add(PointF3D.from(1f, 1f, 0f))      // bottom-right
        transformedLandmarks.add(PointF3D.from(0.5f, 1f, 0f))    // bottom-middle
        transformedLandmarks.add(PointF3D.from(0f, 1f, 0f))      // bottom-left
        transformedLandmarks.add(PointF3D.from(0f, 0.5f, 0f))    // left-middle

        vertices = FloatArray(transformedLandmarks.size * 3)
        val tex = FloatArray(transformedLandmarks.size * 2)
        for (i in transformedLandmarks.indices) {
            vertices[i * 3] = transformedLandmarks[i].x
            vertices[i * 3 + 1] = transformedLandmarks[i].y
            vertices[i * 3 + 2] = transformedLandmarks[i].z

            // Texture coordinates equal the undistorted positions, so any later change to the
            // drawn positions warps the image around these points.
            tex[i * 2] = transformedLandmarks[i].x
            tex[i * 2 + 1] = transformedLandmarks[i].y
        }
        vertexBuffer?.clear()
        vertexBuffer = null
        texCoordBuffer?.clear()
        texCoordBuffer = null
        vertexBuffer = helper.toFloatBuffer(vertices)
        vertexCount = transformedLandmarks.size
        texCoordBuffer = helper.toFloatBuffer(tex)
        // The previous VBO is deleted before a new one is generated, so only one alpha buffer is
        // held at a time.
        if (vboIndex > 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(vboIndex), 0)
            vboIndex = 0
        }
        vboIndex = createAlphaBuffer(fadeEnabled)

        // Must run after the new transformedLandmarks exist, because the template landmarks are
        // looked up in them.
        computeTransform(template)
    }

    /**
     * Draws landmarks as circles and poseIndices1 triangles as red outlines onto the bitmap.
     * Normalized coordinates are multiplied by the bitmap size, and each index triple must point
     * into transformedLandmarks.
     */
    private fun drawDebug(bitmap: Bitmap, drawPoints: Boolean, drawLines: Boolean) {
        if (!drawPoints && !drawLines) {
            return
        }
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE

        if (drawPoints) {
            paint.color = Color.GREEN
            for (p in transformedLandmarks) {
                canvas.drawCircle(p.x * bitmap.width, p.y * bitmap.height, 2f, paint)
            }
        }
        if (drawLines) {
            paint.color = Color.RED
            val indexCount = GLBodyObject.poseIndices1.size / 3
            for (i in 0 until indexCount) {
                val p1 = transformedLandmarks[GLBodyObject.poseIndices1[i * 3]]
                val p2 = transformedLandmarks[GLBodyObject.poseIndices1[i * 3 + 1]]
                val p3 = transformedLandmarks[GLBodyObject.poseIndices1[i * 3 + 2]]
                val x1 = bitmap.width * p1.x
                val y1 = bitmap.height * p1.y
                val x2 = bitmap.width * p2.x
                val y2 = bitmap.height * p2.y
                canvas.drawLine(x1, y1, x2, y2, paint)
                val x3 = bitmap.width * p3.x
                val y3 = bitmap.height * p3.y
                canvas.drawLine(x2, y2, x3, y3, paint)
                canvas.drawLine(x3, y3, x1, y1, paint)
            }
        }
    }

    /**
     * The box is widened by 20% about its centre, then clamped to 0..1. Example: x from 0.2 to 0.6
     * has centre 0.4 and width 0.48, giving 0.16 to 0.64.
     */
    private fun computeBounds(list: List<PointF3D>) {
        var minx = 1f
        var miny = 1f
        var maxx = 0f
        var maxy = 0f
        for (p in list) {
            minx = if (p.x < minx) p.x else minx
            miny = if (p.y < miny) p.y else miny
            maxx = if (p.x > maxx) p.x else maxx
            maxy = if (p.y > maxy) p.y else maxy
        }
        var centerX = (minx + maxx) / 2f
        var centerY = (miny + maxy) / 2f
        var width = 1.2f * (maxx - minx)
        minx = centerX - width / 2f
        maxx = centerX + width / 2f
        var height = 1.2f * (maxy - miny)
        miny = centerY - height / 2f
        maxy = centerY + height / 2f
        if (minx < 0) {
            minx = 0f
        }
        if (maxx > 1) {
            maxx = 1f
        }
        if (miny < 0) {
            miny = 0f
        }
        if (maxy > 1) {
            maxy = 1f
        }
        bounds.set(minx, miny, maxx, maxy)
    }

    /**
     * Fits the bitmap inside the view while keeping its aspect ratio. Example: a 1000x500 bitmap
     * (aspect 2) in a 1000x1000 view (aspect 1) takes the else branch, giving scaleY 0.5 and
     * offsetY 0.25. A zero height makes the aspects non-finite.
     */
    private fun setViewSize(width: Int, height: Int) {
        viewSize.set(width, height)
        val bitmapAspect = bitmapSize.x.toFloat() / bitmapSize.y.toFloat()
        val viewAspect = viewSize.x.toFloat() / viewSize.y.toFloat()
        val scale = bitmapAspect / viewAspect

        if (viewAspect > bitmapAspect) {
            scaleX = scale
            scaleY = 1f
            offsetX = (1f - scaleX) * 0.5f
            offsetY = 0f
        } else {
            scaleX = 1f
            scaleY = viewAspect / bitmapAspect
            offsetX = 0f
            offsetY = (1f - scaleY) * 0.5f
        }
        Matrix.setIdentityM(matrix, 0)
    }

    /**
     * Scales the mesh so the vertical distance between the top and bottom landmarks equals
     * verticalSpan, then moves the anchor to x 0.5 and y targetCenterY. Example: top y 0.2, bottom
     * y 0.6 and scaleY 1 give a span of 0.4, so UPPER_BODY (0.55) gets a factor of 1.375.
     */
    private fun computeTransform(template: BodyTemplate) {
        val topLandmark: PointF3D
        val bottomLandmark: PointF3D
        val xAnchorLandmark: PointF3D
        val targetCenterY: Float
        val verticalSpan: Float
        val scaleFactor: Float

        when (template) {
            BodyTemplate.HEAD_CHEST -> {
                topLandmark = PoseConversion.getNoseLandmark(transformedLandmarks, vType)
                val leftShoulder = PoseConversion.getLandmark20(transformedLandmarks, vType)
                val aboveCenter = (leftShoulder.x + topLandmark.x) / 2f
                // The bottom point takes its y from getLandmark20, and its x halfway between that
                // landmark and the top one.
                bottomLandmark = PointF3D.from(aboveCenter, leftShoulder.y, leftShoulder.z)
                xAnchorLandmark = topLandmark
                targetCenterY = 0.3f
                verticalSpan = 0.58f
            }
            BodyTemplate.FULL_BODY -> {
                topLandmark = PoseConversion.getNoseLandmark(transformedLandmarks, vType)
                val hipCenter = PoseConversion.getWristCenter(transformedLandmarks, vType)
                bottomLandmark = PointF3D.from((hipCenter.x + topLandmark.x) / 2f, hipCenter.y, hipCenter.z)
                xAnchorLandmark = bottomLandmark
                targetCenterY = 0.5f
                verticalSpan = 0.37f
            }
            BodyTemplate.UPPER_BODY, BodyTemplate.UPPER_BODY_ANCHOR -> {
                topLandmark = PoseConversion.getNoseLandmark(transformedLandmarks, vType)
                val hipCenter = PoseConversion.getWristCenter(transformedLandmarks, vType)
                bottomLandmark = PointF3D.from((hipCenter.x + topLandmark.x) / 2f, hipCenter.y, hipCenter.z)
                // The anchor is the midpoint of the top and bottom points, so the torso rather
                // than one end is centred.
                xAnchorLandmark = PoseConversion.midpointLandmark(topLandmark, bottomLandmark)
                targetCenterY = 0.5f
                verticalSpan = 0.55f
            }
            BodyTemplate.UNDER_HEAD -> {
                topLandmark = PoseConversion.getLandmark13(transformedLandmarks, vType)
                val hipCenter = PoseConversion.getWristCenter(transformedLandmarks, vType)
                bottomLandmark = PointF3D.from((hipCenter.x + topLandmark.x) / 2f, hipCenter.y, hipCenter.z)
                xAnchorLandmark = bottomLandmark
                targetCenterY = 0.39f
                verticalSpan = 0.38f
            }
            // Skips the landmark fit and uses the plain letterbox placement.
            BodyTemplate.FULL_IMAGE -> {
                finalScaleX = scaleX
                finalScaleY = scaleY
                transX = offsetX
                transY = offsetY
                return
            }
            else -> {
                topLandmark = PoseConversion.getNoseLandmark(transformedLandmarks, vType)
                val hipCenter = PoseConversion.getWristCenter(transformedLandmarks, vType)
                bottomLandmark = PointF3D.from((hipCenter.x + topLandmark.x) / 2f, hipCenter.y, hipCenter.z)
                xAnchorLandmark = bottomLandmark
                targetCenterY = 0.5f
                verticalSpan = 0.37f
            }
        }

        var spanPx = abs(topLandmark.y * scaleY - bottomLandmark.y * scaleY)
        // The floor avoids division by zero when both landmarks share a y. It caps the factor at
        // verticalSpan / 0.01, for example 55 for a span of 0.55.
        if (spanPx < 0.01f) {
            spanPx = 0.01f
        }
        scaleFactor = verticalSpan / spanPx
        finalScaleY = scaleY * scaleFactor
        // Both axes get the same factor, so the aspect correction from setViewSize is preserved.
        finalScaleX = scaleX * scaleFactor

        val scaledAnchor = PointF3D.from(
            xAnchorLandmark.x * finalScaleX,
            xAnchorLandmark.y * finalScaleY,
            xAnchorLandmark.z
        )
        transX = 0.5f - scaledAnchor.x
        transY = targetCenterY - scaledAnchor.y
    }

    /**
     * deleteTexture is called every time, but the VBO is deleted only while vboIndex is positive.
     * Resetting it to 0 stops a second release from deleting the same id.
     */
    fun release() {
        deleteTexture()
        if (vboIndex > 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(vboIndex), 0)
            vboIndex = 0
        }
        vertexBuffer?.clear()
        vertexBuffer = null
        texCoordBuffer?.clear()
        texCoordBuffer = null
        alphaBuffer?.clear()
        alphaBuffer = null
    }

    /**
     * amount scales only the translation: 0 leaves the scaled mesh at the origin and 1 gives the
     * full template placement. The buffer is rewound after the put so drawing reads from the
     * start.
     */
    fun applyTranslation(amount: Float) {
        val pos = FloatArray(vertices.size)
        for (i in 0 until vertices.size / 3) {
            pos[i * 3] = vertices[i * 3] * finalScaleX + transX * amount
            pos[i * 3 + 1] = vertices[i * 3 + 1] * finalScaleY + transY * amount
            pos[i * 3 + 2] = vertices[i * 3 + 2]
        }
        vertexBuffer?.position(0)
        vertexBuffer?.put(pos)
        vertexBuffer?.position(0)
    }

    /**
     * Converts normalized positions to pixels, ignoring the template scale and translation.
     */
    fun scaleToSize(width: Int, height: Int) {
        val scaled = FloatArray(vertices.size)
        for (i in 0 until vertices.size / 3) {
            scaled[i * 3] = vertices[i * 3] * width
            scaled[i * 3 + 1] = vertices[i * 3 + 1] * height
            scaled[i * 3 + 2] = vertices[i * 3 + 2]
        }
        vertexBuffer?.position(0)
        vertexBuffer?.put(scaled)
        vertexBuffer?.position(0)
    }

    /**
     * Linearly interpolates each vertex from this mesh's placed position toward the snapshot's
     * data scaled and offset. Example: own x 0.4, snapshot x 0.6 and amount 0.5 give 0.5. A null
     * pose or null poseData leaves the buffer unchanged. data is read at the same indices as
     * vertices, so it needs at least vertices.size entries.
     */
    fun blendWithPose(amount: Float, pose: PoseSnapshot?) {
        val blended = FloatArray(vertices.size)
        if (pose != null) {
            val data = pose.poseData ?: return
            for (i in 0 until vertices.size / 3) {
                blended[i * 3] = vertices[i * 3] * finalScaleX + transX + 
                        (data[i * 3] * pose.scaleX + pose.offsetX -
                                (vertices[i * 3] * finalScaleX + transX)) * amount
                blended[i * 3 + 1] = vertices[i * 3 + 1] * finalScaleY + transY +
                        (data[i * 3 + 1] * pose.scaleY + pose.offsetY -
                                (vertices[i * 3 + 1] * finalScaleY + transY)) * amount
                blended[i * 3 + 2] = vertices[i * 3 + 2]
            }
            vertexBuffer?.position(0)
            vertexBuffer?.put(blended)
            vertexBuffer?.position(0)
        }
    }

    /**
     * Uses only the letterbox fit, not the template transform. Everything is shifted so
     * transformedLandmarks[0] lands at (0.5, 0.5). Example: that point at (0.3, 0.4) with scale 1
     * and offset 0 shifts every vertex by (0.2, 0.1).
     */
    fun centerOnFace() {
        val adjusted = FloatArray(vertices.size)
        val target = PointF(
            transformedLandmarks[0].x * scaleX + offsetX,
            transformedLandmarks[0].y * scaleY + offsetY
        )
        for (i in 0 until vertices.size / 3) {
            adjusted[i * 3] = vertices[i * 3] * scaleX + offsetX + (0.5f - target.x)
            adjusted[i * 3 + 1] = vertices[i * 3 + 1] * scaleY + offsetY + (0.5f - target.y)
            adjusted[i * 3 + 2] = vertices[i * 3 + 2]
        }
        vertexBuffer?.position(0)
        vertexBuffer?.put(adjusted)
        vertexBuffer?.position(0)
    }

    /**
     * Same interpolation as blendWithPose, but toward another mesh's template placement.
     * target.vertices is read at the same indices, so it must be at least as long as vertices.
     */
    fun blendWithTarget(amount: Float, target: GLPoseData) {
        val blended = FloatArray(vertices.size)
        for (i in 0 until vertices.size / 3) {
            blended[i * 3] = vertices[i * 3] * finalScaleX + transX + (target.vertices[i * 3] * target.finalScaleX + target.transX - (vertices[i * 3] * finalScaleX + transX)) * amount
            blended[i * 3 + 1] = vertices[i * 3 + 1] * finalScaleY + transY + (target.vertices[i * 3 + 1] * target.finalScaleY + target.transY - (vertices[i * 3 + 1] * finalScaleY + transY)) * amount
            blended[i * 3 + 2] = vertices[i * 3 + 2]
        }
        vertexBuffer?.position(0)
        vertexBuffer?.put(blended)
        vertexBuffer?.position(0)
    }

    /**
     * Replaces the alpha VBO so the new fade setting takes effect; the vertex buffers are left as
     * they are.
     */
    fun setFadeEnabled(enabled: Boolean) {
        fadeEnabled = enabled
        if (vboIndex > 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(vboIndex), 0)
            vboIndex = 0
        }
        vboIndex = createAlphaBuffer(fadeEnabled)
    }

    /**
     * Recomputes only the scale and translation; vertexBuffer keeps its contents until one of the
     * rewrite methods runs again.
     */
    fun applyTemplate(template: BodyTemplate) {
        this.template = template
        computeTransform(template)
    }

    /**
     * The landmark conversion depends on vType, so the whole mesh, the vertex count and the alpha
     * VBO are rebuilt.
     */
    fun changeViewType(type: ViewType) {
        vType = type
        rebuildBuffers()
    }

    /**
     * The letterbox fit changes with the view size, so the template transform is recomputed from
     * the new scaleX/scaleY. bounds is left unchanged.
     */
    fun resize(width: Int, height: Int) {
        setViewSize(width, height)
        computeTransform(template)
    }
}
