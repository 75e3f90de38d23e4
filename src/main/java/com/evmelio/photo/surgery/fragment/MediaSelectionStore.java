/*
 * ViewModel shared by the album picker screens. It holds the full item list, a de-duplicated list
 * and the index of the list on show. Callers set sourceItems and then call copyUniqueItems, which
 * rebuilds uniqueItems keeping the first item seen for each bucket name.
 */
package com.evmelio.photo.surgery.fragment;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 系统相册选择时用到的一些共享数据
 */
public class MediaSelectionStore extends ViewModel {
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;

    //所有项目
    public List<MediaStoreData> sourceItems = null;

    //唯一相册项目
    List<MediaStoreData> uniqueItems = new ArrayList<>();
    //当前展示的列表
    public int selectedIndex = 0;

    /**
     * A null item counts as a duplicate, so it is dropped. A null bucketName on either side never
     * matches, so every item without a bucket name is kept. The linear scan makes copyUniqueItems
     * quadratic in the item count.
     */
    private boolean isDuplicate(MediaStoreData item) {
        if (item == null) {
            return true;
        }
        for (MediaStoreData mediaStoreData : uniqueItems) {
            if (item.bucketName == null || mediaStoreData.bucketName == null) {
                continue;
            }
            if (Objects.equals(item.bucketName, mediaStoreData.bucketName)) {
                return true;
            }
        }
        return false;
    }

    public void copyUniqueItems() {
        if (sourceItems == null) {
            return;
        }
        // Clearing first means repeated calls do not pile up entries. A null sourceItems returns
        // earlier and leaves the previous list untouched.
        uniqueItems.clear();
        //只保留唯一的相册项目
        for (MediaStoreData item : sourceItems) {
            if (isDuplicate(item)) {
                continue;
            }
            // For sources with buckets A, B, A and null, this adds items for A, B and the
            // null-bucket item, in that order.
            MediaStoreData newItem = new MediaStoreData(item);
            uniqueItems.add(newItem);
        }
    }
}
