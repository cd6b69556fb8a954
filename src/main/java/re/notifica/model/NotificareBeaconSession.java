/*
 * Builds the JSON of one beacon session: addBeacon appends a sighting with the beacon's ids and
 * the time, plus distance and position when they are known. toJSON puts that array into the region
 * session's JSON, whose end is the moment of the call.
 */
package re.notifica.model;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The beacons seen during a stay in a region (the geofence's request id is the region id). Unless
 * alwaysLogBeacons is set, each beacon is recorded once per session; with it, every sighting is.
 */
public class NotificareBeaconSession {

	private NotificareRegionSession regionSession;
	private boolean alwaysLogBeacons;
	private JSONArray beacons = new JSONArray();
	private Set<String> loggedBeaconIds = new HashSet<>();

	public NotificareBeaconSession(Geofence geofence, boolean alwaysLogBeacons) {
		// A null geofence gives a null region id, which leaves regionId out of the JSON.
		this.regionSession = new NotificareRegionSession(new NotificareRegion(geofence == null ? null : geofence.getRequestId()));
		this.alwaysLogBeacons = alwaysLogBeacons;
	}

	public void addBeacon(NotificareBeacon beacon, Location location) {
		// add runs first and returns false for an id already seen, so the id is recorded even with
		// alwaysLogBeacons on. For example, near seen twice gives one sighting, or two with
		// alwaysLogBeacons.
		if (!loggedBeaconIds.add(beacon.getBeaconId()) && !alwaysLogBeacons) {
			return;
		}
		try {
			JSONObject sighting = new JSONObject();
			sighting.put("beaconId", beacon.getBeaconId());
			sighting.put("major", beacon.getMajor());
			sighting.put("minor", beacon.getMinor());
			sighting.put("timestamp", new Date().getTime());
			if (beacon.getBeaconData() != null) {
				sighting.put("distance", beacon.getBeaconData().getDistance());
			}
			if (location != null) {
				sighting.put("latitude", location.getLatitude());
				sighting.put("longitude", location.getLongitude());
			}
			beacons.put(sighting);
		} catch (JSONException e) {
			// put's checked JSONException is rethrown unchecked, so callers need no handler.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The region session's JSON with the beacons seen.
	 */
	public JSONObject toJSON() {
		JSONObject json = regionSession.toJSON();
		try {
			json.put("beacons", beacons);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
