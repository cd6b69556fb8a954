package re.notifica.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

import re.notifica.Notificare;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareBeaconSession;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * A client implementation for working with Bluetooth beacons.
 */
public class BeaconClient implements BeaconConsumer, MonitorNotifier, RangeNotifier {
    
    private static final String TAG = BeaconClient.class.getSimpleName();
    
    public static final int TRANSITION_ENTER = 0;
    public static final int TRANSITION_EXIT = 1;
    
    private static final String BEACON_LAYOUT_APPLE = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    
    private static final int DEFAULT_SAMPLE_EXPIRATION = 10 * 1000;// 10 seconds
    
    /**
     * Unique id of the shared root region; the monitoring callbacks compare against it to tell the
     * root region from per-beacon regions.
     */
    private static final String ALL_BEACONS = "all_beacons";
    
    private Boolean backgroundMode = true;
    private PendingIntent transitionIntent;
    private PendingIntent rangingIntent;
    
    private String proximityUUID;
    
    private NotificareBeaconSession beaconSession;
    
    private BeaconManager beaconManager;
    
    private Map<String, List<NotificareBeacon>> beaconsPerRegion;
    private Map<String, NotificareBeacon> beaconsPerUniqueId;
    
    private List<NotificareBeacon> rangedBeacons;
    
    private List<BeaconRangingListener> rangingListeners;
    
    public BeaconClient(String proximityUUID, PendingIntent transitionIntent, PendingIntent rangingIntent,
                        long scanInterval, long sampleExpiration) {
        this.proximityUUID = proximityUUID;
        this.transitionIntent = transitionIntent;
        this.rangingIntent = rangingIntent;
        
        // Setup the Beacon manager
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        
        // Detect the beacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_LAYOUT_APPLE));
        
        // Check if we're setting a custom scan interval
        if(scanInterval > 0) {
            // Only the background pause between scans is changed; a value of zero or less keeps
            // the library default.
            beaconManager.setBackgroundBetweenScanPeriod(scanInterval);
        }
        
        // Check if we're setting a custom sample expiration
        if(sampleExpiration > 0) {
            // This setting is static, so it applies to every ranged beacon in the process, not
            // just this client's.
            RangedBeacon.setSampleExpirationMilliseconds(sampleExpiration);
        } else {
            // Set a default of 10 seconds for the sample expiration
            RangedBeacon.setSampleExpirationMilliseconds(DEFAULT_SAMPLE_EXPIRATION);
        }
        
        // Setup region holders
        beaconsPerRegion = new HashMap<>();
        beaconsPerUniqueId = new HashMap<>();
        
        // Setup our ranged beacons container
        rangedBeacons = new ArrayList<>();
        
        // Setup the ranging listener container
        rangingListeners = new ArrayList<>();
        
        // Bind the beacon manager to our client
        beaconManager.bind(this);
    }
    
    /**
     * Listeners are called in the order they were added; adding the same listener twice makes it
     * run twice.
     */
    public void addRangingListener(BeaconRangingListener listener) {
        rangingListeners.add(listener);
    }
    
    public void removeRangingListener(BeaconRangingListener listener) {
        rangingListeners.remove(listener);
    }
    
    public Boolean getBackgroundMode() {
        return this.backgroundMode;
    }
    
