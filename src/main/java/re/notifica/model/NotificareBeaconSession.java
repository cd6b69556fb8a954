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

	private String regionId;
	private boolean alwaysLogBeacons;
	private Date start = new Date();
	private JSONArray beacons = new JSONArray();
	private Set<String> loggedBeaconIds = new HashSet<>();

	public NotificareBeaconSession(Geofence geofence, boolean alwaysLogBeacons) {
		this.regionId = geofence == null ? null : geofence.getRequestId();
		this.alwaysLogBeacons = alwaysLogBeacons;
	}

	public void addBeacon(NotificareBeacon beacon, Location location) {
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
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The session ends when it is logged: its end is the time of this call.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("regionId", regionId);
			json.put("start", start.getTime());
			json.put("end", new Date().getTime());
			json.put("beacons", beacons);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
