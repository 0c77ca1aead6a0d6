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
        // t is clamped to [0, 1], so the point always lies on the segment. For example, t = 2
        // is clamped to end.
        double t = Math.max(0, Math.min(1, projectionRatio(p)));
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
        // A zero-length segment has no direction, so its ratio is taken as 0 (start).
        if (dx * dx + dy * dy == 0) return 0;
        return (px * dx + py * dy) / (dx * dx + dy * dy);
    }
}
