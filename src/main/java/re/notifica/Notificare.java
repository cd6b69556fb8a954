/*
 * Keeps the library's process-wide state in one object from shared(), which launch() fills with
 * the application context, the settings from the assets file and an event logger. The other
 * methods read that state: app and SDK names, foreground and location checks, the geofence the app
 * set, and the alwaysLogBeacons flag. createEvent builds an event JSON and posts it through
 * Request, whose Callback turns the Response into success or a NotificareError for the caller.
 * Every method that touches the context needs launch() to have run first.
 */
package re.notifica;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.util.Log;

/**
 * The library's central class. An app calls launch(context) once, on the main thread, for
 * example from Application.onCreate, and then reaches everything through shared().
 */
public class Notificare {

	private static final String TAG = Notificare.class.getSimpleName();

	/**
	 * Returned by getSDKVersionName; the request tests expect it in the User-Agent header after
	 * Notificare/.
	 */
	private static final String SDK_VERSION = "1.0.0";

	/**
	 * The app's settings, in its assets: production, productionApplicationKey/Secret,
	 * developmentApplicationKey/Secret, apiBaseUrl and alwaysLogBeacons.
	 */
	public static final String PROPERTIES_FILE = "notificareconfig.properties";

	/**
	 * Created lazily by shared() and never replaced, so calling launch() again refills the same
	 * object.
	 */
	private static Notificare instance;

	private Context applicationContext;
	private Properties properties = new Properties();
	private NotificareLogger eventLogger;
	private Geofence currentGeofence;

	public static synchronized Notificare shared() {
		// synchronized stops two first callers from each creating an instance.
		if (instance == null) {
			instance = new Notificare();
		}
		return instance;
	}

	/**
	 * Keeps the application context, loads the app's settings and creates the event logger. The
	 * logger's Handler binds to the calling thread's Looper, so this runs on the main thread.
	 */
	public void launch(Context context) {
		applicationContext = context.getApplicationContext();
		// A fresh Properties on every launch, so values set at runtime with setProperty are
		// dropped; if the file can't be read, the settings stay empty and only a log entry shows
		// it.
		properties = new Properties();
		try (InputStream inputStream = applicationContext.getAssets().open(PROPERTIES_FILE)) {
			properties.load(inputStream);
		} catch (IOException e) {
			Log.e(TAG, "can't read " + PROPERTIES_FILE, e);
		}
		eventLogger = new NotificareLogger(this);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public Properties getProperties() {
		return properties;
	}

	public NotificareLogger getEventLogger() {
		return eventLogger;
	}

	public String getApplicationName() {
		return applicationContext.getPackageManager()
				.getApplicationLabel(applicationContext.getApplicationInfo()).toString();
	}

	public String getAppVersionName() {
		try {
			return applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getSDKVersionName() {
		return SDK_VERSION;
	}

	public boolean isForeground() {
		ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		// The list can be null; in that case, or when no entry has this process's pid, the app
		// counts as being in the background.
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid()) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * The newest last known location of the enabled providers, or null.
	 */
	public Location getCurrentLocation() {
		LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		Location current = null;
		try {
			// getProviders(true) lists only enabled providers, and the newest fix wins: a gps fix
			// at time 100 and a network fix at time 200 give the network fix. A SecurityException
			// ends the loop but keeps the best fix found so far.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (current == null || location.getTime() > current.getTime())) {
					current = location;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no permission to read the location", e);
		}
		return current;
	}

	public Geofence getCurrentGeofence() {
		return currentGeofence;
	}

	/**
	 * Set by the app's geofencing code when the device enters a geofence, null when it leaves.
	 */
	public void setCurrentGeofence(Geofence geofence) {
		currentGeofence = geofence;
	}

	public boolean shouldAlwaysLogBeacons() {
		// parseBoolean gives true only for "true" in any letter case; a missing key gives false.
		return Boolean.parseBoolean(properties.getProperty("alwaysLogBeacons"));
	}

	public void createEvent(String sessionId, String type, Map<String, Object> data, NotificareCallback<Boolean> callback) {
		// new JSONObject(map) turns the map into the data object; a null map stays null, and the
		// event then has no data key.
		createEvent(sessionId, type, null, data == null ? null : new JSONObject(data), callback);
	}

	public void createEvent(String sessionId, String type, JSONObject data, NotificareCallback<Boolean> callback) {
		createEvent(sessionId, type, null, data, callback);
	}

	/**
	 * POSTs the event to the API; the callback gets true, or the error of the Response.
	 */
	public void createEvent(String sessionId, String type, String notificationId, JSONObject data,
			final NotificareCallback<Boolean> callback) {
		try {
			JSONObject event = new JSONObject();
			event.put("type", type);
			event.put("sessionId", sessionId);
			// org.json's put removes the key when the value is null, so a null notificationId,
			// sessionId or data leaves that key out of the event.
			event.put("notificationId", notificationId);
			event.put("data", data);
			event.put("timestamp", System.currentTimeMillis());
			// A missing apiBaseUrl makes the text "null/event", which has no protocol, so new URL
			// throws MalformedURLException and the catch passes it to onError.
			new Request(new URL(properties.getProperty("apiBaseUrl") + "/event"), "POST", true, event, new Callback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onCompleted(Response response) {
					if (response.getError() == null) {
						callback.onSuccess(true);
					} else {
						callback.onError(response.getError());
					}
				}
			}).call();
		} catch (JSONException | MalformedURLException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}
}
