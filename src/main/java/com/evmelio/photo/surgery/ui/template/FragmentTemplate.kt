/*
 * Runs the template screen of a photo retouching flow: it lists built-in guide and mesh templates,
 * or the user's saved ones, in a RecyclerView and moves the editor through a small state machine
 * of steps. A tap on a list item either loads guide data into mGuideInfo and enters GUIDE, or
 * builds one MeshData into mListMeshData and enters MESH_GUIDE. Toolbar buttons then advance to
 * APPLY or MESH_APPLY, and goBack walks the same steps in reverse until NORMAL hands control back
 * to the home toolbox. switchStep is the one place that picks the visible toolbox, shows or hides
 * the seekbar and list, and tells the SurfaceViewTemplate what to draw. Two guide templates stay
 * locked until a share through the system chooser sets an AppConfig flag, which PrefsStore keeps
 * and onCreateView reads back.
 */
package com.evmelio.photo.surgery.ui.template

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.ProcessN.FragmentReplaceRequest
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.ui.BaseFragment.BlockTouchListener
import com.evmelio.photo.surgery.ui.adapter.RecyclerItemTouchListener
import com.evmelio.photo.surgery.ui.adapter.RecyclerLayoutHelper
import com.evmelio.photo.surgery.ui.adapter.TemplateAdapter
import com.evmelio.photo.surgery.ui.adapter.TemplateItem
import com.evmelio.photo.surgery.ui.util.MeshData
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.DatabaseAdapter
import com.evmelio.photo.surgery.util.FileUtil
import com.evmelio.photo.surgery.util.GuideCatalog
import com.evmelio.photo.surgery.util.PrefsStore
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fragment holding the template list, the current step and mode, and the pending share state; it
 * works through BaseFragment members such as surfaceView, model, rootView, process, showUp and
 * requestChangeToolBox.
 */
class FragmentTemplate : BaseFragment() {

    /**
     * GUIDE and APPLY belong to the guide path taken by kind 0 items, MESH_GUIDE and MESH_APPLY to
     * the mesh path taken by other kinds, and NORMAL is the list view; goBack moves APPLY to GUIDE
     * to NORMAL and MESH_APPLY to MESH_GUIDE to NORMAL.
     */
    enum class Step { NORMAL, GUIDE, APPLY, MESH_GUIDE, MESH_APPLY }
    /**
     * Besides choosing which list is shown, the mode decides how item.uid is read: as a catalog
     * index in BASIC, or as a database row id in USERSAVE.
     */
    enum class Mode { BASIC, USERSAVE }

    /**
     * Starting value for mSeekBar and mSeekBarMeshApply; entering APPLY puts mSeekBar back to it.
     */
    val DEFAULT_PROGRESS = 80
    /**
     * Starting value for mSeekBarMeshGuide and the strength passed to MeshData.setViewSize
     * whenever a mesh is loaded.
     */
    val DEFAULT_MESH_PROGRESS = 50

    var mRecyclerView: RecyclerView? = null
    var mSeekBar: SeekBar? = null
    /**
     * Written by the mSeekBar listener; switchStep compares it with DEFAULT_PROGRESS on entering
     * APPLY.
     */
    var mProgress = DEFAULT_PROGRESS
    var mCurrentStep = Step.NORMAL
    var mCurrentMode = Mode.BASIC
    /**
     * One of the SHARE_ constants, set when the chooser is launched and read back in
     * handleShareResult to pick the flag and preference key.
     */
    var mCurrentSharing = SHARE_NONE
    /**
     * Wall-clock time of the chooser launch; handleShareResult measures the elapsed time from it.
     */
    var mTickSharingStart = 0L
    var mLastPartialFilterUid = 0

    var mTemplateLoader = GuideCatalog()
    /**
     * Handed to TemplateAdapter by reference in setupRecyclerView, so every reload clears, fills
     * or removes from this same instance and then calls notifyDataSetChanged; assigning a new list
     * here would leave the adapter showing the old one.
     */
    var mListTemplate = ArrayList<TemplateItem>()
    /**
     * Receives guide data in applyGuide; onCreateView sets its style to 0 and clears it.
     */
    var mGuideInfo = SurgeryGuideView()

    /**
     * Each successful load in loadTemplateItem clears this list and adds one mesh, so after a load
     * it holds exactly that mesh.
     */
    val mListMeshData = ArrayList<MeshData>()

