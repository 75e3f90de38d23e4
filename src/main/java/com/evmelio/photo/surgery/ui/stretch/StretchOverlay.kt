/*
 * An editing overlay for a stretch tool: it keeps a band from startPos to endPos along one axis of
 * a bitmap, lets the user drag either edge, draws masks, handles and a guide line, and renders the
 * image with that band resized by sliderValue. A drag starts with onTouchDown, which maps the
 * touch back through the inverse of canvasMatrix, picks a handle and snapshots both edges.
 * dragHandle then offsets the picked edge from that snapshot, and clearActiveHandle ends the drag.
 * drawStretch and createStretchedBitmap lay out three slices end to end from a centred offset: the
 * part before the band, the resized band, and the part after it. With ORIENTATION_VERTICAL the
 * positions are x coordinates and the cut lines are vertical; with ORIENTATION_HORIZONTAL they are
 * y coordinates.
 */
package com.evmelio.photo.surgery.ui.stretch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect

import com.velvitia.base.util.DensityUtil
import com.evmelio.photo.surgery.surface.BitmapPair

class StretchOverlay {

    companion object {
        val TAG: String = StretchOverlay::class.java.simpleName
        /**
         * Orientation values pick the axis that startPos and endPos measure; most methods treat
         * any other value like ORIENTATION_HORIZONTAL.
         */
        const val ORIENTATION_HORIZONTAL = 0
        const val ORIENTATION_VERTICAL = 1
        /**
         * Handle ids stored in activeHandle; HANDLE_NONE means no drag is in progress.
         */
        const val HANDLE_NONE = 0
        const val HANDLE_START = 1
        const val HANDLE_END = 2
    }

    var orientation = ORIENTATION_HORIZONTAL   // 縦/横の向き
    var maxWidth = 640                         // キャンバスの最大幅
    var maxHeight = 800                        // キャンバスの最大高さ

    /**
     * Band edges in source-bitmap pixels along the axis chosen by orientation; setEdges keeps
     * start <= end, and dragHandle keeps a gap of 20 pixels.
     */
    var startPos = 100                         // 基準範囲の開始位置
    var endPos = 200                           // 基準範囲の終了位置
    /**
     * Drag origin: dragHandle adds the whole movement since touch down to these values, so moves
     * are not added up step by step.
     */
    var savedStartPos = startPos               // ドラッグ開始時に保存した始点
    var savedEndPos = endPos                   // ドラッグ開始時に保存した終点

    var primaryPaint = Paint()                 // 線用 Paint（赤色）
    var accentPaint = Paint()                  // 強調線用 Paint（ターコイズ色）
    var maskPaint = Paint()                    // マスク用 Paint（白半透明）

    /**
     * 50 leaves the band at its original length; see getExtraLength for the 0 to 100 mapping.
     */
    var sliderValue = 50                       // 伸縮率スライダーの値
    var activeHandle = HANDLE_NONE             // タッチ中に操作しているハンドル番号

    /** 最大サイズが縦長かを返す */
    val isTallerThanWide: Boolean get() = maxHeight > maxWidth

    init {
        primaryPaint.isAntiAlias = true
        primaryPaint.strokeWidth = 2F
        primaryPaint.style = Paint.Style.STROKE
        primaryPaint.color = Color.parseColor("#ec282b")

        accentPaint.isAntiAlias = true
        accentPaint.strokeWidth = 4F
        accentPaint.style = Paint.Style.STROKE
        accentPaint.color = Color.parseColor("#1bd0d7")

        maskPaint.color = Color.WHITE
        maskPaint.alpha = 128
    }

    /** 現在のハンドル操作をクリアする */
    fun clearActiveHandle() {
        activeHandle = HANDLE_NONE
    }

    /** ソースビットマップのサイズに合わせてオーバーレイの向きと境界を設定する */
    fun setOrientationAndSize(newOrientation: Int, sourceWidth: Int, sourceHeight: Int) {
        orientation = newOrientation
        updateEdges(sourceWidth, sourceHeight)
    }

