/*
 * Records a boat track as a list of map points and turns it into KML. StartRecordTrack clears the
 * list and picks a time-stamped file name, and PushGeoPoint then appends points while recording is
 * on. DrawToMap redraws the track as a map overlay, and SaveToKml writes it to the KML folder from
 * KMLStorage. All state is static and shared, so only one track is recorded at a time, and
 * stopping keeps the points so they can still be saved.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TrackRecorder {

    public static List<GeoPoint> PointList = new ArrayList<GeoPoint>();
    private static boolean IsRecording;
    public static String _fileName;

    public static boolean getIsRecording() {
        return IsRecording;
    }

    private static String GenerateFileName() {
        String res;
        // Has one-second resolution, so two recordings started within the same second get the same
        // file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        res = format.format(new Date()) + ".kml";
        return res;
    }

    public static void PushGeoPoint(GeoPoint gp) {
        if (IsRecording && PointList != null) {
            // The first point is added here; the distance check below then compares it with itself
            // (0), so it is not added twice.
            if (PointList.size()==0) {
                PointList.add(gp.clone());
            }
            // A later point is kept only when it is more than 4 meters from the last kept point,
            // which drops small jumps while the boat is nearly still.
            if (PointList.get(PointList.size() - 1).distanceTo(gp) > 4) {
                PointList.add(gp.clone());
            }
        }
    }

    public static String StopRecordTrack(Activity context, TextView mapLocationHint) {
        if (context != null)
        Toast.makeText(context, "Stopped recording..", Toast.LENGTH_SHORT).show();
        if (mapLocationHint != null)
            mapLocationHint.setText(R.string.apm_track_record_hint);
        // PointList and _fileName are left as they are, so SaveToKml still works after stopping;
        // the return value is always null.
        IsRecording = false;
        return null;
    }

    public static String StartRecordTrack(Activity context, TextView mapLocationHint) {
        _fileName = GenerateFileName();
        PointList = new ArrayList<>();
        IsRecording = true;
        if (mapLocationHint != null)
            mapLocationHint.setText(String.format("%s %s", context.getString(R.string.apm_recording_track), _fileName));
        return _fileName;
    }

    private static Polyline _createPolyline(Activity context) { //build a polyline with all points
        Polyline line = new Polyline(context);
        line.setPoints(PointList);
        return line;
    }

    public static boolean SaveToKml(Activity context) {
        // Also true before any recording, because the list starts empty.
        if (PointList == null || PointList.size()==0) {
            if (context != null)
            Toast.makeText(context, "Nothing to save..", Toast.LENGTH_SHORT).show();
            return false;
        }

        Polyline kmlPolyLine = _createPolyline(context);

        KmlDocument kmlDoc = new KmlDocument();
        kmlDoc.mKmlRoot.addOverlay(kmlPolyLine, kmlDoc);

        // _fileName comes from the last StartRecordTrack call.
        if (!kmlDoc.saveAsKML(new File(KMLStorage.getKMLStorageDir(context), _fileName))) {
            Toast.makeText(context, "Saving failed..", Toast.LENGTH_SHORT).show();
            return false;
        }

        Toast.makeText(context, "Saved as Overlay..", Toast.LENGTH_SHORT).show();
        return true;
    }


    static int _drawToMapFrameCounter = 0;
    static FolderOverlay drawToMapOverlay = null;

    public static void DrawToMap(Activity context, MapView mapView) {
        if (IsRecording && PointList != null) {

            // Difference between the current point count and the count stored at the last redraw.
            // Example: 12 points after a redraw at 10 gives 2, so it redraws and stores 12; a call
            // with 12 again gives 0 and leaves the counter at 0, so the call after that redraws.
            _drawToMapFrameCounter = PointList.size() - _drawToMapFrameCounter; //how many positions changed?
            if (_drawToMapFrameCounter != 0) {

                Polyline kmlPolyLine = _createPolyline(context);

                KmlDocument kmlDoc = new KmlDocument();

                kmlDoc.mKmlRoot.addOverlay(kmlPolyLine, kmlDoc);

                // The old overlay is removed first, so only one track overlay stays on the map.
                if (drawToMapOverlay != null)
                    mapView.getOverlays().remove(drawToMapOverlay);

                drawToMapOverlay = (FolderOverlay) kmlDoc.mKmlRoot.buildOverlay(mapView, null, null, kmlDoc);

                mapView.getOverlays().add(drawToMapOverlay);

                _drawToMapFrameCounter = PointList.size(); //buffer current position count
            }




        }
    }
}
