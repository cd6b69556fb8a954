/*
 * Drives the event logger against the API stub and checks what reaches it, in call order. Each
 * setUp launches again, so every test gets a fresh logger and settings reloaded from the assets
 * file, even though Notificare.shared() is one object; changes such as the wrong secret don't
 * carry over to later tests.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareRegionSession;

@RunWith(RobolectricTestRunner.class)
public class NotificareLoggerTest {

	private ApiStub stub;
	private NotificareLogger logger;

	@Before
	public void setUp() throws Exception {
		// launch comes before the logger is read and before ApiStub, which takes its port and keys
		// from the settings.
		Notificare.shared().launch(RuntimeEnvironment.getApplication());
		logger = Notificare.shared().getEventLogger();
		stub = new ApiStub();
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/**
	 * The sleep lets real time pass for the measured session length; idleFor then advances the
	 * paused main looper's clock so that messages delayed by the timeout run.
	 */
	private void waitOutSessionTimeout() throws InterruptedException {
		Thread.sleep(logger.getSessionTimeout() + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(logger.getSessionTimeout()));
	}

	@Test
	public void sessionOpensOnceAndClosesAfterTheTimeout() throws Exception {
		// 300 ms keeps the test short; logCreateActivity opens the session and sends Open with its
		// id.
		logger.setSessionTimeout(300);
		logger.logCreateActivity();
		JSONObject open = stub.nextEvent();
		assertEquals("re.notifica.event.application.Open", open.getString("type"));
		String sessionId = open.getString("sessionId");

		// An end followed by a start within the timeout, plus a destroyed activity, are expected
		// to leave the session open, so after the wait the stub sees no event.
		logger.logStartSession();
		logger.logEndSession();
		logger.logDestroyActivity();
		logger.logStartSession();
		waitOutSessionTimeout();
		stub.assertNoEvent();

		// With no start after this end, waiting out the timeout should close the session exactly
		// once.
		logger.logEndSession();
		waitOutSessionTimeout();
		JSONObject close = stub.nextEvent();
		assertEquals("re.notifica.event.application.Close", close.getString("type"));
		assertEquals(sessionId, close.getString("sessionId"));
		double length = close.getJSONObject("data").getDouble("length");
		// The wait lasts at least 350 ms, so the length must be at least 0.3, the 300 ms timeout
		// in seconds; the bound of 5 catches a stalled run.
		assertTrue(String.valueOf(length), length >= 0.3 && length < 5);

		logger.logStartSession();
		// A start after the close opens a new session with a new id.
		assertFalse(sessionId.equals(stub.nextEvent().getString("sessionId")));
	}

	@Test
	public void installAndUpgradeAreSentOutsideASession() throws Exception {
		logger.logInstallApplication();
		logger.logUpgradeApplication();
		JSONObject install = stub.nextEvent();
		assertEquals("re.notifica.event.application.Install", install.getString("type"));
		// No session was started in this test, so the install event carries no sessionId key.
		assertFalse(install.has("sessionId"));
		assertEquals("re.notifica.event.application.Upgrade", stub.nextEvent().getString("type"));
	}

	@Test
	public void notificationEventsCarryTheNotificationAndSession() throws Exception {
		logger.logStartSession();
		String sessionId = stub.nextEvent().getString("sessionId");
		logger.logReceiveNotification("n1");
		logger.logOpenNotification("n2");
		logger.logOpenNotificationInfluenced("n3");
		// Each entry is type:notificationId; split(":") gives the expected type suffix and the id.
		for (String type : new String[] {"Receive:n1", "Open:n2", "Influenced:n3"}) {
			JSONObject event = stub.nextEvent();
			assertEquals("re.notifica.event.notification." + type.split(":")[0], event.getString("type"));
			assertEquals(type.split(":")[1], event.getString("notificationId"));
			assertEquals(sessionId, event.getString("sessionId"));
		}
	}

	@Test
	public void userEventsHaveTheirTypes() throws Exception {
		// LinkedHashMap keeps insertion order, so each call is matched with the next event the
		// stub prints.
		Map<String, Runnable> events = new LinkedHashMap<>();
		events.put("oauth2.Signin", logger::logUserLogin);
		events.put("oauth2.Signup", logger::logCreateAccount);
		events.put("oauth2.Signout", logger::logUserLogout);
		events.put("oauth2.ResetPassword", logger::logResetPassword);
		events.put("oauth2.SendPassword", logger::logSendPassword);
		events.put("oauth2.NewPassword", logger::logChangePassword);
		events.put("oauth2.Validate", logger::logValidateUser);
		events.put("oauth2.Account", logger::logFetchUserDetails);
		events.put("oauth2.AccessToken", logger::logGenerateAccessToken);
		events.put("user.SegmentAdd", logger::logUserSegmentAdd);
		events.put("user.SegmentRemove", logger::logUserSegmentRemove);
		for (Map.Entry<String, Runnable> event : events.entrySet()) {
			event.getValue().run();
			assertEquals("re.notifica.event." + event.getKey(), stub.nextEvent().getString("type"));
		}
	}

	@Test
	public void customEventsCarryTheirData() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("item", "book");
		logger.logCustomEvent("Purchase");
		logger.logCustomEvent("Purchase", map);
		logger.logCustomEvent("Rating", new JSONObject().put("stars", 4));

		JSONObject plain = stub.nextEvent();
		assertEquals("re.notifica.event.custom.Purchase", plain.getString("type"));
		// logCustomEvent without data sends no data key.
		assertFalse(plain.has("data"));
		assertEquals("book", stub.nextEvent().getJSONObject("data").getString("item"));
		JSONObject rating = stub.nextEvent();
		assertEquals("re.notifica.event.custom.Rating", rating.getString("type"));
		assertEquals(4, rating.getJSONObject("data").getInt("stars"));
	}

	@Test
	public void regionSessionIsSentAsData() throws Exception {
		// The session's toJSON is expected as the event's data.
		logger.logRegionSession(new NotificareRegionSession(new NotificareRegion("region-1")));
		JSONObject event = stub.nextEvent();
		assertEquals("re.notifica.event.region.Session", event.getString("type"));
		assertEquals("region-1", event.getJSONObject("data").getString("regionId"));
	}

	@Test
	public void refusedEventReachesOnErrorWithTheServersMessage() throws Exception {
		// The stub is expected to refuse this secret with 403; the change lasts only for this
		// test, since setUp reloads the settings.
		Notificare.shared().getProperties().setProperty("developmentApplicationSecret", "wrong");
		final AtomicReference<NotificareError> error = new AtomicReference<>();
		// The cast picks the JSONObject overload; a bare null would match both it and the Map
		// overload.
		Notificare.shared().createEvent(null, "re.notifica.event.custom.Refused", (JSONObject) null,
				new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
					}

					@Override
					public void onError(NotificareError e) {
						error.set(e);
					}
				});
		// The callback runs on the main looper, so the looper must be idled until onError runs.
		ApiStub.idleMainUntil(() -> error.get() != null);
		assertEquals("invalid application key or secret", error.get().getMessage());
		assertEquals(403, error.get().getResponseCode());
	}
}
