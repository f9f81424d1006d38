/*
 * An integer point tagged with a raw quality value, found by exact coordinates.
 */
package info.pelnolor.heatmap.model;

import android.graphics.Point;

public class QualityPoint extends Point {

	public int quality = 0;

	public QualityPoint(int x, int y, int q) {
		super(x, y);
		this.quality = q;
	}

}
