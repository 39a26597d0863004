/*
 * Stand-in for the osmdroid-bonuspack library's GeocoderNominatim (no registry serves the
 * bonuspack): asks a Nominatim-style search service for a place name and returns its answers as
 * Address objects. The service's base URL comes from the system property SERVICE_URL_PROPERTY;
 * without it the public service is asked.
 */
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderNominatim {
    public static final String SERVICE_URL_PROPERTY = "nominatim.service.url";
    private static final String DEFAULT_SERVICE_URL = "https://nominatim.openstreetmap.org/";

    private final String mUserAgent;

    public GeocoderNominatim(Context context, String userAgent) {
        mUserAgent = userAgent;
    }

    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String url = System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL) + "search?format=json&limit="
                + maxResults + "&q=" + URLEncoder.encode(locationName, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The public service refuses requests that do not name their application.
        connection.setRequestProperty("User-Agent", mUserAgent);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
        } finally {
            connection.disconnect();
        }

        List<Address> addresses = new ArrayList<Address>();
        try {
            JSONArray places = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < places.length() && i < maxResults; i++) {
                JSONObject place = places.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                // The service gives coordinates as strings.
                address.setLatitude(Double.parseDouble(place.getString("lat")));
                address.setLongitude(Double.parseDouble(place.getString("lon")));
                address.setFeatureName(place.optString("display_name"));
                addresses.add(address);
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + url, e);
        }
        return addresses;
    }
}
