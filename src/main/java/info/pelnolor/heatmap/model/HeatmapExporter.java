/*
 * Renders a signal-quality heatmap PNG for one network and offers CSV and image exports through
 * the Android share sheet. renderHeatmap clears the pending URIs and starts a HeatmapTask. The
 * task's background step builds a 101-entry colour scale and sizes one bitmap from every network's
 * samples plus a 60 px margin and any saved background image. renderNetwork then draws, saves and
 * registers a PNG for each network whose id matches. onPostExecute calls shareImages on the main
 * thread, which clears the working flag and opens the chooser. networks and sampleSets are
 * parallel lists indexed alike; the point lists, paints, colour scale and URI list are fields that
 * each run refills.
 */
package info.pelnolor.heatmap.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import triangulation.GridPoint;
import triangulation.InterpolationException;
import triangulation.Interpolator;
import triangulation.Triangle;
import info.pelnolor.heatmap.MainActivity;
import info.pelnolor.heatmap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws WiFi heatmap.
 */
public class HeatmapExporter {

    /**
     * Index i holds the paint for quality percent i, running from red at 0 through yellow to green
     * at 100, all at half alpha. doInBackground rebuilds it, and drawTriangle indexes it directly,
     * so lookups need 0..100.
     */
    List<Paint> colors = new ArrayList<>();
    /**
     * Integer sample positions fed to the triangulation, refilled for each rendered network.
     */
    List<GridPoint> points = new ArrayList<>();
    /**
     * Same positions as points, paired with the raw quality; signalAt searches them to colour each
     * triangle vertex.
     */
    List<QualityPoint> gridPoints = new ArrayList<>();
    /**
     * Pixel size from the font dimension, set at the start of each task; 10 applies only until
     * then.
     */
    public int textSize = 10;
    public Paint axisPaint = new Paint();
    public Paint markerPaint = new Paint();
    public Paint crosshairPaint = new Paint();
    public Paint labelPaint = new Paint();
    public Paint backgroundPaint = new Paint();
    public MainActivity activity;
    private float scale = 1;
    Interpolator interpolator;
    /**
     * Scratch rectangle reused for every text measurement.
     */
    Rect textBounds = new Rect();
    /**
     * PNG content URIs from the latest render; renderHeatmap clears it and shareImages reads it.
     */
    ArrayList<Uri> shareUris = new ArrayList<>();
    private ArrayList<WifiNetwork> networks;
    private ArrayList<SampleSet> sampleSets;

    /**
     * Keeps references to the caller's lists, not copies, so later changes to them show up in the
     * next render or export. sampleSets.get(i) must belong to networks.get(i) and exist for every
     * network index.
     */
    public HeatmapExporter(MainActivity activityInc, HeatmapSettings heatmapObject, ArrayList<WifiNetwork> networksObject,
                    ArrayList<SampleSet> sampleSetsObject) {
        super();

        this.activity=activityInc;
        this.networks=networksObject;
        this.sampleSets=sampleSetsObject;

    }

    /**
     * Maps value linearly along the hue, saturation and value path between two colours, e.g.
     * 0..100 from red (hue 0) to green (hue 120) puts 50 at normalized 0.5 and hue 60, a yellow.
     * Values at or beyond either end return that end's colour unchanged, which also means a
     * zero-width range never reaches the division. HSVToColor gives an opaque result.
     */
    private int interpolateColor(double value, double rangeStartValue, double rangeEndValue, int rangeStartColor, int rangeEndColor) {

        if (value >= rangeEndValue) {
            return rangeEndColor;
        } else if (value <= rangeStartValue) {
            return rangeStartColor;
        }

        final float normalizedValue = (float) ((value - rangeStartValue) / (rangeEndValue - rangeStartValue));
        final float[] startColorHSV = new float[3];
        final float[] endColorHSV = new float[3];
        Color.RGBToHSV(Color.red(rangeStartColor), Color.green(rangeStartColor), Color.blue(rangeStartColor), startColorHSV);
        Color.RGBToHSV(Color.red(rangeEndColor), Color.green(rangeEndColor), Color.blue(rangeEndColor), endColorHSV);

        final float[] interpolatedHSV = new float[3];
        for (int i = 0; i < interpolatedHSV.length; i++) {
            interpolatedHSV[i] = lerp(startColorHSV[i], endColorHSV[i], normalizedValue);
        }

        return Color.HSVToColor(interpolatedHSV);
    }

