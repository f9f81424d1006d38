/*
 * Holds one session's settings in public fields. The constructor copies its arguments into them
 * and the getters read them back; only updated and running have setters, though, being public,
 * every field can also be written directly.
 */
package info.pelnolor.heatmap.model;

/**
 * A plain holder of one session row. Values are stored as passed, with no validation.
 */
public class HeatmapSettings {

    public long id = 0;
    public String name = "";

    public boolean useGps = false;
    public boolean finished = false;
    public int activeWifiChannel = 0;
    /** The session's export count. */
    public long updated = 0;
    public long lastTime = 0;
    public boolean running = false;

    /**
     * Arguments are matched by position, and many share a type, four booleans before the channel
     * and three longs after it, so swapped arguments compile silently.
     */
    public HeatmapSettings(long idInc, String nameInc, boolean useGpsInc, boolean enabledInc, boolean startedInc, boolean finishedInc, int activeWifiChannelInc, long updatedInc, long firstTimeInc, long lastTimeInc, boolean runningInc) {

        this.id = idInc;
        this.name = nameInc;

        this.useGps = useGpsInc;
        this.finished = finishedInc;
        this.activeWifiChannel = activeWifiChannelInc;
        this.updated = updatedInc;
        this.lastTime = lastTimeInc;
        this.running = runningInc;
    }

    public int getActiveWifiChannel() {
        return activeWifiChannel;
    }

    public long getUpdated() {
        return updated;
    }

    public long getId() {
        return id;
    }

    public long getLastTime() {
        return lastTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() { return running; }

    public boolean usesGps() {
        return useGps;
    }

    public void setUpdated(long updatedInc) {
        updated = updatedInc;
    }

    public void setRunning(boolean runningInc) {
        running = runningInc;
    }

}
