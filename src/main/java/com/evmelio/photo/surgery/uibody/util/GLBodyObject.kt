/*
 * Draws a two-pose body morph with OpenGL ES 2.0. Each GLPoseData supplies vertices, optional
 * texture coordinates, a texture, a per-vertex alpha VBO and its own matrix. One shader program
 * draws the two newest poses over each other and passes every colour channel through a 256×1
 * lookup texture. init must run on the GL thread before drawing; it builds the program, creates
 * the lookup texture on unit 1 and uploads the first table. Each frame, drawPoses takes a pair of
 * scales from BodyPlayInfo, blends the meshes, cross-fades them and then advances the controller.
 * The view type picks one of three fixed triangle lists that all poses share.
 */
package com.evmelio.photo.surgery.uibody.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix
import com.google.mlkit.vision.common.PointF3D
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.uibody.glview.GLPoseSurfaceView
import lut.LutFiller
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * Holds the GL program, the lookup texture, at most two poses and the BodyPlayInfo controller.
 * mirrored is passed into every GLPoseData built later, and showOverlay goes to the controller and
 * to isShowOverlayFlag.
 */
class GLBodyObject(
    val mContext: Context,
    var mCurrentVType: GLPoseData.ViewType = BodyEditViewModel.defaultViewType,
    var mCurrentTemplate: GLPoseData.BodyTemplate = BodyEditViewModel.defaultTemplate,
    private var mirrored: Boolean = false,
    private val showOverlay: Boolean =  false
){
    interface Callback {
        fun onReady()
        fun onSizeChanged(width: Int, height: Int)
        fun onPoseChanged(type: GLPoseSurfaceView.RenderEvent, poseIndex: Int)
    }

    var renderer: PoseSnapshot? = null
    var programId: Int = 0

    var positionHandle: Int = 0
    var texCoordHandle: Int = 0
    var vtxAlphaHandle: Int = 0
    var textureHandle: Int = 0
    var mvpHandle: Int = 0
    var alphaColorHandle: Int = 0
    var lutTextureId = 0
    var lutHandle = 0
    var lutIndex = 0

    val tag = " [ GLBodyObject ] "
    val positionSize   = 3
    val texCoordSize   = 2
    val bytesPerInt     =4

    var viewWidth = 1
    var viewHeight = 1

    /**
     * Passes the texture coordinate and the per-vertex alpha straight through. The only transform
     * is uMVPMatrix, which drawPose fills with the caller's matrix times the pose's own matrix.
     */
    private val vertexShaderSource = """
    uniform mat4 uMVPMatrix;
    attribute vec4 vPosition;
    attribute vec2 aTexCoord;
    attribute float a_vtxalpha;
    varying vec2 vTexCoord;
    varying float v_vtxalpha;
    void main() {
       vTexCoord = aTexCoord;
       v_vtxalpha = a_vtxalpha;
       gl_Position = uMVPMatrix * vPosition;
    }
""".trimIndent()

    /**
     * Each channel reads the lookup texture twice: the channel value picks a texel, that texel's
     * matching channel gives a second coordinate, and the alpha of the texel there is the output.
     * With nearest filtering over 256 texels, a red of 0.5 reads texel 128. The texture's own
     * alpha is ignored; output alpha is vAlphaColor.a times the per-vertex alpha.
     */
    private val fragmentShaderSource = """
        precision mediump float;
        varying vec2 vTexCoord;
        varying float v_vtxalpha;
        uniform sampler2D sTexture0;
        uniform sampler2D u_texLut;
        uniform vec4 vAlphaColor;
        void main() {
           float r, g, b;
           vec4 texColor = texture2D(sTexture0, vTexCoord);
           r = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.r, 0.5)).r, 0.5)).a;
           g = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.g, 0.5)).g, 0.5)).a;
           b = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.b, 0.5)).b, 0.5)).a;
           gl_FragColor = vec4(r, g, b, vAlphaColor.a*v_vtxalpha);
        }
    """.trimIndent()

    /**
     * Holds the corners of the unit square in triangle-strip order as 8 floats in 32 bytes.
     * drawQuad reads the same buffer as both position and texture coordinate, so each corner
     * samples the texture at its own (u, v).
     */
    private val quadBuffer: FloatBuffer = ByteBuffer.allocateDirect(2 * 4 * 4) // 4 вершини по 2 float
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(floatArrayOf(
            0f,0f,
            0f,1f,
            1f,0f,
            1f,1f
        ))
        .apply { position(0) }


    var poses = ArrayList<GLPoseData>()
    /**
     * Maps the unit square to clip space and then applies the GlUtil projection; it is built once
     * in init and is drawPoses' default matrix.
     */
    private val modelMatrix = FloatArray(16)
    private val texMatrix   = FloatArray(16)
    private val rotationMatrix = FloatArray(16)
    /**
     * Scratch array that computeModelMatrix overwrites and returns, so a caller holding it sees
     * every later call's result.
     */
    private val scaledMatrix = FloatArray(16)
    /**
     * Triangle indices for the current view type, shared by every pose drawn.
     */
    private var indexBuffer: IntBuffer

    val LUT_WIDTH: Int = 256
    val LUT_HEIGHT: Int =  1
    /**
     * 256 texels × 4 RGBA bytes, matching the storage allocated in createLutTexture.
     */
    var lutBuffer: ByteBuffer = ByteBuffer.allocateDirect(LUT_WIDTH * 4)
    var startTime: Long = System.nanoTime()
    var controller: BodyPlayInfo = BodyPlayInfo(showOverlay)

    init {
        // Map the unit square onto clip space
        Matrix.setIdentityM(modelMatrix, 0)
        // translateM then scaleM post-multiply, so a point is scaled before it is translated: (u,
        // v) becomes (2u − 1, 2v − 1), e.g. (0.5, 0) → (0, −1) and (1, 1) → (1, 1).
        Matrix.translateM(modelMatrix, 0, -1f, -1f, 0f)
        Matrix.scaleM(modelMatrix, 0, 2f, 2f, 1f)
        // The projection is applied last. The clone is needed because Android's multiplyMM leaves
        // the result undefined when the output overlaps an input.
        Matrix.multiplyMM(modelMatrix, 0, GlUtil.instance.projectionMatrix(), 0, modelMatrix.clone(), 0)
        // Built here because drawPose reads indexBuffer with no null check.
        indexBuffer = createIndexBuffer(mCurrentVType)
    }

    // Helper to create a direct IntBuffer from an IntArray
    private fun createIntBuffer(ints: IntArray): IntBuffer {
        // GL needs a direct buffer in native order; position(0) makes GL start reading at the
        // first index.
        return ByteBuffer.allocateDirect(ints.size * bytesPerInt).run {
            order(ByteOrder.nativeOrder())
            asIntBuffer().apply { put(ints); position(0) }
        }
    }

    // Creates a 256×1 RGBA8 texture for the LUT
    private fun createLutTexture(textureUnit: Int) {
        val handles = IntArray(1)

        // The unit is activated before generating; init passes GL_TEXTURE1, which is the same unit
        // drawPose and uploadLut bind.
        GLES20.glActiveTexture(textureUnit)
        GLES20.glGenTextures(1, handles, 0)

        val id = handles[0]
        // If no id comes back, lutTextureId stays 0, and both uploadLut and drawPose then skip the
        // lookup texture.
        if (id > 0) {
            lutTextureId = id
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)

            // Set filtering ONCE (we update only data later)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)

            // Clamp to edge
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            // RGBA rows aligned to 4 bytes
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)

            // Allocate storage ONCE with same dimensions
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                LUT_WIDTH,
                LUT_HEIGHT,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null   // allocate, don't fill
            )

            // Unbind to avoid accidental modification
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
    }

    // Compile shaders, link program and get handles
    private fun createProgram() {
        val glUtil = GlUtil.instance
        val v = glUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        val f = glUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
        // Deleting the shaders after linking only flags them; GL frees them together with the
        // program.
        programId = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, v)
            GLES20.glAttachShader(it, f)
            GLES20.glLinkProgram(it)
            GLES20.glDeleteShader(v)
            GLES20.glDeleteShader(f)

            // A location is −1 when the name is not an active variable; the draw calls use these
            // handles without checking.
            positionHandle = GLES20.glGetAttribLocation(it, "vPosition")
            texCoordHandle = GLES20.glGetAttribLocation(it, "aTexCoord")
            vtxAlphaHandle = GLES20.glGetAttribLocation(it, "a_vtxalpha")
            mvpHandle = GLES20.glGetUniformLocation(it, "uMVPMatrix")
            textureHandle = GLES20.glGetUniformLocation(it, "sTexture0")
            alphaColorHandle = GLES20.glGetUniformLocation(it, "vAlphaColor")
            lutHandle  = GLES20.glGetUniformLocation(it, "u_texLut")

            "============> createProgres mVtxAlphaHandle: ${vtxAlphaHandle}, mAlphaHandle : ${alphaColorHandle}, texCor : ${texCoordHandle}"

        }
    }

    // Build the index buffer for your mesh topology
    private fun createIndexBuffer(type: GLPoseData.ViewType): IntBuffer {
        // Any other view type falls back to the Type1 topology.
        return when (type) {
            GLPoseData.ViewType.Type1 -> createIntBuffer(INDICES_TYPE1)
            GLPoseData.ViewType.Type2 -> createIntBuffer(INDICES_TYPE2)
            GLPoseData.ViewType.Type3 -> createIntBuffer(INDICES_TYPE3)
            else -> createIntBuffer(INDICES_TYPE1)
        }
    }

    fun isShowOverlayFlag() : Boolean{
        return showOverlay;
    }

    /**
     * Returns modelMatrix × scale(viewWidth, viewHeight), so input coordinates are scaled by the
     * view size before the unit-square mapping. Before resize both sizes are 1 and the scale is
     * the identity.
     */
    fun computeModelMatrix() : FloatArray{
        Matrix.setIdentityM(scaledMatrix, 0)
        Matrix.scaleM(scaledMatrix, 0, viewWidth.toFloat(), viewHeight.toFloat(), 1f)
        Matrix.multiplyMM(scaledMatrix,0,modelMatrix,0,scaledMatrix.clone(),0)
        return scaledMatrix
    }

    /**
     * The order matters: uploadLut returns early unless createLutTexture has already set
     * lutTextureId. Index 0 uploads a cleared table.
     */
    fun init(lutIndex : Int = 0){
        createProgram()
        createLutTexture(GLES20.GL_TEXTURE1)
        uploadLut(lutIndex)
    }

    fun setControllerDurations(morphDuration: Int, pauseDuration: Int) {
        controller.setDurations(morphDuration, pauseDuration)
    }

    /**
     * Only sets the controller's curveType.
     */
    fun scaleController(cType : Int){
        controller.curveType = cType;
    }

    fun setControllerTimestamp(timestamp: Long) {
        controller.fixedTime = timestamp
    }

    /**
     * The new pose takes the current view size, view type, template and mirrored flag.
     */
    fun addPose(pose : ArrayList<PointF3D>, faceData: ArrayList<PointF>,
                bmp  : Bitmap, name: String){
        val poseData = GLPoseData(pose, faceData, bmp, name, viewWidth, viewHeight, mCurrentVType, mCurrentTemplate,mirrored);

        poses.add(  poseData )
        // Keeps at most two poses by releasing the oldest: [A, B] plus C becomes [A, B, C], then A
        // is released and the list is [B, C].
        if (poses.size >= 3) {
            val toRemove = poses[0]
            toRemove.release()
            poses.removeAt(0)
        }

        // The snapshot is taken only from the first pose ever added; later poses do not replace
        // it.
        if (renderer == null) {
            renderer = PoseSnapshot().apply{
                capture(poseData, mCurrentTemplate)
            }
        }

        // Every new pose starts the transition over.
        controller.restart()
    }

    /**
     * Releases each pose's resources; renderer is left untouched.
     */
    fun clearPoses() {
        for(pose in poses){
            pose.release()
        }
        poses.clear()
    }

    /**
     * Must run on the GL thread. It frees poses, the lookup texture and the program, then clears
     * the snapshot's pose data. ByteBuffer.clear only resets position and limit.
     */
    fun release(){
        clearPoses()
        lutBuffer.clear()
        val lutIds = intArrayOf(lutTextureId)
        GLES20.glDeleteTextures(1, lutIds, 0)
        if (programId > 0) {
            GLES20.glDeleteProgram(programId)
            programId = 0
        }
        renderer?.clearPoseData()
    }

    // Draws the first two poses, alpha-blended
    fun drawPoses(alpha: Float = 1f, matrix: FloatArray = modelMatrix): Boolean {
        // Sets its own program, blend mode and viewport on every call, because drawQuad turns
        // blending off.
        GLES20.glUseProgram(programId)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Colour is src·a + dst·(1 − a), and alpha is src.a + dst.a·(1 − a). With a = 0.25, 25% of
        // the new colour covers 75% of what was drawn before.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        var finished: Boolean = false

        // With fewer than two poses nothing is drawn, the controller does not advance, and the
        // result is false.
        if (poses.size >= 2) {

            val (pScale, tScale) = controller.computeScales()
            // With the upper-body anchor template, both poses are blended fully toward the
            // renderer snapshot rather than toward each other.
            if (mCurrentTemplate == GLPoseData.BodyTemplate.UPPER_BODY_ANCHOR) {
                poses[0].blendWithPose(1f, renderer)
                // poses[0] is drawn first at tScale·alpha, and poses[1] on top of it at
                // pScale·alpha.
                drawPose(poses[0], matrix, tScale * alpha, poses[0].vboIndex)
                poses[1].blendWithPose(1f, renderer)
                drawPose(poses[1], matrix, pScale * alpha, poses[1].vboIndex)
            } else {
                // The weights are complementary: with pScale 0.3, the first pose is blended 0.3
                // toward the second, and the second 0.7 toward the first.
                poses[0].blendWithTarget(pScale, poses[1])
                drawPose(poses[0], matrix, tScale * alpha, poses[0].vboIndex)
                poses[1].blendWithTarget(1 - pScale, poses[0])
                drawPose(poses[1], matrix, pScale * alpha, poses[1].vboIndex)
            }

            // Advanced once per drawn frame, after both draws; its result is what this method
            // returns.
            finished = controller.advanceState()

        } else {
            poses.size
        }
        return finished
    }

    // Draws one pose’s VBO
    private fun drawPose(
        pose: GLPoseData,
        matrix: FloatArray,
        alpha: Float,
        vboIndex: Int
    ) {
        // positions
        GLES20.glEnableVertexAttribArray(positionHandle)
        // Reads positions from client memory, 3 floats with a stride of 12 bytes. This pointer is
        // set before the alpha VBO is bound below.
        GLES20.glVertexAttribPointer(
            positionHandle,
            positionSize,
            GLES20.GL_FLOAT,
            false,
            positionSize * 4,
            pose.vertexBuffer
        )

        val coords = pose.texCoordBuffer
        // Texture coordinates are optional; without them the attribute array is not enabled.
        if (coords != null) {
            GLES20.glEnableVertexAttribArray(texCoordHandle)
            GLES20.glVertexAttribPointer(
                texCoordHandle,
                texCoordSize,
                GLES20.GL_FLOAT,
                false,
                texCoordSize * 4,
                coords
            )
        }

        // alpha
        GLES20.glUniform4fv(
            alphaColorHandle,
            1,
            floatArrayOf(1f, 1f, 1f, alpha),
            0
        )

        // matrices
        // pose model matrix
        val mvpMatrix = FloatArray(16)
        // The pose's own matrix applies first, then the shared matrix.
        Matrix.multiplyMM(mvpMatrix, 0, matrix, 0, pose.matrix, 0)
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0)

        // texture
        if (lutTextureId > 0) {
            // The sampler u_texLut reads unit 1, where createLutTexture placed the table.
            GLES20.glUniform1i(lutHandle, 1)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId)
        }
        // Unit 0 is activated last, so the unbind after drawing clears unit 0 only and the table
        // stays bound on unit 1.
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pose.textureId)

        // per-vertex alpha buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIndex)
        GLES20.glEnableVertexAttribArray(vtxAlphaHandle)
        // The pointer captures the VBO bound just above, so offset 0 is the start of that VBO,
        // read as one float per vertex.
        GLES20.glVertexAttribPointer(vtxAlphaHandle, 1, GLES20.GL_FLOAT, false, 0, 0)

        // draw
        indexBuffer.position(0)
        // The count is remaining() after the position reset above, i.e. the whole list.
        // GL_UNSIGNED_INT indices need the OES_element_index_uint extension under OpenGL ES 2.0.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            indexBuffer.remaining(),
            GLES20.GL_UNSIGNED_INT,
            indexBuffer
        )

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Unbinding the VBO means later client-buffer pointers are read from memory, not as
        // offsets into this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)

    }

    // Draws a textured quad; drawRect holds the offset in left/top and the size in right/bottom
    fun drawQuad(
        textureId: Int,
        drawRect: RectF,
        matrixProj : FloatArray,
        vboIndex: Int
    ) {
        // drawRect.left/top give the offset and right/bottom give the size. Only the per-vertex
        // alpha from vboIndex fades the quad.
        GLES20.glUseProgram(programId)

        // Vertex positions
        GLES20.glVertexAttribPointer(
            positionHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            quadBuffer
        )
        // Two floats per vertex; GL fills z with 0 and w with 1.
        GLES20.glEnableVertexAttribArray(positionHandle)

        // Texture coordinates
        GLES20.glVertexAttribPointer(
            texCoordHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            quadBuffer
        )

        GLES20.glEnableVertexAttribArray(texCoordHandle)

        // Color
        GLES20.glUniform4fv(
            alphaColorHandle,
            1,
            floatArrayOf(1f, 1f, 1f, 1f),
            0
        )

        // mv = matrixProj × translate(left, top) × scale(right, bottom). For a rect of (10, 20,
        // 100, 50), corner (1, 1) lands at (110, 70) before projection.
        val mv = FloatArray(16)
        Matrix.setIdentityM(mv,0)
        Matrix.translateM(mv,0,drawRect.left,drawRect.top,0f)
        Matrix.scaleM(mv,0,drawRect.right,drawRect.bottom,1f)
        Matrix.multiplyMM(mv,0,matrixProj,0,mv.clone(),0)

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mv, 0)

        // Enable blending for transparency
        GLES20.glEnable(GLES20.GL_BLEND)
        // Same blend equation as drawPoses.
        GLES20.glBlendFuncSeparate(
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_ONE,
            GLES20.GL_ONE_MINUS_SRC_ALPHA
        )

        // Texture
        GLES20.glUniform1i(lutHandle, 1)
        // Same units as drawPose: the table on unit 1 and the source texture on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId)

        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vboIndex)

        GLES20.glEnableVertexAttribArray(vtxAlphaHandle)

        // vboIndex must hold at least four floats, one per quad corner.
        GLES20.glVertexAttribPointer(
            vtxAlphaHandle,            // location
            1,                         // size
            GLES20.GL_FLOAT,           // type
            false,                     // normalized
            0,                         // stride (0 = tightly packed)
            0                          // offset in VBO
        )
        // A strip of four vertices forms triangles (0, 1, 2) and (2, 1, 3), which together cover
        // the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Cleanup
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        // Blending is left off afterwards; drawPoses turns it back on itself.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Reapplies the template to the stored poses only; renderer keeps the snapshot it took when it
     * was created.
     */
    fun updateTemplate(template: GLPoseData.BodyTemplate){
        this.mCurrentTemplate = template;
        for(pose in poses){
            pose.applyTemplate(template);
        }
    }

    /**
     * Returns early for the current type. Otherwise the shared indices and every pose switch
     * together, because the indices must match each pose's vertex layout.
     */
    fun changeVType(type: GLPoseData.ViewType = BodyEditViewModel.defaultViewType) {

        if (mCurrentVType == type)
            return;

        mCurrentVType = type;
        // Update index buffer
        indexBuffer.clear()
        indexBuffer = createIndexBuffer(type)

        for(pose in poses ){
            pose.changeViewType(type);
        }
    }

    /**
     * Only works with exactly two poses, and restarts the transition so it runs from the new
     * order.
     */
    fun swapPoses() {
        if (poses.size == 2) {
            val temp = poses[0]
            poses[0] = poses[1]
            poses[1] = temp
            controller.restart()
        }
    }

    /**
     * Returns the name of the most recently added pose (the last entry in the list), or null when
     * there are no poses.
     */
    fun getFirstPoseName() : String?{
        return if(poses.isNotEmpty()) poses.last().name else null
    }

    /**
     * The flag is stored for poses added later, and existing poses receive the same value through
     * setFadeEnabled.
     */
    fun setMirrored(value: Boolean) {
        mirrored = value
        for(pose in poses ){
            pose.setFadeEnabled(value)
        }
    }

    /**
     * Does nothing until the texture exists. lutIndex is stored only after that check.
     */
    fun uploadLut(index : Int) {

        if (lutTextureId == 0) {
            return
        }
        lutIndex = index

        // Index 0 clears the table; any other index is 1-based, so index 3 fills table 2.
        if(index == 0){
            LutFiller.instance.clear(lutBuffer)
        }
        else{
            LutFiller.instance.fill(lutBuffer,index - 1)
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId)
        // Only updates data in the storage that createLutTexture allocated, with the same 256×1
        // RGBA size. Unit 1 stays the active unit afterwards.
        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            0,
            0,
            LUT_WIDTH,
            LUT_HEIGHT,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            lutBuffer
        )
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }


    /**
     * Copies element by element: an input longer than 16 entries throws, and a shorter one leaves
     * the remaining entries unchanged.
     */
    fun setTexMatrix(texMatrix: FloatArray){
        for(i in 0 until texMatrix.size){
            this.texMatrix[i] = texMatrix[i];
        }
    }

    /**
     * Stores the size used by drawPoses' viewport, computeModelMatrix and new poses, then resizes
     * the existing poses. It makes no GL call itself.
     */
    fun resize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        for(pose in poses){
            pose.resize(width,height);
        }
    }


    companion object {

        /**
         * Type1 triangles, read three indices at a time; the highest index is 72, so a pose needs
         * at least 73 vertices and alpha values.
         */
        val INDICES_TYPE1 = intArrayOf(
            19, 17, 20, 16, 18, 20, 19, 17, 23, 15, 19, 23,
            15, 22, 23, 23, 17, 24, 17, 24, 25, 20, 17, 25,
            20, 16, 25, 25, 16, 26, 18, 14, 27, 16, 18, 27,
            16, 26, 27, 27, 14, 28, 11, 30, 31, 31, 12, 32,
            21, 32, 33, 21, 22, 33, 22, 15, 34, 22, 33, 34,
            8, 33, 34, 29, 30, 35, 29, 28, 35, 14, 28, 36,
            28, 35, 36, 7, 35, 36, 6, 8, 37, 34, 8, 37,
            34, 15, 37, 15, 37, 38, 10, 37, 38, 20, 13, 39,
            10, 38, 39, 15, 38, 39, 19, 15, 39, 19, 20, 39,
            13, 20, 40, 9, 40, 41, 20, 40, 41, 18, 20, 41,
            18, 14, 41, 36, 7, 42, 3, 7, 42, 3, 41, 42,
            14, 41, 42, 14, 36, 42, 30, 35, 43, 11, 30, 43,
            7, 35, 43, 12, 31, 44, 31, 11, 44, 8, 33, 45,
            32, 12, 45, 32, 33, 45, 8, 6, 46, 8, 45, 46,
            45, 12, 47, 45, 46, 47, 6, 46, 47, 47, 5, 48,
            47, 12, 48, 4, 48, 49, 0, 4, 49, 12, 48, 49,
            12, 44, 49, 11, 44, 50, 49, 44, 50, 0, 49, 50,
            0, 1, 50, 43, 11, 51, 7, 3, 51, 7, 43, 51,
            3, 51, 52, 51, 11, 52, 11, 50, 53, 52, 2, 53,
            52, 11, 53, 1, 50, 53, 47, 5, 54, 47, 6, 54,
            37, 6, 54, 37, 10, 54, 5, 54, 55, 48, 5, 55,
            48, 4, 55, 52, 2, 56, 52, 3, 56, 41, 3, 56,
            41, 9, 56, 2, 56, 57, 53, 2, 57, 53, 1, 57,
            1, 0, 58, 57, 1, 58, 56, 57, 58, 56, 9, 58,
            58, 0, 59, 54, 55, 60, 54, 10, 60, 0, 59, 60,
            4, 0, 60, 4, 55, 60, 60, 59, 61, 60, 10, 61,
            59, 61, 62, 58, 9, 62, 58, 59, 62, 9, 62, 63,
            40, 13, 63, 40, 9, 63, 61, 62, 63, 61, 10, 64,
            39, 10, 64, 39, 13, 64, 63, 13, 64, 63, 61, 64,
            21, 22, 65, 30, 29, 66, 31, 30, 66, 32, 31, 66,
            21, 32, 66, 21, 65, 66, 66, 29, 67, 28, 29, 67,
            27, 26, 68, 28, 27, 68, 28, 67, 68, 26, 68, 69,
            25, 24, 70, 26, 25, 70, 26, 69, 70, 24, 70, 71,
            71, 24, 72, 23, 24, 72, 22, 23, 72, 22, 65, 72
        )

        /**
         * Type2 triangles; the highest index is 62.
         */
        private val INDICES_TYPE2 = intArrayOf(
            1, 0, 4, 4, 5, 12, 18, 16, 20, 17,
            19, 20, 17, 16, 20, 16, 18, 21, 14, 18, 21,
            19, 17, 22, 15, 19, 22, 16, 17, 24, 16, 23,
            24, 8, 15, 25, 15, 25, 26, 15, 22, 26,
            17, 24, 27, 17, 22, 27, 27, 24, 28, 24,
            23, 29, 23, 29, 30, 16, 21, 31, 23, 16,
            31, 23, 30, 31, 21, 14, 32, 14, 7, 33,
            14, 32, 33, 8, 15, 35, 6, 8, 35, 15,
            35, 36, 19, 15, 36, 10, 35, 36, 20, 13,
            37, 10, 36, 37, 19, 36, 37, 19, 20, 37,
            18, 14, 38, 20, 18, 38, 20, 13, 38, 14,
            38, 39, 9, 38, 39, 7, 14, 40, 14, 39,
            40, 9, 39, 40, 3, 7, 40, 2, 3, 40,
            2, 9, 40, 33, 7, 41, 3, 7, 41, 3,
            11, 41, 34, 11, 41, 12, 34, 42, 34, 11,
            42, 4, 12, 42, 1, 4, 42, 1, 11, 42,
            25, 8, 43, 6, 8, 43, 6, 12, 43, 34,
            12, 43, 34, 25, 43, 6, 35, 44, 12, 5,
            44, 12, 6, 44, 10, 35, 44, 4, 5, 45,
            44, 5, 45, 2, 3, 46, 3, 11, 46, 46,
            2, 47, 11, 46, 47, 11, 1, 47, 2, 9,
            48, 2, 47, 48, 1, 47, 48, 1, 0, 48,
            48, 0, 49, 44, 45, 50, 44, 10, 50, 0,
            49, 50, 4, 0, 50, 4, 45, 50, 50, 49,
            51, 50, 10, 51, 49, 51, 52, 48, 9, 52,
            48, 49, 52, 13, 38, 53, 9, 38, 53, 9,
            52, 53, 51, 52, 53, 37, 13, 54, 53, 13,
            54, 53, 51, 54, 10, 51, 54, 10, 37, 54,
            25, 26, 55, 25, 34, 56, 25, 55, 56, 41,
            34, 56, 41, 33, 56, 32, 33, 57, 56, 33,
            57, 31, 30, 58, 32, 57, 58, 21, 32, 58,
            21, 31, 58, 30, 58, 59, 30, 29, 60, 30,
            59, 60, 24, 29, 60, 24, 28, 60, 60, 28,
            61, 28, 61, 62, 28, 27, 62, 26, 55, 62,
            22, 26, 62, 22, 27, 62
        )

        /**
         * Type3 triangles; the highest index is 70, and the list opens with the same two triangles
         * as Type2.
         */
        private val INDICES_TYPE3 = intArrayOf(
            1,0,4,
            4,5,12,
            16,18,20,17,16,20,17,19,20,18,16,21,
            14,18,21,16,21,22,16,22,23,
            19,15,24,19,17,25,19,24,25,17,25,26,16,23,27,
            17,26,28,16,17,28,16,27,28,28,27,29,28,29,30,
            29,30,32,8,15,33,15,24,34,15,33,34,30,32,35,
            28,30,35,28,26,35,35,32,36,32,36,37,
            29,32,37,29,31,37,27,23,39,29,27,39,31,29,39,31,38,39,
            21,14,40,22,21,40,14,40,41,
            8,15,43,6,8,43,15,43,44,19,15,44,10,43,44,20,13,45,10,44,45,19,44,45,19,20,45,
            18,14,46,20,18,46,20,13,46,14,46,47,9,46,47,7,14,48,14,47,48,9,47,48,3,7,48,2,3,48,2,9,48,
            3,7,49,3,11,49,42,11,49,14,41,49,14,7,49,11,42,50,42,12,50,4,12,50,1,4,50,1,11,50,
            33,8,51,6,8,51,6,12,51,42,12,51,42,33,51,6,43,52,12,5,52,12,6,52,10,43,52,4,5,53,52,5,53,2,3,
            54,3,11,54,54,2,55,11,54,55,11,1,55,2,9,56,2,55,56,1,55,56,1,0,56,56,0,57,52,53,58,52,10,58,0,57,58,4,0,58,4,53,58,58,57,59,58,10,59,57,59,60,
            56,9,60,56,57,60,13,46,61,9,46,61,9,60,61,59,60,61,45,13,62,61,13,62,61,59,62,10,59,62,10,45,62,
            33,34,63,33,42,64,33,63,64,49,42,64,49,41,64,40,41,65,64,41,65,40,65,66,22,40,66,23,22,66,23,39,66,39,66,67,39,38,67,
            37,36,68,38,67,68,31,38,68,31,37,68,68,36,69,35,36,69,63,34,70,35,69,70,26,35,70,26,25,70,24,25,70,24,34,70
        )
    }
}
