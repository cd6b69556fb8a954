/*
 * Receives the known beacons of each ranging scan; the client tests expect them nearest first.
 */
package re.notifica.beacon;

import java.util.List;

import re.notifica.model.NotificareBeacon;

public interface BeaconRangingListener {

	void onRangingBeacons(List<NotificareBeacon> beacons);
}
