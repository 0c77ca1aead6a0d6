package app.weather;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.GeoUtils;

public class LineSegment {
    private final PointF start;
    private final PointF end;

    public LineSegment(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public double distanceTo(PointF p) {
        PointF c = closestPoint(p);
        return GeoUtils.INSTANCE.distanceMeters(p, c);
    }

    public PointF closestPoint(PointF p) {
        // t is not clamped, so the point can lie beyond either end. For example, t = 2 lands one
        // segment length past end.
        double t = projectionRatio(p);
        double x = start.x + t * (end.x - start.x);
        double y = start.y + t * (end.y - start.y);
        return new PointF((float)x, (float)y);
    }

    // Position of p's projection on the line: 0 at start, 1 at end.
    public double projectionRatio(PointF p) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float px = p.x - start.x;
        float py = p.y - start.y;
        // A zero-length segment gives 0 divided by 0 here, which is NaN.
        return (px * dx + py * dy) / (dx * dx + dy * dy);
    }
}
