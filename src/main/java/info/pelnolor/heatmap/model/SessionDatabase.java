/*
 * Stores heatmap survey data in SQLite: sessions, the Wi-Fi networks picked for each session, and
 * signal-quality samples taken at screen positions. A session row is made by insertSession and
 * flagged through the set* methods. Networks are added or removed per session by MAC with
 * setWifiChannelPresent, and samples are written by insertItem against both a session id and a
 * network row id. The readers turn rows back into HeatmapSettings, WifiNetwork lists or a
 * SampleSet. Every method first reopens the database through the helper and keeps it in the shared
 * db field, and most readers swallow exceptions and fall back to 0, null or an empty result.
 */
package info.pelnolor.heatmap.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class SessionDatabase extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing file has a lower version.
     * Raising it needs a matching step in onUpgrade, while createTables must already hold the full
     * current schema for fresh installs.
     */
    static final int DATABASE_VERSION = 2;

    /**
     * Shared by all methods and reassigned at the start of each one. It therefore always refers to
     * the database obtained by the most recent call, readable or writable.
     */
    private SQLiteDatabase db;

    /**
     * Opening is lazy: the helper creates or upgrades the "whm" database on the first
     * getWritableDatabase or getReadableDatabase call, not here.
     */
    public SessionDatabase(Context context) {
        super(context, "whm", null, DATABASE_VERSION);
    }

    /**
     * Makes a session row with both timestamps set to now in whole seconds and every flag at its
     * default 0. It returns the new _id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertSession(){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("utime_first", currentTimeSeconds());
        contentValues.put("utime_last", currentTimeSeconds());

        return db.insert("sess", null, contentValues);
    }

    /**
     * Builds the whole current schema, including the running column that onUpgrade adds to version
     * 1 files. Links are plain integers with no foreign keys: sess_wc.idsess points to sess._id,
     * and sess_wc_item points to both through idsess and idwc. Deletes must therefore remove child
     * rows by hand.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL("create table sess(" +
                "_id integer primary key," +
                "title text," +
                "use_gps integer DEFAULT 0," +
                "running integer DEFAULT 0," +
                "enabled integer DEFAULT 0," +
                "started integer DEFAULT 0," +
                "finished integer DEFAULT 0," +
                "active_wc integer DEFAULT 0," +
                "export_count integer DEFAULT 0," +
                "utime_first integer DEFAULT 0," +
                "utime_last integer DEFAULT 0" +");");


        db.execSQL("create table sess_wc(" +
                "_id integer primary key," +
                "idsess integer DEFAULT 0," +
                "title text," +
                "ssid text," +
                "mac text," +
                "utime_first integer DEFAULT 0," +
                "utime_last integer DEFAULT 0" +");");

        // The lock column serves only as a per-row marker during rotatePositions. Positions are
        // real numbers in screen coordinates.
        db.execSQL("create table sess_wc_item(" +
                "_id integer primary key," +
                "idsess integer DEFAULT 0," +
                "idwc integer DEFAULT 0," +
                "quality integer DEFAULT 0," +
                "pos_x real," +
                "pos_y real," +
                "utime integer DEFAULT 0," +
                "lock real default 0"+");");
        // Most sample lookups filter by idwc (rotation, nearest-item search, point loading), which
        // is what this index serves.
        db.execSQL("CREATE INDEX idwc ON sess_wc_item (idwc);");

        db.execSQL("create table bookmark(" +
                "_id integer primary key," +
                "title text," +
                "ssid text," +
                "mac text," +
                "utime_first integer DEFAULT 0," +
                "utime_last integer DEFAULT 0" +");");



        db.execSQL("create table x_debug(" +
                "_id integer primary key," +
                "typ text,"+
                "utime integer"+");");

    }

    /**
     * Removes the session row, then its networks, then its samples, matching each on the session
     * id. Any exception is caught silently, so a failure part way leaves the later deletes undone
     * and the caller gets no signal.
     */
    public void deleteSession(long id) {
        db = this.getWritableDatabase();
        try {
            // rawQuery only compiles the statement; it runs when the cursor is stepped. Without
            // moveToFirst before close, the delete would not take effect. The same pattern is used
            // for every update and delete issued through rawQuery below.
            Cursor cdel = db.rawQuery("delete from sess where _id=" + id, null);
            cdel.moveToFirst();
            cdel.close();

            cdel = db.rawQuery("delete from sess_wc where idsess=" + id, null);
            cdel.moveToFirst();
            cdel.close();

            cdel = db.rawQuery("delete from sess_wc_item where idsess=" + id, null);
            cdel.moveToFirst();
            cdel.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rotates every sample position of every network in the session by a quarter turn, in place.
     * Each network is handled by one lock reset followed by four quadrant-limited updates.
     * Clockwise maps (x, y) to (height_window - y, x). Counter-clockwise maps (x, y) to (y,
     * width_window - x).
     */
    public void rotatePositions(long id, int height_window, int width_window, boolean clockwise_direction) {
        try {
            db = this.getWritableDatabase();

            ArrayList<Long> wifiChannelIds = new ArrayList<Long>();

            // Network ids are gathered and the cursor closed before any update runs, so the loop
            // below does not iterate a cursor over a table it is changing.
            Cursor cursor = db.rawQuery("select _id from sess_wc where idsess='" + id + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    wifiChannelIds.add(cursor.getLong(0));

                    cursor.moveToNext();
                }
            }
            cursor.close();

            if(wifiChannelIds.size() > 0){
                for (long idwc: wifiChannelIds) {

                    Log.d("mojebr", "wifiChannel " + idwc);

                    // Clears the marker on this network's samples so all of them are eligible for
                    // exactly one of the four updates that follow.
                    Cursor c3 = db.rawQuery("update sess_wc_item set lock=0 where idwc='" + idwc + "'", null);
                    c3.moveToFirst();
                    c3.close();

                    // Example with height_window 100: sample (10, 20) meets the first condition.
                    // SQLite evaluates SET expressions against the old row values, so it becomes
                    // (100 - 20, 10) = (80, 10).
                    if(clockwise_direction) {

                        // Each update sets lock=1 and only touches rows with lock=0. A point moved
                        // by an earlier quadrant update may now satisfy a later quadrant's
                        // condition, and this stops it being rotated twice. Points on an axis meet
                        // several conditions, but only the first matching update moves them.
                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=" + height_window + "-pos_y, " +
                                "pos_y=pos_x where " +
                                "lock=0 and pos_x>=0 and pos_y>=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=" + height_window + "-pos_y, " +
                                "pos_y=pos_x where " +
                                "lock=0 and pos_x<=0 and pos_y>=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=" + height_window + "-pos_y, " +
                                "pos_y=pos_x where " +
                                "lock=0 and pos_x<=0 and pos_y<=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=" + height_window + "-pos_y, " +
                                "pos_y=pos_x where " +
                                "lock=0 and pos_x>=0 and pos_y<=0 and idwc='" + idwc + "'", null);
                    }
                    else{
                        // Example with width_window 50: sample (10, 20) becomes (20, 50 - 10) =
                        // (20, 40). The quadrant order differs from the clockwise branch, but the
                        // lock flag again limits every row to one move.
                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=pos_y, " +
                                "pos_y=" + width_window + "-pos_x where " +
                                "lock=0 and pos_x>=0 and pos_y>=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=pos_y, " +
                                "pos_y=" + width_window + "-pos_x where " +
                                "lock=0 and pos_x>=0 and pos_y<=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=pos_y, " +
                                "pos_y=" + width_window + "-pos_x where " +
                                "lock=0 and pos_x<=0 and pos_y<=0 and idwc='" + idwc + "'", null);
                        c3.moveToFirst();
                        c3.close();

                        c3 = db.rawQuery("update sess_wc_item set lock=1, " +
                                "pos_x=pos_y, " +
                                "pos_y=" + width_window + "-pos_x where " +
                                "lock=0 and pos_x<=0 and pos_y>=0 and idwc='" + idwc + "'", null);
                    }

                    // Runs the fourth update of whichever branch was taken; that statement is not
                    // stepped inside the branch.
                    c3.moveToFirst();
                    c3.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the _id of the first row flagged enabled, or 0 when none is flagged or the query
     * fails. setEnabled keeps at most one row flagged when it is the only writer of that column.
     */
    public long getEnabledSessionId() {
        try {
            db = this.getReadableDatabase();
            try (Cursor c2 = db.rawQuery("select _id from sess where enabled=1", null)) {
                if (c2.getCount() > 0) {
                    c2.moveToFirst();
                    return c2.getLong(0);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Scans all samples of one network for the one nearest the given point, using the sum of the
     * absolute x and y differences. It returns that sample's position and id only when the
     * distance is strictly below min_diff. bestDiff starts at -1 to mean that no row has been seen
     * yet.
     */
    public TimedPoint findNearestItem(long idsess_wc, float item_x, float item_y, float min_diff) {
        float x = 0;
        float y = 0;
        float minDiff = -1;
        long id_item = 0;

        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select _id, pos_x, pos_y from sess_wc_item where idwc='" + idsess_wc + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                float bestDiff = -1;

                try {
                    while (!cursor.isAfterLast()) {
                        float pos_x = cursor.getFloat(1);
                        float pos_y = cursor.getFloat(2);

                        // Example: a stored sample at (3, 4) with a query point of (0, 0) gives 3
                        // + 4 = 7. With min_diff 10 it is returned; with min_diff 7 it is not.
                        float localDiff = Math.abs(pos_x - item_x) + Math.abs(pos_y - item_y);
                        // The comparison is strict, so at equal distance the first row in cursor
                        // order is kept.
                        if ((bestDiff == -1) || (localDiff < bestDiff)) {
                            try {
                                id_item = cursor.getLong(0);
                            } catch (Exception e) {
                                // Stop searching; the diff of the unreadable row is reported
                                bestDiff = localDiff;
                                break;
                            }
                            x = pos_x;
                            y = pos_y;
                            bestDiff = localDiff;
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                }

                minDiff = bestDiff;
            }
            cursor.close();
        } catch (Exception e) {
        }

        Log.d("mojes", "minDiff  : " + minDiff);
        // A match must be closer than min_diff; otherwise, or with no row, null is returned.
        if (minDiff != -1 && minDiff < min_diff) {
            return new TimedPoint(x, y, id_item);
        }
        return null;
    }

    /**
     * Gives the _id of the first network row found for the session, with no ordering, or 0 when
     * the session has none or the query fails.
     */
    public int getFirstWifiChannelId(long sessionId) {
        try {
            db = this.getReadableDatabase();
            try (Cursor c2 = db.rawQuery("select _id from sess_wc where idsess='" + sessionId + "'", null)) {
                if (c2.getCount() > 0) {
                    c2.moveToFirst();
                    return c2.getInt(0);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Copies every sample of one network into a SampleSet in cursor order. It never returns null:
     * no rows or an exception both yield a new empty SampleSet.
     */
    public SampleSet loadSignalPoints(long idsess_wc) {
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select pos_x, pos_y, quality from sess_wc_item where idwc='" + idsess_wc + "'", null);
            if (cursor.getCount() > 0) {
                SampleSet sampleSet = new SampleSet();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    sampleSet.addSample(cursor.getFloat(0), cursor.getFloat(1), cursor.getInt(2));
                    cursor.moveToNext();
                }
                cursor.close();

                return sampleSet;
            }
            cursor.close();
        } catch (Exception e) {
        }
        return new SampleSet();
    }

    /**
     * Counts the samples of the session's first network only, chosen the same way as in
     * getFirstWifiChannelId. It returns 0 when the session has no network or a query fails.
     */
    public int countWifiChannelItems(long sessionId) {
        try {
            db = this.getReadableDatabase();
            Cursor c2 = db.rawQuery("select _id from sess_wc where idsess='" + sessionId + "'", null);
            if (c2.getCount() > 0) {
                c2.moveToFirst();
                long idsesswc = c2.getInt(0);
                c2.close();

                // The filter uses both the session id and the network id. Only samples stored
                // under this session for that network are counted.
                try (Cursor items = db.rawQuery("select _id from sess_wc_item where idsess='" + sessionId + "' and idwc='" + idsesswc + "'", null)) {
                    return items.getCount();
                }
            }
            c2.close();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Seconds since the Unix epoch, truncated to an int; every stored timestamp column uses this
     * unit.
     */
    public int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Number of networks stored for the session. Unlike the other readers it has no catch, so
     * database errors reach the caller.
     */
    public int getWifiChannelCount(long sessionId) {
        this.db = this.getReadableDatabase();
        try (Cursor cursor = this.db.rawQuery("select _id from sess_wc where idsess='" + sessionId + "'", null)) {
            return cursor.getCount();
        }
    }

    /**
     * Builds one WifiNetwork per network row, passing the mac column as the BSSID. It returns
     * null, not an empty list, when the session has no networks or the query fails.
     */
    public ArrayList<WifiNetwork> getWifiChannels(long sessionId) {
        try {
            db = this.getReadableDatabase();
            Cursor c2 = db.rawQuery("select _id, ssid, mac from sess_wc where idsess='" + sessionId + "'", null);
            if (c2.getCount() > 0) {
                ArrayList<WifiNetwork> networkArrayList = new ArrayList<WifiNetwork>();

                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    long id = c2.getLong(0);
                    String ssid = c2.getString(1);
                    String bssid = c2.getString(2);

                    networkArrayList.add(new WifiNetwork(id, ssid, bssid, 0, 0));

                    c2.moveToNext();
                }
                c2.close();

                return networkArrayList;
            }
            c2.close();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads one session into HeatmapSettings, or null when no row matches or the query fails. The
     * column indexes used below follow the select list order, so both must change together.
     */
    public HeatmapSettings getSession(long sessionId) {
        try {
            db = this.getReadableDatabase();
            Cursor c2 = db.rawQuery("select _id, title, use_gps, enabled, started, finished, active_wc, export_count, utime_first, utime_last, running from sess where _id=" + sessionId, null);
            if (c2.getCount() > 0) {
                c2.moveToFirst();

                long id = c2.getLong(0);
                String name = c2.getString(1);
                // Only the stored value 1 counts as true; any other integer, including the default
                // 0, reads as false.
                boolean useGPS = c2.getInt(2) == 1;
                boolean enabled = c2.getInt(3) == 1;
                boolean started = c2.getInt(4) == 1;
                boolean finished = c2.getInt(5) == 1;
                int activeChannelIndex = c2.getInt(6);
                long exportCount = c2.getLong(7);
                long utime_first = c2.getLong(8);
                long utime_last = c2.getLong(9);
                boolean running = c2.getInt(10) == 1;

                c2.close();

                HeatmapSettings heatmapSettings = new HeatmapSettings(id, name, useGPS, enabled, started, finished, activeChannelIndex, exportCount, utime_first, utime_last, running);

                return heatmapSettings;
            }
            c2.close();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns every session that is started or finished, newest first by creation time. It gives
     * null rather than an empty list when none match, and also when the query fails.
     */
    public ArrayList<HeatmapSettings> getStartedSessions() {
        try {
            ArrayList<HeatmapSettings> sessions;

            db = this.getReadableDatabase();
            Cursor c2 = db.rawQuery("select _id, title, use_gps, enabled, started, finished, active_wc, export_count, utime_first, utime_last, running from sess where started=1 or finished=1 order by utime_first desc", null);
            if (c2.getCount() > 0) {
                sessions = new ArrayList<HeatmapSettings>();

                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    long id = c2.getLong(0);
                    String name = c2.getString(1);
                    boolean useGPS = c2.getInt(2) == 1;
                    boolean enabled = c2.getInt(3) == 1;
                    boolean started = c2.getInt(4) == 1;
                    boolean finished = c2.getInt(5) == 1;
                    int activeChannelIndex = c2.getInt(6);
                    long exportCount = c2.getLong(7);
                    long utime_first = c2.getLong(8);
                    long utime_last = c2.getLong(9);
                    boolean running = c2.getInt(10) == 1;

                    HeatmapSettings heatmapSettings = new HeatmapSettings(id, name, useGPS, enabled, started, finished, activeChannelIndex, exportCount, utime_first, utime_last, running);

                    sessions.add(heatmapSettings);

                    c2.moveToNext();
                }
            } else {
                sessions = null;
            }
            c2.close();
            return sessions;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Looks up the chosen sample's session and exact position, then deletes every sample of that
     * session at that same position. Because the delete does not filter on idwc, matching samples
     * of the session's other networks are removed too. Nothing happens when no row matches both
     * ids.
     */
    public void deleteItem(long idsess_wc, long id_item) {
        this.db = this.getWritableDatabase();

        try {
            Cursor c2 = db.rawQuery("select idsess, pos_x, pos_y from sess_wc_item where idwc=" + idsess_wc + " and _id=" + id_item, null);
            if (c2.getCount() > 0) {
                c2.moveToFirst();

                long idsess = c2.getLong(0);
                double pos_x = c2.getDouble(1);
                double pos_y = c2.getDouble(2);

                // The positions are written into the SQL as Java double text, so a row is matched
                // only when its stored real compares equal to that value.
                Cursor cdel = db.rawQuery("delete from sess_wc_item where idsess=" + idsess + " and pos_x=" + pos_x + " and pos_y=" + pos_y, null);
                cdel.moveToFirst();
                cdel.close();
            }
            c2.close();
        } catch (Exception e) {}
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Version 1 files lack the running column; adding it with a default of 0 makes them match what
     * createTables now builds.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE sess ADD COLUMN running integer DEFAULT 0");
        }
    }

    /**
     * Like the other set* methods below, it checks that the session exists first and does nothing
     * when it does not; the update is bound by _id.
     */
    public void setActiveWifiChannel(long sessionId, long activeChannelIndex) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("active_wc", activeChannelIndex);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setExportCount(long sessionId, long exportCount) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("export_count", exportCount);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setFinished(long sessionId, boolean finished) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("finished", finished ? 1 : 0);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    /**
     * Clears the flag on every other session before setting it here, so after this call this
     * session is the only one enabled.
     */
    public void setEnabled(long sessionId, boolean enabled) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            // Disable all others
            String[] args = { String.valueOf(sessionId) };
            values.put("enabled", 0);
            this.db.update("sess", values, "_id!=?", args);
            // Enable by given ID
            values.clear();
            values.put("enabled", 1);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setRunning(long sessionId, boolean running) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("running", running ? 1 : 0);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setStarted(long sessionId, boolean started) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("started", started ? 1 : 0);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setTitle(long sessionId, String newTitle) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("title", newTitle);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    public void setUseGps(long sessionId, boolean useGps) {
        this.db = this.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select _id from sess where _id='" + sessionId + "'", null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            String[] args = { String.valueOf(sessionId) };
            values.put("use_gps", useGps ? 1 : 0);
            this.db.update("sess", values, "_id=?", args);
        }
        cursor.close();
    }

    /**
     * Stores one signal sample stamped with the current time and returns its new _id, or -1 on
     * failure. The lock column keeps its default.
     */
    public long insertItem(long sessionId, long wifiChannelId, double x, double y, int quality) {
        this.db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("idwc", wifiChannelId);
        values.put("idsess", sessionId);
        values.put("quality", quality);
        values.put("pos_x", x);
        values.put("pos_y", y);
        values.put("utime", this.currentTimeSeconds());

        return this.db.insert("sess_wc_item", null, values);
    }

    /**
     * Adds or removes a network for a session, keyed on session id plus MAC. Enabling an already
     * stored MAC or disabling an absent one changes nothing. Removing the network row leaves its
     * samples in sess_wc_item.
     */
    public void setWifiChannelPresent(long sessionId, String mac, String ssid, boolean enabled) {
        this.db = this.getWritableDatabase();
        // String.valueOf turns a null mac into the text "null", so the bound argument is never
        // null.
        String[] macArgs = { String.valueOf(mac) };
        Cursor cursor = this.db.rawQuery("select _id from sess_wc where idsess='" + sessionId + "'" + " and mac=?", macArgs);
        if (cursor.getCount() > 0) {
            // Already stored: remove it when disabled
            if (! enabled) {
                this.db.delete("sess_wc", "idsess=" + sessionId + " and mac=?", macArgs);
            }
        } else {
            // Not stored yet: insert it when enabled
            if (enabled) {
                ContentValues values = new ContentValues();
                values.put("idsess", sessionId);
                values.put("ssid", ssid);
                values.put("mac", mac);
                values.put("utime_first", this.currentTimeSeconds());
                values.put("utime_last", this.currentTimeSeconds());
                this.db.insert("sess_wc", null, values);
            }
        }
        cursor.close();
    }
}
