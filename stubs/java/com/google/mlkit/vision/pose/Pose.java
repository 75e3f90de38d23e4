package com.google.mlkit.vision.pose;

import java.util.List;

/** Stand-in for ML Kit's pose result, which no registry serves: the landmarks found in one image, looked up by type. */
public class Pose {

    private final List<PoseLandmark> landmarks;

    public Pose(List<PoseLandmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<PoseLandmark> getAllPoseLandmarks() {
        return landmarks;
    }

    /** Null when the pose has no landmark of that type. */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        for (PoseLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) return landmark;
        }
        return null;
    }
}
