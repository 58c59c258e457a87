/*
 * Supplies intermediate PointF values for an Android property animation: evaluate casts the start
 * and end objects to PointF and passes them to interpolate, which picks a curve from curveType.
 * The constructor sets curveType to 1, the straight-line case.
 */
package ai.evroza.videochat;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator {
    private PointF controlPoint;
    private int curveType = 1;

    @Override
    public Object evaluate(float t, Object startValue, Object endValue) {
        PointF point = interpolate(t, (PointF) startValue, (PointF) endValue);
        return point;
    }

    public BezierEvaluator(){
        curveType = 1;
    }

    /**
     * curveType 1 selects linear and 2 selects quadratic; any other value yields null.
     */
    public PointF interpolate(float t, PointF p0, PointF p1){
        if(curveType == 1){
            return linear(t,p0,p1);
        }
        if(curveType == 2){
            return quadratic(t,p0,p1);
        }
        return null;
    }

    public PointF linear(float t, PointF p0, PointF p1) {
        if (t < 0 || t > 1) {
            throw new IllegalArgumentException("t must between 0 and 1");
        }
        // The weights tr and t sum to 1, so t=0 gives p0 and t=1 gives p1; t=0.25 from (0,0) to
        // (8,4) gives (2,1).
        float tr = 1 - t;
        PointF result = new PointF();
        result.x = tr * p0.x + t * p1.x;
        result.y = tr * p0.y + t * p1.y;
        return result;
    }
    public PointF quadratic(float t, PointF p0, PointF p2) {
        PointF result = new PointF();
        float tr = 1 - t;
        result.x = tr * tr * p0.x + 2 * t * tr * controlPoint.x + t * t * p2.x;
        result.y = tr * tr * p0.y + 2 * t * tr * controlPoint.y + t * t * p2.y;
        return result;
    }
}
