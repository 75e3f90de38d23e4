package com.evmelio.photo.surgery.delaunay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Delaunay triangulation built one vertex at a time (Bowyer-Watson) inside a super triangle that must enclose
 * every vertex; its triangles include those that touch the super triangle's corners.
 */
public class DelaunayTriangulation implements Iterable<DelaunayTriangle> {
    private final List<DelaunayTriangle> triangles = new ArrayList<>();

    public DelaunayTriangulation(DelaunayTriangle superTriangle) {
        triangles.add(superTriangle);
    }

    /**
     * Adds the vertex: the triangles whose circumcircle holds it are replaced by a fan around it. A vertex that is
     * there already changes nothing. Returns the number of triangles, or -1 when the vertex lies outside the super
     * triangle.
     */
    public int insert(DelaunayVertex vertex) {
        List<DelaunayTriangle> cavity = new ArrayList<>();
        boolean enclosed = false;
        for (DelaunayTriangle triangle : triangles) {
            if (triangle.contains(vertex)) return triangles.size();
            if (triangle.circumcircleContains(vertex)) cavity.add(triangle);
            enclosed |= triangle.encloses(vertex);
        }
        if (!enclosed) return -1;

        List<DelaunayVertex[]> rim = new ArrayList<>();
        for (DelaunayTriangle triangle : cavity) {
            for (int i = 0; i < 3; i++) {
                DelaunayVertex a = triangle.get(i), b = triangle.get((i + 1) % 3);
                boolean shared = false;
                for (DelaunayTriangle other : cavity) {
                    shared |= other != triangle && other.contains(a) && other.contains(b);
                }
                if (!shared) rim.add(new DelaunayVertex[]{a, b, vertex});
            }
        }
        triangles.removeAll(cavity);
        for (DelaunayVertex[] corners : rim) triangles.add(new DelaunayTriangle(corners));
        return triangles.size();
    }

    @Override
    public Iterator<DelaunayTriangle> iterator() {
        return triangles.iterator();
    }
}
