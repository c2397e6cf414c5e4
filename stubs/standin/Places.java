/*
 * Stand-in for the geocoder behind the weather proxy (api.php type=4) and for the place an IP
 * lookup names: the small list of places in /standin/places.tsv, searched by name and by
 * nearest coordinates. Not part of the app.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Places {

    static final class Place {
        final String name;
        final String region;
        final String country;
        final String countryCode;
        final double lat;
        final double lng;
        final String timezone;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            countryCode = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            timezone = f[6];
        }

        /** "Name, Region, Country", leaving out a region that repeats the name or the country. */
        String formattedAddress() {
            StringBuilder sb = new StringBuilder(name);
            if (!region.isEmpty() && !region.equals(name) && !region.equals(country)) {
                sb.append(", ").append(region);
            }
            if (!country.equals(name)) {
                sb.append(", ").append(country);
            }
            return sb.toString();
        }
    }

    private final List<Place> places;

    private Places(List<Place> places) {
        this.places = places;
    }

    static Places load() throws IOException {
        InputStream in = Places.class.getResourceAsStream("/standin/places.tsv");
        if (in == null) {
            throw new IOException("/standin/places.tsv is not on the class path");
        }
        List<Place> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                list.add(new Place(line.split("\t")));
            }
        }
        return new Places(list);
    }

    /**
     * Places whose words start with every word of the query, the first query word matching a word
     * of the place's name. A place named exactly as the query's first part comes first, then
     * names starting with it, then the rest, each in file order.
     */
    List<Place> search(String query) {
        String[] words = normalize(query).replace(',', ' ').trim().split("\\s+");
        String firstPart = normalize(query.split(",")[0]).trim();
        List<Place> exact = new ArrayList<>();
        List<Place> prefix = new ArrayList<>();
        List<Place> other = new ArrayList<>();
        for (Place p : places) {
            String name = normalize(p.name);
            List<String> nameWords = split(name);
            List<String> allWords = split(name + " " + normalize(p.region) + " " + normalize(p.country)
                    + " " + normalize(p.countryCode));
            if (!startsAny(nameWords, words[0])) {
                continue;
            }
            boolean all = true;
            for (String w : words) {
                all &= startsAny(allWords, w);
            }
            if (!all) {
                continue;
            }
            if (name.equals(firstPart)) {
                exact.add(p);
            } else if (name.startsWith(firstPart)) {
                prefix.add(p);
            } else {
                other.add(p);
            }
        }
        exact.addAll(prefix);
        exact.addAll(other);
        return exact;
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place p : places) {
            double km = distanceKm(lat, lng, p.lat, p.lng);
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static boolean startsAny(List<String> words, String w) {
        for (String s : words) {
            if (s.startsWith(w)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        Collections.addAll(out, s.trim().split("\\s+"));
        return out;
    }

    /** Lower case, accents dropped, hyphens as spaces: "São Paulo" and "sao paulo" match. */
    static String normalize(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replace('-', ' ');
    }
}
