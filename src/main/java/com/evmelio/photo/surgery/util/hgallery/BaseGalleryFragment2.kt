/*
 * Base for gallery fragments that turns a picked media Uri into an outcome. Unless the picker
 * model is in pickMode 2, the Uri goes to the hosting HGalleryActivity. In pickMode 2 it becomes
 * the activity result and the activity closes.
 */
package com.evmelio.photo.surgery.util.hgallery

import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

import com.evmelio.photo.surgery.HGalleryActivity

abstract class BaseGalleryFragment2 : Fragment() {
    var mIndex = -1
    abstract fun onDataChanged(dataChanged: Boolean)
    val TAG = " [ BaseGFrg ]"
    @JvmField
    protected var model: PickerModel? = null

    /**
     * In pickMode 2 there is no null check, so a null Uri is still returned as the result data.
     */
    protected fun handleSelectedUri(g_type: Int, uri: Uri?, bucket: String?) {
        if (model == null || model!!.pickMode != 2) {
            if (uri == null) {
                return
            }
            if (requireActivity() is HGalleryActivity) {
                ((requireActivity()) as HGalleryActivity).onMediaSelected(uri)

            }

        } else {

            val intent = Intent()
            intent.data = uri
            requireActivity().setResult(-1, intent)
            requireActivity().finish()
        }
    }

    fun setIndex(idx: Int) {
        mIndex = idx
    }

}
