/*
 * Checks SessionDatabase rules directly, without going through the screens: nearest-point search,
 * point removal across a session's channels, rotation of stored positions and the single enabled
 * session. It also checks HeatmapExporter's mapping of signal levels to percent and TileLoader's
 * tile index math at zoom 19. Each database test builds its sessions and channels with the session
 * helper.
 */
package info.pelnolor.heatmap;

import org.junit.Test;

import java.util.ArrayList;

import info.pelnolor.heatmap.model.HeatmapExporter;
import info.pelnolor.heatmap.model.SampleSet;
import info.pelnolor.heatmap.model.SessionDatabase;
import info.pelnolor.heatmap.model.TimedPoint;
import info.pelnolor.heatmap.tiles.TileLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the jobs: point search and removal, rotation, counting, levels and tiles. */
public class RulesTest extends AppTest {

    private long session(SessionDatabase db, String... macs) {
        long id = db.insertSession();
        for (String mac : macs) {
            // Each MAC becomes one channel of the session; later tests take the second channel's
            // id as the first id plus one.
            db.setWifiChannelPresent(id, mac, "net", true);
        }
        return id;
    }

    @Test
    public void nearestPointMustBeCloserThanTheRadiusAndTheFirstWinsATie() {
        SessionDatabase db = activity.database;
        long id = session(db, "m1");
        long wc = db.getFirstWifiChannelId(id);
        long first = db.insertItem(id, wc, 10, 10, -50);
        db.insertItem(id, wc, 14, 14, -50);
        // Both points lie 2 units from the query in x and in y; with radius 5 the first inserted
        // point is returned, and with radius 4 nothing is.
        TimedPoint hit = db.findNearestItem(wc, 12, 12, 5);
        assertEquals(first, hit.id);
        assertEquals(10f, hit.x, 0f);
        assertNull(db.findNearestItem(wc, 12, 12, 4));
    }

    @Test
    public void removingAPointRemovesItsSpotInEveryNetworkOfTheSession() {
        SessionDatabase db = activity.database;
        long id = session(db, "m1", "m2");
        long other = session(db, "m3");
        long wc = db.getFirstWifiChannelId(id);
        long item = db.insertItem(id, wc, 5, 6, -50);
        // The second channel gets a point at the same spot (5,6) and one at (7,6); deleting the
        // first channel's point must take only the same-spot point with it.
        db.insertItem(id, wc + 1, 5, 6, -60);
        db.insertItem(id, wc + 1, 7, 6, -60);
        // The other session's point at (5,6) must survive, so removal is limited to the one
        // session.
        db.insertItem(other, db.getFirstWifiChannelId(other), 5, 6, -60);
        db.deleteItem(wc, item);
        assertEquals(0, db.loadSignalPoints(wc).samples.size());
        assertEquals(1, db.loadSignalPoints(wc + 1).samples.size());
        assertEquals(1, db.loadSignalPoints(db.getFirstWifiChannelId(other)).samples.size());
        assertEquals(0, db.countWifiChannelItems(id));
        // A fresh session with no channels yields null rather than an empty list.
        assertNull(db.getWifiChannels(db.insertSession()));
    }

    @Test
    public void rotationTurnsEveryPointOnceWhateverItsQuadrant() {
        SessionDatabase db = activity.database;
        long id = session(db, "m1");
        long wc = db.getFirstWifiChannelId(id);
        db.insertItem(id, wc, 10, 20, -50);
        db.insertItem(id, wc, 0, 30, -50);
        db.insertItem(id, wc, -5, -8, -50);
        // The expected values fit x' = 100 − y and y' = x: (10,20) gives (80,10), (0,30) gives
        // (70,0), and (-5,-8) gives (108,-5).
        db.rotatePositions(id, 100, 50, true);
        SampleSet turned = db.loadSignalPoints(wc);
        assertArrayEquals(new float[]{80, 10, 70, 0, 108, -5}, new float[]{
                turned.samples.get(0).x, turned.samples.get(0).y, turned.samples.get(1).x,
                turned.samples.get(1).y, turned.samples.get(2).x, turned.samples.get(2).y}, 0f);
        // The reverse call maps back with x = y' and y = 100 − x', for example (80,10) back to
        // (10,20), so every point returns exactly where it started.
        db.rotatePositions(id, 50, 100, false);
        SampleSet back = db.loadSignalPoints(wc);
        assertArrayEquals(new float[]{10, 20, 0, 30, -5, -8}, new float[]{
                back.samples.get(0).x, back.samples.get(0).y, back.samples.get(1).x,
                back.samples.get(1).y, back.samples.get(2).x, back.samples.get(2).y}, 0f);
    }

    @Test
    public void onlyOneSessionIsEnabled() {
        SessionDatabase db = activity.database;
        long a = session(db);
        long b = session(db);
        db.setEnabled(a, true);
        db.setEnabled(b, true);
        assertEquals(b, db.getEnabledSessionId());
        // a+b+1 is larger than both ids, so no session has it, and enabling it leaves b enabled.
        db.setEnabled(a + b + 1, true);
        assertEquals(b, db.getEnabledSessionId());
    }

    @Test
    public void levelsMapToPercentWithinTheColourScale() {
        HeatmapExporter exporter = new HeatmapExporter(activity, null, new ArrayList<>(), new ArrayList<>());
        // Each pair is level and expected percent: -75 to -45 spans 0 to 100, so -60 is 50; levels
        // past either end clamp, and +60 gives the same 50 as -60.
        int[][] cases = {{-45, 100}, {-60, 50}, {-75, 0}, {-30, 100}, {-95, 0}, {60, 50}};
        for (int[] c : cases) {
            assertEquals(c[1], exporter.toPercent(c[0]));
        }
    }

    @Test
    public void tileIndexesStayOnTheMap() {
        // At zoom 19 there are 2^19 = 524288 tiles per side, so (0,0) lands on the middle index
        // 262144.
        assertArrayEquals(new int[]{262144, 262144}, TileLoader.latLonToTileIndex(0, 0, 19));
        // The first argument sets the column: 180 clamps to the last column 524287, and a value
        // near the top pole gives row 0.
        assertArrayEquals(new int[]{524287, 0}, TileLoader.latLonToTileIndex(180, 89.9, 19));
        assertArrayEquals(new int[]{0, 524287}, TileLoader.latLonToTileIndex(-181, -89.9, 19));
        double[] xy = TileLoader.latLonToTileXY(15.5768, 50.4323, 19);
        // The integer tile index must equal the fractional tile position truncated toward zero.
        assertArrayEquals(TileLoader.latLonToTileIndex(15.5768, 50.4323, 19), new int[]{(int) xy[0], (int) xy[1]});
    }
}
