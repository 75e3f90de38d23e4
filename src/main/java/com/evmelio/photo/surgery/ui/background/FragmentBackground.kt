package com.evmelio.photo.surgery.ui.background

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evmelio.photo.surgery.GalleryActivity
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.adapter.LegacyItemAdapter
import com.evmelio.photo.surgery.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.asynctasks.BackgroundTask
import com.evmelio.photo.surgery.asynctasks.BorderProcessTask
import com.evmelio.photo.surgery.asynctasks.ResultCallback
import com.evmelio.photo.surgery.cutpa.CutBackgrounds
import com.evmelio.photo.surgery.cutpa.CutSnapshot
import com.evmelio.photo.surgery.cutpa.StrokePath
import com.evmelio.photo.surgery.surface.BackgroundCacheHelper
import com.evmelio.photo.surgery.surface.SurfaceListener
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The background tool, in the all-in-one editor's three steps: cut the figure out (lasso, smart strokes or brush,
 * adding or erasing, with undo and redo), give it a border (style and strength; it can be saved as a PNG), and put
 * a background behind it (an effect on the photo, or on a picture picked from the gallery). OK puts the result
 * into ProcessN's photo; back goes one step back.
 */
class FragmentBackground : BaseFragment(), SurfaceListener {

    private val backgroundView get() = surfaceView as SurfaceViewBackground
    private val drawer get() = backgroundView.drawer

    /** The shown step's toolbox. */
    private var toolbox = R.id.bg_toolbox

    private val borderSteps = intArrayOf(R.id.bgborder_step1, R.id.bgborder_step2, R.id.bgborder_step3, R.id.bgborder_step4, R.id.bgborder_step5)
    private val processSteps = intArrayOf(R.id.bgprocess_step1, R.id.bgprocess_step2, R.id.bgprocess_step3, R.id.bgprocess_step4, R.id.bgprocess_step5)

    /** The background effect chosen (a CutBackgrounds id; 0 leaves the background as it is). */
    val backgroundEffect: Int get() = drawer.viewMode

