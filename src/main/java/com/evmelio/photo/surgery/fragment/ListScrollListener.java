/*
 * Scroll listener for an AbsListView that keeps the context passed at construction. Both scroll
 * callbacks have empty bodies, so attaching it makes scrolling trigger no work here.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.widget.AbsListView;

public class ListScrollListener implements AbsListView.OnScrollListener {

    private final Context context;

    public ListScrollListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
