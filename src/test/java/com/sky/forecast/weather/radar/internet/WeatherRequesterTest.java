/*
 * Calls WeatherRequester and HttpRequester against the test server and records their callbacks in
 * Answers. The first test parses a fresh forecast and checks the age rule, which refuses a request
 * at once through onError when the last save is too recent. The second checks that refusing a
 * later request does not change the extra returned with the earlier answer. The third checks that
 * an answer the server refuses reaches onError.
 */
package com.sky.forecast.weather.radar.internet;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.units.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's internet classes against the stand-in server: forecasts and errors. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRequesterTest extends WithServer {

    /** Records what a request hands back. */
    static class Answers implements RequestCallback {
        /**
         * answers and extras grow together, one entry for each onSuccess, so the same index pairs
         * a response with its extra.
         */
        final List<String> answers = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        final List<String> extras = new ArrayList<>();

        @Override
        public void onSuccess(RequestType type, String response, String extra) {
            answers.add(response);
            extras.add(extra);
        }

        @Override
        public void onError(RequestType type, int errorCode, String message) {
            errors.add(errorCode);
        }

        boolean done() {
            // True after the first callback of either kind.
            return answers.size() + errors.size() > 0;
        }
    }

    @Test
    public void forecastComesBackAsWeatherEntityAndTheAgeRuleHoldsBackRepeats() {
        Answers answers = new Answers();
        // A last-save time of 0 is long past, so the age rule never holds this request back.
        new WeatherRequester(answers).getWeatherData(51.5074, -0.1278, 0);
        waitFor(answers::done);
        // parseWeatherEntity turns the raw JSON string into the model; the latitude is a string
        // there, hence parseDouble.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(answers.answers.get(0));
        assertEquals("Europe/London", weather.getTimezone());
        assertEquals(51.5074, Double.parseDouble(weather.getLatitude()), 1e-6);
        // At least a day of hours and a week of days.
        assertTrue(weather.getHourly().getData().size() >= 24);
        assertTrue(weather.getDaily().getData().size() >= 7);

        // Saved 5 minutes ago: no request under 15 minutes; 20 minutes ago: none under 30 for the cached read.
        Answers fresh = new Answers();
        new WeatherRequester(fresh).getWeatherData(51.5, -0.1, System.currentTimeMillis() - 5 * 60000);
        new WeatherRequester(fresh).getCachedWeatherData(51.5, -0.1, System.currentTimeMillis() - 20 * 60000);
        // Both refusals arrive during the calls, with no waiting: 5 minutes is under
        // getWeatherData's 15-minute limit, and 20 is under getCachedWeatherData's 30.
        assertEquals(2, fresh.errors.size());
        assertEquals(-101, (int) fresh.errors.get(0));
        Answers stale = new Answers();
        // 20 minutes is past the 15-minute limit, so this request goes to the server.
        new WeatherRequester(stale).getWeatherData(51.5, -0.1, System.currentTimeMillis() - 20 * 60000);
        waitFor(stale::done);
        assertEquals(1, stale.answers.size());
    }

    @Test
    public void anAnswerKeepsTheExtraOfItsRequestWhenALaterOneIsRefused() {
        Answers answers = new Answers();
        WeatherRequester requester = new WeatherRequester(answers);
        requester.setExtra("51.5074,-0.1278");
        requester.getWeatherData(51.5074, -0.1278, 0);
        requester.setExtra("52.52,13.405");
        // Sent while the first is still under way, this request is refused with −101.
        requester.getWeatherData(52.52, 13.405, 0);
        waitFor(() -> answers.answers.size() > 0);
        assertEquals(-101, (int) answers.errors.get(0));
        // The first answer carries the extra set before its own request, not the one set
        // afterwards.
        assertEquals("51.5074,-0.1278", answers.extras.get(0));
    }

    @Test
    public void anAnswerTheServerRefusesReachesOnError() {
        Answers answers = new Answers();
        // The server refuses param=bad; requestGetWithErrors passes the failure to onError with
        // code 100 and never calls onSuccess.
        new HttpRequester().requestGetWithErrors(server.getBaseUrl() + "/api.php?param=bad", "BAD", true, answers,
                RequestType.ADDRESS_DETAILS);
        waitFor(answers::done);
        assertEquals(0, answers.answers.size());
        assertEquals(100, (int) answers.errors.get(0));
    }
}
