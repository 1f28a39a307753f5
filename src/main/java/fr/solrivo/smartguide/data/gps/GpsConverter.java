/*
 * Converts a latitude/longitude into a planar position through the affine map fixed by three
 * calibration pairs, with position N matching GPS point N. The query point is expressed as weights
 * of the GPS differences from point 0. The same weights are then applied to the position
 * differences.
 */
package fr.solrivo.smartguide.data.gps;

public class GpsConverter {

    private PointD position0;
    private GpsPoint gpsPoint0;
    private PointD position1;
    private GpsPoint gpsPoint1;
    private PointD position2;
    private GpsPoint gpsPoint2;

    public GpsConverter(PointD position0, GpsPoint gpsPoint0, PointD position1, GpsPoint gpsPoint1,
                        PointD position2, GpsPoint gpsPoint2) {
        this.position0 = position0;
        this.gpsPoint0 = gpsPoint0;
        this.position1 = position1;
        this.gpsPoint1 = gpsPoint1;
        this.position2 = position2;
        this.gpsPoint2 = gpsPoint2;

    }

    public PointD gpsToPosition(GpsPoint gpsPoint) {
        // Cramer's rule, with longitude as the first axis; the shared denominator is zero when the
        // three GPS points are collinear, yielding Infinity or NaN. Example: gps0 (0,0), gps1 lon
        // 1 lat 0 and gps2 lon 0 lat 1 give alpha = longitude and beta = latitude.
        double alpha = ((gpsPoint.longitude - gpsPoint0.longitude) * (gpsPoint2.latitude - gpsPoint0.latitude) -
                (gpsPoint2.longitude - gpsPoint0.longitude) * (gpsPoint.latitude - gpsPoint0.latitude)) /
                ((gpsPoint1.longitude - gpsPoint0.longitude) * (gpsPoint2.latitude - gpsPoint0.latitude) -
                        (gpsPoint2.longitude - gpsPoint0.longitude) * (gpsPoint1.latitude - gpsPoint0.latitude));
        double beta = ((gpsPoint.latitude - gpsPoint0.latitude) * (gpsPoint1.longitude - gpsPoint0.longitude) -
                (gpsPoint1.latitude - gpsPoint0.latitude) * (gpsPoint.longitude - gpsPoint0.longitude)) /
                ((gpsPoint1.longitude - gpsPoint0.longitude) * (gpsPoint2.latitude - gpsPoint0.latitude) -
                        (gpsPoint2.longitude - gpsPoint0.longitude) * (gpsPoint1.latitude - gpsPoint0.latitude));
        double x = position0.x + alpha * (position1.x - position0.x) + beta * (position2.x - position0.x);
        double y = position0.y + alpha * (position1.y - position0.y) + beta * (position2.y - position0.y);
        return new PointD(x, y);
    }
}
