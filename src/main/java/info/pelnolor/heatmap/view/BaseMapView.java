/*
 * Holds the shared drawing state for map views: paints, a scale factor, font size and the current
 * view size. The view draws nothing until an activity is supplied through setMainActivity; after
 * that, each onDraw re-applies colours, strokes and text sizes to the shared paints, sizing text
 * from the font dimension times scale. Callers can request redraws through invalidateThrottled to
 * limit repaint frequency.
 */
package info.pelnolor.heatmap.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;

/**
 * Base of the map views: the activity, the shared paints, scale and font size, and a throttled
 * redraw.
 */
public class BaseMapView extends View {

    /**
     * Stays null until setMainActivity is called, and onDraw returns early while it is null.
     */
    public MainActivity mainActivity;

    public Paint axisPaint = new Paint();
    public Paint outlinePaint = new Paint();
    public Paint primaryStrokePaint = new Paint();
    public Paint secondaryStrokePaint = new Paint();
    public Paint labelPaint = new Paint();
    public Paint backgroundPaint = new Paint();

    public int fontSize = 10;
    public float scale = 1;
    public int width = 0;
    public int height = 0;
    /**
     * Wall-clock millis of the last redraw actually requested; starting at zero lets the first
     * throttled call go through.
     */
    public long lastInvalidateTime = 0;

    public int mode = 0;

    public String label = "";

    public BaseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // Before layout these usually read 0; onSizeChanged later stores the real size.
        width = getWidth();
        height = getHeight();
        Resources r = getResources();
        fontSize = r.getDimensionPixelSize(R.dimen.myFontSize);
    }

    public void setMainActivity(MainActivity act) {
        mainActivity = act;
    }

    public void setScreenOrientation(int or) {
    }

    /*
        Re-paints the view at most once every 50 ms
     */
    public void invalidateThrottled() {
        long now = System.currentTimeMillis();
        // Requests within the window are dropped, not deferred, and the timestamp only advances
        // when invalidate runs, so a call exactly 50 ms later is still skipped.
        if (now > lastInvalidateTime + 50L) {
            invalidate();
            lastInvalidateTime = now;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setMainActivity has supplied an activity.
        if (mainActivity == null) {
            return;
        }
        // Scaled font size truncated to whole pixels, e.g. dimension 20 px with scale 1.5 gives
        // 30, so axis text becomes 23 and label text 27.
        double fontSize_S = (int) (getResources().getDimensionPixelSize(R.dimen.myFontSize) * scale);

        // axis paint
        axisPaint.setColor(0xFF888888);
        axisPaint.setStrokeWidth(1.0f);
        axisPaint.setAntiAlias(true);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setTextSize(Math.round(0.75 * fontSize_S));

        // primary/secondary line paints
        primaryStrokePaint.setColor(0x44888888);
        primaryStrokePaint.setStrokeWidth(3.0f);
        primaryStrokePaint.setAntiAlias(true);
        primaryStrokePaint.setStyle(Paint.Style.STROKE);
        primaryStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        secondaryStrokePaint.setColor(0x44CC0000);
        secondaryStrokePaint.setStrokeWidth(3.0f);
        secondaryStrokePaint.setAntiAlias(true);
        secondaryStrokePaint.setStyle(Paint.Style.STROKE);
        secondaryStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(Math.round(fontSize_S * 0.9));
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // canvas size changed
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }
}
