/*
 * Draws up to two textured quads as watermarks over the current GL frame using one small shader
 * program. initialize links the program, and draw does nothing until that has run on a thread with
 * a current GL context. release deletes the program and both quads. setWatermark installs an image
 * quad, and setMessage installs a quad built from a rendered string; each quad is built against
 * the canvas size last given to resize. draw blends the image and then the text, each at a fixed
 * fraction of the requested opacity.
 */
package com.evmelio.photo.surgery.uibody.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.Matrix
import com.evmelio.photo.surgery.uibody.BodyEditViewModel

class GLWatermarkObject {
    val positionSize = 3
    val texCoordSize = 2
    private val vertexShaderSource = "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "   vTexCoord = aTexCoord;\n" +
            "   gl_Position = uMVPMatrix * vPosition;\n" +
            "}\n"

    /**
     * Output alpha is the texture alpha times the uniform alpha, except where red is 0.21 or
     * below: there alpha becomes red × 4.2, so red 0.1 gives 0.42 and darker pixels fade out.
     */
    private val fragmentShaderSource = "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture0;\n" +
            "uniform vec4 vAlphaColor;\n" +
            "void main() {\n" +
            "   vec4 texColor = texture2D(sTexture0, vTexCoord);\n" +
            "   float mod_alpha = texColor.a;\n" +
            "   if( texColor.r <= 0.21 ) mod_alpha = texColor.r*4.2;\n" +
            "   gl_FragColor = vec4(texColor.rgb, mod_alpha*vAlphaColor.a);\n" +
            "}\n"

    /**
     * A value of 0 means there is no program; draw returns at once before initialize and again
     * after release.
     */
    var programId = 0
    var positionHandle = 0
    var texCoordHandle = 0
    var extraHandle = 0
    var textureHandle = 0
    var mvpMatrixHandle = 0
    var alphaColorHandle = 0
    var primaryWatermark: TexturedQuad2? = null
    var messageWatermark: TexturedQuad2? = null
    var canvasWidth = 1
    var canvasHeight = 1
    private val transformMatrix = FloatArray(16)

