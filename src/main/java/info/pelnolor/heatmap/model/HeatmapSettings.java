package info.pelnolor.heatmap.model;

/**
 * A plain holder of one heatmap's settings. Values are stored as passed, with no validation.
 */
public class HeatmapSettings {

    public long id = 0;
    public String name = "";

    public boolean enabled = false;
    public boolean locked = false;
    public int floor = 0;
    public long updated = 0;
    public long created = 0;
    public boolean archived = false;

    /**
     * Only the fields declared above are kept. No argument is checked or adjusted.
     */
    public HeatmapSettings(long idInc, String nameInc, boolean enab, boolean advanced, boolean autoscan, boolean lockedInc, int floorInc, long updatedInc, long lastSyncInc, long createdInc, boolean archivedInc) {

        this.id = idInc;
        this.name = nameInc;

        this.enabled = enab;
        this.locked = lockedInc;
        this.floor = floorInc;
        this.updated = updatedInc;
        this.created = createdInc;
        this.archived = archivedInc;
    }

    public int getFloor() {
        return floor;
    }

    public long getUpdated() {
        return updated;
    }

    public long getId() {
        return id;
    }

    public long getCreated() {
        return created;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isArchived() { return archived; }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only updated. Nothing else is recomputed.
     */
    public void setUpdated(long updatedInc) {
        updated = updatedInc;
    }

    public void setArchived(boolean archivedInc) {
        archived = archivedInc;
    }

}