    private float lerp(float a, float b, float percent) {
        return a + percent * (b - a);
    }

    /**
     * Deletes regular files in path whose names start with the prefix, leaving directories alone.
     * Any exception is swallowed, including the one raised when listFiles returns null for a
     * missing or unreadable directory, so the call then does nothing.
     */
    public void deleteFiles(String path, String starts){

        try {


            File dir = new File(path);
            File[] files = dir.listFiles();

            for (File f : files) {

                if (f.isFile() && f.getName().toString().startsWith(starts)) {

                    if (f.exists()) {

                        f.delete();

                    }

                }
            }

        }catch (Exception e){



        }
    }

    /**
     * Writes the samples of each network whose id equals netId to a semicolon-separated CSV under
     * tables, then opens a share chooser with the session background image and those files.
     * Earlier export- files are deleted first so the folder holds only this export. With no
     * networks the chooser still opens, carrying only subject and text.
     */
    public void shareCsv(long netId){

        ArrayList<Uri> applicationUris = new ArrayList<>();
        // Created before writing because FileWriter cannot create missing folders.
        File dire = new File(activity.getFilesDir() + "/tables");
        if (!dire.exists())
        {
            dire.mkdirs();
        }

        deleteFiles ( (activity.getFilesDir() + "/tables") , "export-");

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");

            String body;
            body = activity.getString(R.string.raw_body)+"\n"+activity.getString(R.string.raw_body_raw);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.raw_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);

