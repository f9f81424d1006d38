package info.pelnolor.heatmap.model;

/**
 * One measured point: position and signal quality.
 */
public class Sample {

	public float x = 0;
	public float y = 0;
	public int quality = 0;

	public Sample(float x, float y, int quality) {
		this.x = x;
		this.y = y;
		this.quality = quality;
	}

}
