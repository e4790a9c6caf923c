/*
 * Holds a concurrent queue of Aspect objects in which no two entries are the same instance or
 * equal, and stores it separately for natal and transit use, chosen by the IsTransit flag.
 * readList loads from SettingsDbManager when the database holds exactly as many entries as
 * AppFeatureHelper lists computable aspects. Otherwise it reads a serialized file in the app files
 * directory, falling back to the database, then adds missing default aspects and writes the result
 * back. writeList stores to the database and deletes that file, or serializes to the file when the
 * database write fails or the list is empty. Lookups, sorts and filters walk the queue in
 * insertion order, since it has no indexes.
 */
package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.SettingsDbManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AspectList extends ConcurrentLinkedQueue<Aspect>{
	
	
	private static final long serialVersionUID = 3600401230011869022L;

	public AspectList(){
		this.clear();
	}
	
	public AspectList(Context Context, boolean IsTransit){
		
		// Filling the list at construction needs a Context; readList decides whether the database
		// or the file is the source.
		readList(Context, IsTransit);
	}
	
	public AspectList(AspectList source){
		super(source);
	}
	
	@Override
	public AspectList clone(){
		// Returns a new list holding the same Aspect objects, so changing an aspect through one
		// list shows in the other.
		return new AspectList(this);
	}
	
	@Override
	public boolean add(Aspect newAspect){
		// Refuses an aspect already present by identity or equals and returns false, so each
		// aspect appears once.
		if (this.contains(newAspect))
			return false;
		else
			return super.add(newAspect);
	}
	
	public boolean addNatal(Aspect newAspect){
		// Besides duplicates, refuses an aspect whose first and second planets are equal, so a
		// natal list never pairs a planet with itself.
		if (this.contains(newAspect))
			return false;
		else if (newAspect.getFirstPlanet().equals(newAspect.getSecondPlanet()))
			return false;
		else
			return super.add(newAspect);
	}
	
	public boolean addTransit(Aspect newAspect){
		// Applies the same duplicate check as add without the planet test, so a transit aspect may
		// join a planet to itself.
		if (this.contains(newAspect))
			return false;
		else
			return super.add(newAspect);
	}	

	/**
	 * Tests identity first, then equals, by a linear walk over the queue.
	 */
	public boolean contains(Aspect CheckAspect){
		for (Aspect testAspect: this){
			if (testAspect == CheckAspect){
				return true;
			}
			else if (testAspect.equals(CheckAspect)){
				return true;
			}
		}
		return false;
	}
	
	public boolean addSynastric (){
		
		// Always returns false and adds nothing.
		return false;
	}
	public Aspect get(int index) {
	    // Walks the iterator up to index, so each call costs a walk from the head; a negative or
	    // too large index throws with the current size in the message.
	    Iterator<Aspect> e = this.iterator();
	    int i = 0;
	    while (e.hasNext()) {
	    	Aspect n = e.next();
	        if (i == index) return n;
	        i++;
	    }
	    throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size());
	}
	
	public Aspect get(Aspect pAspect){
		// Returns the stored entry equal to pAspect, which may be a different instance from the
		// argument, or null when none matches.
		Iterator<Aspect> e = this.iterator();
		while (e.hasNext()){
			Aspect n = e.next();
			if (n.equals(pAspect)){
				return n;
			}
		}
		return null;
	}
	
	public Aspect get(Planet p1, Planet p2){
		// Matches by planet order: an aspect stored as p1 then p2 is not found when asked for with
		// p2 then p1, and null is returned.
		Iterator<Aspect> e = this.iterator();
		while (e.hasNext()){
			Aspect n = e.next();
			if (n.getFirstPlanet().equals(p1) && n.getSecondPlanet().equals(p2)){
				return n;
			}
		}
		return null;
	}
	public int indexOf(Aspect FindAspect){
		
		int i;
		
		// Matches by identity only, unlike contains, so an equal but distinct aspect gives -1.
		for (i=0; i < this.size(); i++){
			
			if (this.get(i) == FindAspect){
				return i;
			}
		}
		
		return -1;
	}
	
	// returns activated aspect
	
	public AspectList getActivated(){		
		// Keeps aspects whose maximum orb is above zero; a max orb of zero or less leaves the
		// aspect out.
		AspectList activatedAspectList = new AspectList();
		for (Aspect a: this){
			if (a.getMaxOrb() > 0){
				activatedAspectList.add(a);
			}
		}
		return activatedAspectList;
	}

	// adds all valid aspects of the list to the given list
	public void getValidAspects(AspectList ValidAspects, boolean AreTransit){
		
		// Copies only aspects whose isValid is true, through addNatal or addTransit so the target
		// applies its own duplicate and planet rules; the target is appended to, not cleared.
		for (Aspect a: this){
			if (a.isValid()){
				if (!AreTransit)
					ValidAspects.addNatal(a);		
				else
					ValidAspects.addTransit(a);
			}
		}
	}
	
    // sets the appropriate observers (listener) on all aspects
    
    public void setObservers(){
    	
    	for (Aspect a: this){
    		a.setObservers();
    	}
    }
	
	public void removeObservers(){
		
		for (Aspect a: this){
			a.removeObservers();
		}
		
	}
	
	// clear the result in the aspects
	
	public void clearResult(){
		
		for (Aspect a: this){
			// Empties each aspect's result in place; the aspects themselves stay in the list.
			a.getResult().clear();
		}
	}
	    
	/**
	 * With a context, each aspect adds two entries: its name, then the array string of its
	 * aspect type. Three aspects give six strings.
	 */
	public String[] getNames(Context context){
		
		ArrayList<String> MessageString = new ArrayList<String>();
		String [] aspectName;
		
		for (Aspect A: this){			
			MessageString.add(A.getName());
			if (context != null){
				// getAspectType is used as an index into the aspects string array, which is looked
				// up again for every aspect.
				aspectName = context.getResources().getStringArray(R.array.aspects);
				MessageString.add(aspectName[A.getAspectType()]);
			}
		}
		
		return MessageString.toArray(new String[0]);
	}
	
	/**
	 * Orders by ascending orb by scaling the difference by 1000 and truncating to int: orbs 2.5
	 * and 1.2 give 1300, so 1.2 sorts first, while orbs closer than 0.001 compare equal.
	 */
	private Comparator<Aspect> orbComparator = new Comparator<Aspect>(){

		public int compare(Aspect o1, Aspect o2) {
			return (int) (1000 * (o1.getOrb() - o2.getOrb()));
		}	
	};	
	
	public void orbSort(){
		// create a Arraylist with element for sort
		ArrayList<Aspect> OrbSorted = new ArrayList<Aspect>(this);

		Collections.sort(OrbSorted, orbComparator);
		
		// Rebuilds the queue in sorted order; re-adding goes through add, which drops any entry
		// equal to one already re-added.
		this.clear();
		
		for (Aspect a: OrbSorted){
			this.add(a);
		}
		
	}

	public AspectList getSortedbyOrb(){
		
		AspectList orbSorted;
		
		// Sorts a copy, leaving this list's order unchanged.
		orbSorted = new AspectList(this);
		orbSorted.orbSort();
		
		return orbSorted;
		
	}
	
	private Comparator<Aspect> powerComparator = new Comparator<Aspect>(){

		public int compare(Aspect o1, Aspect o2) {
			// Arguments are swapped so higher power comes first: powers 3 and 7 give 7, then 3.
			return Integer.compare(o2.getPower(), o1.getPower());
		}			
	};
	
	public void powerSort(){
		ArrayList<Aspect> PowerSorted = new ArrayList<Aspect>(this);
		Collections.sort(PowerSorted, powerComparator);
		
		this.clear();
		
		for (Aspect a:PowerSorted){
			this.add(a);
		}
	}
	
	public AspectList getSortedbyPower(){		
		
		AspectList powerSorted;
		
		powerSorted = new AspectList(this);
		powerSorted.powerSort();		
		
		return powerSorted;		
	}	

	public boolean writeList(Context context, boolean IsTransit){

		// Returns false only when the file fallback fails to serialize; a successful database
		// write of a non-empty list returns true.
		boolean isValid = true;
		SettingsDbManager db = new SettingsDbManager(context);
		
		
		// On a successful database write of a non-empty list, the serialized file for this mode is
		// deleted so no older copy is left; an empty list or a failed database write falls through
		// to the file.
		if (db.writeToDB(this,IsTransit) && !this.isEmpty()){
			
			String sFileName;

			if (! IsTransit) {

				sFileName = "natalaspectlist";

			} else {

				sFileName = "transitaspectlist";
			}

			File aspectListFile = new File(context.getFilesDir(), sFileName);
			// delete the file
			aspectListFile.delete();		
		
		}
		else{ 
		
			String sFileName;
			
			if (! IsTransit) {
				
				sFileName = "natalaspectlist";
				
			} else {
				
				sFileName = "transitaspectlist";
				
			}

			File aspectListFile = new File(context.getFilesDir(), sFileName);
			
			// Copies into an ArrayList so the stored object is a plain ArrayList of Aspect, the
			// type readList casts back to.
			ArrayList <Aspect> listToStore = new ArrayList<Aspect>(this);

			        ObjectOutputStream oos = null;
			        FileOutputStream fos = null;
			        boolean outcome = true;
			        try {
			                fos = new FileOutputStream(aspectListFile);
			                oos = new ObjectOutputStream(
			                                fos);
			                oos.writeObject(listToStore);
			                oos.close();
			        } catch (IOException e) {
			                Log.e("serialize", "Error while writing file ", e);
			                outcome = false;
			        } finally {
			                try {
			                        // Closing the object stream also closes the file stream
			                        // beneath it, so only one of the two is closed.
			                        if (oos != null) {
			                                oos.close();
			                        } else if (fos != null) {
			                                fos.close();
			                        }
			                } catch (IOException ex) {
			                        // Ignore
			                }
			                // On a write error the partial file is deleted and false is returned.
			                if (!outcome) {
			                        // Delete the file as it is probably corrupted
			                        aspectListFile.delete();
			                        isValid = false;
			                }
			        }   	
		}
		return isValid;
	}
	
	public void readList (Context context, boolean IsTransit){
		
		ArrayList<Aspect> savedlist = new ArrayList<Aspect>();
		int[] defAspectList = AppFeatureHelper.getComputableAspectList(context);		
		SettingsDbManager db = new SettingsDbManager(context);
		
		// A database holding exactly as many entries as there are computable aspect types counts
		// as complete and is read as is.
		if (db.getNumberEntries(this, IsTransit) == defAspectList.length){
			
			db.readFromDB(this, IsTransit);
			
		} else {
			
			String sFileName;
			
			if (! IsTransit) {
				
				sFileName = "natalaspectlist";
				
			} else {
				
				sFileName = "transitaspectlist";
				
			}

			File aspectListFile = new File(context.getFilesDir(), sFileName);
			boolean outcome = true;
			
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				// Reads the serialized file instead; a missing file, an IO error or a failed cast
				// marks the outcome as failed.
				fis = new FileInputStream(aspectListFile);
				ois = new ObjectInputStream(fis);
				savedlist = (ArrayList<Aspect>) ois.readObject();
				ois.close();
				} catch (FileNotFoundException e) {
					Log.w("deserialize", "file not found, the aspect list is not customized");
					outcome = false;
				} catch (IOException e) {
					Log.e("deserialize", "Error while reading file ", e);
					outcome = false;
				} catch (ClassNotFoundException e) {
					Log.e("deserialize", "class not found", e);
					outcome = false;
				} catch (ClassCastException e){
					Log.e("deserialize", "class casting error", e);
					outcome = false;
				} catch (IllegalArgumentException e) {
					Log.e("deserialize", "deserilization failure", e.getCause());
					outcome = false;				
				} finally {
					try {
						if (ois != null) {
							ois.close();
						} else if (fis != null) {
							fis.close();
						}
						// On failure the list is read from the database even though its count
						// differs, and copied into savedlist for the top-up below.
						if (outcome == false) {
							// rebuild the list from the database
							savedlist.clear();
							db.readFromDB(this, IsTransit);
							for (Aspect anAspect:this){
								savedlist.add(anAspect);
							}

						}							
					}catch (IOException ex) {
						// Ignore
					}
				}   
			
			cPrefsManager pref = cPrefsManager.getInstance(context);
			
			// When the count still differs, each computable aspect type absent from savedlist is
			// created with its default max orb from the natal or transit preferences, indexed by
			// aspect type: 10 computable types with 8 loaded appends the 2 missing ones.
			if (savedlist.size() != defAspectList.length){
				
				for (int anAspect: defAspectList){
					Aspect newAspect = new Aspect(context, anAspect, IsTransit);
					if (! savedlist.contains(newAspect)){
						if (! IsTransit){
							newAspect.setMaxOrb(pref.GetAspects()[anAspect]);
						}
						else{
							newAspect.setMaxOrb(pref.GetTransits()[anAspect]);
						}
						savedlist.add(newAspect);
					}
				}
				
			}
			
			// Replaces the contents through add, so duplicates in savedlist are dropped.
			this.clear();
			
			for (Aspect anAspect: savedlist){
				this.add(anAspect);
			}
			
			// Writes back only when the database count differs, so the next readList can take the
			// database path.
			if (db.getNumberEntries(this, IsTransit) != defAspectList.length){
				
				db.writeToDB(this, IsTransit);
				
			}
			
		}

	}
}
