/*
 * Appends samples in call order to a public list that callers read directly.
 */
package info.pelnolor.heatmap.model;

import java.util.ArrayList;
import java.util.List;

public class SampleSet {

	public List<Sample> samples = new ArrayList<>();

	public void addSample(float x, float y, int c) {

		samples.add(new Sample(x, y, c));

	}

}
