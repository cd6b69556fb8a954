/*
 * Reports app-usage and engagement events through the shared Notificare instance's createEvent,
 * tagging most of them with a random session id that lives in this object. logStartSession and
 * logEndSession keep a counter of open starts. A session opens on the first start, and an Open
 * event is sent. When the counter falls to zero or below, the end time is stamped and a delayed
 * Runnable is posted on a Handler. If nothing restarts the session before the timeout, that
 * Runnable sends a Close event with the session length and clears the session. Notification,
 * region, beacon, account and custom events are sent immediately with whatever session id is
 * current.
 */
package re.notifica;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import re.notifica.model.NotificareBeaconSession;
import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

public class NotificareLogger {

	protected static final String TAG = NotificareLogger.class.getSimpleName();

    /**
     * Event names passed to createEvent; custom events instead get the prefix below with the
     * caller's name appended.
     */
    private static final String EVENT_TYPE_APPLICATION_OPEN = "re.notifica.event.application.Open";
    private static final String EVENT_TYPE_APPLICATION_CLOSE = "re.notifica.event.application.Close";
    private static final String EVENT_TYPE_APPLICATION_INSTALL = "re.notifica.event.application.Install";
    private static final String EVENT_TYPE_APPLICATION_UPGRADE = "re.notifica.event.application.Upgrade";
    
    private static final String EVENT_TYPE_NOTIFICATION_RECEIVE = "re.notifica.event.notification.Receive";
    private static final String EVENT_TYPE_NOTIFICATION_OPEN = "re.notifica.event.notification.Open";
    private static final String EVENT_TYPE_NOTIFICATION_INFLUENCED = "re.notifica.event.notification.Influenced";
    
    private static final String EVENT_TYPE_REGION_SESSION = "re.notifica.event.region.Session";
    private static final String EVENT_TYPE_BEACON_SESSION = "re.notifica.event.beacon.Session";
    
    private static final String EVENT_TYPE_OAUTH2_SIGNIN = "re.notifica.event.oauth2.Signin";
    private static final String EVENT_TYPE_OAUTH2_SIGNUP = "re.notifica.event.oauth2.Signup";
    private static final String EVENT_TYPE_OAUTH2_SIGNOUT = "re.notifica.event.oauth2.Signout";
    private static final String EVENT_TYPE_OAUTH2_RESET_PASSWORD = "re.notifica.event.oauth2.ResetPassword";
    private static final String EVENT_TYPE_OAUTH2_NEW_PASSWORD = "re.notifica.event.oauth2.NewPassword";
    private static final String EVENT_TYPE_OAUTH2_SEND_PASSWORD = "re.notifica.event.oauth2.SendPassword";
    private static final String EVENT_TYPE_OAUTH2_VALIDATE = "re.notifica.event.oauth2.Validate";
    private static final String EVENT_TYPE_OAUTH2_ACCOUNT = "re.notifica.event.oauth2.Account";
    private static final String EVENT_TYPE_OAUTH2_ACCESS_TOKEN = "re.notifica.event.oauth2.AccessToken";
    
    private static final String EVENT_TYPE_USER_SEGMENT_ADD = "re.notifica.event.user.SegmentAdd";
	private static final String EVENT_TYPE_USER_SEGMENT_REMOVE = "re.notifica.event.user.SegmentRemove";

    private static final String EVENT_TYPE_CUSTOM_PREFIX = "re.notifica.event.custom.";

    
    /**
     * Milliseconds between the last end of a session and the Close event; 10000 means ten seconds.
     */
    private static final long DEFAULT_SESSION_TIMEOUT = 10000L;
    
    private Notificare notificareInstance;
    
    /**
     * Number of logStartSession calls minus logEndSession calls; the session only closes once this
     * is zero or below.
     */
    private int sessionCounter = 0;
    private long sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private Handler handler;
    private Runnable logSession;

