package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The list and mLastEntry are written with Java serialization, so serialVersionUID must not
 * change. If it changes, readList fails with an IOException on older files and falls back to the
 * database.
 */
public class NameList extends ArrayList<AbstractNameEntry>{
	/**
	 * A list of name entries that can be stored in the database or in a file,
	 * and exported to or imported from an external XML file
	 */
	
	/**
	 * Serialization UID
	 */
	private static final long serialVersionUID = 1330790811776379659L;

	/**
	 * Last Entry
	 */
	private AbstractNameEntry mLastEntry;
	
	/**
	 * Name of the file where the list is saved
	 */
	private static final String FILENAME ="namelistfile";
	
	/*
	 * (non-Javadoc)
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	@Override
	public boolean add(AbstractNameEntry e) 
	{	
		//add a safeguard against invalid entries and duplicates
		if (e.isValid() && !this.contains(e))
		{
			// mLastEntry changes only when the entry is actually accepted. Invalid entries and
			// duplicates (by equals) leave it as it was.
			mLastEntry = e;
			return super.add(e);
		}
		else
			return false;
	}
	/**
	 * Add an entry in the right alphabetical position in the list.
	 * If the entry is already in the list then the new entry replace
	 * the present one, including categories and group assignements
	 * @param e
	 */
	public void insertSorted (AbstractNameEntry e) 
	{
		AbstractNameEntry oldEntry = this.get(e);
		
    	// The old entry must be fetched before it is removed, or its category and slot flags are
    	// lost. remove(e) resolves to ArrayList.remove(Object), which matches by equals, not by
    	// name. Since add rejects duplicates, at most one equal entry is present.
    	if ( this.remove(e) && (oldEntry != null))
    	{
    		//entry already in list, update category and group membership
    		e.setCategoryString(oldEntry.getCategoryString());
    		e.setPrimary(oldEntry.isPrimary());
    		e.setSecondary(oldEntry.isSecondary());
		}
   		
   		//add the new name to the list
		this.add(e);
		// sort
		alphabeticalSort();
	}
	
	/**
	 * Get an entry, to use only when the list is exactly one elements
	 * @return An entry or null
	 */
	public AbstractNameEntry getEntry() 
	{
		// Returns null for an empty list and for more than one entry.
		if (size()==1)
			return get(0);
		else
			return null;
	}
	
	/**
	 * Get an entry by name
	 * @param name
	 * @return the entry or null if it does not exist
	 */
	public AbstractNameEntry get(String name) 
	{
		//search through
		for (AbstractNameEntry nameEntry: this)
		{
			// The match is exact and case sensitive, and the first matching name wins.
			if (nameEntry.getName().equals(name))
				return nameEntry;
		}
		//something go wrong
		Log.w("NameList", "oupss!! " + name + " not exist in the list, null is returned!!");
		return null;
	}
	
	/**
	 * Get an entry
	 * @param element
	 * @return the entry or null if it does not exist
	 */
	public AbstractNameEntry get(AbstractNameEntry element)
	{
		for (AbstractNameEntry nameEntry: this)
		{
			if (element.equals(nameEntry))
				return nameEntry;
		}
		//something go wrong
		Log.w("NameList", "oupss!! element not exist in the list, null is returned!!");
		return null;
	}
	
	/**
	 * Remove the input string
	 * @param cName
	 * @return true if name is found and removed
	 */
	public boolean remove(String cName)
	{
		//search trough all the list
		for (AbstractNameEntry nameEntry:this){
			// Only the first entry with this exact, case-sensitive name is removed. The method
			// returns immediately, so the iteration never continues after the list is modified.
			if (nameEntry.getName().equals(cName))
				//item is found, do operations
				return super.remove(nameEntry);
		}
		
		//something go wrong
		Log.w("NameList", "oupss!! " + cName + " not exist in the list, false is returned!!");
		return false;
	}
	
	/**
	 * 	set flag to false of all members of group. 
	 * 	<p>
	 * 	@param isSecondary if true slot two else slot one
	 * 	@return number of removed elements
	 */
	public int removeAll (boolean isSecondary){
		
		// The sub-list holds the same entry objects, so clearing the flag there changes the
		// entries in this list. The entries themselves stay in the list.
		NameList listToRemove = getGroupList(isSecondary);
		for (AbstractNameEntry entry: listToRemove)
		{
			if (isSecondary)
				entry.setSecondary(false);
			else
				entry.setPrimary(false);
		}
		//all members are removed now
		return listToRemove.size();
	}

