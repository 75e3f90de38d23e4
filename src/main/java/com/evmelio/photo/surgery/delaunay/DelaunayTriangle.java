package com.evmelio.photo.surgery.delaunay;

import java.util.AbstractList;

/**
 * The three vertices of a triangle of a Delaunay triangulation.
 */
public class DelaunayTriangle extends AbstractList<DelaunayVertex> {
    private final DelaunayVertex[] vertices;

    public DelaunayTriangle(DelaunayVertex[] vertices) {
        this.vertices = vertices.clone();
    }

    @Override
    public DelaunayVertex get(int index) {
        return vertices[index];
    }

    @Override
    public int size() {
        return 3;
    }

    /** Twice the signed area of (a, b, c): positive when they turn counter-clockwise (y up). */
    static double cross(DelaunayVertex a, DelaunayVertex b, DelaunayVertex c) {
        return (b.getCoordinate(0) - a.getCoordinate(0)) * (c.getCoordinate(1) - a.getCoordinate(1))
                - (b.getCoordinate(1) - a.getCoordinate(1)) * (c.getCoordinate(0) - a.getCoordinate(0));
    }

    /** p lies inside the triangle or on its edges. */
    boolean encloses(DelaunayVertex p) {
        double d1 = cross(vertices[0], vertices[1], p);
        double d2 = cross(vertices[1], vertices[2], p);
        double d3 = cross(vertices[2], vertices[0], p);
        return !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0));
    }

    /** p lies strictly inside the circle through the three vertices. */
    boolean circumcircleContains(DelaunayVertex p) {
        double[] d = new double[9];
        for (int i = 0; i < 3; i++) {
            double x = vertices[i].getCoordinate(0) - p.getCoordinate(0);
            double y = vertices[i].getCoordinate(1) - p.getCoordinate(1);
            d[i * 3] = x;
            d[i * 3 + 1] = y;
            d[i * 3 + 2] = x * x + y * y;
        }
        double det = d[0] * (d[4] * d[8] - d[5] * d[7]) - d[1] * (d[3] * d[8] - d[5] * d[6])
                + d[2] * (d[3] * d[7] - d[4] * d[6]);
        double turn = cross(vertices[0], vertices[1], vertices[2]);
        return turn > 0 ? det > 0 : turn < 0 && det < 0;
    }
}
