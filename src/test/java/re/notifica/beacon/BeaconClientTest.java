/*
 * Exercises BeaconClient with Robolectric and AltBeacon's BeaconManager: how it stores beacons by
 * region, which regions it monitors and ranges, the intents it broadcasts, and the beacon sessions
 * it logs to the API stub. setUp launches Notificare in a background process with the current
 * geofence r1. Broadcasts are read back through a parcel round trip, so NotificareBeacon's
 * Parcelable code is exercised too.
 */
package re.notifica.beacon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Process;

import com.google.android.gms.location.Geofence;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.ApiStub;
import re.notifica.Notificare;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareRegion;

@RunWith(RobolectricTestRunner.class)
public class BeaconClientTest {

	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	/**
	 * The root region matches every beacon with this UUID and any major and minor; its id
	 * all_beacons is what the monitored and ranged sets are expected to contain.
	 */
	private static final Region ROOT = new Region("all_beacons", Identifier.parse(UUID), null, null);

	private Application app;
	private ApiStub stub;
	private BeaconManager beaconManager;
	private BeaconClient client;
	/**
	 * near triggers and far does not; the tests expect only triggering beacons to get a monitored
	 * region of their own, named by beacon id.
	 */
	private NotificareBeacon near = new NotificareBeacon("near", "r1", 1, 1, true);
	private NotificareBeacon far = new NotificareBeacon("far", "r1", 1, 2, false);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A phone's Bluetooth LE radio, and a fresh process: AltBeacon keeps its manager in a static.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Field instance = BeaconManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The app runs in the background; AltBeacon's scanner would set this calculator.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), null);
		// A cached process makes Notificare.isForeground() false, and the client is expected to
		// start in background mode.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(asList(process));
		Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));

		Notificare.shared().launch(app);
		// The request id becomes the region id of logged beacon sessions, r1 here.
		Notificare.shared().setCurrentGeofence(new Geofence() {
			@Override
			public String getRequestId() {
				return "r1";
			}
		});
		stub = new ApiStub();
		client = new BeaconClient(UUID, pendingIntent("TRANSITION"), pendingIntent("RANGING"), 0, 0);
		// getInstanceForApplication returns the singleton the client is expected to have
		// registered with, since sInstance was reset before the client was built.
		beaconManager = BeaconManager.getInstanceForApplication(app);
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	private PendingIntent pendingIntent(String action) {
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		// Both intents use request code 0; their different actions keep them separate
		// PendingIntents. FLAG_MUTABLE lets extras be filled in when an intent is sent.
		return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	private static Set<String> ids(Collection<Region> regions) {
		Set<String> ids = new HashSet<>();
		for (Region region : regions) {
			ids.add(region.getUniqueId());
		}
		return ids;
	}

	private static Beacon sighting(int major, int minor, int rssi) {
		// id2 and id3 carry major and minor; distance is computed from the RSSI, so a stronger,
		// less negative RSSI gives a nearer beacon.
		return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
				.setRssi(rssi).setTxPower(-59).build();
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				// Across processes the intent travels as a parcel.
				Parcel parcel = Parcel.obtain();
				sent.get(i).writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				Intent received = Intent.CREATOR.createFromParcel(parcel);
				received.setExtrasClassLoader(NotificareBeacon.class.getClassLoader());
				return received;
			}
		}
		throw new AssertionError("no " + action + " intent");
	}

	@Test
	public void beaconsAreKeptPerRegionAndById() {
		NotificareBeacon other = new NotificareBeacon("other", "r2", 2, 1, true);
		// setBeacons stores a list under the given region; addBeacons files each beacon under its
		// own regionId, r2 here.
		client.setBeacons(new ArrayList<>(asList(near, far)), "r1");
		client.addBeacons(asList(other));
		assertEquals(asList(near, far), client.getBeacons("r1"));
		assertEquals(asList(other), client.getBeacons("r2"));
		assertEquals(new HashSet<>(asList(near, far, other)), new HashSet<>(client.getBeacons()));

		client.clearBeacons();
		// After clearBeacons, a region lookup gives null, not an empty list.
		assertNull(client.getBeacons("r1"));
		assertTrue(client.getBeacons().isEmpty());
	}

	@Test
	public void monitoringAndRangingFollowTheCallsAndTheBackgroundMode() {
		assertTrue(beaconManager.getMonitoringNotifiers().contains(client));
		assertTrue(beaconManager.getRangingNotifiers().contains(client));
		assertTrue(client.getBackgroundMode());

		client.setBeacons(asList(near, far), "r1");
		client.startMonitoringBeacons(Notificare.shared().getCurrentGeofence());
		// Monitoring r1 covers the root region and one region per triggering beacon; in background
		// mode nothing is ranged.
		assertEquals(new HashSet<>(asList("all_beacons", "near")), ids(beaconManager.getMonitoredRegions()));
		assertTrue(beaconManager.getRangedRegions().isEmpty());
		// Leaving background mode ranges the root region, and returning to it stops that ranging.
		client.setBackgroundMode(false);
		assertEquals(new HashSet<>(asList("all_beacons")), ids(beaconManager.getRangedRegions()));
		client.setBackgroundMode(true);
		assertTrue(beaconManager.getRangedRegions().isEmpty());
		client.startRangingBeacons();
		assertEquals(new HashSet<>(asList("all_beacons")), ids(beaconManager.getRangedRegions()));
		client.stopRangingBeacons();
		assertTrue(beaconManager.getRangedRegions().isEmpty());

		client.stopMonitoringBeacons(new NotificareRegion("r1"));
		assertTrue(beaconManager.getMonitoredRegions().isEmpty());
		client.setBackgroundMode(false);
		// Monitoring by region id in foreground mode monitors the root region plus near, and
		// ranges the root region at once.
		client.startMonitoringBeacons("r1");
		assertEquals(2, beaconManager.getMonitoredRegions().size());
		assertEquals(new HashSet<>(asList("all_beacons")), ids(beaconManager.getRangedRegions()));
	}

	@Test
	public void regionTransitionsSendIntentsAndTheRootRegionLogsTheSession() throws Exception {
		client.setBeacons(asList(near, far), "r1");
		Region nearRegion = new Region("near", Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(1));
		// Entering near's own region broadcasts TRANSITION with the enter code and the near beacon
		// as a parcelable extra.
		client.didEnterRegion(nearRegion);
		Intent enter = lastBroadcast("TRANSITION");
		assertEquals(BeaconClient.TRANSITION_ENTER, enter.getIntExtra("re.notifica.intent.extra.BeaconTransition", -1));
		assertEquals("near", ((NotificareBeacon) enter.getParcelableExtra("re.notifica.intent.extra.Beacon")).getBeaconId());
		client.didExitRegion(nearRegion);
		assertEquals(BeaconClient.TRANSITION_EXIT,
				lastBroadcast("TRANSITION").getIntExtra("re.notifica.intent.extra.BeaconTransition", -1));

		// Entering and leaving the root region makes a beacon session; nothing was ranged, so it
		// is logged with an empty beacons array and the geofence's r1.
		client.didEnterRegion(ROOT);
		client.didExitRegion(ROOT);
		JSONObject event = stub.nextEvent();
		assertEquals("re.notifica.event.beacon.Session", event.getString("type"));
		assertEquals("r1", event.getJSONObject("data").getString("regionId"));
		assertEquals(0, event.getJSONObject("data").getJSONArray("beacons").length());
	}

	@Test
	public void rangedBeaconsAreReportedNearestFirstAndLoggedOncePerSession() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(38.7);
		location.setLongitude(-9.1);
		// A GPS fix for getCurrentLocation, which each logged sighting is expected to carry.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		client.setBeacons(asList(near, far), "r1");
		final List<List<NotificareBeacon>> heard = new ArrayList<>();
		client.addRangingListener(heard::add);
		for (int scan = 0; scan < 2; scan++) {
			// Each scan holds far at -90, an unknown 9/9 beacon and near at -50; the unknown one
			// is dropped and the rest are sorted nearest first. Two scans show that each beacon is
			// logged once per session.
			client.didRangeBeaconsInRegion(asList(sighting(1, 2, -90), sighting(9, 9, -40), sighting(1, 1, -50)), ROOT);
		}
		assertEquals(asList(near, far), client.getRangedBeacons());
		assertEquals(asList(near, far), heard.get(1));
		ArrayList<NotificareBeacon> sent = lastBroadcast("RANGING").getParcelableArrayListExtra("re.notifica.intent.extra.Beacons");
		assertEquals("near", sent.get(0).getBeaconId());
		assertEquals(near.getBeaconData().getDistance(), sent.get(0).getBeaconData().getDistance(), 0.001);
		assertEquals("far", sent.get(1).getBeaconId());

		client.didExitRegion(ROOT);
		JSONArray logged = stub.nextEvent().getJSONObject("data").getJSONArray("beacons");
		// Two entries, near and far once each, although each was ranged twice.
		assertEquals(2, logged.length());
		assertEquals(38.7, logged.getJSONObject(0).getDouble("latitude"), 0.001);

		// Set before the next root entry, since the session is expected to read the flag when it
		// starts; after that every sighting is logged.
		Notificare.shared().getProperties().setProperty("alwaysLogBeacons", "true");
		client.didEnterRegion(ROOT);
		for (int scan = 0; scan < 2; scan++) {
			client.didRangeBeaconsInRegion(asList(sighting(1, 1, -50)), ROOT);
		}
		client.didExitRegion(ROOT);
		// Two scans of near alone give two entries with alwaysLogBeacons on.
		assertEquals(2, stub.nextEvent().getJSONObject("data").getJSONArray("beacons").length());
	}
}
