/*
 * Robolectric tests of the hand-surveyed screens, where points are placed by touching a floor
 * plan. openSession writes a 300x400 plan PNG to bg/bg-<id>.png, seeds two networks and opens a
 * run or view screen. Touches go to heat_map_over: a short tap selects a stored point, while a
 * held touch asks for a Wi-Fi scan and stores what it hears at the touch position. The checks read
 * sess_wc_item rows, view visibility, drawn pixels, the files written (plan, thumbnail, exports)
 * and the free-versus-premium limits set through Billing. touch() here leaves the clock alone, so
 * each caller decides how long the looper runs.
 */
package info.pelnolor.heatmap;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import billing.Billing;
import info.pelnolor.heatmap.fragment.MainFragment;
import info.pelnolor.heatmap.fragment.RunHandFragment;
import info.pelnolor.heatmap.fragment.ViewHandFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Real pixels for getPixel and a fixed screen size, as in GpsTest.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class HandTest extends AppTest {

    /**
     * Fills the plan, so a pixel of exactly this colour is bare plan with no shading over it.
     */
    static final int PLAN = 0xff3366cc;

    /** A started hand session with a 300x400 floor plan and two networks, Office active. */
    private void openSession(int screen, boolean finished) throws Exception {
        long id = startedSession(false, finished);
        activity.database.setEnabled(id, true);
        // The plan is written where the app reads it, keyed by session id, before the screen is
        // opened.
        File bg = new File(activity.getFilesDir(), "bg/bg-" + id + ".png");
        bg.getParentFile().mkdirs();
        Bitmap plan = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        plan.eraseColor(PLAN);
        try (FileOutputStream out = new FileOutputStream(bg)) {
            plan.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.setSessionId(id);
        activity.setScreen(screen);
        activity.updateScreen();
        idle(0);
    }

    private void point(float x, float y, int officeLevel, int labLevel) {
        // One point is two rows at the same coordinates, one per network: 15 points make 30 rows.
        activity.database.insertItem(activity.sessionId, office, x, y, officeLevel);
        activity.database.insertItem(activity.sessionId, lab, x, y, labLevel);
    }

    private void reopen() {
        // Points inserted straight into the database show only once the screen is rebuilt.
        activity.updateScreen();
        idle(0);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view(R.id.heat_map_over).dispatchTouchEvent(event);
        event.recycle();
    }

    /** A short tap: the finger lifts before a scan starts, so the lift selects. */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 200 ms down is too short for a scan to start (hold() waits 1200 ms), so the lift counts
        // as a selection.
        idle(200);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(250);
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    private int items(String where, Object... args) {
        return count("select count(*) from sess_wc_item where idsess=" + activity.sessionId + " and " + where, args);
    }

    private Bitmap drawn(int id) {
        View v = view(id);
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Holds a finger still at (x, y) until the scan is answered, lifts it and waits out the calm-down. */
    private void hold(float x, float y, Runnable whileHeld) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 1200 ms lets the scan start and get its answer from the shadow Wi-Fi while the finger is
        // still down, so whileHeld sees stored rows.
        idle(1200);
        whileHeld.run();
        assertEquals(View.GONE, visibility(R.id.linear_layout_scanning));
        assertEquals(View.VISIBLE, visibility(R.id.linear_layout_calm_down));
        touch(MotionEvent.ACTION_UP, x, y);
        // Real time passes, then the looper runs, before checking that the calm-down panel is
        // gone.
        Thread.sleep(2100);
        idle(200);
        assertEquals(View.GONE, visibility(R.id.linear_layout_calm_down));
    }

    @Test
    public void holdingStillMeasuresEveryNetworkThere() throws Exception {
        openSession(3, false);
        // Both session networks are heard, so each gets a row at the touch position with its own
        // level.
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50), network("Lab", "aa:aa:aa:aa:aa:02", -49));
        hold(100, 120, () -> {
            assertEquals(1, items("idwc=? and pos_x=100 and pos_y=120 and quality=-50", office));
            assertEquals(1, items("idwc=? and pos_x=100 and pos_y=120 and quality=-49", lab));
            assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds());
        });

        // A network the latest scan did not hear is stored as 0, not at its older level.
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -60), network("Cafe", "aa:aa:aa:aa:aa:09", -60));
        // After two holds the table has 4 rows, the number the failing scans below must leave
        // unchanged.
        hold(200, 300, () -> assertEquals(1, items("idwc=? and pos_x=200 and quality=0", lab)));

        // A scan that fails to start, or answers without new results, ends the hold unstored.
        shadowOf(wifi()).setStartScanSucceeds(false);
        hold(50, 60, () -> assertEquals(4, items("1")));
        shadowOf(wifi()).setStartScanSucceeds(true);
        inRange();
        hold(50, 60, () -> {
            // An answer flagged as not updated takes the place of a real scan answer.
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
            idle(0);
        });
        assertEquals(4, items("1"));
    }

    @Test
    public void heatmapIsShadedBetweenStoredPoints() throws Exception {
        openSession(3, false);
        // Office is strong (-45) at three corners and weak (-80) at (240, 300); Lab is weak
        // everywhere.
        point(40, 40, -45, -80);
        point(240, 40, -45, -80);
        point(40, 300, -45, -80);
        point(240, 300, -80, -80);
        reopen();
        Bitmap map = drawn(R.id.run_hand_view);
        int nearGood = map.getPixel(60, 80);
        // Near the strong corner at (40, 40) green leads; near (240, 300) red leads.
        assertTrue(Color.green(nearGood) > Color.blue(nearGood) && Color.green(nearGood) > Color.red(nearGood));
        int nearBad = map.getPixel(230, 280);
        assertTrue(Color.red(nearBad) > Color.blue(nearBad) && Color.red(nearBad) > Color.green(nearBad));
        // Past the stored points the plan shows unshaded, and 20 px below (40, 40) the pixel is
        // white.
        assertEquals(PLAN, map.getPixel(280, 380));
        assertEquals(Color.WHITE, map.getPixel(40, 60));
    }

    @Test
    public void freeSessionStopsAtFifteenPoints() throws Exception {
        openSession(3, false);
        // 15 points, that is 30 rows, so the next hold in this free session hits the limit.
        for (int i = 0; i < 15; i++) {
            point(10 * i, 10, -50, -60);
        }
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50));
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        idle(1200);
        // The hold opens the premium dialog and stores nothing, and no scanning panel is left up.
        assertEquals(activity.getString(R.string.main_new_premium_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(30, items("1"));
        assertEquals(View.GONE, visibility(R.id.linear_layout_scanning));
        // A scan the app did not ask for stores nothing.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
        assertEquals(30, items("1"));
    }

    @Test
    public void chooseNetworkThenSelectRemoveAndCloseAPoint() throws Exception {
        openSession(3, false);
        point(50, 50, -50, -60);
        point(200, 300, -55, -65);
        reopen();
        click(R.id.runhand_btn_wifi);
        clickDialogItem(1);
        assertEquals(lab, activity.database.getSession(activity.sessionId).activeWifiChannel);
        assertEquals("Lab", ((TextView) view(R.id.runhand_tv_wifi)).getText().toString());

        // No point near (150, 150), so nothing is selected.
        tap(150, 150);
        assertEquals(View.GONE, visibility(R.id.runhand_btn_point_buttons));
        // About 6 px from (50, 50), so that point is selected, and removing it deletes both
        // networks' rows there.
        tap(56, 46);
        assertEquals(View.VISIBLE, visibility(R.id.runhand_btn_point_buttons));
        click(R.id.runhand_btn_remove_point);
        assertEquals(View.GONE, visibility(R.id.runhand_btn_point_buttons));
        assertEquals(0, items("pos_x=50"));
        assertEquals(2, items("pos_x=200"));

        tap(205, 296);
        assertEquals(View.VISIBLE, visibility(R.id.runhand_btn_point_buttons));
        // Closing only hides the point buttons; the rows stay.
        click(R.id.runhand_btn_close_point);
        assertEquals(View.GONE, visibility(R.id.runhand_btn_point_buttons));
        assertEquals(2, items("pos_x=200"));
    }

    private void assertPlan(int width, int height, float x, float y) throws Exception {
        // Rotation ends when the working panel hides, so the test waits for that before reading
        // the plan and the rows.
        waitFor(() -> visibility(R.id.linear_layout_working) == View.GONE);
        Bitmap plan = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "bg/bg-" + activity.sessionId + ".png").getPath());
        assertEquals(width, plan.getWidth());
        assertEquals(height, plan.getHeight());
        assertEquals(2, items("pos_x=? and pos_y=?", x, y));
    }

    @Test
    public void rotatingTurnsThePlanAndItsPoints() throws Exception {
        openSession(3, false);
        point(10, 20, -50, -60);
        click(R.id.runhand_btn_rotate_clock);
        // Clockwise: the 300x400 plan becomes 400x300 and (10, 20) goes to (400 - 20, 10) = (380,
        // 10); anticlockwise brings both back.
        assertPlan(400, 300, 380, 10);
        click(R.id.runhand_btn_rotate_anticlock);
        assertPlan(300, 400, 10, 20);
        // Without a plan on file there is nothing to turn, and the screen does not wait for it.
        new File(activity.getFilesDir(), "bg/bg-" + activity.sessionId + ".png").delete();
        click(R.id.runhand_btn_rotate_clock);
        assertEquals(View.GONE, visibility(R.id.linear_layout_working));
        // The failed rotation left both rows where they were.
        assertEquals(2, items("pos_x=10 and pos_y=20"));
    }

    @Test
    public void finishSavesAThumbnailAndShowsTheHeatmap() throws Exception {
        openSession(3, false);
        inRange(network("Office", "aa:aa:aa:aa:aa:01", -50));
        // A single hold stores Office, so finishing has data behind the thumbnail.
        touch(MotionEvent.ACTION_DOWN, 100, 120);
        idle(1200);
        touch(MotionEvent.ACTION_UP, 100, 120);
        // Finishing writes thumb/th-<id>.png, marks the session finished and opens the hand view
        // screen.
        click(R.id.runhand_btn_finish);
        assertTrue(new File(activity.getFilesDir(), "thumb/th-" + activity.sessionId + ".png").exists());
        assertTrue(activity.database.getSession(activity.sessionId).isFinished());
        assertTrue(screen() instanceof ViewHandFragment);
        click(R.id.viewhand_btn_home);
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void viewChoosesNetworkSelectsRotatesAndEdits() throws Exception {
        // Screen 5 with a finished session.
        openSession(5, true);
        // A network with no points has nothing to select.
        tap(150, 150);
        assertEquals(View.GONE, visibility(R.id.viewhand_btn_point_buttons));
        point(50, 50, -50, -60);
        point(200, 300, -55, -65);
        reopen();
        click(R.id.viewhand_btn_wifi);
        clickDialogItem(1);
        assertEquals("Lab", ((TextView) view(R.id.viewhand_tv_wifi)).getText().toString());
        assertEquals(lab, activity.database.getSession(activity.sessionId).activeWifiChannel);
        tap(150, 150);
        assertEquals(View.GONE, visibility(R.id.viewhand_btn_point_buttons));
        // Near (200, 300), which clockwise turns to (400 - 300, 200) = (100, 200).
        tap(196, 304);
        assertEquals(View.VISIBLE, visibility(R.id.viewhand_btn_point_buttons));
        click(R.id.viewhand_btn_rotate_clock);
        assertPlan(400, 300, 100, 200);
        new File(activity.getFilesDir(), "bg/bg-" + activity.sessionId + ".png").delete();
        click(R.id.viewhand_btn_rotate_clock);
        assertEquals(View.GONE, visibility(R.id.linear_layout_working));
        // Edit clears finished and goes back to the run screen.
        click(R.id.viewhand_btn_edit);
        assertFalse(activity.database.getSession(activity.sessionId).isFinished());
        assertTrue(screen() instanceof RunHandFragment);
        click(R.id.runhand_btn_home);
        assertTrue(screen() instanceof MainFragment);
    }

    private Uri sharedFile() {
        // The share goes through a chooser; the file URI is the stream extra of the wrapped share
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void freeHeatmapExportRendersTheImageOnce() throws Exception {
        openSession(5, true);
        point(40, 40, -45, -60);
        point(240, 40, -60, -60);
        point(140, 300, -75, -60);
        reopen();
        click(R.id.viewhand_btn_export);
        // A free session first gets an explaining dialog; confirming and picking item 0 renders
        // the heatmap off the main thread.
        assertEquals(activity.getString(R.string.main_export_free_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogItem(0);
        assertEquals(View.VISIBLE, visibility(R.id.linear_layout_working));
        waitFor(() -> visibility(R.id.linear_layout_working) == View.GONE);

        // Named after the BSSID with dashes in place of colons and after the SSID.
        File png = new File(activity.getFilesDir(), "tables/heatmap-aa-aa-aa-aa-aa-01-Office.png");
        assertEquals("info.pelnolor.heatmap.fileprovider", sharedFile().getAuthority());
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        // The frame reaches 60 px past the points; the plan is drawn at its 0,0, here (20, 20).
        assertEquals(320, image.getWidth());
        assertEquals(420, image.getHeight());
        assertNotEquals(PLAN, image.getPixel(160, 140));
        assertEquals(PLAN, image.getPixel(300, 30));
        // The updated count rises to 1.
        assertEquals(1, activity.database.getSession(activity.sessionId).getUpdated());

        click(R.id.viewhand_btn_export);
        // A second export in the free session hits the premium dialog, so the image is made once.
        assertEquals(activity.getString(R.string.main_new_premium_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rawExportWritesTheChosenNetworksPoints() throws Exception {
        // Premium goes straight to the export list; item 1 is the raw CSV.
        Billing.setPremiumForTest(true);
        openSession(5, true);
        point(40, 50, -45, -60);
        point(240, 60, -60, -70);
        reopen();
        click(R.id.viewhand_btn_export);
        clickDialogItem(1);
        File csv = new File(activity.getFilesDir(), "tables/export-wifilist-aa-aa-aa-aa-aa-01-Office.csv");
        // Only the active network's (Office) rows, in insertion order, with coordinates written as
        // floats.
        assertEquals("quality;x;y\n-45;40.0;50.0\n-60;240.0;60.0\n", new String(Files.readAllBytes(csv.toPath())));
        assertTrue(sharedFile().getPath().endsWith(csv.getName()));
        assertEquals(1, activity.database.getSession(activity.sessionId).getUpdated());
    }
}
