/*
 * Gallery fragments extend this to act on a chosen media URI. deliverResult either returns the URI
 * to the calling activity or opens CropActivity, and CropActivity's reply comes back to the
 * launcher callback. Which path is taken depends on model, so subclasses should set it before
 * calling deliverResult; while it is null the crop screen is opened.
 */
package com.evmelio.photo.surgery.fragment

import android.content.Intent
import androidx.fragment.app.Fragment
import com.evmelio.photo.surgery.CropActivity

// Базовый фрагмент галереи: открывает экран просмотра и обрабатывает его результат
abstract class BasePickerFragment : Fragment() {

    @JvmField
    protected var model: MediaSelectionStore? = null

    val TAG: String = " [ BaseGFrg ]"

    // Вызывается при изменении данных
    abstract fun onDataChanged(dataChanged: Boolean)

    var mIndex: Int = -1

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * the Activity Result API requires. A result_type of 2 finishes the host activity, and a
     * missing extra reads as 0 and matches no branch.
     */
    private val requestPhotos = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
        // Обработка результата экрана просмотра
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val resultType = data.getIntExtra("result_type", 0)
                when (resultType) {
                    1 -> {
                        val del = data.getStringExtra("delete_path")
                    }
                    2 -> {
                        val path = data.getStringExtra("start_path")
                        requireActivity().finish()
                    }
                }
            }
        }
    }

    fun updateIndex(idx: Int) {
        mIndex = idx
    }

    // В режиме 2 возвращаем uri вызывающей активности, иначе открываем экран просмотра
    protected fun deliverResult(type: Int, uri: android.net.Uri?, bucket: String?) {
        val mp = model
        if (mp != null && mp.selectedIndex == 2) {
            val intent = Intent()
            intent.data = uri
            requireActivity().setResult(android.app.Activity.RESULT_OK, intent)
            requireActivity().finish()
        } else {
            startDetailActivity(type, uri, bucket)
        }
    }

    protected fun startDetailActivity(type: Int, uri: android.net.Uri?, bucket: String?) {
        val intent = Intent(activity, CropActivity::class.java)
        intent.putExtra("g_type", type)
        intent.putExtra("g_uri", uri)
        intent.putExtra("g_bucket", bucket)
        // The launched screen's reply arrives in the requestPhotos callback above.
        requestPhotos.launch(intent)
    }
}