            if (networks.size() > 0) {

                // The background image is per session, named after activity.sessionId, and is
                // attached only when it was saved earlier.
                File backgroundFile = new File(activity.getFilesDir() + "/bg", "bg-"+activity.sessionId+".png");
                // getUriForFile needs a FileProvider registered under the package name plus
                // .fileprovider that covers this folder; the content URI is what lets the
                // receiving app read a private file.
                if (backgroundFile.exists()) { applicationUris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", backgroundFile)); }

                // Writing quality, x, y
                for (int si = 0; si < networks.size(); si++) {
                    if (netId == networks.get(si).getId()) {

                        // Characters other than lowercase hex digits in the BSSID, and other than
                        // ASCII letters and digits in the SSID, become dashes, e.g.
                        // 0a:1b:2c:3d:4e:5f and My Wifi! give
                        // export-wifilist-0a-1b-2c-3d-4e-5f-My-Wifi-.csv.
                        String fileName = activity.getFilesDir() + "/tables/export-wifilist-" + networks.get(si).getBssid().replaceAll("[^0-9a-f]", "-")+ "-" + networks.get(si).getSsid().replaceAll("[^0-9a-zA-Z]", "-") + ".csv";

                        // try-with-resources closes the writer before the file is checked and
                        // shared below. An IOException here jumps to the outer catch, so no
                        // chooser opens.
                        try (FileWriter fileWriter = new FileWriter(fileName)) {
                            fileWriter.append("quality;");
                            fileWriter.append("x;");
                            fileWriter.append("y");
                            fileWriter.append("\n");

                            // Uses the sample set at the matched network's index; the header row
                            // is written even when it has no samples.
                            if (sampleSets.get(si).samples.size() > 0) {
                                for (Sample sam : sampleSets.get(si).samples) {

                                    fileWriter.append(sam.quality + ";");
                                    fileWriter.append(sam.x + ";");
                                    fileWriter.append(sam.y + "");

                                    fileWriter.append("\n");


                                }
                            }
                        }

                        File csvFile = new File(fileName);
                        if (csvFile.exists()) { applicationUris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", csvFile)); }

                    }
                }

                if (applicationUris.size() > 0) {
                    for (Uri uri : applicationUris
                    ) {
                        shareIntent.setData(uri);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }

            }
            activity.startActivity(Intent.createChooser(shareIntent, "Share via"));

        }catch (IOException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Does the bitmap work off the main thread and hands back to the main thread in onPostExecute.
     * Every network whose id equals networkId is rendered, and each adds its own URI.
     */
    public class HeatmapTask extends AsyncTask<Uri, Void, Void> {

        long networkId = -1;

        public HeatmapTask(long id) {
            networkId=id;

        }

        /**
         * Order matters here: the colour scale and interpolator must exist before renderNetwork
         * runs, and the bounds must be final before the bitmap size is taken.
         */
        protected Void doInBackground(Uri... texts) {

            int minVX = 0, maxVX = 0, minVY = 0, maxVY = 0;

            // Font dimension resolved to whole pixels; it sets all label sizes and the crosshair
            // arm length in renderNetwork.
            textSize = activity.getResources().getDimensionPixelSize(R.dimen.myFontSize);

            // Build color scale 0-100
            colors.clear();
            // 101 entries give every percent 0..100 from toPercent its own paint; half alpha lets
            // the background show through the triangles.
            for (int i = 0; i <= 100; i++) {
                colors.add(i, new Paint());
                colors.get(i).setColor(interpolateColor(i, 0, 100, Color.RED, Color.GREEN));
                colors.get(i).setAlpha(128);
            }

            // Built on the points list instance. renderNetwork refills that same list before
            // calling triangulate().
            interpolator = new Interpolator(points);

            // cria directorio
            File dire = new File(activity.getFilesDir() + "/tables");
            if (!dire.exists())
            {
                dire.mkdirs();
            }

            // Delete old heatmaps
            deleteFiles ( (activity.getFilesDir() + "/tables") , "heatmap-");

            // Limita bitmap -----------------
            if (networks.size() > 0) {

                // Counts samples across all networks, so the first sample anywhere seeds all four
                // bounds. The bounds therefore span every network's samples, which gives each
                // network's image the same size and placement.
                int netCount = 0;
                for(int i = 0; i < networks.size(); i++){

                    if (sampleSets.get(i).samples.size() > 0) {

                        for (Sample sam : sampleSets.get(i).samples) {

                            if ( netCount == 0 || sam.x < minVX )
                            {

                                // The cast truncates toward zero, e.g. 12.7 becomes 12.
                                minVX = (int) sam.x;

                            }

                            if ( netCount == 0 || sam.x > maxVX )
                            {

                                maxVX = (int) sam.x;

                            }

                            if ( netCount == 0 || sam.y < minVY )
                            {

                                minVY = (int) sam.y;

                            }

                            if ( netCount == 0 || sam.y > maxVY )
                            {

                                maxVY = (int) sam.y;

                            }

                            netCount = netCount + 1 ;

                        }

                    }
                }

            }
            // Limita bitmap -----------------

            // Constroi background ---
            Bitmap bg = null;

            File backgroundFile = new File(activity.getFilesDir() + "/bg", "bg-"+activity.sessionId+".png");
            // With a background, the 60 px margin is added and the box is then stretched to run
            // from at most 0 to at least the image size, so the image drawn at the sample origin
            // fits. Example: samples at x 100..400 and a 1000 px wide image give minVX 40 then 0,
            // and maxVX 460 then 1000.
            if (backgroundFile.exists()){ bg = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath()); minVX = (minVX - 60); minVY = (minVY - 60); maxVX = (maxVX + 60); maxVY = (maxVY + 60); if ( bg.getWidth() > maxVX ) { maxVX = bg.getWidth(); }  if ( bg.getHeight() > maxVY ) { maxVY = bg.getHeight(); } if ( minVX > 0 ) { minVX = 0; } if ( minVY > 0 ) { minVY = 0; } }else{

                // Without a background only the margin applies, so x 100..400 gives 40..460. With
                // no samples at all, the bounds stay 0 and become -60..60.
                minVX = (minVX - 60); minVY = (minVY - 60); maxVX = (maxVX + 60); maxVY = (maxVY + 60);
            }

            // These paints are fields shared by the whole run; renderNetwork changes several of
            // them again, e.g. the crosshair becomes opaque white.
            crosshairPaint.setColor(0x44ffffff);
            crosshairPaint.setStrokeWidth(1f / scale);
            crosshairPaint.setAntiAlias(false);
            crosshairPaint.setStyle(Paint.Style.STROKE);
            crosshairPaint.setStrokeCap(Paint.Cap.SQUARE);

            axisPaint.setColor(0xff888888);
            axisPaint.setStrokeWidth(1f / scale);
            axisPaint.setAntiAlias(true);
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setTextSize(Math.round(textSize * 0.75));

            labelPaint.setColor(0xffffffff);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextSize(Math.round(textSize * 0.95));
            labelPaint.setTextAlign(Paint.Align.CENTER);

            backgroundPaint.setColor(0xffaaaaaa);
            backgroundPaint.setStrokeWidth(2f / scale);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setTextSize(Math.round(textSize * 0.75));
            // Constroi background ---

            int bmW = maxVX - minVX;
            int bmH = maxVY - minVY;
            // Bitmap.createBitmap rejects sizes below 1, so both sides are floored there.
            if (bmW < 1) { bmW = 1; }
            if (bmH < 1) { bmH = 1; }

            if (networks.size() > 0) {
                for(int si = 0; si < networks.size(); si++){
                    if (this.networkId == networks.get(si).getId()) {

                        // Passing -minVX and -minVY as the translation moves the low corner of the
                        // padded box to pixel 0; with x 100..400 and no background, x 100 lands at
                        // 60.
                        this.renderNetwork(si, bg, bmW, bmH, -minVX, -minVY);

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground returns, so shareUris is complete when
            // it is read.
            shareImages();

        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Draws one network onto a fresh bitmap in this order: grey fill and background image,
         * interpolated triangles, crosshair markers, quality labels, then an untranslated
         * watermark. It then saves the PNG and records its share URI; px and py shift sample
         * coordinates into bitmap pixels.
         */
        private void renderNetwork(int si, Bitmap bg, int wd, int he, int px, int py) {

            final Bitmap heatmap = Bitmap.createBitmap(wd, he, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(heatmap);

            // save and translate cover only the sample-space drawing; restore below returns the
            // canvas to pixel space for the watermark.
            c.save();
            c.translate(px, py);
            // drawColor fills the whole clip, so the translation has no effect on it.
            c.drawColor(0xffbbbbbb);

            // Drawn at the sample origin, which the bounds in doInBackground made fit inside the
            // bitmap.
            if (bg != null) { c.drawBitmap(bg, 0, 0, null); }

            // Half-length of each crosshair arm, three text heights.
            final float mx = textSize * 3;

            // Both lists are fields left over from earlier renders; points must be refilled before
            // triangulate, and gridPoints before signalAt.
            points.clear();
            gridPoints.clear();

            if (sampleSets.get(si).samples.size() > 0) {
                for (Sample sam : sampleSets.get(si).samples) {
                    points.add(new GridPoint(((int) sam.x), ((int) sam.y)));

                    gridPoints.add(new QualityPoint(((int) sam.x), ((int) sam.y), sam.quality));

                }
            }

            try {
                interpolator.triangulate();
            } catch (InterpolationException e) {
                // triangulation failed, markers are still drawn
            }

            // Label
            labelPaint.setTextSize(Math.round(textSize * 0.95));
            // The label paint is set up again on every render because the watermark step at the
            // end leaves it with a larger size, other colours and a different alignment.
            crosshairPaint.setColor(0xffffffff);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            markerPaint.setColor(0xff000000);
            markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            crosshairPaint.setColor(0xffffffff);
            labelPaint.setStrokeWidth(2);
            // Label

            if (sampleSets.get(si).samples.size() > 0) {

                // Draw interpolated triangles
                for (int i = 0; i < interpolator.getTriangles().size(); i++) {

                    final Triangle tri = interpolator.getTriangles().get(i);
                    final GridPoint a = tri.a, b = tri.b, c2 = tri.c;

                    // Each vertex is coloured by signalAt, which looks up the sample at that exact
                    // position and falls back to 0, the red end, if none matches.
                    drawTriangle(c, (int) a.x, (int) a.y, signalAt((int) a.x, (int) a.y), (int) b.x, (int) b.y, signalAt((int) b.x, (int) b.y), (int) c2.x, (int) c2.y, signalAt((int) c2.x, (int) c2.y));

                }

                // Desenha CENTRO ---------
                for (Sample sam : sampleSets.get(si).samples) {

                    // Black 4 px bars under the thin white lines drawn next give each crosshair an
                    // outline that shows on both light and dark areas.
                    c.drawRect(sam.x - 2, sam.y - mx, sam.x + 2, sam.y + mx, markerPaint);
                    c.drawRect(sam.x - mx, sam.y - 2, sam.x + mx, sam.y + 2, markerPaint);

                    c.drawLine(sam.x, sam.y - mx, sam.x, sam.y + mx, crosshairPaint);
                    c.drawLine(sam.x - mx, sam.y, sam.x + mx, sam.y, crosshairPaint);

                }
                // Desenha CENTRO ---------

                for (Sample sam : sampleSets.get(si).samples) {

                    // A quality of 0 is labelled with a dash instead of a number.
                    String quality = sam.quality == 0 ? "-" : String.valueOf(sam.quality);

                    // The label ends 3 px left of the sample, and its baseline sits half a text
                    // height plus 1 above it.
                    labelPaint.getTextBounds(quality, 0, quality.length(), textBounds);
                    // A black stroke pass, then a white fill pass at the same spot, gives outlined
                    // text that reads over any colour.
                    labelPaint.setColor(0xff000000);
                    labelPaint.setStyle(Paint.Style.STROKE);
                    c.drawText(quality, sam.x - (textBounds.width() + 3), sam.y - (textBounds.height() / 2 + 1), labelPaint);

                    labelPaint.setColor(0xffffffff);
                    labelPaint.setStyle(Paint.Style.FILL);
                    c.drawText(quality, sam.x - (textBounds.width() + 3), sam.y - (textBounds.height() / 2 + 1), labelPaint);

                }

            }

            c.restore();

            // BEGIN watermark
            labelPaint.setTextSize(Math.round(textSize * 1.2));
            // The 19 is the full length of the watermark text, so the whole string is measured at
            // the enlarged size.
            labelPaint.getTextBounds("WWW.ACMEAPP.EXAMPLE", 0, 19, textBounds);

            markerPaint.setColor(0x55000000);
            markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Backing box at the bottom-right. With a 36 px text size it runs from 54 px to 7 px
            // above the bottom, and from the text width plus 18 px in from the right edge to 7 px
            // in.
            final int xP = c.getWidth() - (textBounds.width() + (int) (labelPaint.getTextSize() * 0.5));
            final int xY = c.getHeight() - (int) (labelPaint.getTextSize() * 1.5);
            final int xW = c.getWidth() - ((int) (labelPaint.getTextSize() * 0.2));
            final int xH = c.getHeight() - ((int) (labelPaint.getTextSize() * 0.2));
            c.drawRect(xP, xY, xW, xH, markerPaint);

            labelPaint.setColor(0x66ffffff);
            labelPaint.setStyle(Paint.Style.FILL);
            // The text ends 7 px from the right edge, like the box; 0x66 alpha keeps it faint.
            c.drawText("WWW.ACMEAPP.EXAMPLE", (c.getWidth() - (textBounds.width() + (int) (labelPaint.getTextSize() * 0.2))), (c.getHeight() - (textBounds.height() / 2 + (int) (labelPaint.getTextSize() * 0.2))), labelPaint);
            // END

            // BEGIN Save to tables dir
            File heatmapFile = new File(activity.getFilesDir() + "/tables", "heatmap-" + networks.get(si).getBssid().replaceAll("[^0-9a-f]", "-") + "-" + networks.get(si).getSsid().replaceAll("[^0-9a-zA-Z]", "-") + ".png");
            // PNG is lossless, so the 85 quality hint is ignored. An IOException is only logged,
            // and the method carries on.
            try (FileOutputStream fileOut = new FileOutputStream(heatmapFile)) {
                heatmap.compress(Bitmap.CompressFormat.PNG, 85, fileOut);
                fileOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // END Save to tables dir

            heatmap.recycle();

            // Only a file that exists is offered for sharing; shareImages reads the list after the
            // task ends.
            if (heatmapFile.exists()) { shareUris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", heatmapFile)); }

        }

    }

    /**
     * Entry point for image export: it clears URIs from any previous run, marks the activity busy
     * and starts the task, whose execute must be called from the main thread. setWorking(false)
     * follows in shareImages once the task finishes.
     */
    public void renderHeatmap(long id){


        shareUris.clear();

        activity.setWorking(true);

        HeatmapTask task = new HeatmapTask(id);
        task.execute();

    }

    /**
     * Called from onPostExecute. It opens the chooser even when no image was produced, carrying
     * only subject and text then.
     */
    public void shareImages(){

        activity.setWorking(false);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String body = activity.getString(R.string.raw_body)+"\n"+activity.getString(R.string.raw_body_heatmap);

        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.raw_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);

        if (shareUris.size() > 0) {
            Log.d("xxx", shareUris.toString());

            for (Uri uri : shareUris
            ) {
                Log.d("xxx2", uri.toString());
                shareIntent.setData(uri);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));

    }

    /**
     * Linear search for a sample at exactly (x, y): the first match wins when positions repeat,
     * and 0 is returned when none matches. The result is a percent from 0 to 100, usable directly
     * as a colors index.
     */
    public int signalAt(int x, int y) {
        if (gridPoints.size() > 0) {
            for (QualityPoint gp : gridPoints) {
                if (gp.x == x && gp.y == y) {
                    return toPercent(gp.quality);
                }
            }
        }
        return 0;
    }

    /**
     * Computes 100 minus (|q| - 45) / 0.3, clamped to 0..100, so the sign of the reading does not
     * matter. -45 gives 100, -60 gives 15 / 0.3 = 50, and -75 gives 0.
     */
    public int toPercent(int qual) {

        // From dB to %
        int percentage = 100 - Math.round((Math.abs(qual) - 45) / 0.3f);
        if (percentage < 0) percentage = 0;
        else if (percentage > 100) percentage = 100;

        return percentage;

    }

    /**
     * Draws one triangle whose vertex colours, taken from the half-alpha scale, drawVertices
     * blends across its face. Each percent must be within 0..100 to index the scale.
     */
    public void drawTriangle(Canvas cc, int aX, int aY, int aQ, int bX, int bY, int bQ, int cX, int cY, int cQ) {

        int i = 0;
        // drawVertices takes the count of floats in verts, so 6 means three x, y pairs;
        // colors[0..2] go with vertices a, b and c in that order.
        int pp = 6;
        // This local array shadows the colors field, hence this.colors below.
        int[] colors = new int[pp];
        float[] verts = new float[pp];

        colors[i] = this.colors.get(aQ).getColor();
        colors[i + 1] = this.colors.get(bQ).getColor();
        colors[i + 2] = this.colors.get(cQ).getColor();
        verts[i * 2] = aX;
        verts[i * 2 + 1] = aY;
        verts[i * 2 + 2] = bX;
        verts[i * 2 + 3] = bY;
        verts[i * 2 + 4] = cX;
        verts[i * 2 + 5] = cY;
        for (i = 0; i < 3; i++) {

            colors[i + 3] = 0xff000000;

        }

        cc.drawVertices(Canvas.VertexMode.TRIANGLES, pp, verts, 0, null, 0, colors, 0, null, 0, 0, new Paint());

    }
}