    /** キャンバスの最大サイズを設定し境界を更新する */
    fun setMaxSize(sourceWidth: Int, sourceHeight: Int) {
        // Output cap is 1.2 times the source, e.g. a 1000x800 source gives 1200x960, which
        // createStretchedBitmap clips to.
        maxWidth = (sourceWidth * 1.2f).toInt()
        maxHeight = (sourceHeight * 1.2f).toInt()
        updateEdges(sourceWidth, sourceHeight)
    }

    /** オーバーレイの向きに従い画像サイズからエッジ位置を更新する */
    private fun updateEdges(sourceWidth: Int, sourceHeight: Int) {
        when(orientation){
            ORIENTATION_VERTICAL -> {
                // Vertical band covers 35% to 65% of the width, e.g. width 1000 gives 350..650;
                // any other orientation value leaves the edges unchanged.
                startPos = (sourceWidth * 0.35f).toInt()
                endPos = (sourceWidth * 0.65f).toInt()
            }
            ORIENTATION_HORIZONTAL -> {
                // Horizontal band covers 50% to 80% of the height, e.g. height 800 gives 400..640.
                startPos = (sourceHeight * 0.50f).toInt()
                endPos = (sourceHeight * 0.80f).toInt()
            }
        }
    }

    /** エッジ位置を直接指定して設定する */
    fun setEdges(newStart: Int, newEnd: Int) {
        // A negative argument leaves that edge as it is, so setEdges(-1, 300) moves only the end.
        if (newStart >= 0) startPos = newStart
        if (newEnd >= 0) endPos = newEnd
        // The swap keeps startPos <= endPos, but the 20 pixel gap used while dragging is not
        // applied here.
        if (startPos > endPos) {
            val tempStart = startPos
            startPos = endPos
            endPos = tempStart
        }
    }

    /** 最大サイズの縦横を入れ替えて境界を再計算する */
    fun swapMaxSize(sourceWidth: Int, sourceHeight: Int) {
        // Width and height caps trade places, and the edges are recomputed from the given source
        // size with the current orientation.
        val tempWidth = maxWidth
        maxWidth = maxHeight
        maxHeight = tempWidth
        updateEdges(sourceWidth, sourceHeight)
    }

    /** タッチ座標にあるハンドルを検出して操作対象にする */
    fun onTouchDown(context: Context?, canvasMatrix: Matrix, touchX: Float, touchY: Float, canvasWidth: Int, canvasHeight: Int): Boolean {
        // canvasMatrix maps bitmap space to the view, so its inverse brings the touch into the
        // same space as startPos and endPos.
        val inverseMatrix = Matrix()
        canvasMatrix.invert(inverseMatrix)

        val points = floatArrayOf(touchX, touchY)
        inverseMatrix.mapPoints(points)

        val tchX = points[0]
        val tchY = points[1]

        // The 25dp tolerance is compared in bitmap coordinates, so its size on screen follows the
        // canvas scale.
        val hitArea = DensityUtil.dpToPx(context, 25)
        activeHandle = when(orientation) {
            ORIENTATION_VERTICAL -> {
                // Each window is half-open, from pos - hitArea up to but not including pos +
                // hitArea.
                val onStart = tchX >= startPos - hitArea && tchX < startPos + hitArea
                val onEnd = tchX >= endPos - hitArea && tchX < endPos + hitArea
                when {
                    // When the edges are closer than twice hitArea, both windows can match and the
                    // start handle is picked.
                    onStart -> HANDLE_START
                    onEnd -> HANDLE_END
                    else -> HANDLE_NONE
                }
            }
            ORIENTATION_HORIZONTAL -> {
                val onStart = tchY >= startPos - hitArea && tchY < startPos + hitArea
                val onEnd = tchY >= endPos - hitArea && tchY < endPos + hitArea
                when {
                    onStart -> HANDLE_START
                    onEnd -> HANDLE_END
                    else -> HANDLE_NONE
                }
            }
            else -> activeHandle
        }

        // Both edges are saved, even though only the picked one moves, so dragHandle measures from
        // the state at touch down.
        if (activeHandle != HANDLE_NONE) {
            savedStartPos = startPos
            savedEndPos = endPos
        }

        return activeHandle != HANDLE_NONE
    }