    /**
     * Null means there is no session; hasSession and the Close runnable test this, and every event
     * sends whatever value it holds.
     */
    private String sessionId = null;
    private Date sessionDate = null;
    /**
     * Set when the counter reaches zero; the Close runnable measures both the timeout and the
     * session length from it.
     */
    private Date sessionEnd = null;
    
    @SuppressLint("TrulyRandom")
	private SecureRandom random = new SecureRandom();

    public NotificareLogger(Notificare instance) {
        Log.d(TAG, "creating a new logger");
        notificareInstance = instance;

        // A Handler made with no arguments posts to the Looper of the constructing thread, so the
        // delayed Close check runs on that thread.
        handler = new Handler();
        logSession = new Runnable() {
			public void run() {
				// Rechecked when the delay fires, because a start in the meantime raises the
				// counter and keeps the session open.
				if (hasSession() && sessionCounter <= 0) {
					long timePassed = new Date().getTime() - sessionEnd.getTime();
					// A later end moves sessionEnd forward, so an older posted check sees too
					// little time passed and skips; the newest post does the logging.
					if (timePassed >= sessionTimeout) {
						Log.d(TAG, "logging session");
						HashMap<String, Object> data = new HashMap<String, Object>();
						// Length in seconds with a fraction, e.g. a start at 0 ms and an end at
						// 95500 ms give 95.5.
						data.put(
								"length",
								(sessionEnd.getTime() - sessionDate.getTime()) / 1000.0);
						notificareInstance.createEvent(sessionId,
								EVENT_TYPE_APPLICATION_CLOSE, data,
								new NotificareCallback<Boolean>() {

									@Override
									public void onSuccess(Boolean result) {
										Log.d(TAG, "logged end session event");
									}

									@Override
									public void onError(NotificareError error) {
										Log.e(TAG, "error logging event", error);
									}
								});
						// Clearing the id lets the next logStartSession open a fresh session and
						// send a new Open event.
						resetSession();
					} else {
						Log.d(TAG, "not logging session");
					}
				} else {
					Log.d(TAG, "not logging session");
				}
			}
		};
    }

    public long getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Read both when the check is posted and when it runs, so a change also alters the
	 * elapsed-time test of an already pending check.
	 */
	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	private void generateSession() {
		// An 80-bit random number written in base 32, so the id is at most 16 characters.
		sessionId = new BigInteger(80, random).toString(32);
        sessionDate = new Date();
    }

    private void resetSession() {
        sessionId = null;
        sessionDate = null;
        sessionEnd = null;
    }

    protected Boolean hasSession() {
        return !(sessionId == null);
    }

    /**
     * Nested starts, such as several activities created in a row, only raise the counter; just the
     * first one opens a session.
     */
    public void logStartSession() {
        sessionCounter += 1;

        if (!hasSession()) {
        	Log.d(TAG, "starting a new session");
            generateSession();
            logSessionEvent(EVENT_TYPE_APPLICATION_OPEN);
        } else {
        	Log.d(TAG, "continuing existing session");
        }
    }

    /**
     * Nothing is sent here; the Close event waits for the delayed runnable, and a start within the
     * timeout continues the same session.
     */
    public void logEndSession() {
        sessionCounter -= 1;
        if (hasSession() && sessionCounter <= 0) {
        	Log.d(TAG, "logging end of session, waiting for timeout before doing the actual logging");
            sessionEnd = new Date();
            handler.postDelayed(logSession, sessionTimeout);
        }
    }
    
    /**
     * Activity lifecycle calls share the session counter with explicit start and end calls, so
     * each create needs a matching destroy.
     */
    public void logCreateActivity() {
    	logStartSession();
    }
    
    public void logDestroyActivity() {
    	logEndSession();
    }

    public void logInstallApplication() {
        logSessionEvent(EVENT_TYPE_APPLICATION_INSTALL);
    }

    public void logUpgradeApplication() {
        logSessionEvent(EVENT_TYPE_APPLICATION_UPGRADE);
    }

