/*
 * Keeps the user's saved map points as one serialized container in app-private storage, cached in
 * a static field after the first read. initPointsHelper must run first: it stores the Context and
 * copies the current points to a backup file in the external RoutesTest directory. ReadPoints
 * falls back on that backup when the main file can't be read. AddNewPoint and UpdatePointById
 * change the cached container in place and write it back through SavePoints, and GetPointById only
 * searches the cache.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

public class SavedPointsHelper {

    /**
     * Stays null until initPointsHelper runs; every read and save opens files through it.
     */
    private static Context _ctx;

    /**
     * A shared, mutable container that the getters return directly, so callers' edits are seen
     * everywhere and written out by the next SavePoints.
     */
    private static SavePointsContainer _curSavedPoints;

    private static String SavedPoints = "SavedPoints.bin";
    private static String SavedPointsBackup = "SavedPointsBackup.bin";


    public static File getRoutesDir(Context ctx){
        // The directory sits under the app's external files root, which Android deletes along with
        // the app. The File is returned whether or not mkdirs succeeded.
        File file = new File(ctx.getExternalFilesDir(null) + "/RoutesTest/");
        boolean result = file.mkdirs();
        if(!result){
            Log.e("asdas", "Directory not created");
        }
        return file;


    }

    public static void initPointsHelper(Context ctx){
        _ctx = ctx;
        String backupPath = getRoutesDir(ctx).getAbsolutePath() +"/" + SavedPointsBackup;

        try {
            SavePointsContainer points = getSavedPoints(); // read before the backup is emptied
            // The backup is overwritten with the points just read on every init, so after a failed
            // main read it is rewritten with the backup's own points. Any exception ends init
            // quietly, after _ctx has already been set.
            FileOutputStream fos =new FileOutputStream (backupPath);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(points);
            os.close();

        }catch (Exception ex){
            return;
        }
    }


    public static SavePointsContainer getSavedPoints(){
        if(_curSavedPoints == null){
            _curSavedPoints = ReadPoints();
        }

        return _curSavedPoints;
    }

    /**
     * A null argument saves the cached container instead. The cache is replaced only after a
     * successful write; failures print the trace and return normally.
     */
    public static void SavePoints(SavePointsContainer object){
        FileOutputStream fos;
        try {
            if(object == null)
                object = _curSavedPoints;

            fos = _ctx.openFileOutput(SavedPoints, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();

            _curSavedPoints = object;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static SavePointsContainer ReadPoints(){
        // A missing file gives an empty container. An unreadable one gives the points of the backup
        // that initPointsHelper wrote, so that the next save and backup don't replace them with none.
        SavePointsContainer object = null;
        FileInputStream fis = null;
        try {
            fis = _ctx.openFileInput(SavedPoints);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = (SavePointsContainer)is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            object = new SavePointsContainer();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        if (object == null) {
            object = new SavePointsContainer();
            try (FileInputStream backup = new FileInputStream(new File(getRoutesDir(_ctx), SavedPointsBackup))) {
                object = (SavePointsContainer)new ObjectInputStream(backup).readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return object;
    }


    /**
     * Adds a point with a random UUID and the current time, then rewrites the whole container
     * right away. The returned id is the key GetPointById and UpdatePointById search for. Names
     * are not checked, so two points may share one.
     */
    public static UUID AddNewPoint(String pointname, GeoPoint geoPoint){

        SavePointsContainer container = getSavedPoints();
        ArrayList<SavedPointObject> savedPoints = container.getSavedPoints();

        SavedPointObject newPoint = new SavedPointObject();
        newPoint.pointName = pointname;
        newPoint._identifier = UUID.randomUUID();
        newPoint.dateInsert = new Date();
        newPoint.setGeoPoint(geoPoint);

        savedPoints.add(newPoint);
        SavePoints(container);
        return  newPoint._identifier;
    }

    /**
     * Matches by UUID. Each matching entry gets the new name and position plus a fresh dateInsert,
     * so the date comparator then sorts it as the newest. The file is rewritten once for each
     * match.
     */
    public static SavedPointObject UpdatePointById(UUID pointId,String pointname, GeoPoint geoPoint){

        if(pointId == null)
            return null;

        SavePointsContainer container = getSavedPoints();

        for (SavedPointObject point : container.getSavedPoints()) {
            if(point != null && point._identifier.compareTo(pointId) == 0){
                point.pointName = pointname;
                point.setGeoPoint(geoPoint);
                point.dateInsert = new Date();
                SavePoints(container);
            }
        }



        return null;
    }
    public static SavedPointObject GetPointById(UUID pointId){

        if(pointId == null)
            return null;

        SavePointsContainer container = getSavedPoints();

        // Scans the cached list in order, skipping null entries, and returns the first point whose
        // id matches.
        for (SavedPointObject point : container.getSavedPoints()) {
            if(point != null && point._identifier.compareTo(pointId) == 0){
               return point;
            }
        }

        return null;
    }

    /**
     * The single object written to SavedPoints.bin. Its serialVersionUID must stay the same for
     * existing files to load; otherwise reads fall back as described in ReadPoints.
     */
    public static class SavePointsContainer implements Serializable{
        private static final long serialVersionUID = 2223489055L;

        private ArrayList<SavedPointObject> savedPoints = new ArrayList<SavedPointObject>();

        public UUID _containerId;

        public ArrayList<SavedPointObject> getSavedPoints(){
           return savedPoints;
        }

        /**
         * Stores the reference it is given, so a later getSavedPoints returns that same list.
         */
        public void setSavedPoints(ArrayList<SavedPointObject> points){
            savedPoints = points;
        }
    }

    public static class SavedPointObject implements Serializable{
        private static final long serialVersionUID = 8229798742L;

        /**
         * Set when a point is added and again on every update, so it holds the time of the last
         * change; the date comparator orders points by it.
         */
        public Date dateInsert;

        public UUID _identifier;

        public String pointName;

        public GeoPoint _geoPoint;


        public GeoPoint getGeoPoint() {
            return _geoPoint;
        }

        public void setGeoPoint(GeoPoint point) {
            this._geoPoint = point;
        }

    }

}
