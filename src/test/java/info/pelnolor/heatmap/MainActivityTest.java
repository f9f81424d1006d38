/*
 * Checks what the activity shows right after start and that its scan clock does not keep ticking
 * once the activity has been torn down.
 */
package info.pelnolor.heatmap;

import android.view.View;

import org.junit.Test;

import info.pelnolor.heatmap.fragment.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheHomeScreen() {
        assertTrue(screen() instanceof MainFragment);
        // An empty database is expected here, so the empty-list text shows, the older-sessions
        // block is hidden, and the free notice is visible.
        assertEquals(activity.getString(R.string.nd_title_main), activity.getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.main_btn_new).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.main_open_manual_btn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.main_empty_txt).getVisibility());
        assertEquals(View.GONE, view(R.id.main_older_block).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.main_notice_free).getVisibility());
    }

    @Test
    public void clockStopsWithTheActivity() {
        // scanTick is read only after destroy, and idle(1000) afterwards must leave it unchanged.
        controller.pause().stop().destroy();
        int ticks = activity.scanTick;
        idle(1000);
        assertEquals(ticks, activity.scanTick);
    }
}
