/*
 * Shows a tabbed ViewPager2 of gallery pages and fills a shared model with a MediaStoreData list
 * from a LoaderManager loader. onCreateView builds the pager and tabs, then starts the loader. The
 * loader comes from onCreateLoader, and its result arrives in onLoadFinished. That method stores
 * the list in model and calls onDataChanged on the page fragments it finds by tag.
 */
package com.evmelio.photo.surgery.util.hgallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.content.Loader
import androidx.loader.app.LoaderManager
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evmelio.photo.surgery.HGalleryActivity
import com.evmelio.photo.surgery.R

class MediaGalleryFragment : BaseGalleryFragment(),
    LoaderManager.LoaderCallbacks<List<MediaStoreData>> {
    private var pager: ViewPager2? = null
    private var pagerAdapter: GalleryPagerAdapter? = null

    // Pages of the ViewPager2 adapter are tagged "f" + position in the child fragment manager.
    private fun findPageFragment(position: Int): BaseGalleryFragment2? {
        // Gives null when that page has not been created yet or is not a BaseGalleryFragment2, so
        // callers use safe calls.
        val frag = childFragmentManager.findFragmentByTag("f$position") as? BaseGalleryFragment2
        return frag
    }

    private fun setTabTitle(fragment: MediaGalleryFragment, tab: TabLayout.Tab, position: Int) {
        val r = fragment.resources
        val titles = r.getStringArray(R.array.gallery_titles)
        // Any position past 1 reuses the second title, so the array needs at least two entries or
        // indexing throws.
        when (position) {
            0 -> tab.text = titles[0]
            1 -> tab.text = titles[1]

            else ->
                tab.text = titles[1]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        inflateLayout(inflater, container, R.layout.fragment_hg)
        // The loading flag is set false here and set true only in onLoadFinished.
        model.setLoading(false)
        val rootView = inflatedView()
        if (rootView != null) {
            rootView.findViewById<View>(R.id.hg_btn_access_permission).visibility = View.GONE
            pager = rootView.findViewById(R.id.hg_pager)
            val adapter = GalleryPagerAdapter(childFragmentManager, lifecycle)
            pagerAdapter = adapter
            pager?.adapter = adapter
            // Opens on the second page without animation. The callback is registered after this
            // line, so it does not see this first selection.
            pager?.setCurrentItem(1, false)
            pager?.registerOnPageChangeCallback(object : OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Only a move to the first page pushes a refresh from here, always with
                    // dataChanged false.
                    if (position == 0) {
                        val f = findPageFragment(0)
                        f?.onDataChanged(false)
                    }
                }
            })

            val tabLayout: TabLayout = rootView.findViewById(R.id.hg_tablayout)
            val mediator = TabLayoutMediator(
                tabLayout,
                pager!!
            ) { tab: TabLayout.Tab, position: Int ->
                setTabTitle(this, tab, position)
            }
            // Makes one tab per adapter page and keeps tab selection and page in step, with titles
            // from setTabTitle.
            mediator.attach()
        }
        // If a loader with this id already exists, initLoader reuses it and delivers its last
        // result again instead of starting a new one.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this)
        return inflatedView()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return MediaStoreLoader(requireContext())
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // Counts as changed when either list is null. Otherwise only the sizes are compared, so an
        // old list of 10 and a new list of 10 give false even if the items differ.
        var dataChanged = true
        if (data != null
            && model.getItems() != null
        ) {
            val size = data.size
            val oldSize = model.getItems()!!.size
            dataChanged = size != oldSize
        }
        // The old size has to be read above before setItems replaces the list.
        model.setItems(data)
        model.refresh()
        model.setLoading(true)
        // A null or empty result shows a message and does not notify the pages.
        if (data == null || data.isEmpty()) {
            val activity: HGalleryActivity? = galleryActivity()
            activity?.showMessage("Data not found.")
        } else {
            // Pages that are not created yet come back null and are skipped.
            val f1 = findPageFragment(0)
            val f2 = findPageFragment(1)
            f1?.onDataChanged(dataChanged)
            f2?.onDataChanged(dataChanged)
        }
    }
}
