/*
 * Draws hand-placed samples over a bitmap given to setImage, treating each sample's x and y
 * directly as bitmap pixels. The triangles come from HeatmapView's reloadSamples and
 * rebuildOverlay. onDraw paints the background bitmap, the coloured triangles, a crosshair and a
 * quality label for each sample, and finally a larger marker set by setMarker. setOffset and
 * setScale set how bitmap pixels map to the screen.
 */
package info.pelnolor.heatmap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;

import triangulation.Triangle;

import info.pelnolor.heatmap.model.Sample;

public class RunHandView extends HeatmapView {
    private Bitmap bitmap;
    private float zoom = 1f;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Marker state written by setMarker and read at the end of onDraw; its coordinates are bitmap
     * pixels like the samples, because it is drawn inside the transformed canvas.
     */
    boolean markerShown = false;
    float markerX = 0f;
    float markerY = 0f;
    public int imageWidth = 0;
    public int imageHeight = 0;

    private void initView(Context context) {

    }

    public Point pointAt(float x, float y) {
        float pointX = 0, pointY = 0;
        if (bitmap != null) {
            Point point = new Point();
        }
        return new Point((int) (pointX), (int) (pointY));
    }

    public RunHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setScale(float scale, float x, float y) {
        this.zoom = scale;
    }

    public void setMarker(boolean shown, float x, float y) {
        this.markerShown = shown;
        this.markerX = x;
        this.markerY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.primaryStrokePaint.setColor(0x44ffffff);
        // Widths are divided by zoom so strokes stay about 1 screen pixel after canvas.scale.
        this.primaryStrokePaint.setStrokeWidth(1f / this.zoom);
        this.primaryStrokePaint.setAntiAlias(false);
        this.primaryStrokePaint.setStyle(Paint.Style.STROKE);
        this.primaryStrokePaint.setStrokeCap(Paint.Cap.SQUARE);
        this.axisPaint.setColor(Color.GRAY);
        this.axisPaint.setStrokeWidth(1f / this.zoom);
        this.axisPaint.setAntiAlias(true);
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setTextSize(Math.round(this.fontSize * 0.75));
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(Math.round(this.fontSize * 0.95));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.backgroundPaint.setColor(-5592406);
        this.backgroundPaint.setStrokeWidth(2f / this.zoom);
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setTextSize(Math.round(this.fontSize * 0.75));
        canvas.save();
        // Translate first, then scale: bitmap pixel p lands at offset + zoom × p on screen, for
        // example offset 10, zoom 2 and p 100 give 210.
        canvas.translate(this.offsetX, this.offsetY);
        canvas.scale(this.zoom, this.zoom);
        canvas.drawColor(0xffBBBBBB);
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, 0, 0, null);
        }
        // Crosshair half-length in bitmap pixels; the marker uses twice this.
        float size = fontSize * 3f;
        // Forced off on every frame, overriding setGridEnabled.
        this.gridEnabled = false;

        this.primaryStrokePaint.setColor(Color.WHITE);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.primaryStrokePaint.setColor(Color.WHITE);
        this.labelPaint.setStrokeWidth(2f);

        if (this.samples != null && this.samples.samples.size() > 0) {
            // The count is read once; corners are the int points that rebuildOverlay built, so
            // valueAt finds their qualities.
            for (int count = this.renderer.getTriangles().size(), index = 0; index < count; ++index) {
                Triangle triangle = this.renderer.getTriangles().get(index);
                final int sx0 = (int) triangle.a.x;
                final int sy0 = (int) triangle.a.y;
                final int sx1 = (int) triangle.b.x;
                final int sy1 = (int) triangle.b.y;
                final int sx2 = (int) triangle.c.x;
                final int sy2 = (int) triangle.c.y;
                this.drawTriangle(canvas, sx0, sy0, this.valueAt(sx0, sy0), sx1, sy1, this.valueAt(sx1, sy1), sx2, sy2, this.valueAt(sx2, sy2));
            }

            // data points
            for (final Sample sample : this.samples.samples) {
                // Outline bars 4 px thick (±2) lie under the 1 / zoom-wide lines drawn next.
                canvas.drawRect(sample.x - 2f, sample.y - size, sample.x + 2f, sample.y + size, this.outlinePaint);
                canvas.drawRect(sample.x - size, sample.y - 2f, sample.x + size, sample.y + 2f, this.outlinePaint);
                // This uses the base class highlight set by setHighlight. The marker set by
                // setMarker is drawn separately, below.
                if (this.highlighted && this.highlightX == sample.x && this.highlightY == sample.y) {
                    canvas.drawLine(sample.x, sample.y - size, sample.x, sample.y + size, this.secondaryStrokePaint);
                    canvas.drawLine(sample.x - size, sample.y, sample.x + size, sample.y, this.secondaryStrokePaint);
                } else {
                    canvas.drawLine(sample.x, sample.y - size, sample.x, sample.y + size, this.primaryStrokePaint);
                    canvas.drawLine(sample.x - size, sample.y, sample.x + size, sample.y, this.primaryStrokePaint);
                }
            }

            for (final Sample sample : this.samples.samples) {
                int quality = sample.quality;
                // A quality of zero is shown as "-" instead of "0".
                if (quality == 0) {
                    this.label = "-";
                } else {
                    this.label = String.valueOf(quality);
                }
                // Bounds are measured first so the label sits to the upper left of the sample: a
                // width of 20 and height of 14 put the text start at (x − 23, y − 8).
                this.labelPaint.getTextBounds(this.label, 0, this.label.length(), this.textBounds);
                this.labelPaint.setColor(Color.BLACK);
                // A black stroked pass and then a white filled pass at the same spot give white
                // text with a black edge; the paint is left white and filled after each sample.
                this.labelPaint.setStyle(Paint.Style.STROKE);
                canvas.drawText(this.label, sample.x - (this.textBounds.width() + 3), sample.y - (this.textBounds.height() / 2 + 1), this.labelPaint);
                this.labelPaint.setColor(Color.WHITE);
                this.labelPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(this.label, sample.x - (this.textBounds.width() + 3), sample.y - (this.textBounds.height() / 2 + 1), this.labelPaint);
            }
        }

        if (this.markerShown) {
            // Bars 6 px thick and twice the sample crosshair's length, drawn last so they lie on
            // top; the marker is drawn even when there are no samples.
            canvas.drawRect(markerX - 3f, markerY - size * 2f, markerX + 3f, markerY + size * 2f, this.outlinePaint);
            canvas.drawRect(markerX - size * 2f, markerY - 3f, markerX + size * 2f, markerY + 3f, this.outlinePaint);
            canvas.drawLine(markerX, markerY - size * 2f, markerX, markerY + size * 2f, this.primaryStrokePaint);
            canvas.drawLine(markerX - size * 2f, markerY, markerX + size * 2f, markerY, this.primaryStrokePaint);
        }

        canvas.restore();
    }

    public void setImage(Bitmap bitmap) {
        try {
            // A null bitmap is ignored, so the previous image and its size stay in place.
            if (bitmap != null) {
                this.bitmap = bitmap;
                this.imageWidth = bitmap.getWidth();
                this.imageHeight = bitmap.getHeight();
            }
        } catch (Exception s) {

        }
    }
}
