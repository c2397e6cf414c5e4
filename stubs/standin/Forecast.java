/*
 * Stand-in for the forecast service behind the weather proxy (api.php type=2 and type=5, a
 * forecast.io-like answer). Not part of the app. Every value follows from latitude, longitude and
 * time by a fixed rule: the temperature from latitude, season and hour of the day, the passing
 * weather from slow waves in time and place (clouds, humidity, pressure, wind), and the
 * precipitation, summary and icon from those values. Units as forecast.io's "us": °F, mph,
 * inches per hour, hPa; probabilities, humidity and cloud cover 0 to 1; times in epoch seconds.
 */
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Forecast {

    /** Hours listed from the current hour on, and days from today on. */
    static final int HOURS = 48;
    static final int DAYS = 8;

    private Forecast() {
    }

    /**
     * The forecast for a place at a time. A time-machine answer (a request for a given time) lists
     * the 24 hours and the one day of that local date; otherwise HOURS hours from the current hour
     * and DAYS days from today.
     */
    static Map<String, Object> answer(double lat, double lng, long time, ZoneId zone, boolean timeMachine) {
        long hourStart = localHourStart(time, zone);
        long dayStart = LocalDate.ofInstant(Instant.ofEpochSecond(time), zone).atStartOfDay(zone).toEpochSecond();

        List<Object> hours = new ArrayList<>();
        if (timeMachine) {
            LocalDate date = LocalDate.ofInstant(Instant.ofEpochSecond(time), zone);
            long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            for (long t = dayStart; t < end; t += 3600) {
                hours.add(conditions(lat, lng, t).toMap(false));
            }
        } else {
            for (int i = 0; i < HOURS; i++) {
                hours.add(conditions(lat, lng, hourStart + i * 3600L).toMap(false));
            }
        }

        List<Object> days = new ArrayList<>();
        LocalDate date = LocalDate.ofInstant(Instant.ofEpochSecond(time), zone);
        for (int i = 0; i < (timeMachine ? 1 : DAYS); i++) {
            days.add(day(lat, lng, date.plusDays(i), zone));
        }

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("latitude", lat);
        json.put("longitude", lng);
        json.put("timezone", zone.getId());
        json.put("currently", conditions(lat, lng, time).toMap(false));
        // forecast.io also adds minutely and alerts blocks where it has them; this answer never
        // has either.
        json.put("hourly", block(hours));
        json.put("daily", block(days));
        // forecast.io's flags also give sources and nearest-station; only units is set here.
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("units", "us");
        json.put("flags", flags);
        json.put("offset", zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds() / 3600.0);
        return json;
    }

    /** Start of the local hour holding time (zones with half hours keep their half hours). */
    private static long localHourStart(long time, ZoneId zone) {
        int offset = zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds();
        return Math.floorDiv(time + offset, 3600L) * 3600L - offset;
    }

    /**
     * forecast.io writes a block's summary as a sentence over its whole span; here the block takes
     * the first point's summary and icon, so hourly and daily describe only their first hour or
     * day.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> block(List<Object> data) {
        Map<String, Object> block = new LinkedHashMap<>();
        Map<String, Object> first = (Map<String, Object>) data.get(0);
        block.put("summary", first.get("summary"));
        block.put("icon", first.get("icon"));
        block.put("data", data);
        return block;
    }

    /** One local day: extremes and means over its hours, sunrise and sunset, a daytime summary. */
    private static Map<String, Object> day(double lat, double lng, LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Conditions> hours = new ArrayList<>();
        for (long t = start; t < end; t += 3600) {
            hours.add(conditions(lat, lng, t));
        }
        // A day point here lacks several fields of forecast.io's daily points, among them
        // temperatureHigh, temperatureLow, apparentTemperatureMin, precipIntensityMax and
        // moonPhase, and its summary is a short phrase, not a sentence.
        Conditions d = new Conditions();
        d.time = start;
        d.tempMin = Double.MAX_VALUE;
        d.tempMax = -Double.MAX_VALUE;
        d.apparentMax = -Double.MAX_VALUE;
        double maxIntensity = 0;
        for (Conditions h : hours) {
            d.tempMin = Math.min(d.tempMin, h.tempF);
            d.tempMax = Math.max(d.tempMax, h.tempF);
            d.apparentMax = Math.max(d.apparentMax, h.apparentF);
            d.precipProbability = Math.max(d.precipProbability, h.precipProbability);
            d.uvIndex = Math.max(d.uvIndex, h.uvIndex);
            d.precipIntensity += h.precipIntensity / hours.size();
            d.humidity += h.humidity / hours.size();
            d.pressure += h.pressure / hours.size();
            d.cloudCover += h.cloudCover / hours.size();
            d.windMph += h.windMph / hours.size();
            d.dewPointF += h.dewPointF / hours.size();
            if (h.precipIntensity > maxIntensity) {
                maxIntensity = h.precipIntensity;
                d.precipType = h.precipType;
            }
        }
        d.tempF = (d.tempMin + d.tempMax) / 2;
        d.windBearing = hours.get(hours.size() / 2).windBearing;
        d.describe(true);

        double[] sun = sunriseSunset(lat, lng, date);
        d.sunrise = (long) sun[0];
        d.sunset = (long) sun[1];
        return d.toMap(true);
    }

    /** The weather at one place and instant. */
    static Conditions conditions(double lat, double lng, long t) {
        LocalDate utcDate = LocalDate.ofInstant(Instant.ofEpochSecond(t), ZoneOffset.UTC);
        int dayOfYear = utcDate.getDayOfYear();
        double days = t / 86400.0;
        double absLat = Math.abs(lat);

        // Temperature: yearly mean by latitude, season (warmest in mid July north, mid January
        // south), and the hour of the sun (warmest at 15:00 solar time).
        double season = Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.25) * (lat >= 0 ? 1 : -1);
        double solarHour = mod(t / 3600.0 + lng / 15.0 + equationOfTime(dayOfYear) / 60.0, 24);
        double diurnal = Math.cos(2 * Math.PI * (solarHour - 15) / 24);

        // Passing weather: two slow waves drifting eastwards, a few days long.
        double w1 = Math.sin(2 * Math.PI * days / 5.3 - lng * 0.045 + lat * 0.031);
        double w2 = Math.sin(2 * Math.PI * days / 2.3 + lng * 0.067 - lat * 0.052 + 1.3);

        Conditions c = new Conditions();
        c.time = t;
        c.cloudCover = clamp(0.45 + 0.4 * w1 + 0.2 * w2, 0, 1);
        double dayRange = 2 + 3 * (1 - c.cloudCover);
        double tempC = 28 - 0.0075 * lat * lat + 0.16 * absLat * season + dayRange * diurnal - 2.5 * w1;
        c.humidity = clamp(0.6 + 0.22 * w1 + 0.06 * w2 - 0.12 * diurnal + 0.1 * (1 - absLat / 90), 0.15, 1);
        c.pressure = 1013 - 14 * w1 + 3 * w2;
        c.windMph = 2 + 8 * Math.abs(w2) + 7 * Math.max(0, w1 * w2) + 0.05 * absLat;
        c.windBearing = (int) mod(200 + 120 * w2 + 60 * w1 + lng, 360);
        c.precipProbability = clamp((c.cloudCover - 0.62) * 2.6, 0, 1);
        c.precipIntensity = c.precipProbability > 0.15 ? 0.004 + 0.12 * Math.pow(c.precipProbability - 0.15, 2) : 0;
        if (c.precipIntensity > 0) {
            c.precipType = tempC <= 0 ? "snow" : tempC <= 2 ? "sleet" : "rain";
        }

        // Dew point (Magnus formula) and the felt temperature (wind chill or heat index).
        double gamma = Math.log(c.humidity) + 17.62 * tempC / (243.12 + tempC);
        c.dewPointF = toF(243.12 * gamma / (17.62 - gamma));
        c.tempF = toF(tempC);
        if (c.tempF <= 50 && c.windMph > 3) {
            double v = Math.pow(c.windMph, 0.16);
            c.apparentF = 35.74 + 0.6215 * c.tempF - 35.75 * v + 0.4275 * c.tempF * v;
        } else if (c.tempF >= 80) {
            c.apparentF = 0.5 * (c.tempF + 61 + (c.tempF - 68) * 1.2 + c.humidity * 100 * 0.094);
        } else {
            c.apparentF = c.tempF;
        }

        // Sun height: the UV index, and day or night for the icon.
        double decl = declination(dayOfYear);
        double phi = Math.toRadians(lat);
        double sinElevation = Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        c.uvIndex = (int) Math.round(12 * Math.pow(Math.max(0, sinElevation), 1.3) * (1 - 0.65 * c.cloudCover));
        c.describe(sinElevation > -0.0145);
        return c;
    }

    static final class Conditions {
        long time;
        double tempF;
        double apparentF;
        double dewPointF;
        double humidity;
        double pressure;
        double windMph;
        int windBearing;
        double cloudCover;
        double precipProbability;
        double precipIntensity;
        String precipType;
        int uvIndex;
        String summary;
        String icon;
        // days only
        double tempMin;
        double tempMax;
        double apparentMax;
        long sunrise;
        long sunset;

        /** Summary and icon from precipitation, wind, fog and cloud, in that order. */
        void describe(boolean daylight) {
            String sky;
            String skyIcon;
            if (cloudCover < 0.2) {
                sky = "Clear";
                skyIcon = daylight ? "clear-day" : "clear-night";
            } else if (cloudCover < 0.45) {
                sky = "Partly Cloudy";
                skyIcon = daylight ? "partly-cloudy-day" : "partly-cloudy-night";
            } else if (cloudCover < 0.75) {
                sky = "Mostly Cloudy";
                skyIcon = daylight ? "partly-cloudy-day" : "partly-cloudy-night";
            } else {
                sky = "Overcast";
                skyIcon = "cloudy";
            }
            if (precipProbability >= 0.5 && precipType != null) {
                icon = precipType;
                if (precipType.equals("snow")) {
                    summary = precipIntensity < 0.02 ? "Light Snow" : "Snow";
                } else if (precipType.equals("sleet")) {
                    summary = "Sleet";
                } else {
                    summary = precipIntensity < 0.01 ? "Drizzle" : precipIntensity < 0.04 ? "Light Rain" : "Rain";
                }
            } else if (windMph >= 18) {
                icon = "wind";
                summary = cloudCover < 0.2 ? "Windy" : "Windy and " + sky;
            } else if (humidity >= 0.95 && cloudCover >= 0.75) {
                icon = "fog";
                summary = "Foggy";
            } else {
                icon = skyIcon;
                summary = tempF >= 70 && dewPointF >= 65 ? "Humid and " + sky : sky;
            }
        }

        /**
         * forecast.io points also carry visibility, ozone and windGust, which are never put here.
         */
        Map<String, Object> toMap(boolean day) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("time", time);
            m.put("summary", summary);
            m.put("icon", icon);
            if (day) {
                m.put("sunriseTime", sunrise);
                m.put("sunsetTime", sunset);
            }
            m.put("precipIntensity", round(precipIntensity, 4));
            m.put("precipProbability", round(precipProbability, 2));
            if (precipType != null) {
                m.put("precipType", precipType);
            }
            if (day) {
                m.put("temperatureMin", round(tempMin, 2));
                m.put("temperatureMax", round(tempMax, 2));
                m.put("apparentTemperatureMax", round(apparentMax, 2));
            } else {
                m.put("temperature", round(tempF, 2));
                m.put("apparentTemperature", round(apparentF, 2));
            }
            m.put("dewPoint", round(dewPointF, 2));
            m.put("humidity", round(humidity, 2));
            m.put("pressure", round(pressure, 1));
            m.put("windSpeed", round(windMph, 2));
            m.put("windBearing", windBearing);
            m.put("cloudCover", round(cloudCover, 2));
            m.put("uvIndex", uvIndex);
            return m;
        }
    }

    /** Sunrise and sunset (epoch seconds) on a date; at polar night both are solar noon. */
    static double[] sunriseSunset(double lat, double lng, LocalDate date) {
        int dayOfYear = date.getDayOfYear();
        double decl = declination(dayOfYear);
        double phi = Math.toRadians(lat);
        double cosHa = (Math.cos(Math.toRadians(90.833)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        double ha = Math.toDegrees(Math.acos(clamp(cosHa, -1, 1)));
        double noonMinutes = 720 - 4 * lng - equationOfTime(dayOfYear);
        long midnight = date.toEpochDay() * 86400L;
        return new double[]{midnight + (noonMinutes - 4 * ha) * 60, midnight + (noonMinutes + 4 * ha) * 60};
    }

    /** Solar declination in radians (NOAA's series). */
    private static double declination(int dayOfYear) {
        double g = 2 * Math.PI / 365 * (dayOfYear - 1);
        return 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
    }

    /** Equation of time in minutes (NOAA's series). */
    private static double equationOfTime(int dayOfYear) {
        double g = 2 * Math.PI / 365 * (dayOfYear - 1);
        return 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
    }

    private static double toF(double c) {
        return c * 9 / 5 + 32;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double mod(double v, double m) {
        return ((v % m) + m) % m;
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }
}
