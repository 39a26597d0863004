/*
 * Host-side stand-in for the Nominatim-style place-search service that GeocoderNominatim asks.
 * Serves /search on 127.0.0.1 (an ephemeral port) from the small place list below and answers in
 * the service's JSON form. Starting it points the app's geocoder at it.
 */
package baitboathost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

public class PlaceSearchServer {
    // name, latitude, longitude
    private static final String[][] PLACES = {
            {"Krefeld, Nordrhein-Westfalen, Deutschland", "51.3331", "6.5623"},
            {"Duisburg, Nordrhein-Westfalen, Deutschland", "51.4344", "6.7623"},
            {"Berlin, Deutschland", "52.5170", "13.3889"},
            {"Hamburg, Deutschland", "53.5503", "10.0007"},
            {"Bodensee, Baden-Wuerttemberg, Deutschland", "47.6333", "9.3667"},
    };

    private final HttpServer mServer;

    public PlaceSearchServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = search(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        System.setProperty(GeocoderNominatim.SERVICE_URL_PROPERTY,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    public void stop() {
        System.clearProperty(GeocoderNominatim.SERVICE_URL_PROPERTY);
        mServer.stop(0);
    }

    /** Places whose name contains the query text, at most limit of them. */
    private static String search(String rawQuery) throws IOException {
        String q = "";
        int limit = PLACES.length;
        for (String param : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] kv = param.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("q"))
                q = value.trim().toLowerCase(Locale.ROOT);
            else if (kv[0].equals("limit"))
                limit = Integer.parseInt(value);
        }

        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < PLACES.length && limit > 0; i++) {
            // Only a case-insensitive substring of one of the five fixed names matches, and an
            // empty or missing q matches nothing, whereas Nominatim searches OpenStreetMap data.
            if (q.isEmpty() || !PLACES[i][0].toLowerCase(Locale.ROOT).contains(q))
                continue;
            if (json.length() > 1)
                json.append(',');
            // Each hit has only place_id, lat, lon and display_name, without the boundingbox,
            // class and type that Nominatim's JSON gives; parameters other than q and limit,
            // format among them, are ignored.
            json.append(String.format("{\"place_id\":%d,\"lat\":\"%s\",\"lon\":\"%s\",\"display_name\":\"%s\"}",
                    i + 1, PLACES[i][1], PLACES[i][2], PLACES[i][0]));
            limit--;
        }
        return json.append(']').toString();
    }
}