	/**
	 * Get the names in a string array
	 * @return an array containing the names
	 */
	public String[] getNames(){
		// create an array of strings
		String[] names = new String[size()];
		int i = 0;
		for (AbstractNameEntry nameEntry: this){
		    names[i++] = nameEntry.getName();
		   }
		return names;
	}
	
	
	/**
	 * Get the names in a string 
	 * @return a string containing the names separated  by the input character
	 */
	public String getNames(String separator){
		
		String names = "";
		
		if(size()!= 0)
			names = get(0).getName();
		else 
			return names;
		
		// For example, "Ann", "Bob" and "Cy" with ", " give "Ann, Bob, Cy". An empty list gives
		// "".
		if (size()>1)
			for (int i = 1; i < size(); i++)
				names += separator + get(i).getName();
	
		return names;
	}
	
	
	/**
	 * Get The list of tags of NameEntry object in the NameList object
	 * @return the list of tags in a string array
	 */
	public String [] getCategoryList(){
		ArrayList<String> categories = new ArrayList<String>();
		for (AbstractNameEntry entry: this){
			for (String category: entry.getCategoryList()){
				// Categories keep the order in which they are first seen, and the comparison is
				// case sensitive.
				if(!categories.contains(category)){
					categories.add(category);
				}
			}
		}
		return categories.toArray(new String[categories.size()]);
	}
	
	/**
	 * Get a sub-list cointaining only the Name with the requested tag
	 * @param tagName The tag to search
	 * @return NameList that is a list of the original entries with this tag
	 */
	public NameList getNameList(String tagName){
		NameList subList = new NameList();
		for (AbstractNameEntry entry: this){
			// An entry with the same tag twice is still added only once, because add rejects
			// duplicates.
			for (String category: entry.getCategoryList())
				if (category.equals(tagName))
					subList.add(entry);
		}
		//return the reduced list
		return subList;
	}
	
	/**
	 * get a list of NameCategory with all the entries in this list
	 * @return an ArrayList of NameCategory for the current list
	 */
	public ArrayList<NameCategory> getCategoryObjects()
	{
		ArrayList<NameCategory> container = new ArrayList<NameCategory>();
		for(String category:this.getCategoryList())
		{
			NameCategory newCategory = new NameCategory(category);
			newCategory.setNameList(getNameList(category));
			container.add(newCategory);
		}
		
		//once we have a list of categories find all names that have not any tag
		NameCategory defaultCategory = new NameCategory("");
		for (AbstractNameEntry entry:this){
			// Untagged entries are grouped under a category with an empty name. It is appended
			// last, and only if it has members.
			if (entry.getCategoryList().isEmpty())
				defaultCategory.addNameEntry(entry);
		}
		
		if (defaultCategory.getEntryNumber()>0)
			container.add(defaultCategory);
		
		return container;
	}
	
	/**
	 * get the last name list entry added or selected to the list
	 * 
	 * @return The last added/selected entry or null if no entries
	 */
	public AbstractNameEntry getLast()
	{
		//if none was recorded, take the last element of the list
		if ((mLastEntry == null)&&(size()!= 0))
			mLastEntry = this.get((size()-1));
		
		// Once set, this value is kept until the next successful add, even if the list changes in
		// between.
		return mLastEntry;
	}
	
	/** 
	 * Get the entries currently in the specified slot
	 * 
	 * @param isSecondary true for slot 2, false for slot 1
	 *
	 * @return a list of NameEntries in the slot
	 */
	public NameList getGroupList (boolean isSecondary) 
	{
		NameList groupList = new NameList();
		
		for (AbstractNameEntry entry:this)
		{
			// An entry flagged both primary and secondary appears in whichever group is requested.
			if ((!isSecondary) && (entry.isPrimary()))
				groupList.add(entry);
			else if (isSecondary && entry.isSecondary())
				groupList.add(entry); 
		}
		return groupList;
	}
	/** 
	 * Get the number of entries currently in the specified slot
	 * 
	 * @param isSecondary true for slot 2, false for slot 1
	 *
	 * @return number of entries in the group
	 */
	public int getGroupSize(boolean isSecondary) 
	{
		/** 
		 * Number of entry in the list for the slot
		 */
		int numberName = 0;
		for (AbstractNameEntry entry:this)
		{
			// The same conditions as getGroupList. Keep both in sync so the count matches the
			// list.
			if ((!isSecondary) && (entry.isPrimary()))
				numberName++;
			else if (isSecondary && entry.isSecondary())
				numberName++; 
		}
		return numberName;
	}
	
