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

/** IP path: the lookup key once, then the IP location; errors and time-outs end in onError and leave room for another try. */
@RunWith(RobolectricTestRunner.class)
public class LocationDetectorTest extends WithServer {

    private final List<String> answers = new ArrayList<>();
    private final RequestCallback callback = new RequestCallback() {
        public void onSuccess2(RequestType type, String response, String extra) {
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

        // No place for this address: /me answers 404.
        server.setIpPlace(null);
        detector.detectLocation(app);
        waitFor(() -> answers.size() == 1);
        assertEquals("CURRENT_LOCATION_IP error -101", answers.get(0));
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());

        // A server that never answers: the time-out ends the detection.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            detector.detectLocation(app);
            assertTrue(detector.isDetecting());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("CURRENT_LOCATION_IP error -101", answers.get(1));
            assertFalse(detector.isDetecting());
        } finally {
            System.setProperty("weather.server", server.getBaseUrl());
        }

        server.setIpPlace("Paris");
        detector.detectLocation(app);
        waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2), answers.get(2).startsWith("CURRENT_LOCATION_IP {") && answers.get(2).contains("\"city\":\"Paris\""));
    }
}
