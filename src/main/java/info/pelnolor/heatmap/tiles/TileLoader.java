/*
 * Keeps a file cache of map tiles under the app's files directory and fetches missing ones in the
 * background. loadTile turns a "zoom/x/y" path into a cache file name and decodes the file if it
 * is there. Otherwise it starts a TileDownloadTask, unless one is already running. The loading
 * flag allows only one download at a time; onPostExecute clears it and then asks the activity to
 * update the screen. The two static methods convert longitude and latitude to tile coordinates
 * with the Web Mercator formula: one keeps the fraction and the other floors it to a tile index.
 */
package info.pelnolor.heatmap.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import info.pelnolor.heatmap.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TileLoader {
    MainActivity activity;
    /**
     * Subfolder of getFilesDir that both loadTile (lookup) and the download task (write) build
     * their paths from, so a finished download is found under the same name.
     */
    String cacheFolder = "osm3";
    /**
     * Set by loadTile just before it starts a task and cleared only in onPostExecute, so at most
     * one TileDownloadTask started by this loader is in flight; misses in the meantime are not
     * queued.
     */
    boolean loading = false;

    // Fractional slippy-map tile coordinates, clamped to the valid range for the zoom level.
    public static double[] latLonToTileXY(double lon, double lat, int zoom) {
        final int n = 1 << zoom;
        final double nd = n;
        // Longitude's share of the 360-degree range, scaled to n tiles: longitude 0 at zoom 1
        // gives 180 / 360 × 2 = 1.
        final double x = (lon + 180.0) / 360.0 * nd;
        final double latRad = Math.toRadians(lat);
        // Mercator y runs from 0 at the north edge to n at the south. Latitude 0 gives (1 − ln 1 /
        // π) / 2 × n = n / 2, so at zoom 1 the point (0, 0) maps to (1, 1). Latitudes beyond about
        // ±85.05 fall outside 0..n and are clamped below.
        final double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * nd;
        double clampedX = x < 0.0 ? 0.0 : x;
        // A value equal to n, such as longitude 180, becomes n − 1, the left edge of the last
        // tile.
        if (clampedX >= nd) clampedX = nd - 1;
        double clampedY = y < 0.0 ? 0.0 : y;
        if (clampedY >= nd) clampedY = nd - 1;
        return new double[]{clampedX, clampedY};
    }

    public static int[] latLonToTileIndex(double lon, double lat, int zoom) {
        final int n = 1 << zoom;
        final double nd = n;
        // Floors before clamping, so at zoom 19 (n = 524288) both indexes end up in 0..524287.
        int tileX = (int) Math.floor((lon + 180.0) / 360.0 * nd);
        final double latRad = Math.toRadians(lat);
        int tileY = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * nd);
        if (tileX < 0) tileX = 0;
        if (tileX >= n) tileX = n - 1;
        if (tileY < 0) tileY = 0;
        if (tileY >= n) tileY = n - 1;
        return new int[]{tileX, tileY};
    }

    /**
     * Takes two strings: strings[0] is the tile path appended to the server base address, and
     * strings[1] is the cache file name without extension, both as passed by loadTile.
     */
    public class TileDownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Built exactly as loadTile builds its lookup path, so the next loadTile call for the
            // same tile finds this file.
            File tile = new File(activity.getFilesDir() + "/" + cacheFolder + "/" + strings[1] + ".png");
            try {
                String sig = activity.getSignatureHashCode();
                // The http.agent property is global to the process, not set per connection, and it
                // is written again before every download.
                System.setProperty("http.agent", "info.pelnolor.heatmap" + " (signed:" + sig + ")");
                // The tile server's base address is a setting; the default is the public server.
                String urlString = System.getProperty("heatmap.tiles", "https://tile.openstreetmap.org/") + strings[0] + ".png";
                Log.d("mojeosm", urlString);
                URL url = new URL(urlString);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();
                try (InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream outputStream = new FileOutputStream(tile)) {
                    byte[] bytes = new byte[1024];
                    // Copies until read() returns -1, then flushes; both streams close either way.
                    // Any exception ends the task through the catch, which drops the partial
                    // tile so that it is downloaded again, and onPostExecute still runs.
                    do {
                        int count = inputStream.read(bytes);
                        if (count != -1) {
                            outputStream.write(bytes, 0, count);
                        } else {
                            outputStream.flush();
                            return null;
                        }
                    } while (true);
                }
            } catch (Exception ss) {
                tile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Runs on the UI thread after the background work, whether the download succeeded or
            // failed, so the next cache miss can start a new task.
            loading = false;
            onTileDownloaded();
        }
    }

    public void onTileDownloaded() {
        activity.updateScreen();
    }

    public Bitmap loadTile(String url) {
        if (activity == null) return null;
        // Slashes become dashes so the path is a single file name: "19/274/180" is stored as
        // "19-274-180.png" in the cache folder.
        String safeName = url.replace("/", "-");
        File folder = new File(activity.getFilesDir() + "/" + cacheFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Checked again because mkdirs can fail; with no folder nothing is read or downloaded, and
        // null is returned.
        if (folder.exists()) {
            File file = new File(activity.getFilesDir() + "/" + cacheFolder + "/" + safeName + ".png");
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                // A miss while another download is running is not remembered; the tile is only
                // requested again on a later loadTile call for it.
                if (!loading) {
                    loading = true;
                    new TileDownloadTask().execute(url, safeName);
                }
            }
        }
        // Null means the tile is not on disk yet or no activity is set; callers skip drawing that
        // tile.
        return null;
    }

    /**
     * activity may be null here; loadTile then returns null until setActivity supplies one.
     */
    public TileLoader(MainActivity activity) {
        this.activity = activity;
        loading = false;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
}
