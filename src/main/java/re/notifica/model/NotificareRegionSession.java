/*
 * Times are epoch milliseconds from Date.getTime; the start is fixed when the object is built.
 */
package re.notifica.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stay in a region, from its making until toJSON() is logged: its end is the time of that call.
 */
public class NotificareRegionSession {

	private String regionId;
	private Date start = new Date();

	public NotificareRegionSession(NotificareRegion region) {
		regionId = region.getRegionId();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// A null region id is removed by put, so the JSON then has no regionId key.
			json.put("regionId", regionId);
			json.put("start", start.getTime());
			json.put("end", new Date().getTime());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
