/*
 * Draws a run of samples on map tiles at zoom level 19; each sample holds longitude in x and
 * latitude in y. reloadSamples loads the samples and records their bounding box in minX..maxY.
 * computeTileBounds turns that box into a top-left tile (minTileX, minTileY) and places every
 * sample at a pixel, 256 per tile, for triangulation. onDraw repeats the same tile arithmetic to
 * draw the cached tiles, the coloured triangles and a crosshair per sample, so reloadSamples and
 * then computeTileBounds must run first for the triangles to line up. pixelAt and lonLatAt convert
 * between positions and this pixel space. rebuildOverlay uses a separate linear mapping set by
 * setOrigin and setMultiplier.
 */
package info.pelnolor.heatmap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import triangulation.GridPoint;
import triangulation.InterpolationException;
import triangulation.Triangle;

import info.pelnolor.heatmap.tiles.TileLoader;
import info.pelnolor.heatmap.model.QualityPoint;
import info.pelnolor.heatmap.model.Sample;

public class RunGpsView extends HeatmapView {
    private Bitmap bitmap;
    private float zoom = 1f;
    private float offsetX = 0;
    private float offsetY = 0;
    public int imageWidth = 0;
    public int imageHeight = 0;

    private void initView(Context context) {

    }

    @Override
    public void rebuildOverlay() {
        this.points.clear();
        this.colorPoints.clear();
        if (this.samples.samples.size() > 0) {
            for (Sample s : this.samples.samples) {
                // pixel = (coordinate − origin) × multiplier, with y taken as originY − s.y so
                // larger y values move up. With originY 50, s.y 49.999 and multiplier 100000 the
                // point lands 100 px down. multiplier starts at 0, which puts every point at (0,
                // 0) until setMultiplier is called.
                this.points.add(new GridPoint((int) ((s.x - originX) * multiplier), (int) ((originY - s.y) * multiplier)));
                this.colorPoints.add(new QualityPoint((int) ((s.x - originX) * multiplier), (int) ((originY - s.y) * multiplier), s.quality));
            }
            try {
                this.renderer.triangulate();
            } catch (InterpolationException ex) {
            }
        }
    }

    @Override
    public void reloadSamples() {
        super.reloadSamples();

        this.samples = this.mainActivity.database.loadSignalPoints(this.wifiChannelId);

        // The first counter makes the first sample seed all four bounds; with no samples the
        // previous bounds are kept.
        if (this.samples.samples.size() > 0) {
            int first = 0;
            for (Sample s : this.samples.samples) {
                if (first == 0 || minX > s.x) {
                    minX = s.x;
                }
                if (first == 0 || maxX < s.x) {
                    maxX = s.x;
                }
                if (first == 0 || minY > s.y) {
                    minY = s.y;
                }
                if (first == 0 || maxY < s.y) {
                    maxY = s.y;
                }
                first++;
            }
        }
    }

    public Point pointAt(float x, float y) {
        float pointX = 0, pointY = 0;
        if (bitmap != null) {
            Point point = new Point();
        }
        return new Point((int) (pointX), (int) (pointY));
    }

    /**
     * Created with mainActivity in the constructor; onDraw passes mainActivity to it again on
     * every frame.
     */
    private TileLoader tileLoader;
    /**
     * Scratch value for the swaps in computeTileBounds and onDraw; it carries nothing between
     * calls.
     */
    int swapTemp;
    double originX = 0;
    double originY = 0;

