/*
 * Converts the x and y of each landmark to a Point2D, runs a Delaunay triangulation on them, and
 * maps each triangle's corners back to landmark positions by exact coordinate match, building a
 * flat list of index triples; z is dropped.
 */
package com.evmelio.photo.surgery.uibody.util

import com.google.mlkit.vision.common.PointF3D
import com.evmelio.photo.surgery.uibody.util.triangulation.DelaunayTriangulator
import com.evmelio.photo.surgery.uibody.util.triangulation.Point2D
import com.evmelio.photo.surgery.uibody.util.triangulation.Triangle
import com.evmelio.photo.surgery.uibody.util.triangulation.TriangulationException
import java.util.Vector

class DelaunayTriangulationTest {
    val tag: String = " [ TestDelaunay ] "

    /**
     * Linear scan for the first index whose x and y both equal the given values exactly, so
     * duplicate coordinates all map to the lowest index; returns -1 when nothing matches,
     * including for an empty list.
     */
    private fun indexOfLandmark(landmark: ArrayList<PointF3D>, f: Float, f2: Float): Int {
        for (i in (0 until landmark.size)) {
            val get: PointF3D = landmark.get(i)
            if (get.x == f && get.y == f2) {
                return i
            }
        }
        return -1
    }

    @Throws(TriangulationException::class)
    fun triangulate(landmark: ArrayList<PointF3D>) {

        // test Delaunay
        val vector: Vector<Point2D> = Vector()
        for (point in landmark) {
            // Widening Float to Double here and narrowing back at the lookup gives back the same
            // Float, so the exact-equality search can find the landmark again.
            vector.add(Point2D(point.x.toDouble(), point.y.toDouble()))
        }


        val delaunayTriangulator = DelaunayTriangulator(vector)
        delaunayTriangulator.triangulate()
        val triangles: List<Triangle> = delaunayTriangulator.getTriangles()

        val arrayList: ArrayList<Int> = ArrayList<Int>()

        for (triangle in triangles) {
            val p1 = triangle.a
            val indexOfLandmark = indexOfLandmark(landmark, p1.x.toFloat(), p1.y.toFloat())
            val p2 = triangle.b
            val indexOfLandmark2 = indexOfLandmark(landmark, p2.x.toFloat(), p2.y.toFloat())
            val p3 = triangle.c
            val indexOfLandmark3 = indexOfLandmark(landmark, p3.x.toFloat(), p3.y.toFloat())
            // The first triangle with an unmatched corner ends the loop, so that triangle and
            // every later one are left out of the index list.
            if (indexOfLandmark < 0 || indexOfLandmark2 < 0 || indexOfLandmark3 < 0) {
                break
            }
            arrayList.add(indexOfLandmark)
            arrayList.add(indexOfLandmark2)
            arrayList.add(indexOfLandmark3)
        }



        val size = landmark.size
        StringBuilder().append(" ==> startDelaunayTest landmarkSize : ").append(size)
        StringBuilder().append(" output : ").append(arrayList)

    }
}