    /** ドラッグ量に応じてアクティブハンドルの位置を移動する */
    fun dragHandle(
        canvasMatrix: Matrix,
        touchX: Float,
        touchY: Float,
        canvasWidth: Int,
        canvasHeight: Int
    ) {
        val inverseMatrix = Matrix()
        canvasMatrix.invert(inverseMatrix)

        // Mapping the origin together with the touch vector and subtracting removes the
        // translation, so touchX and touchY act as a displacement in view units turned into bitmap
        // units.
        val points = floatArrayOf(0f, 0f, touchX, touchY)
        inverseMatrix.mapPoints(points)

        val delta = if(orientation != ORIENTATION_VERTICAL){
            points[3] - points[1]
        }else{
            points[2] - points[0]
        }
        // The far limit is the canvas size along the active axis and is only used for the end
        // handle.
        val maxEdge = if(orientation != ORIENTATION_VERTICAL){
            canvasHeight
        }else{
            canvasWidth
        }

        when (activeHandle) {
            HANDLE_START -> {
                startPos = (savedStartPos + delta).toInt()
                // Keeps the start at least 20 before the end, e.g. end 200 and a drag to 190 gives
                // 180; the zero clamp runs after this and wins if the end is below 20.
                if (startPos + 20 >= endPos) {
                    startPos = endPos - 20
                }
                if (startPos < 0) startPos = 0
            }
            HANDLE_END -> {
                endPos = (savedEndPos + delta).toInt()
                // Keeps the end at least 20 past the start, then caps it at maxEdge - 1, e.g.
                // canvas height 800 and a drag to 900 gives 799; the cap runs last.
                if (endPos <= startPos + 20) {
                    endPos = startPos + 20
                }
                if (endPos >= maxEdge) {
                    endPos = maxEdge - 1
                }
            }
        }
    }

    /** 現在の向きに基づくハンドルビットマップを描画する */
    fun drawHandles(
        canvas: Canvas,
        canvasWidth: Int,
        canvasHeight: Int,
        handle1: Bitmap?,
        handle2: Bitmap?,
        canvasMatrix: Matrix) {
        // Both bitmaps must be present and not recycled, even though only one of them is drawn.
        if(handle1 == null || handle1.isRecycled){
            return
        }
        if(handle2 == null || handle2.isRecycled){
            return
        }

        // handle2 is used for vertical bands and handle1 for the others.
        var h1: Bitmap = handle2
        val x1: Float
        val y1: Float
        val x2: Float
        val y2: Float

        when(orientation){
            ORIENTATION_VERTICAL -> {
                // Vertical handles sit on the bottom edge at each cut; horizontal ones sit on the
                // right edge, with canvasWidth and canvasHeight taken in bitmap space.
                x1 = startPos.toFloat()
                y1 = canvasHeight.toFloat()
                x2 = endPos.toFloat()
                y2 = canvasHeight.toFloat()
            }
            else -> {
                x1 = canvasWidth.toFloat()
                y1 = startPos.toFloat()
                x2 = canvasWidth.toFloat()
                y2 = endPos.toFloat()
                h1 = handle1
            }
        }

        val array = floatArrayOf(x1, y1, x2, y2)

        // Positions are mapped to view space, and each bitmap is then centred on its point.
        canvasMatrix.mapPoints(array)

        // 同じハンドル画像を始点と終点の両方に描画する
        canvas.drawBitmap(h1, array[0] - (h1.width / 2), array[1] - (h1.height / 2), null)
        canvas.drawBitmap(h1, array[2] - (h1.width / 2), array[3] - (h1.height / 2), null)
    }

