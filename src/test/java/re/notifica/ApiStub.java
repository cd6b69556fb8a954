/*
 * The constructor blocks until the stub's first line starts with listening; after that a daemon
 * thread moves every further line into a queue that nextEvent and assertNoEvent poll. It reads the
 * launched app's properties, so launch() must come first. idleMainUntil drives Robolectric's main
 * looper so that results posted there, such as request callbacks, get to run.
 */
package re.notifica;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Runs stubs/api_stub.py on the port, key and secret of the launched app's settings, and hands
 * on the events it prints.
 */
public class ApiStub {

	private final Process process;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public ApiStub() throws IOException {
		Properties properties = Notificare.shared().getProperties();
		// getPort() is -1 when apiBaseUrl names no port; stderr is inherited so the stub's errors
		// show in the test output.
		process = new ProcessBuilder("python3", "stubs/api_stub.py",
				"--port", String.valueOf(new URL(properties.getProperty("apiBaseUrl")).getPort()),
				"--key", properties.getProperty("developmentApplicationKey"),
				"--secret", properties.getProperty("developmentApplicationSecret"))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String first = reader.readLine();
		// readLine blocks until the stub prints or exits; null means it ended before saying it was
		// listening.
		if (first == null || !first.startsWith("listening")) {
			throw new IOException("the API stub did not start");
		}
		Thread pump = new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null; ) {
					events.add(line);
				}
			} catch (IOException e) {
				// the stub has stopped
			}
		});
		// Daemon, so this thread can't keep the test JVM alive; its loop ends once stop() has
		// ended the stub and its output closes.
		pump.setDaemon(true);
		pump.start();
	}

	public JSONObject nextEvent() throws Exception {
		String line = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event reached the API stub", line);
		return new JSONObject(line);
	}

	public void assertNoEvent() throws InterruptedException {
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** Runs the main looper until the condition holds, as the main thread of a phone would. */
	public static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 5000 ms; the 10 ms sleep lets background threads make progress between
		// idles, and the final assert checks the condition once more after the loop.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
