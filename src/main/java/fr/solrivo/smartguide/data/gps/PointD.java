package fr.solrivo.smartguide.data.gps;

/**
 * A position on the plan, as produced by GpsConverter.
 */
public class PointD {
    /**
     * Public and mutable, so a shared PointD can change under its other holders.
     */
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