    /** 始点・終点外のマスクを描画する */
    fun drawMasks(canvas: Canvas, canvasWidth: Int, canvasHeight: Int) {
        // The rectangles are not mapped through any matrix; they use the canvas's current
        // coordinates directly.
        val start = getStartRegion(canvasWidth, canvasHeight)
        val end = getEndRegion(canvasWidth, canvasHeight)
        if (start != null) {
            canvas.drawRect(start, maskPaint)
        }
        if (end != null) {
            canvas.drawRect(end, maskPaint)
        }
    }

    /** 操作中のハンドルにガイド線を描画する */
    fun drawGuideLine(canvas: Canvas, canvasMatrix: Matrix, canvasWidth: Int, canvasHeight: Int) {
        if (activeHandle == HANDLE_NONE) return

        val pos = when (activeHandle) {
            HANDLE_START -> startPos
            HANDLE_END -> endPos
            else -> startPos
        }
        // pos is put in both slots so one mapPoints call gives the view x in dp[0] for vertical
        // lines and the view y in dp[1] for horizontal ones.
        val dp = floatArrayOf(pos.toFloat(), pos.toFloat())
        canvasMatrix.mapPoints(dp)

        val path = Path()
        when (orientation) {
            ORIENTATION_VERTICAL -> {
                // The line spans the whole canvas across the band axis.
                path.moveTo(dp[0], 0F)
                path.lineTo(dp[0], canvasHeight.toFloat())
            }
            else -> {
                path.moveTo(0F, dp[1])
                path.lineTo(canvasWidth.toFloat(), dp[1])
            }
        }
        canvas.drawPath(path, accentPaint)
    }

    /** 伸縮を適用した画像をキャンバスに描画する */
    fun drawStretch(canvas: Canvas, bmpBase: Bitmap) {
        val srcW = bmpBase.width
        val srcH = bmpBase.height

        // srcCx is the length before the band and srcCy the length after it, e.g. height 800 with
        // band 400..640 gives 400 and 160.
        val srcCx = startPos
        val srcCy = if(orientation == ORIENTATION_VERTICAL){
            srcW - endPos
        }else{
            srcH - endPos
        }
        val extraLen = getExtraLength(srcW, srcH)
        // Total output length, e.g. 400 + 300 + 160 = 860 at slider 100, which centerOffset turns
        // into (800 - 860) / 2 = -30, so both ends overflow equally.
        val lineLen = srcCx + extraLen + srcCy

        var baseY = centerOffset(srcW, srcH, lineLen.toFloat())

        baseY = drawSliceAndAdvance(canvas, bmpBase, baseY)
        // Here the band comes from bmpBase itself and is scaled to extraLen.
        baseY = drawSliceAt(canvas, bmpBase, baseY, extraLen)
        drawBitmapSlice(canvas, bmpBase, baseY)
    }

    /** 伸縮画像を含む Bitmap を生成して返す */
    fun createStretchedBitmap(bmpBase: Bitmap, bitmapPair: BitmapPair): Bitmap {
        var srcW = bmpBase.width
        var srcH = bmpBase.height

        val srcCx = startPos
        var srcCy = if(orientation == ORIENTATION_VERTICAL){
            srcW - endPos
        }else{
            srcH - endPos
        }
        val extraLen = getExtraLength(srcW, srcH)
        val lineLen = srcCx + extraLen + srcCy

        // Only the band axis changes length; the other axis keeps the source size, and both are
        // then capped by maxWidth and maxHeight.
        var targetW = srcW
        var targetH = srcH
        when (orientation) {
            ORIENTATION_VERTICAL -> targetW = lineLen
            ORIENTATION_HORIZONTAL -> targetH = lineLen
            else -> targetH = lineLen
        }

        if (targetW > maxWidth) targetW = maxWidth
        if (targetH > maxHeight) targetH = maxHeight

        val stretchedBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(stretchedBitmap)

        // Offset is 0 when lineLen fits; when it is capped it turns negative, e.g. lineLen 1000
        // with maxHeight 960 gives -20 and trims 20 from each end.
        var baseY = centerOffset(targetW, targetH, lineLen.toFloat())

        baseY = drawSliceAndAdvance(canvas, bmpBase, baseY)
        // The middle slice is bitmapPair.outputBitmap drawn at its own size, and the position then
        // moves on by extraLen.
        baseY = drawOverlayAt(canvas, bitmapPair.outputBitmap, baseY ,extraLen)
        drawBitmapSlice(canvas, bmpBase, baseY)

        return stretchedBitmap
    }