    public RunGpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        tileLoader = new TileLoader(this.mainActivity);
    }

    double multiplier = 0f;
    /**
     * Top-left tile of the sample box, written by computeTileBounds and read by lonLatAt and
     * pixelAt; onDraw uses locals computed the same way.
     */
    int minTileX = 0;
    int minTileY = 0;
    /**
     * minX and maxX are longitudes and minY and maxY are latitudes, all set by reloadSamples.
     */
    float minX = 0f;
    float minY = 0f;
    float maxX = 0f;
    float maxY = 0f;

    public void computeTileBounds() {
        this.points.clear();
        this.colorPoints.clear();
        int maxTileX = 0, maxTileY = 0;
        minTileX = 0;
        minTileY = 0;
        if (this.samples != null && this.samples.samples.size() > 0) {
            // Bounds are passed as (longitude, latitude). Tile y grows southward, so the smallest
            // latitude gives the largest tile y; the swaps below restore min ≤ max, for example
            // 180001..180000 becomes 180000..180001.
            int[] minXY = TileLoader.latLonToTileIndex(minX, minY, 19);
            minTileX = minXY[0];
            minTileY = minXY[1];
            int[] maxXY = TileLoader.latLonToTileIndex(maxX, maxY, 19);
            maxTileX = maxXY[0];
            maxTileY = maxXY[1];
            if ((minTileX > maxTileX)) {
                swapTemp = minTileX;
                minTileX = maxTileX;
                maxTileX = swapTemp;
            }
            if ((minTileY > maxTileY)) {
                swapTemp = minTileY;
                minTileY = maxTileY;
                maxTileY = swapTemp;
            }
        }
        if (this.samples.samples.size() > 0) {
            for (Sample s : this.samples.samples) {
                double[] xy = TileLoader.latLonToTileXY(s.x, s.y, 19);
                // Example: xy[0] 12345.75 with minTileX 12344 gives tileX 1 and xx = floor(0.75 ×
                // 256) = 192, so the pixel x is 1 × 256 + 192 = 448.
                int tileX = (int) Math.floor(xy[0] - minTileX);
                int xx = (int) Math.floor((xy[0] - minTileX - tileX) * 256);
                int tileY = (int) Math.floor(xy[1] - minTileY);
                int yy = (int) Math.floor((xy[1] - minTileY - tileY) * 256);
                this.points.add(new GridPoint(tileX * 256 + xx, tileY * 256 + yy));
                this.colorPoints.add(new QualityPoint(tileX * 256 + xx, tileY * 256 + yy, s.quality));
            }
            try {
                this.renderer.triangulate();
            } catch (InterpolationException ex) {
            }
        }
    }

    /** Longitude and latitude under a map pixel of computeTileBounds' space. */
    public PointF lonLatAt(float x, float y) {
        // 2^19 = 524288 tiles per axis.
        double n = 1 << 19;
        // Inverse of pixelAt: 448 px with minTileX 12344 gives tile 12345.75. pixelAt floors to
        // whole pixels, so a round trip can be off by up to one pixel, which is 1/256 of a tile.
        double tileX = minTileX + x / 256.0;
        double tileY = minTileY + y / 256.0;
        // Inverse Mercator, lat = atan(sinh(π(1 − 2y / n))); a tile y of n / 2 gives 0 degrees.
        return new PointF((float) (tileX / n * 360.0 - 180.0), (float) Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tileY / n)))));
    }

    /** The map pixel where onDraw puts a sample at this longitude and latitude. */
    public PointF pixelAt(double lon, double lat) {
        double[] xy = TileLoader.latLonToTileXY(lon, lat, 19);
        int tileX = (int) Math.floor(xy[0] - minTileX);
        int xx = (int) Math.floor((xy[0] - minTileX - tileX) * 256);
        int tileY = (int) Math.floor(xy[1] - minTileY);
        int yy = (int) Math.floor((xy[1] - minTileY - tileY) * 256);
        return new PointF(tileX * 256 + xx, tileY * 256 + yy);
    }

    public void setOrigin(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setOffset(float offsetX, float offsetY) {
        // The offset is in screen pixels; onDraw applies it before scaling.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setSelection(boolean selection, float mouseX, float mouseY) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints are reset every frame. Widths are divided by zoom so lines stay about 1 screen
        // pixel after canvas.scale.
        this.primaryStrokePaint.setColor(0x44ffffff);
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
        // save and restore bracket the translate and scale, so everything drawn in between uses
        // map pixels; map pixel p appears at offset + zoom × p on screen.
        canvas.save();
        canvas.translate(this.offsetX, this.offsetY);
        canvas.scale(this.zoom, this.zoom);
        canvas.drawColor(0xffBBBBBB);
        // Refreshed on every frame, so tile loading starts working once mainActivity is set, even
        // if it was null when the constructor ran.
        tileLoader.setActivity(this.mainActivity);
        // Half-length of a crosshair in map pixels, so on screen it grows with zoom.
        float size = fontSize * 1.6f;
        // Forced off on every frame, overriding any setGridEnabled call.
        this.gridEnabled = false;

        this.primaryStrokePaint.setColor(Color.WHITE);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.primaryStrokePaint.setColor(Color.WHITE);
        this.labelPaint.setStrokeWidth(2f);

        if (this.samples != null && this.samples.samples.size() > 0) {
            // These locals shadow the fields and repeat computeTileBounds' calculation, so tiles,
            // triangles and crosshairs share one origin as long as the bounds have not changed
            // between the two calls.
            int[] minXY = TileLoader.latLonToTileIndex(minX, minY, 19);
            int minTileX = minXY[0];
            int minTileY = minXY[1];
            int[] maxXY = TileLoader.latLonToTileIndex(maxX, maxY, 19);
            int maxTileX = maxXY[0];
            int maxTileY = maxXY[1];
            if ((minTileX > maxTileX)) {
                swapTemp = minTileX;
                minTileX = maxTileX;
                maxTileX = swapTemp;
            }
            if ((minTileY > maxTileY)) {
                swapTemp = minTileY;
                minTileY = maxTileY;
                maxTileY = swapTemp;
            }
            Log.d("mojep", minTileX + " " + minTileY + " " + maxTileX + " " + maxTileY);
            // Covers every tile in the inclusive range, laid 256 px apart from (0, 0); a box 2
            // tiles wide and 3 high gives six tiles covering 512 × 768 px.
            for (int x = 0; x <= Math.abs(maxTileX - minTileX); x++) {
                for (int y = 0; y <= Math.abs(maxTileY - minTileY); y++) {
                    String tileUrl = "19/" + (minTileX + x) + "/" + (minTileY + y);
                    // Tiles not yet cached come back null and leave the grey background showing;
                    // TileLoader fetches one at a time and calls activity.updateScreen after each
                    // download.
                    bitmap = tileLoader.loadTile(tileUrl);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, x * 256, y * 256, null);
                    }
                }
            }
            int index = 0;
            // The triangle count is read once, before the loop.
            for (int count = this.renderer.getTriangles().size(); index < count; ++index) {
                Triangle triangle = this.renderer.getTriangles().get(index);
                final int sx0 = (int) triangle.a.x;
                final int sy0 = (int) triangle.a.y;
                final int sx1 = (int) triangle.b.x;
                final int sy1 = (int) triangle.b.y;
                final int sx2 = (int) triangle.c.x;
                final int sy2 = (int) triangle.c.y;
                // Triangle corners are the ints that computeTileBounds stored, so valueAt finds
                // their qualities by exact match.
                this.drawTriangle(canvas, sx0, sy0, this.valueAt(sx0, sy0), sx1, sy1, this.valueAt(sx1, sy1), sx2, sy2, this.valueAt(sx2, sy2));
            }

            // data points
            for (Sample s : this.samples.samples) {
                // Same pixel arithmetic as computeTileBounds and pixelAt, using the local tile
                // origin.
                double[] xy = TileLoader.latLonToTileXY(s.x, s.y, 19);
                int tileX = (int) Math.floor(xy[0] - minTileX);
                int xx = (int) Math.floor((xy[0] - minTileX - tileX) * 256);
                int tileY = (int) Math.floor(xy[1] - minTileY);
                int yy = (int) Math.floor((xy[1] - minTileY - tileY) * 256);
                float pointX = tileX * 256 + xx;
                float pointY = tileY * 256 + yy;
                // Two black bars 2 px thick form the crosshair's outline; the 1 / zoom-wide lines
                // drawn over them form its centre.
                canvas.drawRect(pointX - 1f, pointY - size, pointX + 1f, pointY + size, this.outlinePaint);
                canvas.drawRect(pointX - size, pointY - 1f, pointX + size, pointY + 1f, this.outlinePaint);
                // Compares floats exactly, so only a highlight set from these same computed
                // pixels, such as pixelAt's result, matches.
                if (this.highlighted && this.highlightX == pointX && this.highlightY == pointY) {
                    canvas.drawLine(pointX, pointY - size, pointX, pointY + size, this.secondaryStrokePaint);
                    canvas.drawLine(pointX - size, pointY, pointX + size, pointY, this.secondaryStrokePaint);
                } else {
                    canvas.drawLine(pointX, pointY - size, pointX, pointY + size, this.primaryStrokePaint);
                    canvas.drawLine(pointX - size, pointY, pointX + size, pointY, this.primaryStrokePaint);
                }
            }
        }

        canvas.restore();
    }

    public void setScale(float scale, float x, float y) {
        // zoom scales the canvas and divides the stroke widths in onDraw.
        this.zoom = scale;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
    }

    public void setMultiplier(double multiplier) {
        // Read only by rebuildOverlay.
        this.multiplier = multiplier;
    }
}
