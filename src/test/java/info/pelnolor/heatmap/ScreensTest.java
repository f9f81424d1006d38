/*
 * Checks the screens reached from the options menu, the links the about and premium screens start,
 * and the upgrade of a version-1 database. Menu clicks go through menu, which asserts the item was
 * handled and then runs pending work, and started returns the next activity the app launched.
 * Premium state comes from Billing's test switch, and the database test writes an old file under
 * the app's database name before SessionDatabase opens it.
 */
package info.pelnolor.heatmap;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import billing.Billing;
import info.pelnolor.heatmap.fragment.AboutFragment;
import info.pelnolor.heatmap.fragment.MainFragment;
import info.pelnolor.heatmap.fragment.ManualFragment;
import info.pelnolor.heatmap.fragment.PremiumFragment;
import info.pelnolor.heatmap.fragment.SettingsFragment;
import info.pelnolor.heatmap.model.HeatmapSettings;
import info.pelnolor.heatmap.model.SessionDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    private void menu(int item) {
        // clickMenuItem returns whether the item was handled, so an unhandled menu id fails here
        // instead of at a later screen check.
        assertTrue(shadowOf(activity).clickMenuItem(item));
        idle(0);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuOpensEachScreenWithItsTitle() {
        Object[][] items = {
                {R.id.menu_manual, ManualFragment.class, R.string.nd_item_manual},
                {R.id.menu_premium, PremiumFragment.class, R.string.nd_item_premium},
                {R.id.menu_about, AboutFragment.class, R.string.nd_item_about},
                {R.id.menu_settings, SettingsFragment.class, R.string.nd_item_settings},
                {R.id.menu_home, MainFragment.class, R.string.nd_title_main}};
        for (Object[] item : items) {
            menu((Integer) item[0]);
            assertEquals(item[1], screen().getClass());
            assertEquals(activity.getString((Integer) item[2]), activity.getTitle().toString());
        }
        menu(R.id.menu_manual);
        // The manual and settings screens put their text in the first child of their root view.
        assertEquals(activity.getString(R.string.manual_text), ((TextView) ((ViewGroup) screen().getView()).getChildAt(0)).getText().toString());
        menu(R.id.menu_settings);
        assertEquals(activity.getString(R.string.settings_text), ((TextView) ((ViewGroup) screen().getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void aboutOffersFeedbackAndTheStorePage() {
        menu(R.id.menu_about);
        assertEquals("2.00.7", ((TextView) view(R.id.textview_app_version)).getText().toString());
        // The rate button stays hidden while no session has been started.
        assertEquals(View.GONE, view(R.id.button_ratethisapp).getVisibility());

        click(R.id.button_feedback);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.button_thisapp);
        assertEquals(Uri.parse("market://details?id=info.pelnolor.heatmap"), started().getData());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=info.pelnolor.heatmap");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checking on, only intents that resolve can start, so a store URI nothing
        // handles fails and the button must fall back to the web page that the browser entry
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.button_thisapp);
        assertEquals(web, started().getData());
    }

    @Test
    public void rateShowsOnceASessionWasStarted() {
        // Marking one session started is enough to make the rate button visible.
        long id = activity.database.insertSession();
        activity.database.setStarted(id, true);
        menu(R.id.menu_about);
        assertEquals(View.VISIBLE, view(R.id.button_ratethisapp).getVisibility());
        click(R.id.button_ratethisapp);
        assertEquals("market", started().getData().getScheme());
    }

    @Test
    public void buyingPremiumIsRefusedByTheStore() {
        menu(R.id.menu_premium);
        assertEquals(View.VISIBLE, view(R.id.button_premium).getVisibility());
        assertEquals(View.GONE, view(R.id.button_premium_used).getVisibility());
        // The store refuses the purchase, so the screen stays on premium, the user stays free and
        // the buy button stays visible.
        click(R.id.button_premium);
        assertTrue(screen() instanceof PremiumFragment);
        assertFalse(activity.isPremium());
        assertEquals(View.VISIBLE, view(R.id.button_premium).getVisibility());

        click(R.id.button_source1);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        click(R.id.button_source2);
        assertEquals("android-developers.googleblog.com", started().getData().getHost());
    }

    @Test
    public void premiumUserSeesThePremiumInUse() {
        Billing.setPremiumForTest(true);
        menu(R.id.menu_premium);
        assertEquals(View.GONE, view(R.id.button_premium).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_premium_used).getVisibility());
    }

    @Test
    public void versionOneDatabaseGainsTheRunningColumn() {
        // The open database is closed first so its file can be deleted and replaced.
        activity.database.close();
        File path = activity.getDatabasePath("whm");
        SQLiteDatabase.deleteDatabase(path);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version-1 table has no running column, so opening it through SessionDatabase must
        // add that column while keeping the old row.
        old.execSQL("create table sess(_id integer primary key, title text, use_gps integer DEFAULT 0, enabled integer DEFAULT 0, started integer DEFAULT 0, finished integer DEFAULT 0, active_wc integer DEFAULT 0, export_count integer DEFAULT 0, utime_first integer DEFAULT 0, utime_last integer DEFAULT 0)");
        old.execSQL("insert into sess(title, started, export_count) values ('Old floor', 1, 3)");
        old.setVersion(1);
        old.close();

        SessionDatabase database = new SessionDatabase(activity);
        HeatmapSettings session = database.getSession(1);
        assertEquals("Old floor", session.name);
        // getUpdated returns the value stored in export_count, 3 here.
        assertEquals(3, session.getUpdated());
        // The added column starts false and can then be set, which shows it really exists.
        assertFalse(session.isRunning());
        database.setRunning(1, true);
        assertTrue(database.getSession(1).isRunning());
        database.close();
    }
}
