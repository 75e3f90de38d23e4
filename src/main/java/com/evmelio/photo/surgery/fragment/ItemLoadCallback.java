/*
 * Callback interface with a notification per position and URI, and a no-argument finish
 * notification.
 */
package com.evmelio.photo.surgery.fragment;

public interface ItemLoadCallback {
    void onItemReady(int position, String uri);
    void onFinished();
}