    private fun initProgram() {
        val glUtil = GlUtil.instance
        // The first call compiles the vertex source and the second compiles the fragment source.
        // Deleting the shaders after linking is allowed, because GL keeps attached shaders alive
        // until the program is deleted.
        val vertexShader = glUtil.compileShader(35633, vertexShaderSource)
        val fragmentShader = glUtil.compileShader(35632, fragmentShaderSource)
        this.programId = GLES20.glCreateProgram()
        GLES20.glAttachShader(this.programId, vertexShader)
        GLES20.glAttachShader(this.programId, fragmentShader)
        GLES20.glLinkProgram(this.programId)
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        this.positionHandle = GLES20.glGetAttribLocation(this.programId, "vPosition")
        this.texCoordHandle = GLES20.glGetAttribLocation(this.programId, "aTexCoord")
        this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.programId, "uMVPMatrix")
        this.textureHandle = GLES20.glGetUniformLocation(this.programId, "sTexture0")
        this.alphaColorHandle = GLES20.glGetUniformLocation(this.programId, "vAlphaColor")
    }

    fun draw(f: Float = 1.0f, matrix: FloatArray = this.transformMatrix) {
        if (this.programId == 0) {
            return
        }
        GLES20.glUseProgram(this.programId)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Color blends by source alpha, while the alpha channel computes src + dst × (1 − src), so
        // the target's alpha never drops.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // The image quad is drawn first at 0.56 × f and the text quad second at 0.7 × f, so the
        // text lands on top.
        this.primaryWatermark?.let { m ->
            this.drawSprite(m, matrix, f * 0.56f)
        }
        this.messageWatermark?.let { m ->
            this.drawSprite(m, matrix, f * 0.7f)
        }
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun drawSprite(m: TexturedQuad2, fs: FloatArray, f: Float) {
        GLES20.glVertexAttribPointer(this.positionHandle, this.positionSize, GLES20.GL_FLOAT, false, this.positionSize * 4, m.vertexBuffer)
        GLES20.glEnableVertexAttribArray(this.positionHandle)
        GLES20.glVertexAttribPointer(this.texCoordHandle, this.texCoordSize, GLES20.GL_FLOAT, false, this.texCoordSize * 4, m.uvBuffer)
        GLES20.glEnableVertexAttribArray(this.texCoordHandle)
        GLES20.glUniform4fv(this.alphaColorHandle, 1, floatArrayOf(1.0f, 1.0f, 1.0f, f), 0)
        val matrix = FloatArray(16)
        // The result is fs × transform, so the quad's own transform is applied first and the outer
        // matrix second.
        Matrix.multiplyMM(matrix, 0, fs, 0, m.transform, 0)
        GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, matrix, 0)
        GLES20.glUniform1i(this.textureHandle, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m.textureId)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m.vertexCount)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDisableVertexAttribArray(this.positionHandle)
        GLES20.glDisableVertexAttribArray(this.texCoordHandle)
    }

    @Suppress("unused")
    private fun computeQuadVertices(bitmap: Bitmap): FloatArray {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        return floatArrayOf(0.0f, 0.0f, 0.0f, width, 0.0f, 0.0f, 0.0f, height, 0.0f, 0.0f, height, 0.0f, width, 0.0f, 0.0f, width, height, 0.0f)
    }

    private fun renderTextBitmap(size: Int, text: String): Bitmap {
        val textSize = if (size >= 9) size else 9
        val paint = Paint()
        paint.textSize = textSize.toFloat()
        paint.textAlign = Paint.Align.LEFT
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 2.0f
        paint.typeface = Typeface.create(Typeface.DEFAULT, 0)
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // The paint size has a floor of 9, but the bitmap is sized from size itself: 8 × size wide
        // and 1.5 × size tall, with the baseline at half the height. For 26 this gives 208 × 39
        // with the baseline at 19.5, and any text beyond that width is cut off.
        val bitmap = Bitmap.createBitmap((size * 8).toFloat().toInt(), (size * 1.5f).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        bitmap.eraseColor(0)
        // A 2-pixel dark stroke at alpha 170 is drawn first, then a white fill is drawn at the
        // same spot, which leaves a dark outline around white letters.
        paint.setARGB(170, 20, 20, 20)
        paint.style = Paint.Style.STROKE
        canvas.drawText(text, 0.0f, (size * 1.5f) / 2.0f, paint)
        paint.color = Color.argb(255, 255, 255, 255)
        paint.style = Paint.Style.FILL
        canvas.drawText(text, 0.0f, (size * 1.5f) / 2.0f, paint)
        return bitmap
    }

    /**
     * The current text quad is always dropped, and an empty msg leaves none. The bitmap is
     * recycled once the quad is built.
     */
    fun setMessage(msg: String, i: Int, f: PointF?) {
        this.messageWatermark?.release()
        this.messageWatermark = null
        if (msg.isNotEmpty()) {
            val bitmap = renderTextBitmap(26, msg)
            this.messageWatermark = TexturedQuad2(this.canvasWidth, this.canvasHeight, bitmap, 0.28f, i, f)
            bitmap.recycle()
        }
    }

    /**
     * Only the image quad is resized; the text quad keeps its build-time size until setMessage
     * runs again.
     */
    fun resize(l1: Int, m1: Int) {
        this.canvasWidth = l1
        this.canvasHeight = m1
        this.primaryWatermark?.resize(l1, m1)
    }

    /**
     * This takes ownership of bmp: it is recycled after the quad is built, so the caller must not
     * use it afterwards.
     */
    fun setWatermark(bmp: Bitmap, f: Float) {
        this.primaryWatermark?.release()
        this.primaryWatermark = TexturedQuad2(this.canvasWidth, this.canvasHeight, bmp, f, BodyEditViewModel.defaultWidth)
        bmp.recycle()
    }

    fun release() {
        this.primaryWatermark?.release()
        this.primaryWatermark = null
        this.messageWatermark?.release()
        this.messageWatermark = null
        // Resetting the id to 0 makes later draw calls return early and keeps a repeated release
        // from deleting the program again.
        if (this.programId > 0) {
            GLES20.glDeleteProgram(this.programId)
            this.programId = 0
        }
    }

    fun initialize() {
        this.initProgram()
    }

    init {
        // The translate-then-scale sequence gives x' = 2x − 1, which maps 0 to −1, 0.5 to 0 and 1
        // to 1, so unit coordinates land in clip space.
        Matrix.setIdentityM(this.transformMatrix, 0)
        Matrix.translateM(this.transformMatrix, 0, -1.0f, -1.0f, 0.0f)
        Matrix.scaleM(this.transformMatrix, 0, 2.0f, 2.0f, 1.0f)
        // The flip matrix is multiplied on the left, so it applies after that mapping. The product
        // goes through a temporary array because multiplyMM's result must not overlap its inputs.
        val flipY = GlUtil.instance.getFlipYMatrix()
        val flipped = FloatArray(16)
        Matrix.multiplyMM(flipped, 0, flipY, 0, this.transformMatrix, 0)
        System.arraycopy(flipped, 0, this.transformMatrix, 0, 16)
    }
}