	/** 
	 * Clear the list from all entries, removes also the file that stores the list
	 * 
	 * @param context
	 *
	 * @return true if the file was deleted and the list cleared
	 */
	public boolean eraseList (Context context)
	{
		boolean setup= true;
		//clear the current list
		File file = new File(context.getFilesDir(), FILENAME);
		// A successful database write has already deleted the file, so a missing file clears the
		// list too; the database is emptied with it. Only a file that stays keeps the entries.
		if ( file.delete() || !file.exists())
		{
			clear();
			new NamesDbManager(context).writeToDB(this);
		}
		else
			setup = false;
		return setup;
	}
	
	/** 
	 * Write the list to the storage
	 * 
	 * @param context
	 *
	 * @return true is no error returned
	 */
	public boolean writeList(Context context){
		boolean setup = true;
		//write the list to db; if that fails or the list is empty write it to the file
		if ((!(new NamesDbManager(context).writeToDB(this)))|| this.isEmpty()){
			File file = new File(context.getFilesDir(), FILENAME);

			//otherwise write to file
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			boolean fileSuccess = true;
		        try {
		            fos = new FileOutputStream(file);
		            oos = new ObjectOutputStream (fos);
		            oos.writeObject(this);
		            oos.close();
		        } catch (IOException e) {
		            Log.e("serialize","Error while writing file ", e);
		            fileSuccess= false;
		        } finally {
		                try {
		                    if (oos != null) {
		                        oos.close();
		                    } else if (fos != null) {
		                        fos.close();
		                    }
		                } catch (IOException e) {
		                }
		                // A failed write deletes the partly written file and reports false. If
		                // the object stream was never opened, the file stream alone is closed
		                // before the delete.
		                if (!fileSuccess){
		                	//delete the created
		                	file.delete();
		                	setup = false;
		                }
		        }
		    
		}
		else {
			//in case of database correct write remove the file if present
			File file = new File(context.getFilesDir(), FILENAME);
	        // After a successful database write the file is deleted, so readList does not later
	        // load stale data from it.
	        file.delete();
		}
		return setup;
	}
	
	/** 
	 * Read the list from the storage
	 * 
	 * @param context
	 *
	 * @return this list, filled with the read entries
	 */
	public NameList readList(Context context){
		//check if entry exists in the database
		if (new NamesDbManager(context).getNumberEntries()> 0){
			// The database takes precedence: the file is read only when the database holds no
			// entries.
			new NamesDbManager(context).readFromDB(this);
		}
		else{
			//if not exist read from file
			NameList tempNameList = new NameList();
			
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			boolean fileSuccess = true;
			File file = new File(context.getFilesDir(), FILENAME);
			
		    try{
		    	fis = new FileInputStream(file);
		    	ois = new ObjectInputStream(fis);
		    	tempNameList = (NameList)ois.readObject();
		        ois.close();
		    } catch (FileNotFoundException e) {
	            Log.w("deserialize","file not found", e);
	            fileSuccess = false;
	        } catch (IOException e) {
	            Log.e("deserialize","Error while reading file ", e);
	            fileSuccess = false;
	        } catch (ClassNotFoundException e) {
	            Log.e("deserialize","class not found", e);
	            fileSuccess = false;
	        } finally {
	                try {
	                    if (ois != null ) {
	                        ois.close();
	                    } else if (fis != null) {
	                        fis.close();
	                    }
	                    if (!fileSuccess){
	                    	//read from the database instead
	                    	new NamesDbManager(context).readFromDB(tempNameList);
	                    }
	                } catch (IOException e) {
	                }
	        }
		    //clear the current list
			clear();
			//fill the list with read from file
			for (AbstractNameEntry entry: tempNameList){
				// Re-adding through add drops invalid and duplicate entries that came from the
				// file.
				this.add(entry);
			}
			//write the names into the database
			if (new NamesDbManager(context).getNumberEntries()== 0)
				new NamesDbManager(context).writeToDB(this);
		}
		return this;
	}
	
