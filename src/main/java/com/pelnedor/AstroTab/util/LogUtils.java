/*
 * Appends timestamped lines to astrotab.log, kept in a folder under external storage named by the
 * "ExternalPath" preference. The constructor creates that folder. Each entry opens the file in
 * append mode, writes one line and closes it. Nothing is written until enable(true), and
 * enable(false) deletes the log file.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.pelnedor.AstroTab.Services.cPrefsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class LogUtils {
	private File mLogFile;
	private static final String TAG = "LogUtils";
	/**
	 * Starts false, so a new instance writes nothing until enable is called.
	 */
	private boolean mEnabled;
	
 	public LogUtils(Context pContext){
		String externalPath  = cPrefsManager.getInstance(pContext).GetString("ExternalPath");
		String rootLocation = Environment.getExternalStorageDirectory().getPath();
		// The preference value is appended directly to the storage root path, so it must begin
		// with a separator, for example "/logs".
		File myPath = new File(rootLocation+externalPath);
		myPath.mkdirs();
		mLogFile=new File(myPath, "astrotab.log");
	}

	public void newEntry(String pFrom, String pText){
		if(mEnabled){
			FileOutputStream fOut = null;
        	try{
                fOut = new FileOutputStream(mLogFile,true);	
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            	myOutWriter.write("["+DisplayHelper.DisplayDate(new Date())+"] "+pFrom+" : "+pText+"\r\n");
            	myOutWriter.close();
                fOut.close();
        	}catch(Exception e){
    	    	Log.e(TAG, "unable to write log entry", e);
        	}finally{
        		if(fOut!=null) try{ fOut.close(); }catch(Exception e){}
        	}
		}
	}
 	
	/**
	 * Returns this so that it can be chained onto the constructor.
	 */
	public LogUtils enable(boolean isEnabled){
		mEnabled = isEnabled;
		if(!mEnabled) mLogFile.delete();
		return this;
	}
}
