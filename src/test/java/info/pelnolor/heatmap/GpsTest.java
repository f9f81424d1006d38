/*
 * Robolectric tests of the GPS screens, run against a tile server started before each test whose
 * URL is put in the system property heatmap.tiles. Each test first seeds a GPS session through
 * session(), then opens a screen with open(), so the screen loads that session. It then drives the
 * screen with clicks, simulated locations, fake scan results and touches on heat_map_over. Results
 * are read back as sess_wc_item row counts, started service intents, view visibility and pixels of
 * the map drawn into a bitmap. The office and lab ids that startedSession sets are shared by every
 * check of stored rows.
 */
package info.pelnolor.heatmap;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import info.pelnolor.heatmap.fragment.MainFragment;
import info.pelnolor.heatmap.fragment.ViewGpsFragment;
import tiles.TileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes draw() produce real pixels for getPixel, and the fixed 400x800 dp size
 * keeps the pixel positions of PLACES the same on every run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class GpsTest extends AppTest {

    // Three places: on zoom-19 tiles 284829/176825 and 284829/176826 they lie at pixels
    // (92, 163), (241, 163) and (92, 339) of the map.
    static final double[][] PLACES = {{15.5768, 50.4323}, {15.5772, 50.4323}, {15.5768, 50.4320}};
    /**
     * Fills the tile written to the cache, so a pixel of exactly this colour shows that the cached
     * file was drawn and not fetched.
     */
    static final int CACHED = 0xff4466aa;
    TileServer tiles;

    @Before
    public void startTileServer() throws Exception {
        // A new server for each test; aTileCutOffMidwayIsNotKept overwrites the property below
        // with its own socket, so the tests depend on the app taking its tile base URL from it.
        tiles = TileServer.start();
        System.setProperty("heatmap.tiles", tiles.url());
    }

    @After
    public void stopTileServer() {
        tiles.stop();
    }

    /** A started GPS session with two networks, Office active, as an earlier install left it. */
    private void session(boolean finished, boolean withPoints) {
        // Passes gps=true; finished picks whether the run or the view screens treat it as done.
        long id = startedSession(true, finished);
        if (withPoints) {
            // Office gets a different level at each place and Lab -70 at all three, so withPoints
            // yields 6 rows: two per place, one per network.
            int[] levels = {-45, -60, -75};
            for (int i = 0; i < PLACES.length; i++) {
                activity.database.insertItem(id, office, PLACES[i][0], PLACES[i][1], levels[i]);
                activity.database.insertItem(id, lab, PLACES[i][0], PLACES[i][1], -70);
            }
        }
        // Must come before open(), which makes the screen that reads the session id.
        activity.setSessionId(id);
    }

    private void open(int screen) {
        // setScreen only picks the screen; updateScreen builds it, and idle(0) lets the fragment
        // transaction run.
        activity.setScreen(screen);
        activity.updateScreen();
        idle(0);
    }

    private String nextServiceAction() {
        // Each call removes one intent from the queue of started services, so calls read the
        // starts in the order they were sent.
        return shadowOf(activity).getNextStartedService().getAction();
    }

    private int items(String where, Object... args) {
        // The session id is put into the SQL text, while the caller's args fill the ? marks as
        // strings through count().
        return count("select count(*) from sess_wc_item where idsess=" + activity.sessionId + " and " + where, args);
    }

    private void touch(int action, float x, float y) {
        // Down time 0 for every event; each event goes to the overlay view, is recycled, and is
        // followed by 200 ms of clock, so six MOVE steps span 1.2 s.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view(R.id.heat_map_over).dispatchTouchEvent(event);
        event.recycle();
        idle(200);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void runAndPauseDriveTheForegroundService() {
        // An unfinished session with no points, so the run screen starts paused.
        session(false, false);
        open(2);
        // Opening the screen while not running sends the stop action first.
        assertEquals("info.pelnolor.heatmap.action.stopforeground", nextServiceAction());
        assertEquals(View.VISIBLE, view(R.id.rungps_btn_run).getVisibility());
        assertEquals(View.GONE, view(R.id.rungps_btn_pause).getVisibility());

        click(R.id.rungps_btn_run);
        assertEquals("info.pelnolor.heatmap.action.startforeground", nextServiceAction());
        assertTrue(activity.database.getSession(activity.sessionId).isRunning());
        assertEquals(View.VISIBLE, view(R.id.rungps_btn_pause).getVisibility());

        // Reopening the screen while running sends the start action again.
        open(2);
        assertEquals("info.pelnolor.heatmap.action.startforeground", nextServiceAction());
        click(R.id.rungps_btn_pause);
        assertEquals("info.pelnolor.heatmap.action.stopforeground", nextServiceAction());
        assertFalse(activity.database.getSession(activity.sessionId).isRunning());
        assertEquals(View.VISIBLE, view(R.id.rungps_btn_run).getVisibility());
    }

    private void fix(LocationManager locations, double[] place) {
        // Moves the clock 6 s ahead, so each location carries a later time than the one before.
        idle(6000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(place[0]);
        location.setLatitude(place[1]);
        location.setTime(System.currentTimeMillis());
        // Both clocks are taken from the shadowed clock after the idle, so the location is stamped
        // as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        idle(0);
    }

    @Test
    public void serviceStoresTheSeenNetworksAtEachFix() {
        session(false, false);
        open(2);
        click(R.id.rungps_btn_run);
        // The first intent in the queue is the stop sent when the screen opened; the start sent by
        // the run click is read next and used to build the service.
        Intent start = shadowOf(activity).getNextStartedService();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start = shadowOf(activity).getNextStartedService();
        // create() then startCommand(0, 1) runs the service as a start would, and it posts its
        // foreground notification.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("default", notification.getChannelId());
        assertEquals(R.drawable.ic_logo, notification.getSmallIcon().getResId());
        // The screen sends the start action again each time it is made; the running service stays as it is.
        service.startCommand(0, 2);
        // Two scan receivers are registered; after destroy one is left, so the service owns
        // exactly one of them.
        assertEquals(2, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
        // One location listener, even after the second start command.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        // Neither network belongs to the session: the service keeps one scan item but stores no
        // row.
        inRange(network("Cafe", "aa:aa:aa:aa:aa:09", -50), network("Hidden", "", -40));
        fix(locations, PLACES[0]);
        assertEquals(1, service.get().scanItems.size());
        assertEquals(0, items("1"));

        Fragment before = screen();
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -48), network("Lab", "aa:aa:aa:aa:aa:02", -66));
        // Both session networks are heard, so each is stored at its level with the coordinates of
        // PLACES[1], the phone vibrates 100 ms and the screen is made anew.
        fix(locations, PLACES[1]);
        assertEquals(1, items("idwc=? and quality=-48 and pos_x=? and pos_y=?", office, PLACES[1][0], PLACES[1][1]));
        assertEquals(1, items("idwc=? and quality=-66", lab));
        assertEquals(100, shadowOf((Vibrator) service.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotSame(before, screen());

        // Only Office is heard here, yet Lab is stored again at -66, its level from the earlier
        // scan.
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -70));
        fix(locations, PLACES[2]);
        assertEquals(1, items("idwc=? and quality=-70 and pos_y=?", office, PLACES[2][1]));
        assertEquals(1, items("idwc=? and quality=-66 and pos_y=?", lab, PLACES[2][1]));

        // The stop action makes the service stop itself; destroy then removes its location
        // listener and its scan receiver.
        service.withIntent(new Intent(activity, ForegroundService.class).setAction("info.pelnolor.heatmap.action.stopforeground")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
    }

    private Bitmap drawnMap() {
        View map = view(R.id.run_gps_view);
        // Sized from the laid-out view, so it must run after open() has idled.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void viewDrawsPointsOverCachedAndDownloadedTiles() throws Exception {
        // A finished session with points, as the view screen needs.
        session(true, true);
        // Cache path osm3/zoom-x-y.png for the upper of the two tiles named in PLACES, so only the
        // lower one has to be downloaded.
        File cached = new File(activity.getFilesDir(), "osm3/19-284829-176825.png");
        cached.getParentFile().mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(CACHED);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(4);
        Fragment first = screen();
        // Before the download the pixel below the cached tile has one flat colour; waitFor then
        // runs until the screen is replaced, and the lower tile is on disk.
        assertEquals(0xffbbbbbb, drawnMap().getPixel(200, 450));
        waitFor(() -> screen() != first);
        assertTrue(new File(activity.getFilesDir(), "osm3/19-284829-176826.png").exists());
        assertTrue(screen() instanceof ViewGpsFragment);

        Bitmap map = drawnMap();
        // y=60 lies in the cached tile, and y=450 now shows another colour from the downloaded
        // tile.
        assertEquals(CACHED, map.getPixel(200, 60));
        assertEquals(0xffdde8d0, map.getPixel(200, 450));
        // 12 px below the first place the pixel is white, while nearby pixels lean green at Office
        // -45 and red at the third place, where Office is -75.
        assertEquals(Color.WHITE, map.getPixel(92, 175));
        int nearGood = map.getPixel(100, 175);
        assertTrue(Color.green(nearGood) > Color.red(nearGood));
        int nearBad = map.getPixel(95, 320);
        assertTrue(Color.red(nearBad) > Color.green(nearBad));

        click(R.id.runhand_btn_wifi);
        // Item 1 is Lab; the choice is written to the session as the active channel.
        clickDialogItem(1);
        assertEquals("Lab", ((TextView) view(R.id.runhand_tv_wifi)).getText().toString());
        assertEquals(lab, activity.database.getSession(activity.sessionId).activeWifiChannel);
        // Three pixels off the second place at (241, 163), close enough to select that point.
        tap(244, 166);
        assertEquals(View.VISIBLE, view(R.id.runhand_btn_point_buttons).getVisibility());
        click(R.id.runhand_btn_home);
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void holdEndsWithItsScanAndADragHoldsNothing() throws Exception {
        // Unfinished, so screen 2 runs live; both screens are checked in turn with the same scan.
        session(false, true);
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50));
        for (int screen : new int[]{2, 4}) {
            open(screen);
            // One finger moves the marker over a still map, so a drag never rests on one spot.
            touch(MotionEvent.ACTION_DOWN, 20, 20);
            for (int step = 1; step <= 6; step++) {
                touch(MotionEvent.ACTION_MOVE, 20 + 50 * step, 20 + 50 * step);
            }
            touch(MotionEvent.ACTION_UP, 320, 320);
            // The drag started no scan, so no calm-down is shown.
            assertEquals(View.GONE, view(R.id.linear_layout_calm_down).getVisibility());
            // Real time, not looper time: the calm-down is waited out on the wall clock, as hold()
            // in HandTest also needs.
            Thread.sleep(2100);

            // The answer to a hold's scan ends the hold, so the lift still selects.
            touch(MotionEvent.ACTION_DOWN, 95, 160);
            // One second is enough for the scan to be asked for and answered.
            idle(1000);
            assertEquals(View.GONE, view(R.id.linear_layout_scanning).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.linear_layout_calm_down).getVisibility());
            touch(MotionEvent.ACTION_UP, 95, 160);
            assertEquals(View.VISIBLE, view(R.id.runhand_btn_point_buttons).getVisibility());
        }
    }

    @Test
    public void aTileCutOffMidwayIsNotKept() throws Exception {
        // An ephemeral loopback port with a backlog of 1; the thread below serves exactly two
        // connections.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // The loader connects twice for a tile: once for its length, once to read it.
                    for (int i = 0; i < 2; i++) {
                        try (Socket client = server.accept()) {
                            client.getInputStream().read(new byte[4096]);
                            // The chunk header announces 0x400 = 1024 bytes but only 3 follow
                            // before the socket closes, so every body is cut short.
                            client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes());
                        }
                    }
                    server.close();
                } catch (IOException e) {
                }
            }).start();
            // Overrides the URL set in @Before with this socket's port.
            System.setProperty("heatmap.tiles", "http://127.0.0.1:" + server.getLocalPort() + "/");
            session(true, true);
            open(4);
            Fragment first = screen();
            drawnMap();
            waitFor(() -> screen() != first);
            // The cache folder exists but holds no file, so a partial tile was not written.
            assertEquals(0, new File(activity.getFilesDir(), "osm3").list().length);
        }
    }

    @Test
    public void runSelectsRemovesAndFinishes() throws Exception {
        session(false, true);
        open(2);
        click(R.id.runhand_btn_wifi);
        clickDialogItem(1);
        // Lab becomes active before the tap, yet removing still clears both networks' rows at that
        // place.
        assertEquals(lab, activity.database.getSession(activity.sessionId).activeWifiChannel);
        tap(95, 160);
        assertEquals(View.VISIBLE, view(R.id.runhand_btn_point_buttons).getVisibility());
        click(R.id.runhand_btn_remove_point);
        assertEquals(0, items("pos_x=? and pos_y=?", PLACES[0][0], PLACES[0][1]));
        // 6 seeded rows minus the 2 at PLACES[0] leaves 4.
        assertEquals(4, items("1"));
        assertEquals(View.GONE, view(R.id.runhand_btn_point_buttons).getVisibility());

        click(R.id.runhand_btn_finish);
        // Finishing writes thumb/th-<id>.png and switches to the GPS view screen.
        assertTrue(new File(activity.getFilesDir(), "thumb/th-" + activity.sessionId + ".png").exists());
        assertTrue(activity.database.getSession(activity.sessionId).isFinished());
        assertTrue(screen() instanceof ViewGpsFragment);
        click(R.id.runhand_btn_home);
        assertTrue(screen() instanceof MainFragment);
    }
}
