package info.pelnolor.heatmap.model;

import android.graphics.PointF;

/**
 * A PointF that carries the timestamp it was given, in whatever unit the caller uses.
 */
public class TimedPoint extends PointF {

	public long timestamp = 0;

	public TimedPoint(float x, float y, long mTime) {
		super(x, y);
		this.timestamp = mTime;
	}

}
