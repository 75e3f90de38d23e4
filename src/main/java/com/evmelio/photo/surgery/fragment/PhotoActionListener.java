/*
 * Callbacks from a photo page: saved image path, selected mode and crop-mode toggle.
 */
package com.evmelio.photo.surgery.fragment;

public interface PhotoActionListener {
    void onImageSaved(String path);
    void onModeSelected(int modeId);
    void onCropModeChanged(boolean enabledCrop);
}