	/** 
	 * Write the current entry list to an external file
	 * 
	 * @param filePath path relative to external storage
	 * @param fileName name of the file
	 *
	 * @return true if operation was succesfull
	 * @throws cFileManager.NotInitializedException 
	 */
	public boolean WriteExternal (String filePath, String fileName) throws cFileManager.NotInitializedException{	
		boolean success = false;
	
		//create the xml string
		String bufferString = writeToXML();
		
		if (!bufferString.equals("")){
			
			try {
			    // build the file path in external storage
				String rootLocation = Environment.getExternalStorageDirectory().getPath();
				// The path is concatenated directly, so filePath needs a leading separator. For
				// example, "/AstroTab" becomes root + "/AstroTab".
				File myPath = new File(rootLocation + filePath);
				//ensure that folder exists
				myPath.mkdirs();
				//create the file with the extension
				File myFile = new File(myPath, fileName + ".xml");
				//write the data out
		        FileOutputStream fOut = new FileOutputStream(myFile);
		        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		        try {
		        	myOutWriter.append(bufferString);
		        } finally {
		        	try {
		        		myOutWriter.close();
		        	} finally {
		        		fOut.close();
		        	}
		        }
		        success = true;
			}
			catch (Exception e){
				Log.e("NameList", "Error while writing external file", e);
			}
		}
		
		return success;
	}
	
	/** 
	 * Read the entries from an external file and write them to the current list
	 * 
	 * @param filePath path relative to external storage
	 * @param fileName name of the file
	 *
	 * @return true if operation was succesfull
	 * @throws cFileManager.NotInitializedException 
	 */
	public boolean ReadExternal (Context context, String filePath, String fileName) throws cFileManager.NotInitializedException{	
		boolean success = false;
		
		String bufferString;
		try{
		    //read the file available in external storage
			String rootLocation = Environment.getExternalStorageDirectory().getPath();
			File myPath = new File(rootLocation + filePath);
			//locate the file with the extension
			File myFile = new File(myPath, fileName + ".xml");
			//read the data from input
			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			String aDataRow = "";
			//init the buffer string
			bufferString = "";
			// readLine strips line terminators, so "\n" is added back to keep the XML text line
			// structure.
			try {
				while ((aDataRow = myReader.readLine()) != null) {
				bufferString += aDataRow + "\n";
				}
			} finally {
				myReader.close();
			}
		}
		catch (Exception e){
			// Any read error returns false before anything is parsed, so the list is left
			// unchanged.
			return success;
		}
		
		//parse the read xml into the list
		success = readFromXML(context,bufferString);
		return success;
	}
	
	/**
	 * Sort  according to name, ignoring lower/upper case
	 */
	public void alphabeticalSort (){
		Collections.sort(this, new Comparator<AbstractNameEntry>() {
		    @Override
			public int compare(AbstractNameEntry lhs, AbstractNameEntry rhs) {
		        // Collections.sort is stable, so names that differ only in case keep their
		        // relative order.
		        return lhs.getName().compareToIgnoreCase(rhs.getName());
		    }
		});
	}
	
	
	/**
	 * Sort  according to date
	 */
	public void dateSort (){
		Collections.sort(this, new Comparator<AbstractNameEntry>() {
		    @Override
			public int compare(AbstractNameEntry lhs, AbstractNameEntry rhs) {
		        // Stable sort: entries with equal dates keep their current relative order.
		        return lhs.getDate().compareTo(rhs.getDate());
		    }
		});
	}
	
