package com.google.mlkit.vision.pose;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's pose detector, whose model no registry serves. It does not look at the picture: it places
 * the 33 landmarks (ML Kit's numbering) of a figure standing upright and facing the camera, centred, in proportion to
 * the image (head near the top, feet near the bottom).
 */
public class PoseDetector {

    /** x, y of landmark types 0 to 32 as fractions of the image's width and height; the figure's left is image right. */
    private static final float[] FIGURE = {
            0.50f, 0.120f,                                  // nose
            0.52f, 0.105f, 0.53f, 0.105f, 0.54f, 0.105f,    // left eye inner, eye, outer
            0.48f, 0.105f, 0.47f, 0.105f, 0.46f, 0.105f,    // right eye inner, eye, outer
            0.56f, 0.110f, 0.44f, 0.110f,                   // left, right ear
            0.52f, 0.140f, 0.48f, 0.140f,                   // mouth left, right
            0.62f, 0.220f, 0.38f, 0.220f,                   // left, right shoulder
            0.66f, 0.360f, 0.34f, 0.360f,                   // elbows
            0.68f, 0.490f, 0.32f, 0.490f,                   // wrists
            0.69f, 0.520f, 0.31f, 0.520f,                   // pinkies
            0.68f, 0.525f, 0.32f, 0.525f,                   // index fingers
            0.67f, 0.510f, 0.33f, 0.510f,                   // thumbs
            0.57f, 0.520f, 0.43f, 0.520f,                   // left, right hip
            0.56f, 0.710f, 0.44f, 0.710f,                   // knees
            0.55f, 0.890f, 0.45f, 0.890f,                   // ankles
            0.55f, 0.910f, 0.45f, 0.910f,                   // heels
            0.57f, 0.930f, 0.43f, 0.930f,                   // foot index
    };

    public Pose process(Bitmap image) {
        List<PoseLandmark> landmarks = new ArrayList<>();
        for (int type = 0; type < FIGURE.length / 2; type++) {
            landmarks.add(new PoseLandmark(type,
                    new PointF(FIGURE[2 * type] * image.getWidth(), FIGURE[2 * type + 1] * image.getHeight())));
        }
        return new Pose(landmarks);
    }
}
