/*
 * Holds the planets of a chart as an ArrayList that refuses elements already present, with lookup
 * by id, in-place sorts that return this, and filtered or copied sorted views. getStellium,
 * getNames and getAvailableExtraDrawable derive data from the current planets, while
 * setNatalAspectList and setTransitAspectList hand aspects to the planets they involve. writeList
 * and readList persist the list through SettingsDbManager, with a serialized file named
 * primarylist or secondarylist as the other store. readList tags every loaded planet with the
 * secondary flag that isSecondary later reads from the first element.
 */
package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.util.Log;

import com.pelnedor.AstroTab.Services.SettingsDbManager;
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

public class PlanetList extends ArrayList<Planet> {
	private static final long serialVersionUID = 2158186520989122952L;

	/**
	 * ArrayList's copy constructor copies the elements without going through add, so duplicates in
	 * orig are kept; the Planet objects are shared, not copied.
	 */
	public PlanetList(PlanetList orig) {
		super(orig);
	}
	
	public PlanetList() {
		super();
	}
	
	/**
	 * Shallow: a new list over the same Planet instances, so changes to a planet show in both
	 * lists.
	 */
	public PlanetList clone() {
		return new PlanetList(this);
	}
	
	/**
	 * Matches by planet id, unlike the inherited contains(Object) that add uses, which goes
	 * through Planet.equals.
	 */
	public boolean contains(int planetid) {
		for (Planet planet : this) {
			if(planet.getId() == planetid)
				return true;
		}
		return false;
	}
	
	public void clearAspectLists() {
		for (Planet planet : this) {
			if(planet != null)
				planet.clearAspectList();
		}			
	}
	
	@Override
	public boolean add(Planet object) {
		// A planet already present per equals is refused with false, so each planet appears once;
		// the check scans the whole list on every add.
		if(contains(object))
			return false;
		else
			return super.add(object);
	}

	@Override
	public Planet remove(int index) {
		return super.remove(index);
	}
	
	/**
	 * Overload taking a Planet, so a call with a planet resolves to removal by object rather than
	 * by index.
	 */
	public boolean remove(Planet object) {
		return super.remove(object);
	}
	
	@Override
	public Planet get(int index) {
		return super.get(index);
	}
	
	/**
	 * Linear scan returning the first planet with the id, or null when none matches.
	 */
	public Planet getId(int planetId) {
		for (Iterator<Planet> itr = this.iterator(); itr.hasNext();) {
    		final Planet planet = itr.next();
			if(planet.getId() == planetId) {
				return planet;
			}
    	}
		
		return null;
	}
	
	/**
	 * Looks up by equals and returns the stored element, which can be a different instance from
	 * the argument; null if absent.
	 */
	public Planet get(Planet object) {
		int index = indexOf(object);
		if (index != -1) {
			return super.get(index);
		}
		
		return null;
	}

	public String[] getNames() {
		final String[] list = new String[this.size()];
		for (int i = 0; i < list.length; i++) {
			Planet planet = this.get(i);
			list[i] = planet.getName();
		}
		return list;
	}
	
	/**
	 * Checks signs 0 to 11 in order, collecting the planets inside each, and returns the first
	 * sign's group with three or more planets, so later signs are never checked. The same list
	 * object is cleared and refilled for each sign; null means no sign holds three.
	 */
	public PlanetList getStellium() {
		PlanetList matchingList = new PlanetList();
		
		for(int signIndex = 0;signIndex < 12; ++signIndex) {
			final Sign sign = new Sign(null, signIndex, false);
			matchingList.clear();

	    	for (Planet planet : this) {
	        	if(planet.isInside(new Sign[]{sign})) matchingList.add(planet);
			}
	    	
			if(matchingList.size() >= 3)
				return matchingList;
		}
	
		return null;
	}
	
