package com.google.mlkit.vision.pose;

import android.graphics.PointF;

/** Stand-in for ML Kit's pose landmark, which no registry serves: a landmark type and its position in the image. */
public class PoseLandmark {

    private final int landmarkType;
    private final PointF position;

    public PoseLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
