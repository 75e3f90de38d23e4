/* native-lib's segmentation: OpenCV's GrabCut (libopencv-imgproc) behind a C entry point for background.c. */
#include <opencv2/imgproc.hpp>

/*
 * Refines the labels m of the w x h ARGB pixels p in place by `rounds` rounds of cv::grabCut from that mask
 * (0 sure ground, 1 sure figure, 2 probably ground, 3 probably figure: an odd label is figure). With fewer than
 * five pixels on a side (its colour models have five parts) the labels stay as they are.
 */
extern "C" void grab_cut(const int *p, int w, int h, unsigned char *m, int rounds) {
    cv::Mat bgr(h, w, CV_8UC3), labels(h, w, CV_8UC1, m), bgd, fgd;
    for (int i = 0; i < w * h; i++)
        for (int k = 0; k < 3; k++) bgr.data[i * 3 + k] = (p[i] >> (8 * k)) & 255;
    int figure = cv::countNonZero(labels & 1);
    if (figure < 5 || w * h - figure < 5) return;
    cv::grabCut(bgr, labels, cv::Rect(), bgd, fgd, rounds, cv::GC_INIT_WITH_MASK);
}
