/*
 * Keeps KML files in a KMLFiles folder inside the app's external files directory.
 * DownloadFileFromURL hands a URL to the system DownloadManager, which saves the file into that
 * folder. GetInternalKMLFiles lists the .kml names found there in reverse listing order, and
 * GetInternalKMLDownloads lists .kml names from the public Downloads folder. All members are
 * static, so no instance is needed.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KMLStorage {

    /**
     * Slashes on both sides let it be appended straight to a directory path string and also serve
     * as the sub-path for downloads.
     */
    private static String KML_FOLDER = "/KMLFiles/";

    private static String LOG_TAG = "KML_STORAGE";

    public static String[] selectedKMLs;

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static File getKMLStorageDir(Activity context) {
        // KML folder inside the app's external files directory
        File file = new File(context.getExternalFilesDir(null) + KML_FOLDER);
        // mkdirs also returns false when the folder already exists, so this log line alone does
        // not mean the folder is missing; the File is returned either way.
        if (!file.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }
        return file;
    }

    public static File getDownloadDir() {
        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

        return file;
    }

    public static void DownloadFileFromURL(Activity ctx, String kmlURL, String name) {
        Uri kmlUri = Uri.parse(kmlURL);

        DownloadManager.Request request = new DownloadManager.Request(kmlUri);

        request.setDescription("KML Download: " + name);
        request.setTitle(name);

        if (Build.VERSION.SDK_INT >= 11) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        }
        // Resolves to the same folder that getKMLStorageDir builds, so a finished download shows
        // up in GetInternalKMLFiles.
        request.setDestinationInExternalFilesDir(ctx.getApplicationContext(), null, KML_FOLDER + name);

        DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only queues the download: the file exists once the system finishes it, not when this
        // method returns.
        manager.enqueue(request);
    }

    private static String[] ListKMLs(File dir) {
        ArrayList<String> filteredKML = new ArrayList<String>();


        File[] files = dir.listFiles();
        for (File file : files) {
            // Matches names that contain .kml anywhere, so track.kml.bak matches as well as
            // track.kml.
            if (file.getName().contains(".kml")) {
                filteredKML.add(file.getName());
            }
        }

        String[] FilterdFileList = new String[filteredKML.size()];

        for (int i = 0; i < filteredKML.size(); i++) {
            FilterdFileList[i] = filteredKML.get(i);
        }


        return FilterdFileList;
    }

    public static String[] GetInternalKMLDownloads() {
        return ListKMLs(getDownloadDir());
    }

    public static String[] GetInternalKMLFiles(Activity context) {
        if (!isExternalStorageWritable())
            return new String[]{"External Storage not available."};

        String[] files = ListKMLs(getKMLStorageDir(context));

        List<String> fileList = Arrays.asList(files);
        // Arrays.asList is backed by the array, so this reverses it in place; the order flipped is
        // whatever listFiles gave.
        Collections.reverse(fileList);

        return fileList.toArray(new String[fileList.size()]);
    }
}
