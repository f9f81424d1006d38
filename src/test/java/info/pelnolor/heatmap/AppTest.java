package info.pelnolor.heatmap;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import billing.Billing;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the launcher does and gives the tests a few ways to act on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected long office, lab;

    @Before
    public void startApp() {
        // FileProvider keeps the roots it read in a static cache; each test has a new data folder.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Billing.setPremiumForTest(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void closeDatabase() {
        activity.database.close();
    }

    /** A started session with the networks Office and Lab, Office active, as the new-session screen leaves it. */
    protected long startedSession(boolean gps, boolean finished) {
        long id = activity.database.insertSession();
        activity.database.setWifiChannelPresent(id, "aa:aa:aa:aa:aa:01", "Office", true);
        activity.database.setWifiChannelPresent(id, "aa:aa:aa:aa:aa:02", "Lab", true);
        office = activity.database.getFirstWifiChannelId(id);
        lab = office + 1;
        activity.database.setStarted(id, true);
        activity.database.setActiveWifiChannel(id, office);
        activity.database.setUseGps(id, gps);
        activity.database.setFinished(id, finished);
        return id;
    }

    /** Runs the main looper for the given time, clock ticks included. */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (AsyncTask) and runs what it posts back. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
        idle(0);
    }

    protected WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    protected static ScanResult network(String ssid, String bssid, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, "", level, 2412);
    }

    /** What the radio will report for the next scan the app asks for. */
    protected void inRange(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    protected int count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try (Cursor c = activity.database.getReadableDatabase().rawQuery(sql, values)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle(0);
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void clickDialogButton(int which) {
        dialog().getButton(which).performClick();
        idle(0);
    }

    protected void clickDialogItem(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(0);
    }
}
