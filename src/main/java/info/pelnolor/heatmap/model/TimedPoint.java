package info.pelnolor.heatmap.model;

import android.graphics.PointF;

/**
 * A PointF that carries the id of the stored item it was read from.
 */
public class TimedPoint extends PointF {

	public long id = 0;

	public TimedPoint(float x, float y, long id) {
		super(x, y);
		this.id = id;
	}

}