    /** 伸縮後の基準範囲の Rect を返す */
    fun getStretchedRect(width: Int, height: Int): Rect {
        val baseRect = getBaseRegion(width, height)
        val extraLength = getExtraLength(width, height)

        // The result sits at the origin, spans the band's full cross-axis size and is extraLength
        // long, e.g. width 1000, band 400..640, slider 50 gives Rect(0, 0, 1000, 240).
        val extraRect = Rect(0, 0, baseRect.width(), baseRect.height())
        when (orientation) {
            ORIENTATION_VERTICAL -> extraRect.right = extraLength
            ORIENTATION_HORIZONTAL -> extraRect.bottom = extraLength
            else -> extraRect.bottom = extraLength
        }

        return extraRect
    }

    /** 伸縮率を適用した基準範囲の長さを返す */
    private fun getExtraLength(width: Int, height: Int): Int {
        // Maps slider 0..100 to a factor of -0.25..+0.25, e.g. 100 gives 0.25 and band 240 becomes
        // 300; toInt truncates toward zero.
        val sp: Float = (sliderValue - 50) * 2F * 0.01F * .25F
        val baseLen = (endPos - startPos).toFloat()
        return (baseLen + sp * baseLen).toInt()
    }

    /** 基準伸縮範囲の Rect を返す */
    fun getBaseRegion(width: Int, height: Int): Rect {
        // The band region always spans the whole bitmap across the band axis.
        return when (orientation) {
            ORIENTATION_VERTICAL -> {
                Rect(startPos, 0, endPos, height)
            }
            ORIENTATION_HORIZONTAL -> {
                Rect(0, startPos, width, endPos)
            }
            else -> Rect(0, startPos, width, endPos)
        }
    }

    /** 中央寄せのためのオフセット値を返す */
    private fun centerOffset(imgW: Int, imgH: Int, lineLen: Float): Int {
        var offset = 0f

        when (orientation) {
            ORIENTATION_VERTICAL -> {
                offset = (imgW - lineLen) / 2
            }
            ORIENTATION_HORIZONTAL -> {
                offset = (imgH - lineLen) / 2
            }
            else -> {
                offset = (imgH - lineLen) / 2
            }
        }

        // toInt truncates toward zero, so -30.5 becomes -30.
        return offset.toInt()
    }

    /** 始点外側の領域 Rect を返す (nullable) */
    private fun getStartRegion(width: Int, height: Int): Rect? {
        // No region when the band starts at 0, so neither a mask nor a leading slice is drawn.
        return if (startPos <= 0) {
            null
        } else {
            when (orientation) {
                ORIENTATION_VERTICAL -> Rect(0, 0, startPos, height)
                ORIENTATION_HORIZONTAL -> Rect(0, 0, width, startPos)
                else -> Rect(0, 0, width, startPos)
            }
        }
    }

    /** 終点外側の領域 Rect を返す (nullable) */
    private fun getEndRegion(width: Int, height: Int): Rect? {
        return when (orientation) {
            ORIENTATION_VERTICAL -> {
                // No region when the band reaches the far edge.
                if (endPos < width) {
                    Rect(endPos, 0, width, height)
                } else null
            }
            ORIENTATION_HORIZONTAL -> {
                if (endPos < height) {
                    Rect(0, endPos, width, height)
                } else null
            }
            else ->
                if (endPos < height) {
                    Rect(0, endPos, width, height)
                } else null
        }
    }

