/*
 * Holds a matrix with an animation start time and duration in milliseconds; reset restores
 * identity, zero and 400.
 */
package com.evmelio.photo.surgery.fragment;

import android.graphics.Matrix;

/**
 * 矩阵形变的各种状态
 */
public class TransformState {
    /**当前矩阵*/
    public Matrix matrix = new Matrix();
    /**毫秒*/
    public long startTime = 0;
    /**毫秒*/
    public long durationMs = 400L;
    public void reset() {
        matrix.reset();
        startTime = 0;
        durationMs = 400L;
    }
}
