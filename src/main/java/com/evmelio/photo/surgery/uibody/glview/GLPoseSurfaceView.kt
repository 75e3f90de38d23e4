/*
 * Wraps a GLSurfaceView around one GLPoseRenderer and moves calls from the caller's thread onto
 * the GL thread with queueEvent. Most setters queue one renderer change and then requestRender, so
 * a single frame is drawn even when rendering on demand. Results go back through the Handler given
 * to setListener, as message 111 after frames are saved and 112 on a fragment switch. After
 * switchBodyFragment the renderer is null, and every later call that goes through mRenderer does
 * nothing.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import com.google.mlkit.vision.common.PointF3D
import com.evmelio.photo.surgery.BodyListActivity
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.uibody.util.GLBodyObject
import com.evmelio.photo.surgery.uibody.util.GLPoseData
import com.evmelio.photo.surgery.uibody.util.GlUtil

class GLPoseSurfaceView : GLSurfaceView {
    enum class RenderEvent {
        ON_DRAW_FRAME_RESULT,
        MORPH_END,
        RECORD_PROGRESS
    }

    /**
     * Created during construction and set to null only by switchBodyFragment, which is why every
     * use is a safe call.
     */
    var mRenderer: GLPoseRenderer? = null
    private var mListener: GLBodyObject.Callback? = null
    /**
     * Null until setListener runs, and messages 111 and 112 are dropped while it is null.
     */
    private var mListenerHandler: Handler? = null
    /**
     * Set on the caller's thread before the overlay is queued, so a second applyWatermark returns
     * at once even if the first one has not yet run on the GL thread.
     */
    private var mIsLoadedWatermark = false
    val TAG = " [ GLPoseSurfaceView ] "

    constructor(context: Context?) : super(context) {
        setupRenderer(true, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setupRenderer(true, 0, 0)
    }

    constructor(context: Context?, translucent: Boolean, depth: Int, stencil: Int) : super(context) {
        setupRenderer(translucent, depth, stencil)
    }

    private fun setupRenderer(translucent: Boolean, depth: Int, stencil: Int) {
        // GLSurfaceView needs the client version before setRenderer, and keeping the EGL context
        // across pause lets GL resources survive onPause where the device allows it.
        setEGLContextClientVersion(2)
        mRenderer = GLPoseRenderer(context)
        setRenderer(mRenderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        preserveEGLContextOnPause = true
    }

    fun switchBodyFragment(toolboxRes: Int, reqBodyFragment: BodyListActivity.FragmentName) {
        // Release runs on the GL thread so that GL objects are freed while the context is current;
        // arg1 carries toolboxRes and obj carries the fragment, and both are sent only after the
        // release.
        queueEvent {
            mRenderer?.release()
            mRenderer = null
            mListenerHandler?.let {
                // 112: request to switch to another body fragment
                val msg = Message.obtain(it, 112, reqBodyFragment)
                msg.arg1 = toolboxRes
                it.sendMessage(msg)
            }
        }
    }

    fun isWatermarkLoaded() = mIsLoadedWatermark

    fun applyBitmapTexture(bmp: Bitmap, prefix: String) {
        queueEvent {
            // The texture is deleted in the same queued block, so saveFrames must finish using it
            // before it returns.
            val texture = GlUtil.createTexture(bmp)
            mRenderer?.saveFrames(texture, prefix)
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            // 111: frames have been saved
            mListenerHandler?.sendEmptyMessage(111)
        }
    }

    fun applyPauseState(pause: Boolean) {
        // When paused, rendering switches to on-demand, and the queued requestRender then draws
        // the one frame that applies the visibility change.
        renderMode = if (pause) RENDERMODE_WHEN_DIRTY else RENDERMODE_CONTINUOUSLY
        queueEvent {
            mRenderer?.setPoseVisible(pause)
            requestRender()
        }
    }

    fun applyGraphSize(morphTime: Int, waitTime: Int) {
        queueEvent {
            mRenderer?.scene?.setControllerDurations(morphTime, waitTime)
        }
    }

    fun setEdgeTrans(edgeTrans: Boolean) {
        queueEvent {
            mRenderer?.setSceneEnabled(edgeTrans)
            requestRender()
        }
    }

    fun setFilterIndex(idx: Int) {
        queueEvent {
            mRenderer?.setSceneIndex(idx)
            requestRender()
        }
    }

    fun setGLBackgroundColor(color: Int) {
        // Each channel is scaled to 0..1 for GL; for example, a red value of 255 gives 1.0 and 128
        // gives about 0.502, and alpha is ignored.
        val bgRed = Color.red(color) / 255.0f
        val bgGreen = Color.green(color) / 255.0f
        val bgBlue = Color.blue(color) / 255.0f
        queueEvent {
            mRenderer?.setBackgroundColor(bgRed, bgGreen, bgBlue)
            requestRender()
        }
    }

    fun setGraphType(graphType: Int) {
        queueEvent {
            // No redraw is requested here, so in on-demand mode the change shows only on the next
            // drawn frame.
            mRenderer?.scene?.scaleController(graphType)
        }
    }

    fun setTemplate(template: GLPoseData.BodyTemplate) {
        queueEvent {
            mRenderer?.scene?.updateTemplate(template)
            requestRender()
        }
    }

    fun setVerticesType(type: GLPoseData.ViewType) {
        queueEvent {
            mRenderer?.scene?.changeVType(type)
            requestRender()
        }
    }

    fun applyReset() {
        queueEvent {
            mRenderer?.pauseScene()
        }
    }

    fun applyOption(currentPos: Int) {
        queueEvent {
            mRenderer?.updateText(currentPos)
            requestRender()
        }
    }

    fun applyBitmap(bmp: Bitmap) {
        queueEvent {
            mRenderer?.setBackdropBitmap(bmp)
        }
    }

    fun applyPoseData(poseData: ArrayList<PointF3D>, faceData: ArrayList<PointF>, bmp: Bitmap, name: String, currentPos: Int) {
        queueEvent {
            mRenderer?.updatePose(poseData, faceData, bmp, name, currentPos)
            requestRender()
        }
    }

    fun applyModel(model: BodyEditViewModel) {
        // Size, brush size, blur index and background colour from the model are applied in one GL
        // event, so all of them appear together in the single redraw that follows.
        queueEvent {
            mRenderer?.scene?.setTargetSize(model.targetWidth, model.targetHeight)
            mRenderer?.scene?.scaleController(model.brushSize)
            mRenderer?.updateText(model.blurIndex)
            val bgRed = Color.red(model.backgroundColor) / 255.0f
            val bgGreen = Color.green(model.backgroundColor) / 255.0f
            val bgBlue = Color.blue(model.backgroundColor) / 255.0f
            mRenderer?.setBackgroundColor(bgRed, bgGreen, bgBlue)
            requestRender()
        }
    }

    fun applyWatermark(bmp: Bitmap, bmpWidthGL: Float) {
        if (mIsLoadedWatermark) return
        mIsLoadedWatermark = true
        queueEvent {
            mRenderer?.drawOverlay(bmp, bmpWidthGL)
        }
    }

    fun releaseRenderer() {
        queueEvent {
            mRenderer?.resumeScene()
        }
    }

    fun setListener(listener: GLBodyObject.Callback, handler: Handler) {
        // The listener and handler are also kept on the view, and they reach the renderer only if
        // one exists when this is called.
        mListener = listener
        mListenerHandler = handler
        mRenderer?.setListener(listener, handler)
    }

    fun setViewModel(model: BodyEditViewModel) {
        // Unlike the other setters, this calls the renderer directly on the caller's thread and is
        // not queued.
        mRenderer?.setModel(model)
    }
}
