/*
 * Tests the home screen's session list against rows written straight into the session database and
 * files placed under the app's files directory. The session helper makes a session look started,
 * with chosen flags and creation time, and the other helpers read back row counts or list rows.
 * Each test then calls openHome and idle(0) before it reads the list or clicks, so the list
 * reflects the rows written just before. The tests cover ordering and row contents, the free and
 * premium limits on new sessions, delete confirmation with cleanup, and which screen a row opens.
 */
package info.pelnolor.heatmap;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import billing.Billing;
import info.pelnolor.heatmap.fragment.MainFragment;
import info.pelnolor.heatmap.fragment.NewSessionFragment;
import info.pelnolor.heatmap.fragment.PremiumFragment;
import info.pelnolor.heatmap.fragment.RunGpsFragment;
import info.pelnolor.heatmap.fragment.RunHandFragment;
import info.pelnolor.heatmap.fragment.ViewGpsFragment;
import info.pelnolor.heatmap.fragment.ViewHandFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {

    /** A session as an earlier use of the app leaves it, created at the given second. */
    private long session(String title, boolean gps, boolean finished, long created) {
        long id = activity.database.insertSession();
        activity.database.setTitle(id, title);
        activity.database.setStarted(id, true);
        activity.database.setUseGps(id, gps);
        activity.database.setFinished(id, finished);
        // The times are written with raw SQL because the setters called above take no time
        // argument.
        activity.database.getWritableDatabase().execSQL("update sess set utime_first=?, utime_last=? where _id=?", new Object[]{created, created, id});
        return id;
    }

    private int rows(String table, long sessionId) {
        // The sess table is keyed by _id and the child tables by idsess, so one helper serves all
        // three tables in the delete test.
        return count("select count(*) from " + table + " where " + (table.equals("sess") ? "_id" : "idsess") + "=?", sessionId);
    }

    private View row(int position) {
        ListView list = view(R.id.main_lv_sessions);
        // Builds the row view from the adapter with no recycled view, so each call inflates a
        // fresh row for the given position.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStartedSessionsNewestFirst() throws Exception {
        // The second values differ by 100,000,000, so newer must come first whatever the insertion
        // order.
        long older = session("Office", false, false, 1_600_000_000L);
        long newer = session("Garden", true, true, 1_700_000_000L);
        // A session that is never marked started must not be listed, which is why the count below
        // is 2 and not 3.
        activity.database.insertSession();
        File thumbs = new File(activity.getFilesDir(), "thumb");
        thumbs.mkdirs();
        // The thumbnail file name is th- plus the session id, and only the newer session gets one,
        // so the two rows differ in whether the image view holds a drawable.
        try (FileOutputStream out = new FileOutputStream(new File(thumbs, "th-" + newer + ".png"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.openHome();
        idle(0);

        assertEquals(View.VISIBLE, view(R.id.main_older_block).getVisibility());
        assertEquals(View.GONE, view(R.id.main_empty_txt).getVisibility());
        assertEquals(2, ((ListView) view(R.id.main_lv_sessions)).getAdapter().getCount());
        View first = row(0);
        assertEquals("Garden", text(first, R.id.session_item_title));
        assertEquals("GPS", text(first, R.id.session_item_typ));
        assertEquals("VIEW", text(first, R.id.session_item_state));
        // The stored value is in seconds, so multiplying by 1000 gives the milliseconds Date
        // expects; the format uses the default time zone, matching what the row shows.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1_700_000_000_000L)), text(first, R.id.session_item_date));
        assertNotNull(((ImageView) first.findViewById(R.id.session_item_thumb)).getDrawable());
        View second = row(1);
        assertEquals("Office", text(second, R.id.session_item_title));
        assertEquals("HAND", text(second, R.id.session_item_typ));
        assertEquals("EDITING", text(second, R.id.session_item_state));
        assertNull(((ImageView) second.findViewById(R.id.session_item_thumb)).getDrawable());
    }

    @Test
    public void freeUserWithoutSessionGetsTheNewSessionScreen() {
        // With no sessions at all, a free user is let through and a session row is created at
        // once.
        click(R.id.main_btn_new);
        assertTrue(screen() instanceof NewSessionFragment);
        assertTrue(activity.sessionId > 0);
        assertEquals(1, rows("sess", activity.sessionId));
    }

    @Test
    public void freeUserWithASessionIsOfferedPremium() {
        session("Office", false, false, 1_600_000_000L);
        // The list is reopened so the home screen sees the session written just above before New
        // is pressed.
        activity.openHome();
        idle(0);
        click(R.id.main_btn_new);
        assertTrue(screen() instanceof MainFragment);
        assertEquals(activity.getString(R.string.main_new_premium_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof PremiumFragment);
    }

    @Test
    public void premiumUserGetsAnotherSession() {
        long first = session("Office", false, false, 1_600_000_000L);
        Billing.setPremiumForTest(true);
        activity.openHome();
        idle(0);
        assertEquals(View.GONE, view(R.id.main_notice_free).getVisibility());
        click(R.id.main_btn_new);
        assertTrue(screen() instanceof NewSessionFragment);
        // The new session id must be larger than the one made earlier, so a new row was inserted
        // rather than the old one reused.
        assertTrue(activity.sessionId > first);
    }

    @Test
    public void deleteRemovesTheSessionOnlyAfterYes() throws Exception {
        long keep = session("Office", false, false, 1_600_000_000L);
        long gone = session("Garden", false, false, 1_700_000_000L);
        for (long id : new long[]{keep, gone}) {
            // Appending the id to the MAC gives each session its own channel, so the final check
            // on keep shows that only the deleted session's items went away.
            activity.database.setWifiChannelPresent(id, "aa:bb:cc:dd:ee:0" + id, "net", true);
            activity.database.insertItem(id, activity.database.getFirstWifiChannelId(id), 10, 20, -50);
        }
        File bg = new File(activity.getFilesDir(), "bg/bg-" + gone + ".png");
        File thumb = new File(activity.getFilesDir(), "thumb/th-" + gone + ".png");
        for (File file : new File[]{bg, thumb}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        activity.openHome();
        idle(0);

        // Row 0 is gone because its created time is later and the list is newest first.
        row(0).findViewById(R.id.session_item_btn_delete).performClick();
        // The neutral button must leave the session row in place; only the positive button
        // deletes.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, rows("sess", gone));

        row(0).findViewById(R.id.session_item_btn_delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("sess", gone));
        assertEquals(0, rows("sess_wc", gone));
        assertEquals(0, rows("sess_wc_item", gone));
        // Deleting must also remove the session's background and thumbnail files, not only its
        // database rows.
        assertFalse(bg.exists());
        assertFalse(thumb.exists());
        assertEquals(1, rows("sess_wc_item", keep));
        assertEquals(1, ((ListView) view(R.id.main_lv_sessions)).getAdapter().getCount());
        assertEquals("Office", text(row(0), R.id.session_item_title));
    }

    @Test
    public void tappingARowOpensTheScreenForItsFlags() {
        // Each case is use-GPS flag, finished flag, and the screen a tap must open: unfinished
        // sessions open a run screen, finished ones a view screen.
        Object[][] cases = {
                {false, false, RunHandFragment.class},
                {false, true, ViewHandFragment.class},
                {true, false, RunGpsFragment.class},
                {true, true, ViewGpsFragment.class}};
        for (Object[] c : cases) {
            long id = session("s", (Boolean) c[0], (Boolean) c[1], 1_600_000_000L);
            activity.openHome();
            idle(0);
            row(0).performClick();
            idle(0);
            assertEquals(c[2], screen().getClass());
            assertEquals(id, activity.sessionId);
            // Each case's session is deleted before the next, so row 0 of the reopened list is
            // always that case's session.
            activity.database.deleteSession(id);
        }
    }
}
