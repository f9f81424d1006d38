/*
 * Describes one scanned network by id, SSID, BSSID and quality. It stamps the time in whole Unix
 * seconds when built and again whenever setQuality runs, so getTimestamp tells when the quality
 * was last set.
 */
package info.pelnolor.heatmap.model;

public class WifiNetwork {

    public long id = 0;
    public String ssid = "";
    public String bssid = "";
    public int quality = 0;
    public long timestamp = 0;

    public WifiNetwork(long idInc, String ssidInc, String bssidInc, int frequencyInc, int qualityInc) {

        this.id = idInc;
        this.ssid = ssidInc;
        this.bssid = bssidInc;
        this.quality = qualityInc;
        this.timestamp = this.currentSeconds();
    }

    /**
     * Integer division drops the milliseconds, e.g. 12999 ms gives 12.
     */
    private long currentSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBssid() {
        return bssid;
    }

    public int getQuality() {
        return quality;
    }

    public String getSsid() {
        return ssid;
    }

    public void setQuality(int qualityInc) {
        quality = qualityInc;
        timestamp = this.currentSeconds();
    }

}
