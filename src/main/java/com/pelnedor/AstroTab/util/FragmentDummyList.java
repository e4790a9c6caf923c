/*
 * Saves and loads a list of FragmentDummy entries with Java serialization in the app's private
 * files directory. Each mode and orientation gets its own file, named "fragment_list_" plus the
 * mode name plus the orientation suffix. If a write fails, writeList deletes the file so no
 * partial file is left. readList replaces this list's contents only after a complete read; on any
 * failure it returns false and leaves the list untouched.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FragmentDummyList extends ArrayList<FragmentDummy> {
	private static final long serialVersionUID = 3020286980910791690L;
	/**
	 * Uses FragmentList's simple name, so log lines from both classes share one tag.
	 */
	public static final String TAG = FragmentList.class.getSimpleName();

	public FragmentDummyList(){
	}
	
	public boolean writeList(Context pContext, int pMode, String pOrientation){
		String sFileName = "fragment_list_"+ModeManager.getModeName(pMode)+pOrientation;
		File file = new File(pContext.getFilesDir(), sFileName);
		boolean error = false;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			// The list itself is the serialized object, which is why readList casts the result
			// back to this class.
			oos.writeObject(this);
			oos.close();
		} catch (IOException e) {
			Log.e(TAG, "Error while writing file "+sFileName, e);
			error=true;
		}finally{
			try {
				if(oos!=null)
					oos.close();
				else if(fos!=null)
					fos.close();
			} catch (IOException ez) {
				// so ridiculous error
			}
			if(error){
				file.delete();
				return false;
			}
		}
		Log.i(TAG, sFileName+ " succesfully written");
		return true;
	}
 
	public boolean readList(Context pContext, int pMode, String pOrientation){
		FragmentDummyList savedlist = new FragmentDummyList();
		String sFileName = "fragment_list_"+ModeManager.getModeName(pMode)+pOrientation;
		File file = new File(pContext.getFilesDir(), sFileName);
		boolean error = false;

		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			savedlist = (FragmentDummyList)ois.readObject();
			ois.close();
		} catch (FileNotFoundException e){
			Log.w(TAG, sFileName+" not found, build the default one");
			error=true;
		} catch (IOException e) {
			Log.e(TAG, "Error while reading file "+sFileName);
			error=true;
		} catch (ClassNotFoundException cnf) {
			Log.e(TAG, "class not found", cnf);
			error=true;
		} finally {
			try {
				if(ois!=null)
					ois.close();
				else if(fis!=null)
					fis.close();
				// Returning here on error skips the copy below, so the current contents survive a
				// missing or unreadable file.
				if(error)
					return false;
			} catch (IOException ez) {
				// so ridiculous error
			}
		} 
		// The deserialized list is a separate object, so its entries are copied into this
		// instance.
		clear();
		for(FragmentDummy fragmentDummy : savedlist){
			this.add(fragmentDummy);
		}
		Log.i(TAG, sFileName+ " succesfully read");
		return true;
	}

}
