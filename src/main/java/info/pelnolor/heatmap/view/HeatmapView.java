/*
 * Base view for signal heatmaps. It holds the samples loaded for the channel id in wifiChannelId
 * and turns them into integer grid points for triangulation, plus matching quality points.
 * drawTriangle fills each triangle with colours blended between its corners. reloadSamples fills
 * samples; rebuildOverlay, or a subclass's own version of it, then rebuilds the points and
 * triangulates before a subclass draws the renderer's triangles. For each corner, valueAt looks up
 * the sample quality at that exact point and signalToPercent maps it to 0..100. That number
 * indexes 101 prebuilt paints that run from red to green.
 */
package info.pelnolor.heatmap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import triangulation.GridPoint;
import triangulation.Interpolator;
import triangulation.InterpolationException;

import info.pelnolor.heatmap.model.QualityPoint;
import info.pelnolor.heatmap.model.Sample;
import info.pelnolor.heatmap.model.SampleSet;

import java.util.ArrayList;
import java.util.List;

public class HeatmapView extends BaseMapView {
    /**
     * 101 entries filled in the constructor, one per percent 0..100; valueAt results index this
     * list directly.
     */
    List<Paint> paints = new ArrayList();
    SampleSet samples = new SampleSet();
    Rect textBounds = new Rect();
    public boolean highlighted = false;
    public float highlightX = 0f;
    public float highlightY = 0f;
    public long wifiChannelId = 0;
    /**
     * Handed to renderer once in the constructor, then cleared and refilled in place and never
     * replaced, so renderer keeps the same list object.
     */
    List<GridPoint> points = new ArrayList<GridPoint>();
    /**
     * Same coordinates as points plus the raw quality, searched by valueAt.
     */
    List<QualityPoint> colorPoints = new ArrayList<QualityPoint>();
    Interpolator renderer;
    public boolean gridEnabled = true;

    public HeatmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        samples = new SampleSet();
        int minSignal = 0;
        int maxSignal = 100;
        for (int x = minSignal; x <= maxSignal; x++) {
            paints.add(x, new Paint());
            // Value 0 gives pure red, 100 gives pure green, and 50 gives the HSV midpoint, hue 60,
            // which is yellow.
            paints.get(x).setColor(this.interpolateColor(x, minSignal, maxSignal, 0xFFFF0000, 0xFF00FF00));
            // Half-transparent; getColor later returns the colour with this alpha, so the
            // triangles drawn from it are half-transparent too.
            paints.get(x).setAlpha(128);
        }
        renderer = new Interpolator(points);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private int interpolateColor(double value, double minValue, double maxValue, final int startColor, final int endColor) {
        if (value >= maxValue)
            return endColor;
        if (value <= minValue)
            return startColor;

        float[] startHSV = new float[3];
        float[] endHSV = new float[3];
        float[] outputHSV = new float[3];

        // Always strictly between 0 and 1, since the end cases returned above.
        float ratio = (float) ((value - minValue) / (maxValue - minValue));

        Color.RGBToHSV(Color.red(startColor), Color.green(startColor), Color.blue(startColor), startHSV);
        Color.RGBToHSV(Color.red(endColor), Color.green(endColor), Color.blue(endColor), endHSV);

        // Hue, saturation and value are blended separately; red has hue 0 and green has hue 120,
        // so a ratio of 0.25 gives hue 30, an orange.
        for (int i = 0; i < 3; i++) {
            outputHSV[i] = lerp(startHSV[i], endHSV[i], ratio);
        }

        return Color.HSVToColor(outputHSV);
    }

    private float lerp(float a, float b, float v) {
        return a + (b - a) * v;
    }

    public void setDistance(int distance) {

    }

    /**
     * Linear search on exact integer coordinates. The first match wins for duplicate positions,
     * and no match or an empty list gives 0, the red paint.
     */
    public int valueAt(int x, int y) {
        if (colorPoints.size() <= 0) {
            return 0;
        }
        for (QualityPoint point : colorPoints) {
            if (point.x == x && point.y == y) {
                return signalToPercent(point.quality);
            }
        }
        return 0;
    }

    public int signalToPercent(int quality) {
        // Example: quality −60 gives (60 − 45) / 0.3 = 50, which is 50 percent. −45 gives 100 and
        // −75 gives 0. Because of abs, +60 gives the same result as −60, and 0 gives 250, which is
        // clamped to 100.
        int offset = Math.round((Math.abs(quality) - 45) / 0.3F);
        int value = 100 - offset;
        int clamped = value >= 0 ? (value <= 100 ? value : 100) : 0;
        return clamped;
    }

    public void drawTriangle(Canvas canvas, int x0, int y0, int color0, int x1, int y1, int color1, int x2, int y2, int color2) {
        int[] colors = new int[6];
        float[] vertices = new float[6];
        // color0..color2 must lie in 0..100 to index paints; valueAt always returns a value in
        // that range.
        colors[0] = this.paints.get(color0).getColor();
        colors[1] = this.paints.get(color1).getColor();
        colors[2] = this.paints.get(color2).getColor();
        vertices[0] = x0;
        vertices[1] = y0;
        vertices[2] = x1;
        vertices[3] = y1;
        vertices[4] = x2;
        vertices[5] = y2;
        for (int i = 0; i < 3; i++) {
            colors[i + 3] = 0xFF000000;
        }
        // vertexCount 6 counts float values, that is three (x, y) vertices; the first three
        // colours belong to those corners and are blended across the triangle.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, vertices, 0, null, 0, colors, 0, null, 0, 0, new Paint());
    }

    public void rebuildOverlay() {
        this.points.clear();
        this.colorPoints.clear();
        if (this.samples.samples.size() > 0) {
            for (Sample s : this.samples.samples) {
                // Coordinates are truncated to int; valueAt later matches triangle corners against
                // these same ints.
                this.points.add(new GridPoint((int) s.x, (int) s.y));
                this.colorPoints.add(new QualityPoint((int) s.x, (int) s.y, s.quality));
            }
            try {
                this.renderer.triangulate();
            } catch (InterpolationException ex) {
            }
        }
    }

    public void reloadSamples() {
        this.samples = this.mainActivity.database.loadSignalPoints(this.wifiChannelId);
    }

    public void setHighlight(boolean highlighted, float x, float y) {
        this.highlighted = highlighted;
        this.highlightX = x;
        this.highlightY = y;
    }

    public void setWifiChannel(long sessionId, long wifiChannelId) {
        this.wifiChannelId = wifiChannelId;
    }

    public void setGridEnabled(boolean enabled) {
        this.gridEnabled = enabled;
    }
}
