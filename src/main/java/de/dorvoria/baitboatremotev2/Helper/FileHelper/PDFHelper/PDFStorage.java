/*
 * Ships PDF files as app assets and shows them. GetPDFList finds the .pdf names in the asset root,
 * and CopyAssetsToPDFFolder writes each of them to a PDFFiles folder in the app's external files
 * directory. StartPDFActivity then opens a copied file in an external PDF viewer. The viewer reads
 * the copy by file path, so the copy step has to run before a file is opened.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper.PDFHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PDFStorage {

    private static String PDF_FOLDER = "/PDFFiles/";

    private static String LOG_TAG = "PDF_STORAGE";

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static File getPDFStorageDir(Activity context) {
        // PDF folder inside the app's external files directory
        File file = new File(context.getExternalFilesDir(null) + PDF_FOLDER);
        // As in KMLStorage, mkdirs also returns false when the folder already exists.
        if (!file.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }
        return file;
    }

    public static String[] GetPDFList(Activity context) {
        String fileList[] = null;
        AssetManager assetManager = context.getAssets();

        ArrayList<String> filterdPDF = new ArrayList<String>();

        try {
            // Lists only the top level of the assets, not subfolders.
            fileList = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for (int i = 0; i < fileList.length; i++) {
            String item = fileList[i];
            // Case-sensitive, so a name ending in .PDF is skipped.
            if (item.endsWith(".pdf")) {
                filterdPDF.add(item);
            }
        }

        String[] FilterdFileList = new String[filterdPDF.size()];

        for (int i = 0; i < filterdPDF.size(); i++) {
            FilterdFileList[i] = filterdPDF.get(i);
        }

        return FilterdFileList;
    }

    public static String[] CopyAssetsToPDFFolder(Activity context) {

        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String[] files = GetPDFList(context);

        // Each file has its own try, so a failed copy is logged and the loop goes on with the next
        // file; existing copies are overwritten.
        for (int i = 0; i < files.length; i++) {
            try {
                String outPath = getPDFStorageDir(context).getAbsolutePath() + "/" + files[i];
                in = assetManager.open(files[i]);
                out = new FileOutputStream(outPath);
                copyFile(in, out);
                // Streams are set to null once closed, so the finally block only closes those left
                // open by an exception.
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            } finally {
                try { if (in != null) in.close(); } catch (IOException e) { }
                try { if (out != null) out.close(); } catch (IOException e) { }
            }

        }

        return files;
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Writes only the bytes read, because the last read can fill less than the 1024-byte
        // buffer; -1 marks the end of the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void StartPDFActivity(Activity context, String cachePath) {
        File file = new File(getPDFStorageDir(context).getAbsolutePath() + "/" + cachePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set
            // above.
            context.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles application/pdf.
            Toast.makeText(context, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
        }
    }
}
