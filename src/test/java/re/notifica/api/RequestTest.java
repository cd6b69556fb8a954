/*
 * Checks Request against a local HTTP server whose reply each test sets: execute() runs
 * synchronously and returns a Response, while call() reports through a Callback. The handler keeps
 * the last request's headers and body for the asserts; post() sets the reply, then sends one event
 * JSON with no callback.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.ApiStub;
import re.notifica.Notificare;
import re.notifica.NotificareError;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/** A server on this machine that answers each request with the given status and body. */
	private HttpServer server;
	private int status;
	private String body;
	private Headers receivedHeaders;
	private String receivedBody;

	@Before
	public void setUp() throws Exception {
		Notificare.shared().launch(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			receivedHeaders = exchange.getRequestHeaders();
			receivedBody = read(exchange.getRequestBody());
			byte[] answer = body.getBytes("UTF-8");
			// A length above 0 sends a fixed Content-Length that matches the bytes written next.
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; ) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	private Response post(int status, String body) throws Exception {
		this.status = status;
		this.body = body;
		URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/event");
		// execute() runs on the calling thread, so the Response is ready when post returns.
		return new Request(url, "POST", true, new JSONObject().put("type", "t"), null).execute();
	}

	private static String basic(String pair) {
		// NO_WRAP stops Base64 from adding a line break, which would not match the header value.
		return "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void executePostsJsonWithTheHeadersOfTheApp() throws Exception {
		Response response = post(201, "{\"id\": 7}");
		assertEquals(201, response.getResponseCode());
		assertEquals(7, response.getResponseData().getInt("id"));
		assertNull(response.getError());
		assertEquals("t", new JSONObject(receivedBody).getString("type"));
		assertEquals("application/json", receivedHeaders.getFirst("Content-Type"));
		Notificare notificare = Notificare.shared();
		// The expected User-Agent is the app name and version, then Notificare/ with the SDK
		// version, then Android/ with the OS release.
		assertEquals(notificare.getApplicationName() + "/" + notificare.getAppVersionName() + " Notificare/"
				+ notificare.getSDKVersionName() + " Android/" + Build.VERSION.RELEASE, receivedHeaders.getFirst("User-Agent"));
		// With production unset, the development key and secret are sent; devKey and devSecret
		// come from the test's settings file.
		assertEquals(basic("devKey:devSecret"), receivedHeaders.getFirst("Authorization"));

		// Setting production at runtime changes the next request, so the keys are expected to be
		// chosen per request, not at launch.
		notificare.getProperties().setProperty("production", "true");
		post(201, "{}");
		assertEquals(basic("prodKey:prodSecret"), receivedHeaders.getFirst("Authorization"));
	}

	@Test
	public void executeTurnsEveryFailureIntoAnError() throws Exception {
		// A 422 with an error field keeps that text and the status; a 500 with only a message
		// field, and a body that isn't JSON, both give Invalid JSON response.
		NotificareError error = post(422, "{\"error\": \"no such type\"}").getError();
		assertEquals("no such type", error.getMessage());
		assertEquals(422, error.getResponseCode());
		assertEquals("Invalid JSON response", post(500, "{\"message\": \"down\"}").getError().getMessage());
		assertEquals("Invalid JSON response", post(200, "<html>").getError().getMessage());

		int closedPort;
		// Binding port 0 and closing at once gives a port with no listener, so the connection
		// fails and execute reports Network error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Response response = new Request(new URL("http://localhost:" + closedPort + "/event"), "POST", true,
				new JSONObject(), null).execute();
		assertEquals("Network error", response.getError().getMessage());
	}

	@Test
	public void callReturnsAtOnceThenCompletesOnTheMainThread() throws Exception {
		ApiStub stub = new ApiStub();
		final List<String> steps = new ArrayList<>();
		final Response[] completed = new Response[1];
		try {
			new Request(new URL(Notificare.shared().getProperties().getProperty("apiBaseUrl") + "/event"), "POST", true,
					new JSONObject().put("type", "re.notifica.event.custom.Call"), new Callback() {
						@Override
						public void onStart() {
							steps.add("start");
						}

						@Override
						public void onCompleted(Response response) {
							// Completion must come on the main thread, which Robolectric runs only
							// while the looper is idled.
							assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
							steps.add("completed");
							completed[0] = response;
						}
					}).call();
			// onStart has already run when call() returns, but onCompleted waits for the main
			// looper.
			assertEquals("[start]", steps.toString());
			ApiStub.idleMainUntil(() -> completed[0] != null);
			assertEquals("[start, completed]", steps.toString());
			assertEquals(201, completed[0].getResponseCode());
			assertEquals("re.notifica.event.custom.Call", stub.nextEvent().getString("type"));
		} finally {
			stub.stop();
		}
	}
}
