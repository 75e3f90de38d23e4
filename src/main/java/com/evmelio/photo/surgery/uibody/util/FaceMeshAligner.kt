/*
 * Fits a fixed table of normalized reference points onto detected landmarks with a single affine
 * matrix. alignFaceMesh measures two spans, a center and an angle on both the reference table and
 * the detected list. It turns their ratios and differences into scale, rotation and translation,
 * then maps the whole reference table through that matrix. The result is a flat x,y array that
 * toPointList or toCsvString can turn into points or text. Only x and y of the detected landmarks
 * are read.
 */
package com.evmelio.photo.surgery.uibody.util

import android.graphics.Matrix
import android.graphics.PointF
import com.google.mlkit.vision.common.PointF3D
import kotlin.math.atan2

/**
 * 정규화 좌표([0,1])의 기준 얼굴 랜드마크를 검출된 랜드마크에 맞춰 정렬한다.
 */
object FaceMeshAligner {

    /**
     * Reference coordinates stored as x,y pairs, so point i sits at indices 2i and 2i+1.
     */
    private val referenceLandmarks = floatArrayOf(0.22095239f, 0.42761505f, 0.22380953f, 0.49790794f, 0.23357143f, 0.5671548f, 0.25619048f, 0.6405858f, 0.32380953f, 0.74058574f, 0.41380954f, 0.8025105f, 0.50476193f, 0.8242678f, 0.5957143f, 0.8025105f, 0.68095237f, 0.74058574f, 0.7438095f, 0.6447699f, 0.76642853f, 0.57133895f, 0.7809524f, 0.50209206f, 0.77904767f, 0.43012553f, 0.76666665f, 0.35564855f, 0.7f, 0.28033474f, 0.47857141f, 0.25104603f, 0.30476192f, 0.28033474f, 0.23333333f, 0.35564855f, 0.3857143f, 0.35564855f, 0.31428573f, 0.35983264f, 0.27857143f, 0.3912134f, 0.32619047f, 0.37656903f, 0.3904762f, 0.37656903f, 0.44761905f, 0.37656903f, 0.5595238f, 0.37656903f, 0.6238095f, 0.35564855f, 0.6904762f, 0.36192468f, 0.72619045f, 0.3912134f, 0.6785714f, 0.38075313f, 0.6142857f, 0.37656903f, 0.4333333f, 0.4476987f, 0.40534347f, 0.43438846f, 0.37690848f, 0.43046564f, 0.348136f, 0.4336591f, 0.31904763f, 0.44351465f, 0.3472274f, 0.45281866f, 0.37565407f, 0.45691904f, 0.40442935f, 0.45366636f, 0.37619048f, 0.4456067f, 0.63095236f, 0.4456067f, 0.5761905f, 0.44769874f, 0.60296005f, 0.4342984f, 0.63019764f, 0.43035445f, 0.65778995f, 0.43357906f, 0.68571436f, 0.44351465f, 0.65874004f, 0.4527787f, 0.6315094f, 0.4568643f, 0.60391676f, 0.4536324f, 0.5404762f, 0.52719665f, 0.4690476f, 0.52719665f, 0.5703809f, 0.5786611f, 0.557381f, 0.603138f, 0.50476193f, 0.6066946f, 0.45214283f, 0.603138f, 0.43914285f, 0.5786611f, 0.41904762f, 0.68619245f, 0.44523808f, 0.66945606f, 0.48095238f, 0.65690374f, 0.50476193f, 0.65690374f, 0.53333336f, 0.65690374f, 0.56666666f, 0.66527194f, 0.5904762f, 0.68619245f, 0.53809524f, 0.67782426f, 0.50476193f, 0.6820084f, 0.47142857f, 0.6820084f, 0.46666667f, 0.68619245f, 0.50476193f, 0.68619245f, 0.54285717f, 0.68619245f, 0.5714286f, 0.70292884f, 0.54285717f, 0.71548116f, 0.50476193f, 0.72384936f, 0.4690476f, 0.71548116f, 0.43809524f, 0.70292884f, 0.35238096f, 0.58995813f, 0.6571429f, 0.58995813f)

    /**
     * Direction from f to f1 in degrees, folded from atan2's (-180,180] range into [0,360); for
     * example, a step of (0,-1) gives -90, which is returned as 270.
     */
    private fun pointAngle(f: PointF, f1: PointF): Float {
        val degrees = Math.toDegrees(atan2(f1.y - f.y, f1.x - f.x).toDouble()).toFloat()
        return if (degrees < 0.0f) 360.0f + degrees else degrees
    }

    /**
     * Same fold as pointAngle, applied to the x and y of two detected landmarks.
     */
    private fun landmarkAngle(from: PointF3D, to: PointF3D): Float {
        val degrees = Math.toDegrees(atan2(to.y - from.y, to.x - from.x).toDouble()).toFloat()
        return if (degrees < 0.0f) 360.0f + degrees else degrees
    }

