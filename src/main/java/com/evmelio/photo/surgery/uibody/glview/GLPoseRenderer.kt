/*
 * Renders an OpenGL frame in layers: a solid clear colour, a backdrop bitmap, the body pose scene
 * and a watermark overlay. onSurfaceCreated builds the scene, overlay and backdrop, using the view
 * model's settings when setModel ran first. The public setters pass their values to these objects
 * through null-safe calls, so calls made before surface creation or after release do nothing.
 * saveFrames renders one pose once per LUT into an offscreen 64×64 framebuffer and writes each
 * result as a JPEG. It then restores the viewport and the LUT that was active before. The GLES20
 * calls need a current GL context, so these methods belong on the GL thread.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler

import com.google.mlkit.vision.common.PointF3D
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.uibody.util.GLBodyObject
import com.evmelio.photo.surgery.uibody.util.GLTextureBase
import com.evmelio.photo.surgery.uibody.util.GLWatermarkObject
import com.evmelio.photo.surgery.uibody.util.GlUtil
import com.evmelio.photo.surgery.uibody.util.ShaderRenderer

import lut.LutFiller

import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GLPoseRenderer(val mContext: Context) :
    GLSurfaceView.Renderer {
    val tag = " [ GLPoseRenderer ] "

    private var scene: GLBodyObject? = null
    fun getScene(): GLBodyObject? {
        return scene
    }
    private var listener: GLBodyObject.Callback? = null
    private var handler: Handler? = null
    private var overlay: GLWatermarkObject? = null

    private var backdrop: ShaderRenderer? = null
    private var bgRed = 0f
    private var bgGreen = 0f
    private var bgBlue = 0f

    private var model: BodyEditViewModel? = null

    var viewWidth: Int = 0
    var viewHeight: Int = 0
    var startTime: Long = System.nanoTime()

    private val texMatrix = FloatArray(16)

    /**
     * Creates one vertex buffer and uploads count floats as static data, then unbinds it. It
     * returns the buffer id, or 0 when glGenBuffers produced no id. count is a number of floats,
     * so 6 floats become 24 bytes.
     */
    private fun uploadBuffer(count: Int, fb: FloatBuffer): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        return if (ids[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, count * Float.SIZE_BYTES, fb, GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            ids[0]
        } else 0
    }

    fun setBackdropBitmap(bmp: Bitmap) {
        backdrop?.loadBitmap(bmp)
    }

    fun updatePose(poseData: ArrayList<PointF3D>, faceData: ArrayList<PointF>, bmp: Bitmap, name: String, id: Int) {
        scene?.addPose(poseData, faceData, bmp, name)
        updateText(id)
    }

    fun drawOverlay(bmp: Bitmap, id: Float) {
        overlay?.setWatermark(bmp, id)
    }

    fun resumeScene() {
        scene?.clearPoses()
    }

    fun release() {
        scene?.release()
        scene = null
        overlay?.release()
        overlay = null
        backdrop?.release()
        backdrop = null
    }

    fun saveFrames(poseIndex: Int, prefixPath: String) {
        val frameBuffer = GlUtil.FrameData()
        val outW = 64
        val outH = 64

        GlUtil.createFrameBuffer(frameBuffer, outW, outH)
        // Rendering to a framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.framebuffer)
        GLES20.glViewport(0, 0, outW, outH)
        // Setting the background color to white.
        GLES20.glClearColor(1f, 1f, 1f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Remembering the initial Lut.
        val originalLut = scene?.lutIndex ?: 0
        val maxLut = LutFiller.lastIndex()

        val projMatrix = GlUtil.createOrthoMatrix(outW, outH)
        val texRect = GlUtil.fitRect(outW, outH, outW, outH)

        // One RGBA byte per channel: 64 × 64 × 4 = 16384 bytes, enough for one full read of the
        // framebuffer.
        val pixelBuffer = ByteBuffer.allocateDirect(outW * outH * 4)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)

        // Six floats, all 1, passed to drawQuad as its alpha data. The buffer is deleted after the
        // loop only if it was actually created.
        val alphaBuffer = uploadBuffer(6, GLTextureBase.helper.toFloatBuffer(floatArrayOf(
            1f, 1f,
            1f, 1f,
            1f, 1f
        )))

        // The range is inclusive, so every index from 0 to lastIndex is rendered. Each pass clears
        // first so pixels from the previous LUT cannot show through.
        for (counter in 0..maxLut) {
            GLES20.glClearColor(1f, 1f, 1f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            scene?.uploadLut(counter)
            scene?.drawQuad(poseIndex, texRect, projMatrix, alphaBuffer)

            // Reading Pixels
            pixelBuffer.rewind()
            // Reads from the bound offscreen framebuffer, not the screen. GL returns rows starting
            // at the bottom, which is why the image is flipped below.
            GLES20.glReadPixels(0, 0, outW, outH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)

            // For example, prefixPath "/dir/lut_" with counter 3 gives "/dir/lut_3.jpg".
            val filename = "$prefixPath$counter.jpg"

            BufferedOutputStream(FileOutputStream(filename)).use { fos ->
                val bmpSnapshot = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                // Rewinds again so copyPixelsFromBuffer starts at byte 0 of the read data.
                pixelBuffer.rewind()
                bmpSnapshot.copyPixelsFromBuffer(pixelBuffer)

                val flipMatrix = Matrix()
                // A vertical scale of -1 turns the bottom-up GL rows into top-down bitmap rows.
                flipMatrix.postScale(1f, -1f)

                val flipped = Bitmap.createBitmap(bmpSnapshot, 0, 0, outW, outH, flipMatrix, true)
                bmpSnapshot.recycle()

                // 💥 Writing to disk
                flipped.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                flipped.recycle()
            }
        }

        // Clean up resources.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Returns to the surface size saved by onSurfaceChanged. Before that callback, this size
        // is 0×0.
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        GlUtil.deleteFrameBuffer(frameBuffer)
        if (alphaBuffer > 0) GLES20.glDeleteBuffers(1, intArrayOf(alphaBuffer), 0)
        // Restoring the initial Lut.
        scene?.uploadLut(originalLut)
    }

    fun setPoseVisible(visible: Boolean) {
        scene?.controller?.updatePause(visible)
    }

    fun setBackgroundColor(r: Float, g: Float, b: Float) {
        bgRed = r; bgGreen = g; bgBlue = b
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClearColor(bgRed, bgGreen, bgBlue, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Draw the backdrop beneath the scene.
        backdrop?.draw()

        // Comparing with true also covers a null scene. Only an explicit true reports MORPH_END to
        // the listener, and the call runs on the render thread.
        val glPose = scene?.drawPoses()
        if (glPose == true) {
            listener?.onPoseChanged(GLPoseSurfaceView.RenderEvent.MORPH_END, 0)
        }
        // The overlay is drawn last, so it sits above the backdrop and the scene.
        overlay?.draw()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height

        GLES20.glViewport(0, 0, width, height)
        scene?.setViewSize(width, height)
        overlay?.resize(width, height)
        // The size saved here is what saveFrames restores the viewport to.
        startTime = System.nanoTime()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)

        // Filter type, body part and quality come from the model only if setModel ran before the
        // surface was created. Otherwise the model defaults are used with high quality off.
        scene = model?.let { GLBodyObject(mContext, it.filterType, it.bodyPart, it.isHighQuality) } ?:
                GLBodyObject(mContext, BodyEditViewModel.defaultFilterType, BodyEditViewModel.defaultBodyPart, false)

        scene?.selectPose()
        overlay = GLWatermarkObject().also {
            it.initialize()
        }

        backdrop = ShaderRenderer().also { it.rebuildProgram() }

        // Target size and brush scale are applied only when a model is present.
        model?.apply {
            scene?.setTargetSize(targetWidth, targetHeight)
            scene?.scaleController(brushSize)
        }
    }

    fun setListener(listener: GLBodyObject.Callback, handler: Handler) {
        this.listener = listener
        this.handler = handler
    }

    fun setModel(model: BodyEditViewModel) {
        this.model = model
    }

    fun setTexMatrix(texMatrix: FloatArray) {
        // Copies element by element into the fixed 16-entry array. A source longer than 16 throws,
        // and a shorter one leaves the remaining entries as they were.
        for (i in 0 until texMatrix.size) {
            this.texMatrix[i] = texMatrix.get(i)
        }
    }

    fun pauseScene() {
        scene?.swapPoses()
    }

    fun setSceneEnabled(enable: Boolean) {
        scene?.setMirrored(enable)
    }

    fun setSceneIndex(index: Int) {
        scene?.uploadLut(index)
    }

    fun updateText(zoomLevel: Int) {
        model?.apply {
            // Returns early when there is no scene or no first pose name.
            var drawText = scene?.firstPoseName ?: return
            // The branch depends on the model's zoomLevel, but the text uses the zoomLevel
            // argument. A model value of 1 shows the pose name, 2 shows "# " plus the argument
            // (for example "# 3"), and any other value clears the text.
            drawText = when (this.zoomLevel) {
                1 -> drawText
                2 -> "# $zoomLevel"
                else -> ""
            }
            overlay?.let {
                it.setMessage(drawText, BodyEditViewModel.sampleRatio, it.primaryWatermark?.position)
            }
        }
    }
}