    public void logReceiveNotification(String notificationId) {
        logNotificationEvent(EVENT_TYPE_NOTIFICATION_RECEIVE, notificationId);
    }

    public void logOpenNotification(String notificationId) {
        logNotificationEvent(EVENT_TYPE_NOTIFICATION_OPEN, notificationId);
    }

    public void logOpenNotificationInfluenced(String notificationId) {
        logNotificationEvent(EVENT_TYPE_NOTIFICATION_INFLUENCED, notificationId);
    }
    
    /**
     * Passes the notification id as its own argument with no extra data; sessionId is null when no
     * session is open.
     */
    private void logNotificationEvent(final String type, String notificationId) {
    	notificareInstance.createEvent(sessionId, type, notificationId,
				null, new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "logged notification event " + type);
					}

					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "error logging event", error);
					}
				});
    }
    
    /**
     * A null session is ignored; otherwise its JSON form becomes the event data.
     */
    public void logRegionSession(NotificareRegionSession regionSession) {
    	if (regionSession != null) {
    		logEvent(EVENT_TYPE_REGION_SESSION, regionSession.toJSON());
    	}
   }

    public void logBeaconSession(NotificareBeaconSession beaconSession) {
    	if (beaconSession != null) {
    		logEvent(EVENT_TYPE_BEACON_SESSION, beaconSession.toJSON());
    	}
    }

    public void logUserLogin() {
        logSessionEvent(EVENT_TYPE_OAUTH2_SIGNIN);
    }

    public void logCreateAccount() {
        logSessionEvent(EVENT_TYPE_OAUTH2_SIGNUP);
    }

    public void logUserLogout() {
        logSessionEvent(EVENT_TYPE_OAUTH2_SIGNOUT);
    }

    public void logResetPassword() {
        logSessionEvent(EVENT_TYPE_OAUTH2_RESET_PASSWORD);
    }

    public void logSendPassword() {
        logSessionEvent(EVENT_TYPE_OAUTH2_SEND_PASSWORD);
    }

    public void logChangePassword() {
        logSessionEvent(EVENT_TYPE_OAUTH2_NEW_PASSWORD);
    }

    public void logValidateUser() {
        logSessionEvent(EVENT_TYPE_OAUTH2_VALIDATE);
    }

    public void logFetchUserDetails() {
        logSessionEvent(EVENT_TYPE_OAUTH2_ACCOUNT);
    }

    public void logGenerateAccessToken() {
        logSessionEvent(EVENT_TYPE_OAUTH2_ACCESS_TOKEN);
    }

    public void logUserSegmentAdd() {
    	logSessionEvent(EVENT_TYPE_USER_SEGMENT_ADD);
    }

    public void logUserSegmentRemove() {
    	logSessionEvent(EVENT_TYPE_USER_SEGMENT_REMOVE);
    }

    /**
     * Account, segment, install and upgrade events carry only the type and the current session id.
     */
    private void logSessionEvent(String type) {
        logEvent(type, null);
    }

    /**
     * Failures are only logged; there is no retry, and the caller is never told the outcome.
     */
    private void logEvent(final String name, JSONObject data) {
    	notificareInstance.createEvent(sessionId, name, data,
				new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "logged event " + name);
					}

					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "error logging event", error);
					}
				});
    }

    public void logCustomEvent(String name) {
        logCustomEvent(name, (JSONObject) null);
    } 

    /**
     * The map is turned into a JSONObject first, so its values must be types the JSONObject
     * constructor accepts.
     */
    public void logCustomEvent(String name, Map<String, Object> data) {
    	logCustomEvent(name, new JSONObject(data));
    } 

    /**
     * The caller's name is appended to the custom prefix, e.g. "Purchase" becomes
     * re.notifica.event.custom.Purchase.
     */
    public void logCustomEvent(String name, JSONObject data) {
        logEvent(EVENT_TYPE_CUSTOM_PREFIX + name, data);
    } 

}