    /**
     * Written by the mesh guide seekbar listener.
     */
    var mProgressMeshGuide = 50
    var mProgressMeshApply = DEFAULT_PROGRESS
    var mSeekBarMeshGuide: SeekBar? = null
    var mSeekBarMeshApply: SeekBar? = null

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, as the
     * Activity Result API requires; its callback runs when the chooser returns.
     */
    private val requestLaunchShareUnlock =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleShareResult(result)
        }

    /**
     * Builds the share message as the checkout string followed by the quoted app name, then
     * appends a store link picked by AppConfig.storeType. Only values 0, 2 and 3 add a link; any
     * other value leaves the text with no link. For storeType 0 the link is built from the host's
     * package name.
     */
    private fun buildShareText(): String {
        val newPackage = process.packageName
        var shareText = resources.getString(R.string.share_checkout) +
            " \"" + resources.getString(R.string.app_name) + "\""
        when (AppConfig.storeType) {
            0 -> shareText += " - https://play.google.com/store/apps/details?id=$newPackage"
            2 -> shareText += " -  http://tsto.re/0000673074"
            3 -> shareText += " - http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=48262"
        }
        return shareText
    }

    /**
     * Maps a share type to the PrefsStore key that records its unlock, the same keys onCreateView
     * reads back; SHARE_NONE and unknown types give null, so handleShareResult writes no
     * preference for them.
     */
    private fun getShareEventKey(shareType: Int): String? {
        return when (shareType) {
            SHARE_WIDTH -> "s_width"
            SHARE_LONG_LEGS -> "s_longlegs"
            SHARE_INV_TRIANGLE -> "s_invtriangle"
            else -> null
        }
    }

    /**
     * Rebuilds the BASIC list: guides come first, each with its position in the catalog's guides
     * list as uid, then mesh templates with their own index as uid. item.kind tells the two apart
     * when an item is tapped.
     */
    private fun loadBuiltInTemplates() {
        mListTemplate.clear()

        val tpGuides = mTemplateLoader.guides
        for (i in tpGuides.indices) {
            addBasicTemplate(i, tpGuides[i])
        }

        val tpTemplates = mTemplateLoader.templates
        for (tpTemplate in tpTemplates) {
            addMeshTemplate(tpTemplate)
        }
    }

    /**
     * Appends saved guide entries from local history without clearing the list first; switchMode
     * clears it before calling. Only column 0 (uid), column 1 (thumbnail path) and column 2
     * (timestamp) feed the item, and the label is the timestamp as a date.
     */
    private fun loadUserSaveTemplates() {
        val dba = DatabaseAdapter(requireActivity().applicationContext)
        dba.open()

        val c = dba.queryRecentLocalHist()
        val count = c.count
        // An empty cursor still closes both the cursor and the database before returning.
        if (count == 0) {
            c.close()
            dba.close()
            return
        }

        c.moveToFirst()
        while (!c.isAfterLast) {
            val uid = c.getLong(0)
            val thumbPath = c.getString(1)
            val timestamp = c.getLong(2)
            c.getString(3)
            c.getString(4)
            c.getInt(5)
            c.getInt(6)
            // Formats the stored millisecond timestamp as day/month/year in the device's default
            // time zone, so two saves on the same day get the same label.
            val comment = SimpleDateFormat("dd/MM/yyyy").format(Date(timestamp))

            // Rows with a null or empty thumbnail path are left out of the list; such items get
            // thumbRes -1 and carry their image as a file path.
            if (thumbPath != null && thumbPath.isNotEmpty()) {
                val item = TemplateItem()
                item.uid = uid.toInt()
                item.thumbRes = -1
                item.path = thumbPath
                item.kind = 0
                item.label = comment
                item.timestamp = timestamp
                mListTemplate.add(item)
            }
            c.moveToNext()
        }
        c.close()
        dba.close()
    }

    /**
     * Appends saved mesh entries: column 0 becomes the uid and column 7 the timestamp, and the
     * thumbnail path is looked up through MeshData.loadThumbnail. Unlike guide rows, every row is
     * added, with kind 1 so a tap goes to loadTemplateItem.
     */
    private fun loadUserMeshTemplates() {
        val dba = DatabaseAdapter(requireActivity().applicationContext)
        dba.open()

        val c = dba.queryRecentMesh()
        if (c.count == 0) {
            c.close()
            dba.close()
            return
        }

        c.moveToFirst()
        while (!c.isAfterLast) {
            val recordId = c.getLong(0)
            c.getInt(1)
            c.getInt(2)
            c.getInt(3)
            c.getString(4)
            c.getString(5)
            c.getString(6)
            val timestamp = c.getLong(7)
            val comment = SimpleDateFormat("dd/MM/yyyy").format(Date(timestamp))

            val item = TemplateItem()
            item.uid = recordId.toInt()
            item.path = MeshData.loadThumbnail(item.uid, requireContext())
            item.thumbRes = 0
            item.kind = 1
            item.label = comment
            item.timestamp = timestamp

            mListTemplate.add(item)
            c.moveToNext()
        }

        c.close()
        dba.close()
    }

    /**
     * Each button wrapper below only forwards its own id to onToolbarButtonClick, so every
     * button's behaviour sits in one dispatch.
     */
    private fun onCancelButtonClick(v: View) = onToolbarButtonClick(R.id.template_linbtn_cancel)

    private fun onBasicButtonClick(v: View) = onToolbarButtonClick(R.id.template_linbtn_basic)

    private fun onMeshNextButtonClick(v: View) = onToolbarButtonClick(R.id.template_linbtn_mesh_next)

    private fun onMeshApplyCancelButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_meshapply_cancel)

    private fun onMeshApplyOkButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_meshapply_ok)

    private fun onMySaveButtonClick(v: View) = onToolbarButtonClick(R.id.template_linbtn_mysave)

    private fun onNewTemplateButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_new_template)

    private fun onPpgCancelButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_ppg_cancel)

    private fun onPpgNextButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_ppg_next)

    private fun onPagBackButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_pag_back)

    private fun onPagOkButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_pag_ok)

    private fun onMeshCancelButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_mesh_cancel)

    private fun onMeshFlipButtonClick(v: View) =
        onToolbarButtonClick(R.id.template_linbtn_mesh_flip)

    /**
     * Every cancel and back id goes to goBack, which picks the action from mCurrentStep. ppg_next
     * and mesh_next move forward one step, while pag_ok and meshapply_ok reset the model, let the
     * surface commit its guide or mesh edit, and replace this toolbox with home.
     */
    private fun onToolbarButtonClick(viewId: Int) {
        when (viewId) {
            R.id.template_linbtn_cancel -> goBack()
            R.id.template_linbtn_basic -> switchMode(Mode.BASIC)
            R.id.template_linbtn_mysave -> switchMode(Mode.USERSAVE)
            R.id.template_linbtn_new_template -> showAddTemplateDialog()
            R.id.template_linbtn_ppg_cancel -> goBack()
            R.id.template_linbtn_ppg_next -> {
                switchStep(Step.APPLY)
                process.showMessage(R.string.stm_partial_pg_process)
            }
            R.id.template_linbtn_pag_back -> goBack()
            R.id.template_linbtn_pag_ok -> {
                model.reset(requireContext(), true)
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.applyPagEdit()
                requestChangeToolBox(R.id.toolbox_template_pag, FragmentReplaceRequest.Home)
            }
            R.id.template_linbtn_mesh_next -> switchStep(Step.MESH_APPLY)
            R.id.template_linbtn_mesh_cancel -> goBack()
            R.id.template_linbtn_mesh_flip -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.flipMesh()
            }
            R.id.template_linbtn_meshapply_cancel -> goBack()
            R.id.template_linbtn_meshapply_ok -> {
                model.reset(requireContext(), true)
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.applyMeshEdit()
                requestChangeToolBox(R.id.toolbox_template_meshapply, FragmentReplaceRequest.Home)
            }
        }
    }

    /**
     * Adds one guide as a kind 0 item whose uid is its catalog position, which
     * onPartialFilterSelected later passes to getGuide.
     */
    private fun addBasicTemplate(index: Int, info: GuideCatalog.GuideInfo) {
        val thumbRes = info.thumbRes

        // The thumbnail id doubles as the lock state. The locked drawable is shown until the
        // matching AppConfig flag is set (long legs by unlockedLongLegs, inverse triangle by
        // unlockedInvTriangle). Both variants are matched so the check can go either way. The catalog's
        // own GuideInfo is changed, so the result persists in mTemplateLoader across reloads.
        if (thumbRes == R.drawable.thumb_long_legs || thumbRes == R.drawable.thumb_long_legs_locked) {
            if (!AppConfig.unlockedLongLegs) {
                info.thumbRes = R.drawable.thumb_long_legs_locked
            } else {
                info.thumbRes = R.drawable.thumb_long_legs
            }
        } else if (thumbRes == R.drawable.thumb_inv_triangle || thumbRes == R.drawable.thumb_inv_triangle_locked) {
            if (!AppConfig.unlockedInvTriangle) {
                info.thumbRes = R.drawable.thumb_inv_triangle_locked
            } else {
                info.thumbRes = R.drawable.thumb_inv_triangle
            }
        }

        // The item copies thumbRes after the lock check, so the list shows the locked or unlocked
        // drawable and the tap handler can read the lock state from it.
        val item = TemplateItem()
        item.uid = index
        item.label = info.getName(resources)
        item.kind = 0
        item.thumbRes = info.thumbRes
        mListTemplate.add(item)
    }

    /**
     * Adds one mesh template as a kind 1 item; its uid is the template's own index, which
     * loadTemplateItem passes to getTemplate.
     */
    private fun addMeshTemplate(info: GuideCatalog.TemplateInfo) {
        val item = TemplateItem()
        item.uid = info.index
        item.label = info.getName(resources)
        item.kind = 1
        item.thumbRes = info.thumbRes
        mListTemplate.add(item)
    }

    /**
     * Needs both the RecyclerView and its adapter; without them nothing changes, not even
     * mCurrentMode. BASIC clears inside loadBuiltInTemplates, while USERSAVE clears here because
     * its two loaders only append. Sorting mixes guide and mesh rows by time: guides stamped 300
     * and 100 and a mesh stamped 500 end up as mesh 500, guide 300, guide 100.
     */
    private fun switchMode(mode: Mode) {
        val recyclerView = mRecyclerView ?: return
        val adapter = recyclerView.adapter ?: return

        mCurrentMode = mode

        when (mode) {
            Mode.BASIC -> loadBuiltInTemplates()
            Mode.USERSAVE -> {
                mListTemplate.clear()
                loadUserSaveTemplates()
                loadUserMeshTemplates()
                // Newest entries first
                mListTemplate.sortByDescending { it.timestamp }
            }
        }

        updateModeButtons(mode)
        (adapter as? TemplateAdapter)?.setSelectedPosition(-1)
        adapter.notifyDataSetChanged()
    }

    /**
     * Gives exactly one of the two mode buttons the selected background; with no root view the
     * buttons are left as they are.
     */
    private fun updateModeButtons(mode: Mode) {
        val root = rootView ?: return

        when (mode) {
            Mode.BASIC -> {
                root.findViewById<View>(R.id.template_linbtn_basic)
                    .setBackgroundResource(R.drawable.selector_process_toolbtn_select)
                root.findViewById<View>(R.id.template_linbtn_mysave)
                    .setBackgroundResource(R.drawable.selector_process_toolbtn)
            }
            Mode.USERSAVE -> {
                root.findViewById<View>(R.id.template_linbtn_basic)
                    .setBackgroundResource(R.drawable.selector_process_toolbtn)
                root.findViewById<View>(R.id.template_linbtn_mysave)
                    .setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            }
        }
    }

    /**
     * Stores the step first, then each branch shows exactly one of the five toolboxes and tells
     * the surface what to display, and refreshSurfaceView redraws at the end.
     */
    private fun switchStep(step: Step) {
        mCurrentStep = step

        when (step) {
            Step.NORMAL -> {
                showUp(R.id.toolbox_template, true)
                showUp(R.id.toolbox_template_ppg, false)
                showUp(R.id.toolbox_template_pag, false)
                showUp(R.id.toolbox_template_mesh, false)
                showUp(R.id.toolbox_template_meshapply, false)

                val surface = surfaceView as? SurfaceViewTemplate
                surface?.resetToNormal()

                // Going back to NORMAL reloads the current list, which also recomputes lock
                // thumbnails and clears the selection.
                switchMode(mCurrentMode)
                rootView?.findViewById<View>(R.id.template_lin_seekbar)?.visibility = View.GONE
                mRecyclerView?.visibility = View.VISIBLE
            }
            Step.GUIDE -> {
                showUp(R.id.toolbox_template, false)
                showUp(R.id.toolbox_template_ppg, true)
                showUp(R.id.toolbox_template_pag, false)
                showUp(R.id.toolbox_template_mesh, false)
                showUp(R.id.toolbox_template_meshapply, false)
                rootView?.findViewById<View>(R.id.template_lin_seekbar)?.visibility = View.GONE
                mRecyclerView?.visibility = View.GONE

                val surface = surfaceView as? SurfaceViewTemplate
                surface?.showGuide()
            }
            Step.APPLY -> {
                showUp(R.id.toolbox_template, false)
                showUp(R.id.toolbox_template_ppg, false)
                showUp(R.id.toolbox_template_pag, true)
                showUp(R.id.toolbox_template_mesh, false)
                showUp(R.id.toolbox_template_meshapply, false)

                // Setting a different progress fires the seekbar listener, which stores the value
                // in mProgress and redraws unless retouch is on; for example a bar left at 35 goes
                // back to 80 on each entry into APPLY.
                if (mProgress != DEFAULT_PROGRESS) {
                    mSeekBar?.progress = DEFAULT_PROGRESS
                }

                rootView?.findViewById<View>(R.id.template_lin_seekbar)?.visibility = View.VISIBLE
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.showApply()
            }
            // The mesh branches call the surface before changing toolboxes, unlike the guide
            // branches, which call it last.
            Step.MESH_GUIDE -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.showMeshGuide()

                showUp(R.id.toolbox_template, false)
                showUp(R.id.toolbox_template_ppg, false)
                showUp(R.id.toolbox_template_pag, false)
                showUp(R.id.toolbox_template_mesh, true)
                showUp(R.id.toolbox_template_meshapply, false)

                rootView?.findViewById<View>(R.id.template_lin_seekbar)?.visibility = View.GONE
                mRecyclerView?.visibility = View.GONE
            }
            // The list is not touched here, so it stays hidden as MESH_GUIDE left it.
            Step.MESH_APPLY -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.showMeshApply()

                showUp(R.id.toolbox_template, false)
                showUp(R.id.toolbox_template_ppg, false)
                showUp(R.id.toolbox_template_pag, false)
                showUp(R.id.toolbox_template_mesh, false)
                showUp(R.id.toolbox_template_meshapply, true)

                rootView?.findViewById<View>(R.id.template_lin_seekbar)?.visibility = View.GONE
            }
        }

        refreshSurfaceView()
    }

    /**
     * Builds one MeshData for the tapped item and then enters MESH_GUIDE; it needs the surface's
     * base bitmap for the view size and does nothing without it. In BASIC the points come from a
     * text asset; in USERSAVE they come from the saved database row.
     */
    private fun loadTemplateItem(item: TemplateItem) {
        val surface = surfaceView as? SurfaceViewTemplate
        val bmpBase = surface?.mBitmapBase ?: return

        when (mCurrentMode) {
            Mode.BASIC -> {
                val info = mTemplateLoader.getTemplate(item.uid) ?: return
                // The asset is read whole and split on commas into floats, for example "1.0,2.5,3"
                // gives [1.0, 2.5, 3.0]; any token that is not a number, including an empty one
                // from a trailing comma, makes toFloat throw.
                val textData = resources.assets.open(info.mDataFileName)
                    .bufferedReader()
                    .use { it.readText() }

                mListMeshData.clear()

                val points = ArrayList(
                    textData.split(",").map { it.toFloat() }
                )

                // For catalog meshes the third and fifth arguments are the fixed values 1 and an
                // empty string, where saved meshes pass their stored counterparts; the current
                // time stands in the timestamp position.
                val mesh = MeshData(
                    info.width,
                    info.height,
                    1,
                    System.currentTimeMillis(),
                    "",
                    points
                )

                mesh.parseParams(info.points)
                // Scales the mesh to the base bitmap's size with the same constant that starts the
                // mesh guide seekbar.
                mesh.setViewSize(bmpBase.width, bmpBase.height, DEFAULT_MESH_PROGRESS)
                val shape = BitmapFactory.decodeResource(resources, info.templateRes)
                mesh.setShapeBitmap(shape)

                mListMeshData.add(mesh)
            }
            // Reads columns 1 to 7 by position, so they must follow the column order that
            // queryMeshByUid returns.
            Mode.USERSAVE -> {
                val dba = DatabaseAdapter(requireActivity().applicationContext)
                dba.open()

                val c = dba.queryMeshByUid(item.uid)
                // With no matching row it returns before clearing, so the previous mesh stays and
                // the step does not change.
                if (c.count == 0) {
                    c.close()
                    dba.close()
                    return
                }

                mListMeshData.clear()
                c.moveToFirst()

                val width = c.getInt(1)
                val height = c.getInt(2)
                val numCtrlPts = c.getInt(3)
                val indexStr = c.getString(4)
                val paramsStr = c.getString(5)
                val keyPointsRaw = c.getString(6)
                val saveTime = c.getLong(7)

                val keyPoints = ArrayList(
                    keyPointsRaw.split(",").map { it.toFloat() }
                )

                val mesh = MeshData(width, height, numCtrlPts, saveTime, indexStr, keyPoints)
                mesh.parseParams(paramsStr)
                mesh.setViewSize(bmpBase.width, bmpBase.height, DEFAULT_MESH_PROGRESS)
                mListMeshData.add(mesh)

                c.close()
                dba.close()
            }
        }

        // Reached only after a mesh was added, so the surface has something to show as a mesh
        // guide.
        switchStep(Step.MESH_GUIDE)
    }

    /**
     * Loads a guide for a kind 0 item and enters GUIDE; negative uids are ignored. The message
     * appears before the lookup, so it shows even when no guide is found and the step stays as it
     * was.
     */
    private fun onPartialFilterSelected(uid: Int) {
        if (uid < 0) return

        mLastPartialFilterUid = uid
        process.showMessage(R.string.stm_partial_pg)

        when (mCurrentMode) {
            Mode.BASIC -> {
                val template = mTemplateLoader.getGuide(uid)
                if (template != null) {
                    applyGuide(
                        template.guideRes,
                        template.mData,
                        template.mDataApply,
                        template.width,
                        template.height
                    )
                    switchStep(Step.GUIDE)
                }
            }
            // Columns 3 and 4 of the history row go to applyGuide as its data and dataApply
            // arguments with resource 0, and columns 5 and 6 give the canvas size; if no row
            // exists, both strings stay null and nothing is applied.
            Mode.USERSAVE -> {
                val dba = DatabaseAdapter(requireActivity().applicationContext)
                dba.open()

                val c = dba.queryLocalHistByUid(uid)
                var guidePath: String? = null
                var thumbPath: String? = null
                var width = SurgeryGuideView.CANVAS_WIDTH
                var height = SurgeryGuideView.CANVAS_HEIGHT

                if (c.moveToFirst()) {
                    guidePath = c.getString(3)
                    thumbPath = c.getString(4)
                    width = c.getInt(5)
                    height = c.getInt(6)
                }

                c.close()
                dba.close()

                if (guidePath != null && thumbPath != null) {
                    applyGuide(0, guidePath, thumbPath, width, height)
                    switchStep(Step.GUIDE)
                }
            }
        }
    }

    /**
     * Loads the guide data into mGuideInfo and, only when the surface is a SurfaceViewTemplate,
     * sets the guide image resource; without any surface nothing is loaded.
     */
    private fun applyGuide(res: Int, data: String, dataApply: String, width: Int, height: Int) {
        val surface = surfaceView ?: return
        mGuideInfo.loadGuides(data, dataApply, width, height)
        if (surface is SurfaceViewTemplate) {
            surface.setGuideBitmapRes(res)
        }
    }

    /**
     * Attaches a TemplateAdapter over mListTemplate, applies the centered linear layout, and
     * routes taps and long presses through RecyclerItemTouchListener.
     */
    private fun setupRecyclerView(root: View?) {
        if (root == null) return

        mRecyclerView = root.findViewById(R.id.template_recyc_normal)
        if (mRecyclerView != null) {
            mRecyclerView!!.adapter = TemplateAdapter(
                model,
                requireContext(),
                R.layout.list_item_filter,
                R.id.listfilter_iv,
                R.id.listfilter_tv,
                mListTemplate
            )
        }

        RecyclerLayoutHelper.applyCenteredLinearLayout(
            mRecyclerView!!,
            requireActivity().windowManager,
            requireContext()
        )

        mRecyclerView?.let { recyclerView ->
            recyclerView.addOnItemTouchListener(
                RecyclerItemTouchListener(
                    requireContext(),
                    mRecyclerView,
                    object : RecyclerItemTouchListener.OnItemClickListener {
                        override fun onItemClick(view: View?, position: Int) {
                            // Taps outside the current list size are ignored, as are all taps
                            // while the model is in retouch.
                            if (position < 0 || position >= mListTemplate.size) return
                            if (model.isRetouchEnabled) return

                            val adapter = mRecyclerView?.adapter ?: return
                            if (adapter is TemplateAdapter) {
                                // The highlight moves before the lock check, so a locked item
                                // stays highlighted while the unlock dialog is open.
                                adapter.setSelectedPosition(position)
                                adapter.notifyDataSetChanged()
                            }

                            val item: TemplateItem? = when (mCurrentMode) {
                                Mode.BASIC -> {
                                    val candidate = mListTemplate[position]
                                    // Lock state is read from thumbRes, which addBasicTemplate and
                                    // refreshLockStates keep in step with the AppConfig flags; a
                                    // locked item opens the unlock dialog and loads nothing.
                                    // USERSAVE items are never checked for locks.
                                    when (candidate.thumbRes) {
                                        R.drawable.thumb_long_legs_locked -> {
                                            showUnlockDialog(SHARE_LONG_LEGS)
                                            return
                                        }
                                        R.drawable.thumb_inv_triangle_locked -> {
                                            showUnlockDialog(SHARE_INV_TRIANGLE)
                                            return
                                        }
                                        else -> candidate
                                    }
                                }
                                Mode.USERSAVE -> mListTemplate[position]
                            }

                            if (item == null) return
                            // kind 0 takes the guide path; any other kind takes the mesh path.
                            if (item.kind == 0) onPartialFilterSelected(item.uid)
                            else loadTemplateItem(item)
                        }

                        // Long press offers deletion only in USERSAVE; catalog items in BASIC
                        // cannot be deleted.
                        override fun onItemLongClick(view: View?, position: Int) {
                            if (position < 0 || position >= mListTemplate.size) return
                            if (model.isRetouchEnabled) return

                            when (mCurrentMode) {
                                Mode.USERSAVE -> {
                                    val item = mListTemplate[position]
                                    showDeleteConfirm(item)
                                }
                                else -> Unit
                            }
                        }
                    }
                )
            )
        }
    }

    /**
     * The OK button deletes the item; the cancel button has no listener, so it only closes the
     * dialog.
     */
    private fun showDeleteConfirm(item: TemplateItem) {
        val alert = AlertDialog.Builder(
            requireContext(),
            R.style.AppCompatAlertDialogStyle
        )
        alert.setTitle(R.string.delete)
        alert.setMessage(R.string.delete_msg)
        alert.setPositiveButton(
            android.R.string.ok
        ) { dialog, whichButton -> deleteTemplateItem(item, dialog, whichButton) }
        alert.setNegativeButton(
            android.R.string.cancel,
            null as DialogInterface.OnClickListener?
        )
        alert.show()
    }

    /**
     * Kind 0 deletes the history row; kind 1 deletes the thumbnail file found through
     * loadThumbnail and then the mesh row. Any other kind changes no database state, but the item
     * is still removed from the list before the adapter refreshes.
     */
    private fun deleteTemplateItem(
        item: TemplateItem,
        dialog: DialogInterface,
        whichButton: Int
    ) {
        val dba = DatabaseAdapter(process.applicationContext)
        dba.open()

        when (item.kind) {
            0 -> dba.deleteLocalHistByUid(item.uid)
            1 -> {
                val thumbPath = MeshData.loadThumbnail(item.uid, requireContext())
                FileUtil.deleteFile(thumbPath)
                dba.deleteMeshByUid(item.uid)
            }
        }

        dba.close()

        mListTemplate.remove(item)

        mRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Applies the same lock mapping as addBasicTemplate, but to the items already in the list, so
     * a new unlock shows without a reload; it acts only in BASIC because saved items never carry
     * these drawables.
     */
    private fun refreshLockStates() {
        if (mCurrentMode == Mode.BASIC) {
            for (item in mListTemplate) {
                val res = item.thumbRes
                if (res == R.drawable.thumb_long_legs || res == R.drawable.thumb_long_legs_locked) {
                    if (!AppConfig.unlockedLongLegs) {
                        item.thumbRes = R.drawable.thumb_long_legs_locked
                    } else {
                        item.thumbRes = R.drawable.thumb_long_legs
                    }
                } else if (res == R.drawable.thumb_inv_triangle || res == R.drawable.thumb_inv_triangle_locked) {
                    if (!AppConfig.unlockedInvTriangle) {
                        item.thumbRes = R.drawable.thumb_inv_triangle_locked
                    } else {
                        item.thumbRes = R.drawable.thumb_inv_triangle
                    }
                }
            }
            mRecyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Confirming starts shareForUnlock with the given share type; cancelling or tapping outside
     * closes the dialog and leaves the item locked.
     */
    private fun showUnlockDialog(shareType: Int) {
        val alert = AlertDialog.Builder(
            requireContext(),
            R.style.AppCompatAlertDialogStyle
        )
        alert.setCancelable(true)
        alert.setTitle(R.string.share_and_unlock)
        alert.setMessage(R.string.share_and_unlock_desc)
        alert.setPositiveButton(
            R.string.unlock_now
        ) { dialog, whichButton -> shareForUnlock(shareType, dialog, whichButton) }
        alert.setNegativeButton(
            android.R.string.cancel,
            null as DialogInterface.OnClickListener?
        )
        alert.create()
        alert.show()
    }

    /**
     * Saves the share type and start time before launching the chooser, since handleShareResult
     * reads both when it returns. The preference is written as true at launch, and
     * handleShareResult sets it back to false on a quick return.
     */
    private fun shareForUnlock(shareType: Int, dialog: DialogInterface, whichButton: Int) {
        val shareText = buildShareText()

        mCurrentSharing = shareType
        mTickSharingStart = System.currentTimeMillis()

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        intent.type = "text/plain"

        val chooserIntent = Intent.createChooser(intent, resources.getText(R.string.send_to))
        requestLaunchShareUnlock.launch(chooserIntent)

        val eventKey = when (shareType) {
            SHARE_WIDTH -> "s_width"
            SHARE_LONG_LEGS -> "s_longlegs"
            SHARE_INV_TRIANGLE -> "s_invtriangle"
            else -> "s_width"
        }

        val prefs = PrefsStore(process.applicationContext)
        prefs.putBoolean(eventKey, true)
    }

    /**
     * The result code is never read; only the time since launch decides. Launching at 10000 ms and
     * returning at 14000 ms gives 4000, under 6000, so the key is reset and a failure dialog
     * shows; returning at 17000 ms gives 7000 and the item unlocks.
     */
    private fun handleShareResult(result: ActivityResult) {
        val tickEnd = System.currentTimeMillis()
        // Returning from the chooser within six seconds counts as a cancelled share
        if (tickEnd - mTickSharingStart < 6000L) {
            val eventKey = getShareEventKey(mCurrentSharing)
            if (eventKey != null) {
                val prefs = PrefsStore(process.applicationContext)
                prefs.putBoolean(eventKey, false)
            }

            val alert = AlertDialog.Builder(
                requireContext(),
                R.style.AppCompatAlertDialogStyle
            )
            alert.setTitle(R.string.share_failed)
            alert.setMessage(R.string.share_failed_msg)
            alert.setPositiveButton(
                android.R.string.ok
            ) { _, _ -> onShareFailedOk() }
            alert.show()
            return
        }

        // Each share type unlocks by setting the AppConfig flag that addBasicTemplate and
        // refreshLockStates read. The new thumbnails only appear through refreshLockStates below.
        when (mCurrentSharing) {
            SHARE_WIDTH -> AppConfig.unlockedWidth = true
            SHARE_LONG_LEGS -> AppConfig.unlockedLongLegs = true
            SHARE_INV_TRIANGLE -> AppConfig.unlockedInvTriangle = true
        }

        // The AppConfig flag was just set in memory; refreshLockStates redraws the list, and the
        // preference written at launch is what keeps the unlock for later starts.
        refreshLockStates()

        val alert = AlertDialog.Builder(
            requireContext(),
            R.style.AppCompatAlertDialogStyle
        )
        alert.setTitle(R.string.share_success)
        alert.setMessage(R.string.share_success_msg)
        alert.setPositiveButton(
            android.R.string.ok
        ) { _, _ -> onShareSuccessOk() }
        alert.show()
    }

    private fun onShareFailedOk() {}

    private fun onShareSuccessOk() {}

    /**
     * Shows the template source choices with nothing preselected; choosing an entry acts at once,
     * with no separate confirmation.
     */
    private fun showAddTemplateDialog() {
        val items = resources.getStringArray(R.array.ar_template_select)
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.template_select)
        builder.setSingleChoiceItems(items as Array<CharSequence>, -1) { dialog, item ->
            onAddTemplateChoice(dialog, item)
        }
        builder.setNegativeButton(
            android.R.string.cancel,
            null as DialogInterface.OnClickListener?
        )
        builder.show()
    }

    /**
     * Entry 0 opens the template add flow and entry 1 the finger add flow; any other index only
     * closes the dialog.
     */
    private fun onAddTemplateChoice(dialog: DialogInterface, item: Int) {
        dialog.dismiss()
        when (item) {
            0 -> requestChangeToolBox(R.id.toolbox_template, FragmentReplaceRequest.TemplateAdd)
            1 -> requestChangeToolBox(R.id.toolbox_template, FragmentReplaceRequest.FingerAdd)
        }
    }

    /**
     * Answers this BaseFragment override with the same step-dependent action as the cancel
     * buttons.
     */
    override fun onBindViews() = goBack()

    /**
     * Inflates the layout through BaseFragment, wires all buttons and seekbars, then sets up the
     * list. The saved unlock flags are read before switchMode builds the first list, because
     * addBasicTemplate reads them to choose locked or unlocked thumbnails.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflateLayout(
            inflater,
            container,
            R.layout.fragment_template,
            R.id.surface_template,
            R.id.toolbox_template
        )

        if (rootView != null) {
            rootView.findViewById<View>(R.id.template_linbtn_cancel)
                .setOnClickListener { onCancelButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_basic)
                .setOnClickListener { onBasicButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_mysave)
                .setOnClickListener { onMySaveButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_new_template)
                .setOnClickListener { onNewTemplateButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_ppg_cancel)
                .setOnClickListener { onPpgCancelButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_ppg_next)
                .setOnClickListener { onPpgNextButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_pag_back)
                .setOnClickListener { onPagBackButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_pag_ok)
                .setOnClickListener { onPagOkButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_mesh_cancel)
                .setOnClickListener { onMeshCancelButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_mesh_flip)
                .setOnClickListener { onMeshFlipButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_mesh_next)
                .setOnClickListener { onMeshNextButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_meshapply_cancel)
                .setOnClickListener { onMeshApplyCancelButtonClick(it) }
            rootView.findViewById<View>(R.id.template_linbtn_meshapply_ok)
                .setOnClickListener { onMeshApplyOkButtonClick(it) }

            // Only three toolboxes get a visibility here; the mesh toolboxes keep their layout
            // values until switchStep runs.
            rootView.findViewById<View>(R.id.toolbox_template).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.toolbox_template_ppg).visibility = View.INVISIBLE
            rootView.findViewById<View>(R.id.toolbox_template_pag).visibility = View.INVISIBLE

            mSeekBar = rootView.findViewById(R.id.template_seekbar)
            if (mSeekBar != null) {
                mSeekBar!!.progress = DEFAULT_PROGRESS
            }

            mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // While the model is in retouch, slider movements are not recorded and cause
                    // no redraw.
                    if (model.isRetouchEnabled) return
                    mProgress = progress
                    refreshSurfaceView()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            mSeekBarMeshGuide = rootView.findViewById(R.id.template_seekbar_mesh)
            if (mSeekBarMeshGuide != null) {
                mSeekBarMeshGuide!!.progress = DEFAULT_MESH_PROGRESS
            }

            mSeekBarMeshGuide?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (model.isRetouchEnabled) return
                    mProgressMeshGuide = progress
                    val surface = surfaceView as? SurfaceViewTemplate
                    surface?.setMeshStrength(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            mSeekBarMeshApply = rootView.findViewById(R.id.template_seekbar_meshapply)
            if (mSeekBarMeshApply != null) {
                mSeekBarMeshApply!!.progress = DEFAULT_PROGRESS
            }

            mSeekBarMeshApply?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (model.isRetouchEnabled) return
                    mProgressMeshApply = progress
                    val surface = surfaceView as? SurfaceViewTemplate
                    if (surface != null) {
                        // The retouch flag is raised around setMeshStrength, so while it runs
                        // every seekbar listener and list tap returns early; a change fired during
                        // the call, for example through setMeshGuideProgress, is not acted on.
                        model.isRetouchEnabled = true
                        surface.setMeshStrength(progress)
                        model.isRetouchEnabled = false
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            // Passes each touch on this view to handleTouch and redraws; returning false leaves
            // the event unconsumed.
            rootView.findViewById<View>(R.id.template_iv_ab)
                .setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                        if (event == null) return false
                        handleTouch(event)
                        refreshSurfaceView()
                        return false
                    }
                })

            val applyCompareButton = rootView.findViewById<View>(R.id.template_linbtn_meshapply_ab)
            applyCompareButton.setOnTouchListener(BlockTouchListener(this))
        }

        // Must run before switchMode, which returns early when there is no adapter.
        setupRecyclerView(rootView)
        mRecyclerView?.visibility = View.VISIBLE

        // The unlocks that earlier shares saved
        val prefs = PrefsStore(process.applicationContext)
        AppConfig.unlockedWidth = prefs.getBoolean("s_width")
        AppConfig.unlockedLongLegs = prefs.getBoolean("s_longlegs")
        AppConfig.unlockedInvTriangle = prefs.getBoolean("s_invtriangle")

        // model.isSkinEnabled picks the first list: catalog templates when true, saved ones
        // otherwise.
        if (model.isSkinEnabled) switchMode(Mode.BASIC) else switchMode(Mode.USERSAVE)

        mGuideInfo.guideStyle = 0
        mGuideInfo.clearAll()

        setBusy(false)
        return rootView
    }

    /**
     * Steps back one level from the current step. From NORMAL it resets the surface edit and
     * returns to home; APPLY and MESH_APPLY first cancel their pending edit, while GUIDE and
     * MESH_GUIDE go straight to NORMAL, which reloads the list.
     */
    fun goBack() {
        when (mCurrentStep) {
            Step.NORMAL -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.resetEdit()
                requestChangeToolBox(R.id.toolbox_template, FragmentReplaceRequest.Home)
            }
            Step.GUIDE -> switchStep(Step.NORMAL)
            Step.APPLY -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.cancelEdit()
                switchStep(Step.GUIDE)
            }
            Step.MESH_GUIDE -> switchStep(Step.NORMAL)
            Step.MESH_APPLY -> {
                val surface = surfaceView as? SurfaceViewTemplate
                surface?.cancelMeshEdit()
                switchStep(Step.MESH_GUIDE)
            }
        }
    }

    override fun onFirstShow() = Unit

    /**
     * Moving the mesh guide seekbar fires its listener, which stores the value and calls
     * setMeshStrength unless retouch is on; a null bar makes this a no-op.
     */
    fun setMeshGuideProgress(progress: Int) {
        mSeekBarMeshGuide?.progress = progress
    }

    /**
     * SHARE_NONE means no share is pending; the other three values match the preference keys in
     * getShareEventKey and the AppConfig flags set in handleShareResult.
     */
    companion object {
        const val SHARE_NONE = 0
        const val SHARE_WIDTH = 1
        const val SHARE_LONG_LEGS = 2
        const val SHARE_INV_TRIANGLE = 3
    }
}
