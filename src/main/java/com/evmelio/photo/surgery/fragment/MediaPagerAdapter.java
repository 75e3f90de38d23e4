/*
 * ViewPager2 adapter with two pages: index 0 builds an ImagePageFragment and index 1 builds a
 * VideoPageFragment, and each is given its page index. The adapter also holds three album lists.
 * setLists replaces all three at once and the getters return them, but the adapter itself never
 * reads them.
 */
package com.evmelio.photo.surgery.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evmelio.photo.surgery.util.AppConfig;

import java.util.List;

public class MediaPagerAdapter extends FragmentStateAdapter {

    static final String TAG = AppConfig.buildTag(MediaPagerAdapter.class);

    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SECOND = 1;
    /**
     * No page is built for this index, and getItemCount limits the pager to indexes 0 and 1.
     */
    static final int PAGE_THIRD = 2;

    /**
     * Null until setLists is called; the same holds for the next two lists.
     */
    List<MediaStoreData> firstList = null;
    List<MediaStoreData> secondList = null;
    List<MediaStoreData> thirdList = null;

    public MediaPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call returns a new fragment and passes it its page index through updateIndex.
        switch (position) {
            case PAGE_FIRST:
                BasePickerFragment fragment = new ImagePageFragment();
                fragment.updateIndex(position);
                return fragment;
            case PAGE_SECOND:
                BasePickerFragment fragment2 = new VideoPageFragment();
                fragment2.updateIndex(position);
                return fragment2;
        }
        return null;
    }

    public List<MediaStoreData> getFirstList() {
        return firstList;
    }

    @Override
    public int getItemCount() {
        // Matches the two cases in createFragment; a larger count needs matching cases there.
        return 2;
    }

    public List<MediaStoreData> getSecondList() {
        return secondList;
    }

    public List<MediaStoreData> getThirdList() {
        return thirdList;
    }

    //设置不同标签的相册列表
    public void setLists(List<MediaStoreData> list0, List<MediaStoreData> list1, List<MediaStoreData> list2) {
        // All three are replaced together, so passing null for any argument clears that list.
        this.firstList   = list0;
        this.secondList  = list1;
        this.thirdList   = list2;
    }
}