    private val pickBackground = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) return@registerForActivityResult
        setLoading(true)
        val context = requireContext().applicationContext
        val size = AppConfig.getMaxPreviewWidth(context)
        lifecycleScope.launch(Dispatchers.IO) {
            val image = ImageData()
            runCatching { Glide.with(context).asBitmap().load(uri).submit(size, size).get() }.getOrNull()?.let {
                image.bitmap = it.copy(Bitmap.Config.ARGB_8888, true)
                image.isLoaded = true
            }
            withContext(Dispatchers.Main) { LoadExternalImageCallback(this@FragmentBackground).onImageLoaded(image) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflateLayout(inflater, container, R.layout.fragment_background, R.id.bg_surface, R.id.bg_toolbox)
        val buttons = intArrayOf(R.id.bg_cancel, R.id.bg_smart, R.id.bg_lasso, R.id.bg_brush, R.id.bg_next,
            R.id.bgup_add, R.id.bgup_sub, R.id.bgup_undo, R.id.bgup_redo, R.id.bgborder_back, R.id.bgborder_normal,
            R.id.bgborder_sb, R.id.bgborder_outline, R.id.bgborder_save, R.id.bgborder_next, R.id.bgprocess_back,
            R.id.bgprocess_open, R.id.bgprocess_ok) + borderSteps + processSteps
        for (id in buttons) root.findViewById<View>(id).setOnClickListener { onClick(it) }

        val list = root.findViewById<RecyclerView>(R.id.bgprocess_list)
        val adapter = LegacyItemAdapter(requireContext(), R.layout.list_item_background_filter,
            R.id.background_listfilter_iv, R.id.background_listfilter_tv, ArrayList(), 0)
        CutBackgrounds.addBackgroundItems(requireContext(), adapter)
        list.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        list.addOnItemTouchListener(RecyclerItemTouchListener(requireContext(), list,
            object : RecyclerItemTouchListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    if (model.processing) return
                    drawer.viewMode = adapter.getItem(position).itemId
                    adapter.setSelectedPosition(position)
                    runBgProcessTask()
                }

                override fun onItemLongClick(view: View, position: Int) {
                }
            }))
        return root
    }

    override fun onFirstShow() {
        // the photo at the mask's size, for the smart and edge-snapping cuts
        BackgroundCacheHelper.cacheBackground(drawer.baseBitmap, model.getBackgroundCachePath(requireContext()))
        setBusy(false)
        refreshOverlay()
    }

    private fun onClick(v: View) {
        if (model.processing) return
        when (v.id) {
            R.id.bg_cancel, R.id.bgborder_back, R.id.bgprocess_back -> onBindViews()
            R.id.bg_smart -> setBgTool(1)
            R.id.bg_lasso -> setBgTool(2)
            R.id.bg_brush -> setBgTool(4)
            R.id.bgup_add -> drawer.setPathType(StrokePath.KIND_FREE)
            R.id.bgup_sub -> drawer.setPathType(StrokePath.KIND_LINE)
            R.id.bgup_undo -> drawer.undo()
            R.id.bgup_redo -> drawer.redo()
            R.id.bg_next -> toBorder()
            R.id.bgborder_normal -> runBorder(0, drawer.toolMode)
            R.id.bgborder_sb -> runBorder(1, drawer.toolMode)
            R.id.bgborder_outline -> runBorder(2, drawer.toolMode)
            R.id.bgborder_save -> cropBorder()?.let { FileUtil.savePngImage(requireContext(), it.first) }
            R.id.bgborder_next -> toBackground()
            R.id.bgprocess_open -> pickBackground.launch(Intent(requireContext(), GalleryActivity::class.java)
                .putExtra(GalleryActivity.EXTRA_LOAD_TYPE, 2))
            R.id.bgprocess_ok -> {
                backgroundView.commit()
                process.setBitmap(drawer.bitmap)
                requestChangeToolBox(toolbox, ProcessN.FragmentReplaceRequest.Home)
            }
            in borderSteps -> runBorder(drawer.maskStyle, borderSteps.indexOf(v.id) + 1)
            in processSteps -> {
                drawer.toolMode = processSteps.indexOf(v.id) + 1
                runBgProcessTask()
            }
        }
        refreshOverlay()
        refreshSurfaceView()
    }

    /** The back key: one step back; from the cut, home. */
    override fun onBindViews() {
        if (model.processing) return
        val maskPath = model.getMaskPath(requireContext())
        when {
            toolbox == R.id.bgborder_toolbox && drawer.restoreMaskFromCache(maskPath) -> showToolbox(R.id.bg_toolbox)
            toolbox == R.id.bgprocess_toolbox && drawer.loadLassoMask(maskPath) -> {
                showToolbox(R.id.bgborder_toolbox)
                runBorder(drawer.maskStyle, 3)
            }
            else -> requestChangeToolBox(toolbox, ProcessN.FragmentReplaceRequest.Home)
        }
        refreshSurfaceView()
    }

    /** 1 smart strokes, 2 lasso, 4 brush; the lasso and smart cuts snap to edges (cutAuto), the brush does not. */
    private fun setBgTool(type: Int) {
        drawer.setBrushMode(type)
        drawer.setPathClosed(type != 4)
    }

    private fun showToolbox(id: Int) {
        showUp(toolbox, false)
        showUp(id, true)
        toolbox = id
    }

    fun setLoading(loading: Boolean) = setBusy(loading)

    /** Undo and redo can be tapped as the cut's history allows. */
    fun refreshOverlay() {
        rootView?.findViewById<View>(R.id.bgup_undo)?.isEnabled = drawer.canUndo()
        rootView?.findViewById<View>(R.id.bgup_redo)?.isEnabled = drawer.canRedo()
    }

    fun applyCutResult(cut: CutSnapshot) = drawer.pushHistory(cut)

    /** A lasso or brush stroke: it is merged into the mask, which keeps the changed part for undo. */
    override fun onSelect(snap: CutSnapshot) {
        setLoading(true)
        val label = model.getBackgroundPath(requireContext(), snap.shapeType)!!
        val mask = drawer.getMask(1)
        val stroke = drawer.getMask(2)
        lifecycleScope.launch(Dispatchers.Default) { cutAutoCoroutine(this@FragmentBackground, mask, snap, stroke, label) }
    }

    /** The smart strokes changed: the mask is made again from all of them. */
    override fun onCancel() {
        setLoading(true)
        val strokes = drawer.getMask(2)
        lifecycleScope.launch(Dispatchers.Default) { smartCutCoroutine(this@FragmentBackground, strokes) }
    }

    override fun onEnabledChanged(enabled: Boolean) {
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    override fun onStateChanged(enabled: Boolean, visible: Boolean) {
    }

    override fun onLevelChanged(level: Int) {
    }

    override fun onFling(velocityX: Float, velocityY: Float) {
    }

    /** Next: the mask, scaled to the photo, gives the cut-out; it must not be too small. */
    private fun toBorder() {
        if (!drawer.processToBorder(model.getMaskPath(requireContext()))) {
            process.showMessage(R.string.bg_small_area)
            return
        }
        showToolbox(R.id.bgborder_toolbox)
        runBorder(drawer.maskStyle, 3)
    }

    /** The cut-out of the photo with a border of the style (0 normal, 1 soft, 2 outline) and strength (1 to 5). */
    private fun runBorder(style: Int, step: Int) {
        drawer.maskStyle = style
        drawer.toolMode = step
        setLoading(true)
        val task = BorderProcessTask(requireActivity(), drawer.bitmap, drawer.getMask(1), style, step, 1, 1)
        task.setListener(ResultCallback<Bitmap> { drawBorder(this, it) })
        task.execute(0)
    }

    /** The bordered cut-out cropped to its visible part, and that part's left, top, width and height. */
    private fun cropBorder(): Pair<Bitmap, Rect>? {
        val bordered = drawer.baseBitmap ?: return null
        val bounds = AppConfig.processor.borderCheckBound(bordered)
        if (bounds.size < 4) return null
        val rect = Rect(bounds[0], bounds[1], bounds[2], bounds[3])
        val cut = Bitmap.createBitmap(rect.right, rect.bottom, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(cut)
        canvas.translate(-rect.left.toFloat(), -rect.top.toFloat())
        canvas.drawBitmap(bordered, 0f, 0f, null)
        return Pair(cut, rect)
    }

    private fun toBackground() {
        val (cut, rect) = cropBorder() ?: return
        if (!drawer.applyMaskFromBitmap(cut, rect)) return
        showToolbox(R.id.bgprocess_toolbox)
        runBgProcessTask()
    }

    /** Runs the chosen effect on the picked picture (or the photo) and shows it behind the cut-out. */
    fun runBgProcessTask() {
        rootView?.findViewById<View>(R.id.bgprocess_intense_box)?.visibility =
            if (CutBackgrounds.isTexturedBackground(backgroundEffect)) View.VISIBLE else View.INVISIBLE
        setLoading(true)
        val task = BackgroundTask(requireActivity(), backgroundView.backgroundImage ?: drawer.bitmap, backgroundEffect,
            drawer.toolMode, drawer.maskBounds)
        task.setListener(ResultCallback<Bitmap?> { result ->
            setLoading(false)
            if (result != null) drawer.setPreviewBitmap(result)
            refreshSurfaceView()
        })
        task.execute(0)
    }
}
