/*
 * Drives LocationDetector's IP path against two servers: a local socket that accepts connections
 * but never answers, and the test server. Each detectLocation call ends in one callback, recorded
 * in answers, so their count and order show which step failed. The system property decides which
 * server each call reaches. The lookup key, once fetched, stays in preferences for later calls.
 */
package com.sky.forecast.weather.radar.internet;

import android.app.Application;
import android.os.Looper;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.db.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IP path: the lookup key (again after a failed fetch), then the IP location; errors and time-outs end in onError and leave room for another try. */
@RunWith(RobolectricTestRunner.class)
public class LocationDetectorTest extends WithServer {

    /**
     * Holds "TYPE response" or "TYPE error code" strings in the order the callbacks arrive.
     */
    private final List<String> answers = new ArrayList<>();
    private final RequestCallback callback = new RequestCallback() {
        public void onSuccess(RequestType type, String response, String extra) {
            answers.add(type + " " + response);
        }

        public void onError(RequestType type, int errorCode, String message) {
            answers.add(type + " error " + errorCode);
        }
    };

    @Test
    public void errorAndTimeOutEndInOnErrorAndALaterDetectionFindsThePlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationDetector detector = new LocationDetector(callback);

        // A server that never answers: the time-out ends the detection, first while the key is fetched, then
        // while the place is.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String silentUrl = "http://127.0.0.1:" + silent.getLocalPort();
            System.setProperty("weather.server", silentUrl);
            detector.detectLocation(app);
            // Moves the looper's clock on 11 seconds, past the time-out, so the detection ends in
            // onError with −101 and stops detecting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("CURRENT_LOCATION_IP error -101", answers.get(0));
            assertFalse(detector.isDetecting());

            // No place for this address: /me answers 404; the key that failed before is fetched now.
            System.setProperty("weather.server", server.getBaseUrl());
            server.setIpPlace(null);
            detector.detectLocation(app);
            waitFor(() -> answers.size() == 2);
            assertEquals("CURRENT_LOCATION_IP error -101", answers.get(1));
            // This time the key fetch worked and the key was saved, so the next detection goes
            // straight to the place request.
            assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());

            System.setProperty("weather.server", silentUrl);
            detector.detectLocation(app);
            // The flag is already set when detectLocation returns, before any answer arrives.
            assertTrue(detector.isDetecting());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("CURRENT_LOCATION_IP error -101", answers.get(2));
            assertFalse(detector.isDetecting());
        } finally {
            // Puts the server's URL back even if an assertion failed, so the rest of the test
            // reaches the server.
            System.setProperty("weather.server", server.getBaseUrl());
        }

        // With a place set, the fourth detection succeeds and its JSON names the city.
        server.setIpPlace("Paris");
        detector.detectLocation(app);
        waitFor(() -> answers.size() == 4);
        // The message argument prints the actual answer if the check fails.
        assertTrue(answers.get(3), answers.get(3).startsWith("CURRENT_LOCATION_IP {") && answers.get(3).contains("\"city\":\"Paris\""));
    }
}