	public PlanetList getSortedbyLongitude() {
		// Works on a copy, so this list keeps its order and its hidden planets.
		PlanetList LongitudeSorted = new PlanetList(this);
		
		// Iterates from the end so that removing index i does not shift the indexes still to
		// visit.
		for(int i = LongitudeSorted.size() - 1; i >= 0; --i) {
			 if(LongitudeSorted.get(i).getFlag(Planet.flags.SHOW_PLANET) != true) {
				 LongitudeSorted.remove(i);
			 }
		}
		return LongitudeSorted.sortByLongitude();
	}
	
	public PlanetList sortByLongitude() {
		Collections.sort(this, new Comparator<Planet>() {
			  public int compare(Planet object1, Planet object2) {
					return Double.compare(object1.getLongitude(), object2.getLongitude());
			  }
		});
		
		return this;
	}
	
	public PlanetList sortByHouse() {
		Collections.sort(this, new Comparator<Planet>() {
			  public int compare(Planet object1, Planet object2) {
					// The difference is scaled by 100 and truncated toward zero, so values closer
					// than 0.01 compare equal: 2.504 against 2.5 gives (int)0.4 = 0, and the
					// stable sort keeps their current order.
					return (int)((object1.getHouse() - object2.getHouse()) * 100);
			  }
		});
		
		return this;
	}
	
	public PlanetList sortBySign() {
		Collections.sort(this, new Comparator<Planet>() {
			  public int compare(Planet object1, Planet object2) {
					// The same truncation as in sortByHouse applies to sign positions.
					return (int)((object1.getSign() - object2.getSign()) * 100);
			  }
		});
		
		return this;
	}
	
	public PlanetList getSortedbyPlanetNumber() {
		PlanetList NumberSorted = new PlanetList(this);
		return NumberSorted.sortByPlanetNumber();
	}
	
	public PlanetList sortByPlanetNumber() {

		Collections.sort(this, new Comparator<Planet>() {
			  public int compare(Planet object1, Planet object2) {
					return object1.getId() - object2.getId();
			  }
		});
		
		return this;
	}
	
