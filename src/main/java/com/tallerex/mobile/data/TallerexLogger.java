/*
 * Writes each message to logcat at warning level and appends it to a per-session text file in a
 * `logs` folder under the app's external files directory. `init` sets that folder. The session
 * file name is a timestamp kept in Prefs, so logging continues in the same file across restarts
 * until `endSession` clears it.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TallerexLogger {
	private static String mLogDir;
	private static String BR = "\n";
	private static String SEPARATOR = "           ";
	private static String mLogFileName;
	
	public static void init(Context context) {
		if (context == null) return;
		File logsDir = new File(context.getExternalFilesDir(null), "logs");
		if (!logsDir.exists()) { logsDir.mkdirs(); }
		mLogDir = logsDir.getAbsolutePath();
		// Clears the cached name so the next log reloads the session file name from Prefs.
		mLogFileName = null;
	}
	
	public static void log(String page, String tag, String message) {
		DebugManager.isDebugMode();
		
		if (page == null) {
			Log.w(tag, "" + message);			
		} else {
			Log.w(tag, "Page: " + page + ";  " + message);			
		}	

		// Every call opens, appends to and closes the file, and write errors are swallowed so
		// logging never throws.
		fileLog(new File(TallerexLogger.getLogsDir(), getFileName()), page, tag, message);
	}
	
	public static String getLogsDir() {
		return mLogDir;
	}
	
	private static void fileLog(File file, String page, String tag, String message) {
		FileOutputStream out = null;
		try {
		    out = new FileOutputStream(file, true);
		    String mess;
		    
		    if (page != null) {
		    	// Each entry begins with a newline and padding, e.g. `"\n" + pad + "Api:" + pad +
		    	// message`, so entries carry no trailing newline.
		    	mess = BR + SEPARATOR + page + SEPARATOR + tag + ":" + SEPARATOR + message;
		    } else {
		    	mess = BR + SEPARATOR + tag + ":" + SEPARATOR + message;
		    }
		    out.write(mess.getBytes());
		    out.flush();
		    out.close();
		}
		catch (Exception e) { }
		finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
		}
	}
	
	public static String getFileLogPath() {
    	return TallerexLogger.getLogsDir() + File.separator + getFileName();
	}
	
	public static void endSession() {
		// The next `log` call then starts a fresh timestamped file.
		Prefs.save("PREFS_LOGS_ACTIVE_SESSION_FILE", "");
		mLogFileName = null;
	}
	
	private static String getFileName() {
		if (mLogFileName == null) {
			mLogFileName = Prefs.getString("PREFS_LOGS_ACTIVE_SESSION_FILE");
			
			// An empty stored name means no session file yet, so one named by
			// `dd-MM-yyyy-HH-mm-ss` plus `.txt` is created and persisted.
			if (mLogFileName.length() == 0) {
				mLogFileName = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date()) + ".txt";
				Prefs.save("PREFS_LOGS_ACTIVE_SESSION_FILE", mLogFileName);
			}
		}

		return mLogFileName;
	}
}