    /**
     * i must be below half the table length, or the read goes out of bounds.
     */
    private fun getReferencePoint(i: Int): PointF = PointF(
        FaceMeshAligner.referenceLandmarks[i * 2],
        FaceMeshAligner.referenceLandmarks[(i * 2) + 1]
    )

    /**
     * 기준 랜드마크를 검출된 랜드마크에 맞게 스케일·회전·이동한 뒤
     * x,y 플랫 FloatArray(x0,y0,x1,y1,...)로 반환한다.
     */
    fun alignFaceMesh(list: ArrayList<PointF3D>): FloatArray {
        // The reference span between points 1 and 11 is paired with detected landmarks 8 and 7,
        // and their ratio becomes the x scale.
        val distancePoints = PoseConversion.distancePoints(FaceMeshAligner.getReferencePoint(1), FaceMeshAligner.getReferencePoint(11))
        // The average of reference spans 30–55 and 40–61 is paired with the average of detected
        // spans 4–10 and 1–9 to give the y scale.
        val distancePoints2 = (PoseConversion.distancePoints(FaceMeshAligner.getReferencePoint(30), FaceMeshAligner.getReferencePoint(55)) + PoseConversion.distancePoints(FaceMeshAligner.getReferencePoint(40), FaceMeshAligner.getReferencePoint(61))) / 2.0f
        // A midpoint of two midpoints is the plain average of the four points; scaling and
        // rotation pivot on this reference center.
        val midpoint = PoseConversion.midpoint(PoseConversion.midpoint(FaceMeshAligner.getReferencePoint(30), FaceMeshAligner.getReferencePoint(55)), PoseConversion.midpoint(FaceMeshAligner.getReferencePoint(40), FaceMeshAligner.getReferencePoint(61)))
        val pointAngle = pointAngle(FaceMeshAligner.getReferencePoint(1), FaceMeshAligner.getReferencePoint(11))
        // The detected list needs at least 11 entries, because index 10 is read.
        val distanceLandmarks = PoseConversion.distanceLandmarks(list[8], list[7])
        val distanceLandmarks2 = PoseConversion.distanceLandmarks(list[4], list[10])
        val distanceLandmarks3 = (distanceLandmarks2 + PoseConversion.distanceLandmarks(list[1], list[9])) / 2.0f
        val midpoint2 = PoseConversion.midpointLandmark(list[4], list[10])
        val midpointLandmark = PoseConversion.midpointLandmark(midpoint2, PoseConversion.midpointLandmark(list[1], list[9]))
        val landmarkAngle = landmarkAngle(list[8], list[7])
        // The shift carries the reference center onto the detected center, computed as detected
        // minus reference; for example, 0.6 − 0.5 moves points by 0.1 in x.
        val f = -(midpoint.x - midpointLandmark.x)
        val f2 = -(midpoint.y - midpointLandmark.y)
        // Each axis scale is the detected span divided by the reference span; for example, 0.5 /
        // 0.25 = 2 doubles the x spacing around the center, and a zero detected span collapses
        // that axis.
        val f3 = distanceLandmarks / distancePoints
        val f4 = distanceLandmarks3 / distancePoints2
        val f5 = landmarkAngle - pointAngle
        // The angle difference is folded back into [0,360); for example, a detected angle of 10
        // and a reference angle of 350 give -340, which becomes 20.
        val f6 = if (f5 < 0.0f) 360.0f + f5 else f5
        val floatArray = FloatArray(FaceMeshAligner.referenceLandmarks.size)
        val matrix = Matrix()
        // The post* calls apply in call order, so each point is scaled along the table's own axes,
        // then rotated about the same center, then shifted.
        matrix.postScale(f3, f4, midpoint.x, midpoint.y)
        matrix.postRotate(f6, midpoint.x, midpoint.y)
        matrix.postTranslate(f, f2)
        // Writes the mapped pairs into the new array and leaves the reference table unchanged.
        matrix.mapPoints(floatArray, FaceMeshAligner.referenceLandmarks)
        return floatArray
    }

    /** flatten FloatArray(x,y 교차)를 좌표쌍 PointF 리스트로 복원한다. */
    fun toPointList(floatArray: FloatArray): ArrayList<PointF> {
        val arrayList = ArrayList<PointF>()
        // Integer halving drops a trailing unpaired value, so a 5-element array yields 2 points.
        for (i in 0 until (floatArray.size / 2)) {
            arrayList.add(PointF(floatArray[i * 2], floatArray[(i * 2) + 1]))
        }
        return arrayList
    }

    /** flatten FloatArray를 'x0,y0,x1,y1,...' 형태의 CSV 문자열로 변환한다. */
    fun toCsvString(floatArray: FloatArray): String = floatArray.joinToString(",")

    fun warmUpMatrix() {
        Matrix()
    }
}