	/**
	 * writeToDB is always tried first. When it succeeds and the list is non-empty, the serialized
	 * file for this list is deleted and true returned; otherwise the list is serialized to
	 * primarylist or secondarylist in the app files directory.
	 */
	public boolean writeList(final Context context, boolean secondary) {
		if(new SettingsDbManager(context).writeToDB(this, secondary) && !isEmpty()) {	// insert into the database, if successful delete the file
			final String sFileName = (!secondary ? "primarylist" : "secondarylist");
			File file = new File(context.getFilesDir(), sFileName);
			file.delete();           
			return true;
		}
		else {
			final String sFileName = (!secondary ? "primarylist" : "secondarylist");
			File file = new File(context.getFilesDir(), sFileName);
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			boolean error = false;
			try {
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(this);
				oos.close();
			} catch (IOException IOE) {
				Log.e("serialize","Error while writing file ", IOE);
				error = true;
			} finally {
				try {
					// Closing oos also closes fos; fos is closed alone only when the
					// ObjectOutputStream could not be created. After a write error the partial
					// file is deleted and false is returned from within the finally block.
					if(oos != null)oos.close();
					else if(fos != null)fos.close();
				}
				catch (IOException IOE) {							// can't close the streams
				}
				if (error) {
					file.delete();
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The serialized file is read first; a missing file, an I/O error or an unknown class sets
	 * error, and the finally block then passes savedlist to readFromDB.
	 */
	public void readList(final Context context, boolean secondary) {
		PlanetList savedlist = new PlanetList();	//empty list
		
		final String sFileName = (!secondary ? "primarylist" : "secondarylist");
		final File file = new File(context.getFilesDir(), sFileName);
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		boolean error = false;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			savedlist = (PlanetList)ois.readObject();
			ois.close();
		}
		catch (final FileNotFoundException e) {
			Log.w("deserialize", "file not found, the " + (secondary ? "secondary" : "primary") + " planet list is not customized");
			error = true;
		} catch(final IOException IOE){
			Log.e("deserialize","Error while reading file ", IOE);
			error = true;
		} catch(final ClassNotFoundException CNFE){
		   Log.e("deserialize","class not found", CNFE);
		   error = true;   
		} finally {				
		   try {
			   if(ois != null)ois.close();
			   else if(fis != null)fis.close();
		       if (error) {
		    	   new SettingsDbManager(context).readFromDB(savedlist, secondary);
		       }   
		   } catch (IOException IOE) {							// it's a problem we should never arrive
		   }
		}
		
		// Replaces the contents: each loaded planet is marked with the secondary flag and re-added
		// through add, so duplicates are dropped.
		this.clear();
		
	    for (Planet planet : savedlist) {
        	add(planet.setSecondary(secondary));
		}
	    
	    // Only after a successful file read: if the database holds no entries for this list, the
	    // list just loaded from the file is written to it.
	    if(!error && new SettingsDbManager(context).getNumberEntries(this, secondary) == 0) {
	    	new SettingsDbManager(context).writeToDB(this, secondary);
	    }
	}
	
	/**
	 * For each planet, scans the whole aspect list and attaches the aspects naming that exact
	 * instance, compared by reference rather than equals; an aspect between two listed planets is
	 * added to both.
	 */
	public void setNatalAspectList(AspectList list) {
		for (Planet planet : this) {
			Iterator<Aspect> iterator = list.iterator();
			while (iterator.hasNext()) {
			    Aspect aspect = iterator.next();
			    if(aspect.getFirstPlanet() == planet || aspect.getSecondPlanet() == planet) { //aspect belong to planet 
			    	planet.addNatalAspect(aspect);
				}
			}
		}
	}
	/**
	 * Same matching as setNatalAspectList, filling each planet's transit aspects instead.
	 */
	public void setTransitAspectList(AspectList list) {
		for (Planet planet : this) {
			Iterator<Aspect> iterator = list.iterator();
			while (iterator.hasNext()) {
			    Aspect aspect = iterator.next();
			    if(aspect.getFirstPlanet() == planet || aspect.getSecondPlanet() == planet) { //aspect belong to planet 
			    	planet.addTransitAspect(aspect);
				}
			}
		}
	}
	
	/**
	 * Returns the ids from the fixed list that no planet here uses as its drawable name, in the
	 * fixed list's order.
	 */
	public String[] getAvailableExtraDrawable() {
        final String[] allExtraIds = {"fortune", "fortune2", "a", "b", "c", "d", "e", "f", "g", "h", "k", "m", "n"};
        final ArrayList<String> drawableList = new ArrayList<String>();
        
        for (String string : allExtraIds) {
			boolean found = false;
			for (Planet planet : this) {
			    if(planet.getDrawableName().equals(string)) found = true;
			}
			if(!found) drawableList.add(string);
        }
        
        return drawableList.toArray(new String[drawableList.size()]); 
	}
	
	/**
	 * Builds one new Planet per id returned by AppFeatureHelper, in that order, each with the
	 * given secondary flag.
	 */
	public static PlanetList getAllComputable(Context context, boolean secondary, boolean allItem) {
		final int[] planetsIds = AppFeatureHelper.getComputablePlanetList(context, allItem);
		final PlanetList list = new PlanetList();
		
		for(int id : planetsIds) {
			list.add(new Planet(context, id, secondary));			
		}
		
		return list;
	}
	
	/**
	 * Empties each planet's computed result list in place.
	 */
	public void clearResult() {
		for (Planet planet : this) {
			planet.getResult().clear();
		}
	}
	
	/**
	 * Reads the flag of the first planet only; readList sets the same flag on every planet it
	 * loads. An empty list returns false.
	 */
	public boolean isSecondary() {
		return size() > 0 ? this.get(0).isSecondary() : false;
	}
}
