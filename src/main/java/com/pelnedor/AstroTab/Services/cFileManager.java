/*
 * Keeps the app's list of name entries in memory and on device storage, and also handles image
 * export and access to a data file copied from the assets. One shared instance is built from an
 * application context. It makes sure the private data file exists, loads the list into
 * nameEntries, and copies the asset "seas_18.se1" into the files directory once. Every change to
 * the list (add, delete, delete all, import) goes through serialize(), which hands the list to
 * NameList.writeList. Loading goes through deserialize(), which falls back to the older
 * object-stream file when the NameList storage is empty. After each load, the entries saved as
 * primary and secondary in the preferences are flagged.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pelnedor.AstroTab.util.DisplayHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class cFileManager {
    /**
     * Name of the data file in the app's private files directory, and the base name passed to the
     * external export and import methods.
     */
    private String sFileName = "AstroLabData";

    private static cFileManager sInstance;

    private Context mContext;
    private File AstroTabDatafile;
    /**
     * Only assigned here, so the object-stream file is read only when the NameList storage is
     * empty, and is never written.
     */
    private boolean isLegacyListStoring = false;
    private NameList nameEntries = new NameList();

    ArrayList<AbstractNameEntry> nameEntriesFromSD = new ArrayList<AbstractNameEntry>();

    public class  NotInitializedException extends Exception {
        private static final long serialVersionUID = -3767807136577589723L;

        public NotInitializedException() {
            super();
        }
        public NotInitializedException(String s) {
            super(s);
        }
    }
    private cFileManager() {
    }

    /**
     * mContext is always null at this point, so the given context is always kept.
     */
    private cFileManager(Context context) {
        if (mContext == null) mContext = context;
        try {
            // Opening in append mode and closing at once creates an empty file when none exists,
            // without truncating an existing one. On a first run the file is empty, so
            // deserialize's ObjectInputStream fails on the missing header and returns false,
            // leaving an empty list.
            mContext.openFileOutput(sFileName, Context.MODE_APPEND).close();
            AstroTabDatafile = new File(mContext.getFilesDir(), sFileName);
            deserialize(AstroTabDatafile);
        } catch (FileNotFoundException e) {
            Log.w(getClass().getSimpleName(), "unable to create " + sFileName, e);
        } catch (IOException e) {
             Log.w(getClass().getSimpleName(), "Error while clausing file " + sFileName, e);
        }
        String seasFileName = "seas_18.se1";
        File file = new File(mContext.getFilesDir(),  seasFileName);

        // The copy runs only when the target file is missing, so a copy that failed partway is not
        // redone on a later start.
        if (!file.exists()) {
            OutputStream os = null;
            InputStream is = null;
            try {
                is = mContext.getAssets().open(seasFileName);
                os = new FileOutputStream(mContext.getFilesDir().getPath() + "/" + seasFileName);
                byte[] buffer = new byte[1024];
                int length;
                // Reads in chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The first call fixes the context for the life of the process; later calls ignore their
     * argument. Passing the application context keeps the singleton from holding an Activity.
     */
    public static cFileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new cFileManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * If nothing has built the instance yet, this creates one with no context and no data file.
     * Methods that check mContext then throw NotInitializedException, and getInstance(Context)
     * will not replace the instance.
     */
    public static cFileManager getInstance() {
        if (sInstance == null) {
            sInstance=new cFileManager();
            Log.w("FileManager", "constructed without context",sInstance.new NotInitializedException("context is null"));
        }
        return sInstance;
    }

    /**
     * Saves the bitmap as a quality-90 JPEG under the external "pelnedor" folder. Returns
     * the number used in the name, or -1 for the fixed "Image.jpg"; pass it to getBitmapUri to get
     * the matching URI.
     */
    public int storeBitmap(Bitmap bitmap, boolean randomName) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/pelnedor");
        myDir.mkdirs();
        int n = -1;
        String fname;
        if (randomName) {
            // nextInt(10000) gives 0 to 9999, so two calls can give the same name, and the later
            // image overwrites the earlier one.
            Random generator = new Random();
            n = 10000;
            n = generator.nextInt(n);
            fname = "Image-" + n + ".jpg";
        } else
            fname = "Image.jpg";

        File file = new File(myDir, fname);
        // An existing file is deleted first, so a failed compress leaves no file rather than the
        // old image.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Runs before compress, so whatever it does to the bitmap is part of the saved JPEG.
            DisplayHelper.markBitmap(mContext.getResources(),bitmap);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try { out.close(); } catch (Exception e) {}
        }
        return n;
    }

    public Uri getBitmapUri(int random) {
        String root = Environment.getExternalStorageDirectory().toString();
        String path = "/pelnedor/";
        String fname;
        if (random == -1) {
            fname = "Image.jpg";
        } else {
            fname = "Image-" + random + ".jpg";
        }
        return Uri.parse("file://" + root + path + fname);
    }

    public boolean forceFileReading() {
        return deserialize(AstroTabDatafile);
    }


    /**
     * Removes only the private data file; the entries already in memory stay, and a later change
     * writes them out again through NameList.
     */
    public boolean DeleteFile() throws  NotInitializedException {
        if (mContext == null) {
            throw new NotInitializedException("context is null");
        }
        File file = new File(mContext.getFilesDir(),  sFileName);
        if (file.exists())
            return file.delete();
        else
            return false;
    }

    /**
     * Returns true even if serialize fails.
     */
    public boolean DeleteAll() {
        nameEntries.removeAll(nameEntries);
        serialize(AstroTabDatafile);
        return true;
    }

    /**
     * Writes only when an entry named Name was actually removed; false means not found or a failed
     * write.
     */
    public boolean DeleteName(String Name) {
        if (nameEntries.remove(Name)) {
            return serialize(AstroTabDatafile);
        }
        return false;
    }

    public AbstractNameEntry GetNameEntry (String Name) {
        return nameEntries.get(Name);
    }

    public NameList getNameEntries() { return nameEntries; }

    public String[] GetNameList() {
        return nameEntries.getNames();
    }
    
    /**
     * Compares each entry's name with the "LastName" and "LastSecondaryName" preferences. Entries
     * that share a name are all flagged, and one entry can be both primary and secondary.
     */
    private void setLastEntry () {
        String primaryName = cPrefsManager.getInstance(mContext).GetString("LastName");
        String secondaryName = cPrefsManager.getInstance(mContext).GetString("LastSecondaryName");
        for (AbstractNameEntry entry : nameEntries) {
            entry.setPrimary(entry.getName().equals(primaryName));
            entry.setSecondary(entry.getName().equals(secondaryName));
        }
    }

    public int GetNameCount() {
        return nameEntries.size();
    }

    private synchronized boolean serialize(File file) {
        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;
        boolean error = false;

        // This is always the store that gets written. The object-stream branch below is an extra
        // copy.
        nameEntries.writeList(mContext);

        if (isLegacyListStoring) {
            try {
                fileOut = new FileOutputStream(file);
                objOut = new ObjectOutputStream(fileOut);
                // Legacy layout: an int count, then each entry in its own writeEntry format.
                // deserialize reads the same layout back through AbstractNameEntry.createEntry.
                objOut.writeInt(nameEntries.size());
                for (int i = 0; i < nameEntries.size(); i++) {
                    nameEntries.get(i).writeEntry(objOut);
                }
                objOut.close();
            } catch (IOException err) {
                Log.w("serialize", "Error while writing file ", err);
                error = true;
            } finally {
                try {
                    if (fileOut!=null) fileOut.close();
                    if (objOut!=null) objOut.close();
                    // On a write error the half-written file is deleted, and the return inside
                    // finally makes the method return false.
                    if (error) {
                        file.delete();
                        return false;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }


    private synchronized boolean deserialize(File file) {
        FileInputStream fileIn = null;
        ObjectInputStream objIn = null;
        boolean error = false;

        nameEntries.readList(mContext);

        // The object-stream file is read when NameList storage gave nothing, so data from that
        // file is carried over into NameList on first load.
        if (nameEntries.size() == 0 || isLegacyListStoring) {
            nameEntries.clear();
            try {
                fileIn = new FileInputStream(file);
                objIn = new ObjectInputStream(fileIn);
                int lCount = objIn.readInt();

                for (int c = 0; c < lCount; ++c) {
                    nameEntries.add(AbstractNameEntry.createEntry(objIn));
                }
                objIn.close();
            } catch (IOException err) {
                Log.w("deserialize", "Error while reading file ", err);
                error = true;
            } finally {
                try {
                    if (fileIn!=null) fileIn.close();
                    if (objIn!=null) objIn.close();
                    // Written back through NameList even when reading failed. The return inside
                    // finally skips the alphabetical sort below, so this path keeps file order.
                    nameEntries.writeList(mContext);
                    setLastEntry();
                    return !error;
                } catch (Exception ex) {
                }
            }
        }
        nameEntries.alphabeticalSort();
        setLastEntry();
        return !error;
    }

    //region private method
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        // listFiles() gives null when the directory is missing or unreadable
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if(file.getName().endsWith(".xml"))
                    inFiles.add(file);
            }
        }
        return inFiles;
    }
    //endregion private method

    public boolean SetName(String Name, boolean gender, Calendar calendar, float offset, float Lat, float Lon, String Locality, String Admin, String Country) {
        // insertSorted keeps the list in order, so no sort is needed before saving. The boolean
        // result is that of the save.
        nameEntries.insertSorted(AbstractNameEntry.createEntry(Name, gender, calendar, offset, Lat, Lon, Locality, Admin, Country));
        return serialize(AstroTabDatafile);
    }

    public List<File> getExportedList() throws  NotInitializedException {

        if (mContext == null) {
            throw new NotInitializedException("context is null");
        }
        // The folder comes from the "ExternalPath" preference; the export and import methods below
        // use the same folder.
        File directory = new File(cPrefsManager.getInstance(mContext).GetString("ExternalPath"));
        return getListFiles(directory);
    }

    public boolean WriteExternalStorage() throws  NotInitializedException {
        if (mContext == null) {
            throw new NotInitializedException("context is null");
        }
        return nameEntries.WriteExternal(cPrefsManager.getInstance(mContext).GetString("ExternalPath"), sFileName);
    }

    public boolean ReadExternalStorage() throws  NotInitializedException {
        if (mContext == null) {
            throw new NotInitializedException("context is null");
        }
        // Only a successful import is saved through serialize; a failed one returns false without
        // writing.
        boolean ret = nameEntries.ReadExternal(mContext, cPrefsManager.getInstance(mContext).GetString("ExternalPath"), sFileName);
        if (ret) {
            return serialize(AstroTabDatafile);
        }
        return false;
    }
}
