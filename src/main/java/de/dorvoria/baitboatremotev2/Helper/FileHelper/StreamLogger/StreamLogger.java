/*
 * Writes raw bytes to one file in the public Pictures folder. StartLog opens the file and writes
 * the current date, and AddLog appends bytes while the file is open. EndLog closes the file, asks
 * the media scanner to index it and clears the state, so the next StartLog makes a new file.
 * Writes before StartLog or after EndLog are ignored.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper.StreamLogger;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class StreamLogger {
	
	private static String STREAM_LOG_FILENAME = "StreamLog";
	private static FileOutputStream fos;
	private static File _tmpLog;
	
	/**
	 * Caches the file so that StartLog and EndLog refer to the same one; the name carries the
	 * millisecond time of first use.
	 */
	private static File getLogFile(){
		if (_tmpLog != null)
			return _tmpLog;
		
		File file = Environment.getExternalStoragePublicDirectory(
		        Environment.DIRECTORY_PICTURES);
		
		_tmpLog = new File(file, STREAM_LOG_FILENAME + new Date().getTime() + ".jpg"); 
		
		return _tmpLog; 
	}
	
	public static void StartLog(Context context) {
		try {
			fos = new FileOutputStream(getLogFile());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The date text, in the platform default charset, becomes the first bytes of the log.
		AddLog(new Date().toString().getBytes());
	}
	
	public static void EndLog(Context context) {
		try {
			
			if (fos != null) // opening may have failed in StartLog
				fos.close();
			
			
			MediaScannerConnection.scanFile(context,
					new String[] { Environment.getExternalStoragePublicDirectory(
					        Environment.DIRECTORY_PICTURES).toString(), getLogFile().toString() }, null,
			        null);
			
			fos = null;
			_tmpLog = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void AddLog(byte data) {		
		if (fos == null)
			return;
		
		// Wraps the byte in a one-element array so the array overload does the writing.
		AddLog(new byte[]{data});
	}
	
	public static void AddLog(byte[] data) {		
		if (fos == null)
			return;
		
		try {
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
