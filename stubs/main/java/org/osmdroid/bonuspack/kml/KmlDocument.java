/*
 * Stand-in for the osmdroid-bonuspack library's KmlDocument (no registry serves the bonuspack):
 * keeps Point and LineString placemarks, writes them as KML, reads them back from a KML file and
 * builds map overlays from them.
 */
package org.osmdroid.bonuspack.kml;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KmlDocument {
    public final KmlFolder mKmlRoot = new KmlFolder();

    /** One placemark: a single point, or the points of a line. */
    private static class Placemark {
        final boolean mIsLine;
        final List<GeoPoint> mPoints;

        Placemark(boolean isLine, List<GeoPoint> points) {
            mIsLine = isLine;
            mPoints = new ArrayList<GeoPoint>(points);
        }
    }

    public static class KmlFolder {
        private final List<Placemark> mItems = new ArrayList<Placemark>();

        /** A Polyline becomes a LineString placemark; other overlays have no KML form here. */
        public boolean addOverlay(Overlay overlay, KmlDocument kmlDocument) {
            if (!(overlay instanceof Polyline))
                return false;
            mItems.add(new Placemark(true, ((Polyline) overlay).getPoints()));
            return true;
        }

        /** Styles are not kept by this stand-in, so defaultStyle and styler are ignored. */
        public Overlay buildOverlay(MapView map, Object defaultStyle, Object styler, KmlDocument kmlDocument) {
            Context ctx = map.getContext();
            FolderOverlay folder = new FolderOverlay(ctx);
            for (Placemark p : mItems) {
                if (p.mIsLine) {
                    Polyline line = new Polyline(ctx);
                    line.setPoints(p.mPoints);
                    folder.add(line);
                } else {
                    // The folder passes no taps on, so the marker needs no gesture listener.
                    ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                    items.add(new OverlayItem("", "", p.mPoints.get(0)));
                    folder.add(new ItemizedIconOverlay<OverlayItem>(ctx, items, null));
                }
            }
            return folder;
        }
    }

    public boolean saveAsKML(File file) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            for (Placemark p : mKmlRoot.mItems) {
                String tag = p.mIsLine ? "LineString" : "Point";
                w.write("<Placemark><" + tag + "><coordinates>");
                // KML writes longitude before latitude.
                for (GeoPoint g : p.mPoints)
                    w.write(String.format(Locale.ROOT, "%.6f,%.6f ", g.getLongitude(), g.getLatitude()));
                w.write("</coordinates></" + tag + "></Placemark>\n");
            }
            w.write("</Document>\n</kml>\n");
            w.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads the Point and LineString placemarks of the file; other geometry is skipped. */
    public boolean parseKMLFile(File file) {
        try {
            NodeList coordinates = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("coordinates");
            for (int i = 0; i < coordinates.getLength(); i++) {
                Node node = coordinates.item(i);
                String tag = node.getParentNode().getNodeName();
                if (!tag.equals("Point") && !tag.equals("LineString"))
                    continue;
                List<GeoPoint> points = new ArrayList<GeoPoint>();
                for (String tuple : node.getTextContent().trim().split("\\s+")) {
                    String[] v = tuple.split(",");
                    if (v.length >= 2)
                        points.add(new GeoPoint(Double.parseDouble(v[1]), Double.parseDouble(v[0])));
                }
                if (!points.isEmpty())
                    mKmlRoot.mItems.add(new Placemark(tag.equals("LineString"), points));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
