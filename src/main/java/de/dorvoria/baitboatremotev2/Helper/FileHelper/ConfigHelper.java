/*
 * Stores two settings objects, the channel trims and an 8-point throttle curve, as serialized
 * files in app-private storage. The last loaded or saved copy of each is kept in a static field.
 * initConfigHelper must be called first, because every read and write opens files through its
 * Context. The getters read a file only on first use and return the cached object after that, and
 * a failed read yields a default object. A save that succeeds replaces the cache and then calls
 * BaitBoatComHelper.UpdateChannels.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper;

import android.content.Context;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class ConfigHelper {


    /**
     * Set by initConfigHelper and null until then, so a read or save before that throws a
     * NullPointerException that no catch here handles.
     */
    private static Context _ctx;

    /**
     * Caches that the getters fill lazily and the save methods replace; once set, they are never
     * reread from disk.
     */
    private static ThrottleCurveConfigObject _curThrottleCurveConfig;
    private static TrimConfigObject _curTrimConfig;

    private static String TrimConfig = "SavedTrimConfig.bin";
    private static String ThrottleConfig = "SavedThrottleCurveConfig.bin";


    /**
     * Returns the cached object itself, so changes to its array are seen by later callers even
     * before SaveTrimConfig writes them.
     */
    public static TrimConfigObject getCurTrimConfig() {
        if(_curTrimConfig == null)
            _curTrimConfig = ReadTrimConfig();

        return _curTrimConfig;
    }

    public static ThrottleCurveConfigObject getCurThrottleCurveConfig() {
        if(_curThrottleCurveConfig == null)
           _curThrottleCurveConfig = ReadThrottleCurveConfig();

        return _curThrottleCurveConfig;
    }

    public static void initConfigHelper(Context ctx) {
        _ctx = ctx;

    }


    /**
     * The cache and UpdateChannels are reached only after writeObject and close succeed. An
     * IOException skips both, prints the trace and returns normally.
     */
    public static void SaveTrimConfig(TrimConfigObject object) {
        FileOutputStream fos = null;
        try {
            fos = _ctx.openFileOutput(TrimConfig, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
            _curTrimConfig = object;
            BaitBoatComHelper.UpdateChannels();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Starts from a default object, so a missing, corrupt or incompatible file gives the default
     * trims {0, -30, 0, -30, 0, 0} instead of null.
     */
    private static TrimConfigObject ReadTrimConfig() {
        TrimConfigObject object = new TrimConfigObject();
        FileInputStream fis = null;
        try {
            fis = _ctx.openFileInput(TrimConfig);
            ObjectInputStream is = new ObjectInputStream(fis);
            // A class whose serialVersionUID differs from the stored one throws
            // InvalidClassException, which is an IOException, so the default object is kept.
            object = (TrimConfigObject) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return object;
    }


    public static void SaveThrottleCurveConfig(ThrottleCurveConfigObject object) {
        FileOutputStream fos = null;
        try {
            fos = _ctx.openFileOutput(ThrottleConfig, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
            _curThrottleCurveConfig = object;
            BaitBoatComHelper.UpdateChannels();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Uses the same fallback as ReadTrimConfig: any failure returns a fresh curve of eight zeros.
     */
    private static ThrottleCurveConfigObject ReadThrottleCurveConfig() {
        ThrottleCurveConfigObject object = new ThrottleCurveConfigObject();
        FileInputStream fis = null;
        try {
            fis = _ctx.openFileInput(ThrottleConfig);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = (ThrottleCurveConfigObject) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return object;
    }


    public static class ThrottleCurveConfigObject implements Serializable {
        /**
         * Must match the value in existing files; if it changes, stored curves fail to deserialize
         * and reads fall back to defaults.
         */
        private static final long serialVersionUID = 987654321;
        private int[] throttle_curve = new int[8];

        /**
         * Returns the stored array itself, so writing to it changes this object directly.
         */
        public int[] getThrottleCurve() {
            return throttle_curve;
        }

        /**
         * An array shorter than 8 is ignored entirely. A longer one gives only its first 8
         * entries, which are copied into the existing array; for example, a 10-element input keeps
         * elements 0 to 7.
         */
        public void setThrottleCurve(int[] throttleCurve) {
            if (throttleCurve.length < 8)
                return;

            for(int i=0;i<8;i++)
                throttle_curve[i] = throttleCurve[i];

        }
    }

    public static class TrimConfigObject implements Serializable {
        private static final long serialVersionUID = 123465789;
        /**
         * Six channel trims, which are used when nothing has been saved or the file can't be read.
         */
        private int[] channel_trims = new int[] { 0, -30, 0, -30, 0, 0 };

        public int[] getChannelTrims() {
            return channel_trims;
        }

        /**
         * Follows the same rule with 6 entries: a 5-element array changes nothing, and a 7-element
         * one copies only its first 6.
         */
        public void setChannelTrims(int[] channelTrims) {
            if (channelTrims.length < 6)
                return;

            for(int i=0;i<6;i++)
                channel_trims[i] = channelTrims[i];

        }
    }
}
