package com.evmelio.photo.surgery.ui.save

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evmelio.photo.surgery.ProcessN
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseFragment
import com.evmelio.photo.surgery.util.FileUtil
import com.evmelio.photo.surgery.util.IntentUtil

/**
 * Save and share: shows the edited photo, or with Compare the before/after picture (SurfaceViewSave), and saves the
 * one shown to the device gallery or shares it.
 */
class FragmentSave : BaseFragment() {

    /** The gallery copy of the picture shown, once saved: Share sends that one. */
    private var mSavedUri: Uri? = null
    private var mCompare = false

    private fun surface(): SurfaceViewSave? = getSurfaceView() as? SurfaceViewSave

    private fun save(): Uri? {
        if (mSavedUri == null) {
            val bitmap = getProcess().getBitmap() ?: return null
            mSavedUri = FileUtil.saveJpegImage(requireContext(), bitmap)
        }
        return mSavedUri
    }

    private fun share() {
        val uri = save() ?: return
        IntentUtil.shareImage(requireActivity(), uri)
    }

    /** Compare: the photo as it was opened beside (or above) the edited one; again: the edited photo. */
    private fun toggleCompare() {
        val surface = surface() ?: return
        mCompare = !mCompare
        mSavedUri = null
        if (mCompare) {
            val original = getProcess().loadOpenedPhoto()
            surface.composeWithSign(requireContext(), original)
            original?.recycle()
        } else {
            surface.copyBaseToDraw()
        }
        surface.invalidate()
    }

    /** Cancel and the back key: home, with the edited photo. */
    override fun onBindViews() {
        if (mCompare) toggleCompare()
        requestChangeToolBox(R.id.toolbox_save, ProcessN.FragmentReplaceRequest.Home)
    }

    override fun onFirstShow() {
        setBusy(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        val view = inflateLayout(inflater, container, R.layout.fragment_save, R.id.surface_save, R.id.toolbox_save)
        view.findViewById<View>(R.id.save_linbtn_cancel).setOnClickListener { onBindViews() }
        view.findViewById<View>(R.id.save_linbtn_save).setOnClickListener { save() }
        view.findViewById<View>(R.id.save_linbtn_compare).setOnClickListener { toggleCompare() }
        view.findViewById<View>(R.id.save_linbtn_share).setOnClickListener { share() }
        return view
    }
}
