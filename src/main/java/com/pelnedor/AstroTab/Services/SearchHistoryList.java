/*
 * Keeps a search history as an ArrayList that is saved to one file per mode in the app's private
 * files directory, using Java object serialization of the whole list. Constructors given a Context
 * load the list for a mode at once, taking the mode from ModeManager when none is passed. readList
 * replaces the contents with the file's entries, writeList saves them, and eraseList deletes the
 * file and empties the list; each of these first records the given mode. The typed getters cast
 * elements to SearchHistoryEntry, so the list must hold those entries.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.util.Log;

import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.util.ModeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class SearchHistoryList<E> extends ArrayList<E> {


	private static final long serialVersionUID = 4109194132278815044L;
	private static final String FILENAME = "SearchHistory";
    /**
     * Mode name appended to FILENAME to choose the file. It is not transient, so it is serialized
     * along with the list.
     */
    private String sMode;

    public SearchHistoryList(Collection<? extends E> planets){
        super(planets);
    }
    public SearchHistoryList(){}
    public SearchHistoryList(Context context, String mode){
        this.sMode = mode;
        this.readList(context, sMode);
    }
    public SearchHistoryList(Context context){
        this.sMode = ModeManager.getInstance(context).getModeName();
        this.readList(context, sMode);
    }
    /**
     * An idx of -1 inserts at the front, so the newest entry comes first; any other value replaces
     * in place, and an out-of-range index throws from set.
     */
    public void setEntry(int idx, E entry){

        if(idx == -1)
        {
            this.add(0, entry);
        }
        else
        {
            this.set(idx,entry);
        }
    }
    /**
     * Throws ClassCastException if the element at idx is not a SearchHistoryEntry; the two getters
     * below behave the same way.
     */
    public ArrayList<SearchCriteria> getSearchCriteria(int idx){
        return ((SearchHistoryEntry)this.get(idx)).getSearchCriteriaList();
    }
    public ZodiacEventList getZodiacEventList(int idx){
        return ((SearchHistoryEntry)this.get(idx)).getZodiacEventList();
    }
    public NameList getNameList(int idx){
        return ((SearchHistoryEntry)this.get(idx)).getNameList();
    }
    public String getMode(){return sMode;}

    public boolean eraseList(Context context, String mode){
        sMode = mode;
        boolean returnValue = false;

        String sFileName =  FILENAME + sMode;
        File fileToSerialize = new File(context.getFilesDir(), sFileName);
        // The list is cleared only when a file was actually deleted; if none exists, delete
        // returns false and the in-memory entries stay.
        if(fileToSerialize.delete())
        {
            this.clear();
            returnValue = true;
        }


        return returnValue;
    }
    public boolean writeList(Context context, String mode){

        boolean returnValue = false;
        sMode = mode;
        String errorFileKey = "serialize";
        String sFileName =  FILENAME + sMode;
        File fileToSerialize = new File(context.getFilesDir(), sFileName);
        boolean hasError = false;

        ObjectOutputStream out = null;
        FileOutputStream fileOutput = null;
        try {


            fileOutput = new FileOutputStream(fileToSerialize);
            out = new ObjectOutputStream(fileOutput);
            // Any non-serializable element raises NotSerializableException, an IOException, which
            // is caught and marks the write as failed.
            out.writeObject(this);
            out.close();

        } catch (IOException e) {
            Log.e(errorFileKey, "Error while writing file ", e);
            hasError = true;
        }
        finally{
            try{
                // Closing the object stream also closes fileOutput, so fileOutput is closed on its
                // own only when the ObjectOutputStream constructor failed.
                if(out != null){
                    out.close();
                }
                else if(fileOutput != null){
                    fileOutput.close();
                }
            }
            catch (IOException e){

            }
            finally {
                if(hasError ){
                    //do not keep the file if it's no good

                    fileToSerialize.delete();
                }
                else{
                    returnValue = true;
                }

            }
        }
        return returnValue;
    }
    public void readList(Context context, String mode){

        sMode = mode;
        String errorFileKey = "deserialize";
        String sFileName =  FILENAME + sMode;
        File fileToDeserialize = new File(context.getFilesDir(), sFileName);
        ObjectInputStream input = null;
        FileInputStream fileInput = null;

        SearchHistoryList<SearchHistoryEntry> loadedList = null;
        try {


            fileInput = new FileInputStream(fileToDeserialize);
            input = new ObjectInputStream(fileInput);
            // Unchecked cast; the element types are not verified until they are used.
            loadedList = (SearchHistoryList<SearchHistoryEntry>)input.readObject();
            input.close();

        } catch(FileNotFoundException e){
            Log.w(errorFileKey, "file not found", e);
        }  catch (IOException e) {
            Log.e(errorFileKey, "Error while reading file ", e);
        } catch (ClassNotFoundException e) {
            Log.e(errorFileKey, "class not found", e);
        }
        finally{
            try{
                if(input != null){
                    input.close();
                }
                else if(fileInput != null){
                    fileInput.close();
                }
            }
            catch (IOException e){

            }
        }
        // Cleared even when loading failed, so a missing or unreadable file leaves an empty list.
        // Copying the elements instead of adopting loadedList keeps sMode as the mode requested,
        // not the one stored in the file.
        this.clear();
        if(loadedList != null){
            for(SearchHistoryEntry currentItem: loadedList){
                this.add((E)currentItem);
            }
        }
    }

}