    /** 終点外側の領域を Bitmap から抜き出して描画する */
    private fun drawBitmapSlice(canvas: Canvas, bmpBase: Bitmap, cop: Int) {
        // The trailing part is copied at its own size, with its leading edge placed at cop.
        val sourceRect = getEndRegion(bmpBase.width, bmpBase.height) ?: return
        val destTextRect = Rect()

        when (orientation) {
            ORIENTATION_VERTICAL -> {
                destTextRect.set(cop, 0, cop + sourceRect.width(), bmpBase.height)
            }
            ORIENTATION_HORIZONTAL -> {
                destTextRect.set(0, cop, sourceRect.width(), cop + sourceRect.height())
            }
            else -> {
                destTextRect.set(0, cop, sourceRect.width(), cop + sourceRect.height())
            }
        }

        canvas.drawBitmap(bmpBase, Rect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom), destTextRect, null)
    }

    /** 始点外側の領域を描画して cop を進める */
    private fun drawSliceAndAdvance(canvas: Canvas, bmpBase: Bitmap, cop: Int): Int {
        var cop = cop

        // With no leading region, cop comes back unchanged and the band starts right at the
        // offset.
        val sourceRect = getStartRegion(bmpBase.width, bmpBase.height) ?: return cop
        val destTextRect = Rect()

        when (orientation) {
            ORIENTATION_VERTICAL -> {
                destTextRect.set(cop, 0, cop + sourceRect.width(), bmpBase.height)
                // cop moves past the copied slice so the band follows it with no gap.
                cop += destTextRect.width()
            }

            ORIENTATION_HORIZONTAL -> {
                destTextRect.set(0, cop, sourceRect.width(), cop + sourceRect.height())
                cop += destTextRect.height()
            }

            else -> {
                destTextRect.set(0, cop, sourceRect.width(), cop + sourceRect.height())
                cop += destTextRect.height()
            }
        }

        canvas.drawBitmap(bmpBase, Rect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom), destTextRect, null)

        return cop
    }

    /** 基準範囲を指定の長さに伸縮して描画し cop を進める */
    private fun drawSliceAt(canvas: Canvas, bmpBase: Bitmap, cop: Int, amount: Int): Int {
        var cop = cop

        val sourceRect = getBaseRegion(bmpBase.width, bmpBase.height)
        val destRect = Rect()

        when (orientation) {
            ORIENTATION_VERTICAL -> {
                // The destination length is amount while the source length is endPos - startPos,
                // so the band is scaled only along the axis.
                destRect.set(cop, 0, cop + amount, bmpBase.height)
                cop += destRect.width()
            }

            ORIENTATION_HORIZONTAL -> {
                destRect.set(0, cop, bmpBase.width, cop + amount)
                cop += destRect.height()
            }

            else -> {
                destRect.set(0, cop, bmpBase.width, cop + amount)
                cop += destRect.height()
            }
        }

        canvas.drawBitmap(bmpBase, Rect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom), destRect, null)

        return cop
    }

    /** 加工済み画像を cop の位置に描画して伸縮後の長さだけ進める */
    private fun drawOverlayAt(canvas: Canvas, overlayBitmap: Bitmap, cop: Int, extraLen: Int): Int {
        var dx = 0
        var dy = 0
        when (orientation) {
            ORIENTATION_VERTICAL -> {
                dx = cop
            }
            ORIENTATION_HORIZONTAL -> {
                dy = cop
            }
            else -> { dy = cop }
        }

        // The overlay keeps its natural size, and only the coordinate on the band axis is set from
        // cop.
        canvas.drawBitmap(overlayBitmap, dx.toFloat(), dy.toFloat(), null)

        // The position moves by extraLen and not by the overlay's size, so the trailing slice
        // starts where the resized band ends.
        return cop + extraLen
    }

}
