/*
 * Receives drag offsets from a touch pad and a signal when each drag finishes.
 */
package com.evmelio.photo.surgery.ui.templateadd;

public interface DragCallback {
    void onDragMove(float xLength, float yLength);
    void onDragEnd();
}