	private boolean readFromXML(Context context, String str) {
		
		//create instance of xml
		XmlPullParser parser = Xml.newPullParser();
		//initialize the success flag
		boolean success = false;
		//read from the string
    	StringReader myReader = new StringReader(str);

		int eventType;
		try {
			parser.setInput(myReader);
			//cycle until the end
			eventType = -1;
			while (eventType!= XmlPullParser.END_DOCUMENT){
				if (eventType == XmlPullParser.START_TAG) {
	                String element = parser.getName();
	                if(element.equals("entry")){
	                	//read the data
	                	String name = parser.getAttributeValue(null,"name");
	                	// The "gender" attribute carries isMan. A missing value, or anything other
	                	// than "true" ignoring case, gives false.
	                	boolean group = Boolean.parseBoolean(parser.getAttributeValue(null,"gender"));
	                	// For an entry already in the list, insertSorted overwrites this category
	                	// with the old entry's category, so an imported category only applies to
	                	// new entries.
	                	String category = parser.getAttributeValue(null,"category");
	                	int year = Integer.parseInt(parser.getAttributeValue(null,"year"));
	                	// The file stores months 1 to 12 and Calendar uses 0 to 11, for example
	                	// "3" becomes 2 (MARCH). This must stay paired with the +1 in writeToXML.
	                	int month = Integer.parseInt(parser.getAttributeValue(null,"month"))-1;
	                	int day = Integer.parseInt(parser.getAttributeValue(null,"day"));
	                	int hour = Integer.parseInt(parser.getAttributeValue(null,"hour"));
	                	int minute = Integer.parseInt(parser.getAttributeValue(null,"minute"));
	                	float offset = Float.parseFloat(parser.getAttributeValue(null,"offset"));
	                	float lat = Float.parseFloat(parser.getAttributeValue(null,"latitude"));
	                	float lng = Float.parseFloat(parser.getAttributeValue(null,"longitude"));
	                	String locality = parser.getAttributeValue(null,"locality");
	                	String admin = parser.getAttributeValue(null,"area");
	                	String country = parser.getAttributeValue(null,"country");
	                	
	                	//create a calendar object
	                	Calendar cal = Calendar.getInstance();
	                 	// Only the fields up to the minute are set, so seconds and milliseconds
	                 	// keep the values of the current time from getInstance.
	                 	cal.set(year, month, day, hour, minute);
	                	
	                	//create Namelist entry
	                	AbstractNameEntry entry = AbstractNameEntry.createEntry(name,group,cal,offset,lat,lng,locality,admin,country);
	                	//set the category
	                	if (category!=null)
	                		entry.setCategoryString(category);
	    					
	                	//add the new record to the current one checking for duplicate entries
	                	//put entry in list
	    				this.insertSorted(entry.complete(context));
	                }
	            }
	            eventType = parser.next();
	        }
			success = true;
		} catch (XmlPullParserException e) {
			Log.e("NameList","Unable to parse xml", e);
			// Entries parsed before a failure have already been inserted, so a failed import can
			// leave the list partly filled.
			success = false;
		} catch (IOException e) {
			Log.e("NameList","Unable to read xml", e);
        } catch (NullPointerException e2){
        	Log.e("NameList","Missing entry attribute", e2);
        } catch (NumberFormatException e3){
        	Log.e("NameList","Invalid entry attribute", e3);
        }
		
		return success;
	}
	
	
	private String writeToXML() {
		//create xml connection
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			
			//start doc
			serializer.startDocument("UTF-8", true);
			//open root tag
			serializer.startTag("", "NameList");
			//associate size info attribute
			serializer.attribute("", "number", String.valueOf(size()));
	        
	        //navigate through the list and write elements
	        for(AbstractNameEntry entry: this){
	        	//create a new tag
	            serializer.startTag("", "entry");
	            //associate name attribute
	            serializer.attribute("", "name", entry.getName());
	            //associate gender attribute
	            serializer.attribute("", "gender", String.valueOf(entry.isMan()));
	            //write category attribute
	            serializer.attribute("", "category",entry.getCategoryString());
	            //write the date attribute
	            serializer.attribute("", "year",String.valueOf(entry.getYear()));
	            // The month is written 1-based, for example Calendar month 0 is written as "1".
	            // readFromXML subtracts 1 again.
	            serializer.attribute("", "month",String.valueOf(entry.getMonth()+1));
	            serializer.attribute("", "day",String.valueOf(entry.getDay()));
	            serializer.attribute("", "hour",String.valueOf(entry.getHour()));
	            serializer.attribute("", "minute",String.valueOf(entry.getMinute()));
	            serializer.attribute("", "offset",String.valueOf(entry.getOffset()));
	            //write the coordinates attribute
	            serializer.attribute("", "latitude",String.valueOf(entry.getLatitude()));
	            serializer.attribute("", "longitude",String.valueOf(entry.getLongitude()));
	            //write the strings
	            serializer.attribute("", "locality", entry.getLocality());
	            serializer.attribute("", "area", entry.getAdmin());
	            serializer.attribute("", "country", entry.getCountry());
	            //close the tag
	            serializer.endTag("", "entry");
	        }
	        //close the root tag
          	serializer.endTag("","NameList");
          	//end doc
	        serializer.endDocument();
		} catch (Exception e) {
			// Any serializer error becomes a RuntimeException. WriteExternal calls this outside
			// its try block, so the exception reaches the caller instead of returning false.
			throw new RuntimeException(e);
			
       }
		return writer.toString();
	}
}
