/*
 * Holds only a region id, which is null when a session is built without a geofence.
 */
package re.notifica.model;

/**
 * A region of the app, which holds beacons; its id is the request id of its geofence.
 */
public class NotificareRegion {

	private String regionId;

	public NotificareRegion(String regionId) {
		this.regionId = regionId;
	}

	public String getRegionId() {
		return regionId;
	}
}