    public void setBackgroundMode(Boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        
        // Set the beacon manager background mode
        beaconManager.setBackgroundMode(backgroundMode);
        
        // Stop ranging in background mode, start it otherwise
        try {
            // Background mode stops every ranged region but leaves monitoring running, so enter
            // and exit events keep arriving.
            if(backgroundMode) {
                for(Region region : beaconManager.getRangedRegions()) {
                    beaconManager.stopRangingBeaconsInRegion(region);
                }
            } else {
                startRangingBeacons();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't change background mode to " + backgroundMode.toString() + ": " + e.getMessage(), e);
        }
    }
    
    public List<NotificareBeacon> getBeacons(String regionId) {
        // Returns the stored list itself, or null for an unknown region; startMonitoringBeacons
        // and stopMonitoringBeacons then do nothing.
        return beaconsPerRegion.get(regionId);
    }
    
    public List<NotificareBeacon> getBeacons() {
        // A copy, so callers can change it without touching the id map.
        return new ArrayList<>(beaconsPerUniqueId.values());
    }
    
    public void setBeacons(List<NotificareBeacon> beacons, String regionId) {
        Log.d(TAG, "adding beacons for " + regionId);
        
        // Store beacons per region for easier lookup
        beaconsPerRegion.put(regionId, beacons);
        
        // A beacon can be in different regions
        // So we store them also in an id -> beacon map for easier lookup
        for(NotificareBeacon beacon : beacons) {
            beaconsPerUniqueId.put(beacon.getBeaconId(), beacon);
        }
    }
    
    /**
     * Each beacon goes under its own region id and is appended without a duplicate check, so
     * adding it twice lists it twice in its region but once by id.
     */
    public void addBeacons(List<NotificareBeacon> beacons) {
        for(NotificareBeacon beacon : beacons) {
            // Check if we have a list for this beacon's region
            if(!beaconsPerRegion.containsKey(beacon.getRegionId())) {
                beaconsPerRegion.put(beacon.getRegionId(), new ArrayList<NotificareBeacon>());
            }
            beaconsPerRegion.get(beacon.getRegionId()).add(beacon);
            
            // Add the beacon to the global storage
            beaconsPerUniqueId.put(beacon.getBeaconId(), beacon);
        }
    }
    
    public void clearBeacons() {
        beaconsPerUniqueId.clear();
        beaconsPerRegion.clear();
        
        // Stop monitoring and ranging for these beacons
        try {
            // One RemoteException skips all the remaining stops, including every monitored region.
            for(Region region : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            
            for(Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't clear beacons: " + e.getMessage(), e);
        }
    }
    
    public List<NotificareBeacon> getRangedBeacons() {
        // The live list, overwritten on every ranging callback.
        return rangedBeacons;
    }
    
    protected void setRangedBeacons(List<NotificareBeacon> rangedBeacons) {
        // Later ranging callbacks clear and refill the list passed in here.
        this.rangedBeacons = rangedBeacons;
    }
    
    public void startBeaconSession() {
        // Check if we already have a session
        if(beaconSession != null) {
            // End this session
            endBeaconSession();
        }
        
        // Start the session
        beaconSession = new NotificareBeaconSession(Notificare.shared().getCurrentGeofence(), Notificare.shared()
                .shouldAlwaysLogBeacons());
    }
    
    public void updateBeaconSession(NotificareBeacon beacon) {
        // Check if we don't have a session
        if(beaconSession == null) {
            // Start a session
            startBeaconSession();
        }
        
        // Add the beacon to the session
        beaconSession.addBeacon(beacon, Notificare.shared().getCurrentLocation());
    }
    
    /**
     * Passes whatever session is current to the event logger, then clears it; the next start or
     * update begins a fresh one.
     */
    public void endBeaconSession() {
        // Trigger beacon session log
        Notificare.shared().getEventLogger().logBeaconSession(beaconSession);
        
        // Reset the current session
        beaconSession = null;
    }
    
    public void startMonitoringBeacons(Geofence geofence) {
        startMonitoringBeacons(geofence.getRequestId());
    }
    
    public void startMonitoringBeacons(NotificareRegion region) {
        startMonitoringBeacons(region.getRegionId());
    }
    
    public void startMonitoringBeacons(String regionId) {
        // Get the beacons in the specified region
        List<NotificareBeacon> beacons = getBeacons(regionId);
        
        // Setup bootstrap monitoring regions
        if(beacons != null) {
            try {
                // The root region has the same unique id on every call, so starting another region
                // re-registers the one root region instead of adding a second.
                Region rootRegion = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
                beaconManager.startMonitoringBeaconsInRegion(rootRegion);
                
                for(NotificareBeacon beacon : beacons) {
                    // Only triggering beacons get their own monitoring region and so raise enter
                    // and exit intents; the others are seen only through ranging.
                    if(beacon.getTriggers()) {
                        // This is CRUCIAL: Regions must be unique, otherwise they'd overwrite each other
                        Region region = new Region(beacon.getBeaconId(), Identifier.parse(proximityUUID),
                                Identifier.fromInt(beacon.getMajor()), Identifier.fromInt(beacon.getMinor()));
                        beaconManager.startMonitoringBeaconsInRegion(region);
                    }
                }
                
                // Check if we're in background mode
                if(!backgroundMode) {
                    // Start ranging
                    startRangingBeacons();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't set up bootstrap regions: " + e.getMessage(), e);
            }
        }
    }
    
    public void stopMonitoringBeacons(Geofence geofence) {
        stopMonitoringBeacons(geofence.getRequestId());
    }
    
    public void stopMonitoringBeacons(NotificareRegion region) {
        stopMonitoringBeacons(region.getRegionId());
    }
    
    public void stopMonitoringBeacons(String regionId) {
        // Get the beacons in the specified region
        List<NotificareBeacon> beacons = getBeacons(regionId);
        
        // Stop monitoring for these beacons
        if(beacons != null) {
            try {
                Region rootRegion = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
                // The root region is shared by all regions, so stopping any one region stops it
                // for all of them.
                beaconManager.stopMonitoringBeaconsInRegion(rootRegion);
                
                for(NotificareBeacon beacon : beacons) {
                    if(beacon.getTriggers()) {
                        // This is CRUCIAL: Regions must be unique, otherwise they'd overwrite each other
                        Region region = new Region(beacon.getBeaconId(), Identifier.parse(proximityUUID),
                                Identifier.fromInt(beacon.getMajor()), Identifier.fromInt(beacon.getMinor()));
                        beaconManager.stopMonitoringBeaconsInRegion(region);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't set up monitoring regions: " + e.getMessage(), e);
            }
        }
    }
    
    public void startRangingBeacons() {
        // Create the root beacon region
        Region region = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
        
        // Start ranging for beacons in the root region
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Can't start ranging beacons: " + e.getMessage(), e);
        }
    }
    
    public void stopRangingBeacons() {
        // Stop ranging for beacons in all ranged regions
        try {
            for(Region region : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't stop ranging beacons: " + e.getMessage(), e);
        }
    }
    
    /* RangeNotifier Interface */
    
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> rangedBeacons, Region region) {
        ArrayList<NotificareBeacon> beaconList = new ArrayList<>();
        for(Beacon rangedBeacon : rangedBeacons) {
            // Identify these beacons in our list
            for(NotificareBeacon beacon : beaconsPerUniqueId.values()) {
                // Only major and minor are compared, so every known beacon with the same pair
                // matches, and each match is added to the list and to the session again.
                if(rangedBeacon.getId2().toInt() == beacon.getMajor() &&
                        rangedBeacon.getId3().toInt() == beacon.getMinor()) {
                    
                    // Set the ranged beacon data
                    beacon.setBeaconData(rangedBeacon);
                    
                    // Add the beacon to our global list
                    beaconList.add(beacon);
                    
                    // Update the beacon session
                    updateBeaconSession(beacon);
                }
            }
        }
        
        // Sort ranged beacons by distance
        Collections.sort(beaconList, new Comparator<NotificareBeacon>() {
            @Override
            public int compare(NotificareBeacon beacon1, NotificareBeacon beacon2) {
                // Ascending distance puts the nearest beacon first; getBeaconData is never null
                // here because it was set for every beacon added above.
                return Double.compare(beacon1.getBeaconData().getDistance(), beacon2.getBeaconData().getDistance());
            }
        });
        
        // Store the ranged beacons in our collection
        this.rangedBeacons.clear();
        this.rangedBeacons.addAll(beaconList);
        
        // Notify listeners
        for(BeaconRangingListener listener : rangingListeners) {
            // Listeners get the sorted list before the intent is sent, so a cancelled intent does
            // not stop them from hearing about the scan.
            listener.onRangingBeacons(beaconList);
        }
        
        // Fire a ranging intent
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("re.notifica.intent.extra.Beacons", beaconList);
        try {
            rangingIntent.send(getApplicationContext(), 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "ranging intent canceled", e);
        }
    }
    
    /* MonitorNotifier Interface */
    
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d(TAG, "determined state for region " + region.getUniqueId());
    }
    
    @Override
    public void didEnterRegion(Region region) {
        // Check if this is the parent region
        if(region.getUniqueId().equals(ALL_BEACONS)) {
            Log.d(TAG, "entered a region with beacons with proximityUUID " + region.getId1().toString());
            
            // Start a session for this set of beacons
            startBeaconSession();
        } else {
            // Check if this is a beacon we know
            if(beaconsPerUniqueId.containsKey(region.getUniqueId())) {
                // Fire a beacon transition intent
                Intent intent = new Intent();
                intent.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
                // TRANSITION_ENTER and TRANSITION_EXIT are the values of this extra, 0 and 1.
                intent.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_ENTER);
                try {
                    transitionIntent.send(getApplicationContext(), 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "transition intent canceled", e);
                }
            }
        }
    }
    
    @Override
    public void didExitRegion(Region region) {
        // Check if this is the parent region
        if(region.getUniqueId().equals(ALL_BEACONS)) {
            Log.d(TAG, "exited a region with beacons with proximityUUID " + region.getId1().toString());
            
            // End the session for this set of beacons
            endBeaconSession();
        } else {
            // Check if this is a beacon we know
            if(beaconsPerUniqueId.containsKey(region.getUniqueId())) {
                // Fire a beacon transition intent
                Intent intent = new Intent();
                intent.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
                intent.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_EXIT);
                try {
                    transitionIntent.send(getApplicationContext(), 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "transition intent canceled", e);
                }
            }
        }
    }
    
    /* BeaconConsumer Interface */
    
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return getApplicationContext().bindService(service, conn, flags);
    }
    
    @Override
    public Context getApplicationContext() {
        return Notificare.shared().getApplicationContext();
    }
    
    @Override
    public void onBeaconServiceConnect() {
        if(beaconManager != null) {
            // Make sure our client receives all delegate notifications
            beaconManager.setMonitorNotifier(this);
            beaconManager.setRangeNotifier(this);
            
            // Set the correct background mode
            if(beaconManager.isBackgroundModeUninitialized()) {
                setBackgroundMode(!Notificare.shared().isForeground());
            }
        }
    }
    
    @Override
    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }
}
