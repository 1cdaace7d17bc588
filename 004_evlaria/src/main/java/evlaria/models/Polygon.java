/*
 * Holds a centroid coordinate array and integer radius, both publicly mutable.
 */
package evlaria.models;

public class Polygon {
    public double[] centroid;
    public int radius;

    public Polygon(double[] centroid, int radius) {
        this.centroid = centroid;
        this.radius = radius;
    }
}
