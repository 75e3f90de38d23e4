package com.evmelio.photo.surgery.delaunay;

import java.util.Arrays;

/**
 * A point of a Delaunay triangulation (x, y). Two vertices with the same coordinates are equal.
 */
public class DelaunayVertex {
    private final double[] coordinates;

    public DelaunayVertex(double... coordinates) {
        this.coordinates = coordinates.clone();
    }

    public double getCoordinate(int i) {
        return coordinates[i];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DelaunayVertex && Arrays.equals(coordinates, ((DelaunayVertex) other).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }
}
