/*
 * Runs a foreground service that, while started, pairs Wi-Fi signal levels with the device
 * position and saves them to the enabled session in SessionDatabase. The start action does several
 * things in order: it posts a persistent notification, starts a once-a-second poller that asks for
 * a Wi-Fi scan every fifth tick, opens the session, registers the scan-result receiver and
 * requests location updates. Scan results are merged by BSSID into scanItems. On each location
 * fix, every stored network of the session that has a non-zero level in scanItems gets a row at
 * that position. When at least one row is stored, the device vibrates and the count is broadcast.
 */
package info.pelnolor.heatmap;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import info.pelnolor.heatmap.model.SessionDatabase;
import info.pelnolor.heatmap.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class ForegroundService extends Service
{
    /**
     * Set true only by the start action and set false in onDestroy. tick and ScanPoller read it,
     * so clearing it ends the polling loop.
     */
    private boolean             active = false;
    private Thread               pollThread;
    public SessionDatabase store;
    public WifiManager      wifiManager;
    public Vibrator             vibrator;

    private ScanReceiver        scanReceiver;

    public long                     sessionId=0;

    /**
     * The session's networks as loaded once in openSession. Only networks in this list are ever
     * written by storeItems.
     */
    private ArrayList<WifiNetwork> mWifiChannelStored;
    /**
     * True from the moment a scan is requested until the next results broadcast arrives. While it
     * is set, scanWifi starts no new scan.
     */
    public boolean                               scanning=false;
    /**
     * Holds every network seen so far, one entry per BSSID, and entries are never removed. A
     * network that drops out of range keeps its last level and is still stored at later positions.
     */
    public ArrayList<WifiNetwork>   scanItems=new ArrayList<>();



    /**
     * Must run before startLocationUpdates, because storeItems logs mWifiChannelStored.size()
     * outside its try block and reads store and sessionId.
     */
    private void openSession() {
        store = new SessionDatabase(getApplicationContext());
        sessionId=store.getEnabledSessionId();
        mWifiChannelStored=store.getWifiChannels(sessionId);
    }

    private void setupWifi()
    {
        scanning=false;

        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Scans are only requested while Wi-Fi is enabled, so it is switched on here if it is off.
        if (!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
        }

        // Registered on the service's context and unregistered in onDestroy.
        scanReceiver = new ScanReceiver();
        this.registerReceiver(scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public class ScanReceiver extends BroadcastReceiver
    {
        List<ScanResult> scanResults;

        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Reads the system's latest results on every broadcast, not only after scans that
            // scanWifi started.
            scanResults = wifiManager.getScanResults();

            String   BSSID="";
            int      mpos=-1;
            if(scanResults.size()>0) {
                for (int i = 0; i < scanResults.size(); i++) {

                    mpos=-1;
                    BSSID=scanResults.get(i).BSSID;
                    // Results with an empty BSSID are skipped because the BSSID is the merge key.
                    if(BSSID.length()>0) {
                        //update
                        if(scanItems.size()>0) {
                            for(int u=0;u<scanItems.size();u++){
                                if(scanItems.get(u).getBssid().equals(BSSID)) {
                                    mpos=u;
                                    break;
                                }
                            }
                        }

                        // When the BSSID is already listed, only its level is overwritten.
                        // Otherwise a new entry is added with id 0 and the result's SSID, BSSID,
                        // frequency and level.
                        if(mpos>=0) {
                            scanItems.get(mpos).setQuality(scanResults.get(i).level);
                        } else
                        {
                            //add new
                            scanItems.add(new WifiNetwork(0,
                                    scanResults.get(i).SSID,
                                    scanResults.get(i).BSSID,
                                    scanResults.get(i).frequency,
                                    scanResults.get(i).level));
                        }
                    }
                }
            }

            // Clearing the flag lets the next fifth tick request a new scan.
            scanning=false;
            try {
                wifiManager.getScanResults().clear();
            }catch(Exception ex){
                //no matter
            }
        }

    }

    /* location */
    double longitude = 0;
    double latitude = 0;

    /**
     * Called on each location fix. For each stored network, it looks up the same BSSID in
     * scanItems and inserts that level at the current longitude and latitude. For example, with
     * stored networks A and B and scanItems holding only A at level -60, one row is inserted for A
     * and the broadcast count is 1.
     */
    private void storeItems() {
        boolean mstored=false;
        int     scount=0;

        Log.d("mojeserv","storeItem: mWifiChannelStored.size "+mWifiChannelStored.size()+"  - mWifiChannelScan "+mWifiChannelStored.size());
        try {
            if (mWifiChannelStored.size() > 0) {
                //try store
                for (WifiNetwork mItem : mWifiChannelStored) {
                    int mQuaTemp = 0;
                       Log.d("mojeserv","mItem.getMac() "+mItem.getBssid());
                    if (scanItems.size() > 0) {
                        //check if present
                        for (WifiNetwork mItemScan : scanItems) {
                            Log.d("mojeserv","mItemScan.getMac() "+mItemScan.getBssid());
                            if (mItem.getBssid().equals(mItemScan.getBssid())) {
                                //yeah we have it
                                mQuaTemp = mItemScan.getQuality();
                                Log.d("mojeserv","storeItem: mItemScan.getQuality() "+ mItemScan.getQuality());
                                break;
                            }
                        }
                    }

                    // A level of 0 means no matching scan entry, so that network gets no row at
                    // this position.
                    if (mQuaTemp!=0) {
                        scount+=1;
                        store.insertItem(sessionId, mItem.getId(), longitude, latitude, mQuaTemp);
                        mstored=true;
                    }
                }
            }
        }catch(Exception ex){
            //no matter
        }


        //saved
        if (mstored) {
            // Vibrates for 100 ms and broadcasts only when at least one row was inserted. If an
            // exception cuts the loop short, rows inserted before it are still counted.
            vibrator.vibrate(100);
            broadcastStored(scount);
        }
    }

    public void onScanComplete(){
        //nothing here
    }

    /**
     * Does nothing while Wi-Fi is disabled. While a scan is pending, it calls the empty
     * onScanComplete hook instead of starting another scan.
     */
    public void scanWifi() {
        if(wifiManager.isWifiEnabled()) {
            if(!scanning) {
                scanning=true;
                try {
                    wifiManager.getScanResults().clear();
                } catch (Exception ex) {
                    //no matter
                }
                wifiManager.startScan();
            } else {
                onScanComplete();
            }
        }
    }

    private int tickCount=0;

    /**
     * Runs once a second while active. With tickCount at 5, 10, 15 and so on, a scan is requested,
     * which is about every five seconds.
     */
    public void tick() {
        if (!active) {
            return;
        }

        tickCount++;

        if(tickCount%5==0){
            scanWifi();
        }
    }

    /**
     * Uses GPS when that provider is enabled and the network provider otherwise. Updates arrive at
     * most every 5000 ms and only after 5 m of movement. Failures are printed and leave the
     * service without location updates.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates(){
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
            }else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
            }
        } catch (SecurityException seex) {
            seex.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    LocationManager locationManager;
    private final LocationListener locationListener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location.getLongitude(), location.getLatitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("mojeserv","onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("mojeserv","onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("mojeserv","onProviderDisabled");
        }
    };

    /**
     * Each fix replaces the stored position and immediately stores the current scan levels there,
     * so the location rate sets the sample rate.
     */
    public void updateLocation(double long1, double lat1){
        longitude = long1;
        latitude = lat1;
        Log.d("mojeserv","location "+longitude+" "+latitude);
        storeItems();
    }

    /**
     * Other components receive the "stored" type and the number of rows inserted in the "data"
     * extra.
     */
    public void broadcastStored(int count){
        Intent  sreceive=new Intent();
        sreceive.setAction("info.pelnolor.wifiheatmapgps.fromservice");
        sreceive.putExtra("type","stored");
        sreceive.putExtra("data",count);
        sendBroadcast(sreceive);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Clearing active first stops ScanPoller from posting itself again. After that, the receiver
     * and the location listener are released; each step is guarded so that a part which was never
     * set up does not block the others.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        Log.i(LOG_TAG, "In onDestroy");

        try {
            pollThread.interrupt();
        } catch (Exception ex){
            //not important
        }

        scanning = false;
        try {
            //stop receiver
            unregisterReceiver(scanReceiver);
        }catch(Exception ex){
            //no matter
        }

        try {
            //stop gps
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }catch(Exception ex){
            //no matter
        }
    }

    private final static String LOG_TAG = "ForegroundService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Setup runs only for this action, and only once: a start that reaches a running service
        // leaves it as it is. A sticky restart's null intent matches no branch, so active stays
        // false and nothing is set up.
        if ("info.pelnolor.heatmap.action.startforeground".equals(action) && !active)
        {
            // Set before the poller starts, so the first run's check in tick and run already sees
            // the service as active.
            active = true;
            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            // Tapping the notification opens MainActivity in a fresh task, which replaces any
            // existing task of the activity.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("info.pelnolor.heatmap.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_logo);
            String channelId="default";
            // On Android O and newer, a notification is only shown on a registered channel, so the
            // "default" channel is created before the builder uses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name), importance);
                mChannel.setDescription(getString(R.string.service_text));

                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder=new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setTicker(getString(R.string.service_title));
            builder.setContentText(getString(R.string.service_text));
            builder.setSmallIcon(R.drawable.ic_logo);
            builder.setLargeIcon( Bitmap.createScaledBitmap(icon, 128, 128, false));
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);

            Notification notification=builder.build();

            // Promoting the service to the foreground with an ongoing notification keeps it
            // running while it collects data. Id 101 identifies that notification.
            startForeground(101,
                    notification);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // ScanPoller's Handler is built here, on the thread running onStartCommand, so it
            // posts to that thread's Looper. Only the first run happens on pollThread; later runs
            // go through the handler.
            pollThread = new Thread(new ScanPoller());
            pollThread.start();

            // This order matters. The session is loaded before any fix can call storeItems, and
            // the receiver is registered before the location updates start.
            openSession();
            setupWifi();
            startLocationUpdates();
        }
        else if ("info.pelnolor.heatmap.action.stopforeground".equals(action))
        {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // stopSelf leads to onDestroy, which clears active and releases the receiver and the
            // location listener.
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Self-rescheduling loop. Each run calls tick and then posts itself again after 1000 ms for as
     * long as active is true.
     */
    public class ScanPoller implements Runnable {
        private final Handler handler = new Handler();

        @Override
        public void run() {
            tick();
            if (active) {
                handler.postDelayed(this, 1000);
            }
        }
    }
}
