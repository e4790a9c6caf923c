/*
 * Runs searches over astrological charts, either across the stored list of name entries or across
 * a span of time, and keeps a history of search results for each mode. Callers fill a Builder with
 * criteria, each paired with a SearchCriteriaHelper in two static lists kept in the same order,
 * and then pass it to launchSearch, which shows a progress dialog and runs the chosen search on a
 * new thread. Each search hands a ZodiaCompute result to every helper and accepts an entry or a
 * time step only when every helper's isTrue() holds. Results go into the static mFoundNames or
 * mZodiacEvents, and the listener is called on that worker thread. storeResult must come after a
 * search, because it reads the builder's context and the latest results to write a history entry.
 */
package com.pelnedor.AstroTab.Services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.ui.FreeDisplayActivity;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Singleton whose criteria, results and listener live in static fields, so all searches share one
 * set of state and a new search overwrites the results of the previous one.
 */
public class SearchManager {
    private static final String TAG="SearchManager";


    /**
     * Created lazily by getInstance on its first call.
     */
    private static SearchManager sInstance=null;

    /**
     * Shared by every Builder and read by all search methods; the Builder(Context) constructor
     * clears it, so building a new search discards the previous criteria.
     */
    private static ArrayList<SearchCriteria> mSearchCriteriaList=new ArrayList<SearchCriteria>();
    //search algorithm methods...
    private static final int SIMPLE=1;
    /**
     * The NORMAL time search uses variable steps, while SIMPLE uses fixed half-day steps; SMART
     * starts a thread that reports success without searching.
     */
    private static final int NORMAL=2;
    private static final int SMART=3;
    /**
     * Selects which time search launchSearch runs for search type 1; nothing in this class changes
     * it from NORMAL.
     */
    private int method=NORMAL;
    //search criteria helpers, one per search criteria
    private static  ArrayList<SearchCriteriaManager.SearchCriteriaHelper> mSearchCriteriaHelperList=new ArrayList<SearchCriteriaManager.SearchCriteriaHelper>();
    //list of search history entries
    private static SearchHistoryList<SearchHistoryEntry> mSearchEntryList=new SearchHistoryList<SearchHistoryEntry>();
    //name list used as search result storage
    private static NameList mFoundNames=new NameList();

    /**
     * Wall-clock duration of the last search in milliseconds, stored with each history entry.
     */
    private long mSearchTime;

    //events found by a time search
    private static ZodiacEventList mZodiacEvents=new ZodiacEventList();

    /**
     * The builder from the last launchSearch call; storeResult reads its context, so it must not
     * run before a search has been launched.
     */
    private Builder mSearchBuilder;

    private ProgressDialog progressDialog;

    private static OnSearchFinishedListener mOnSearchFinishedListener;
    /**
     * 0 after a list search and 1 after a time search; storeResult uses it to decide which result
     * list to save, and the helpers receive it through setSearchMode.
     */
    private int mCurrentSearchType;

    /**
     * Replaced in launchSearch by the instance obtained with the builder's context; its
     * isDualChart() decides how planets are split between the natal and secondary charts.
     */
    private ModeManager mMode=ModeManager.getInstance();

    private SearchManager(){}

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static SearchManager getInstance(){
        if(sInstance==null){
            sInstance=new SearchManager();
        }
        return sInstance;
    }

    /**
     * The pattern of search builder
     */
    public static class Builder{
        /**
         * Used by launchSearch for the dialog, the string resources and starting activities, and
         * by storeResult for storage access.
         */
        private Context mContext;
        /**
         * 0 means a search in the name list and 1 means a search in time; with -1 or any other
         * value, launchSearch builds a dialog but shows nothing and starts no search.
         */
        private int mSearchType=-1;

        /**
         * Leaves mContext null and does not clear the shared criteria lists, so any criteria added
         * go after those left from an earlier search.
         */
        public Builder(){
        }

        public Builder(Context context){
            super();
            mContext=context;
            // Clearing both lists together keeps each criterion at the same index as its helper.
            mSearchCriteriaHelperList.clear();
            mSearchCriteriaList.clear();
        }

        /**
         * Each overload builds one criterion, creates its helper, and appends both at once, so the
         * two static lists keep the same length and order.
         */
        public void setNewCriteria(SearchCriteria searchCriteria){
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }

        /**
         * A date-range criterion; the time searches take their span from the begin and end dates
         * of criteria of type 0 and widen it to cover all such ranges.
         */
        public void setNewCriteria(Date beginDate,Date endDate){
            SearchCriteria searchCriteria=new SearchCriteria(beginDate,endDate);
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }

        public void setNewCriteria(int Gender){
            SearchCriteria searchCriteria=new SearchCriteria(Gender);
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }

        /**
         * NOT is passed to the criterion unchanged; how it inverts the test is up to
         * SearchCriteria and its helper.
         */
        public void setNewCriteria(boolean NOT,Planet planet,Sign sign){
            SearchCriteria searchCriteria=new SearchCriteria(NOT,planet,sign);
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }
        public void setNewCriteria(boolean NOT,Planet planet,House house){
            SearchCriteria searchCriteria=new SearchCriteria(NOT,planet,house);
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }
        public void setNewCriteria(boolean NOT,Aspect aspect){
            SearchCriteria searchCriteria=new SearchCriteria(NOT,aspect);
            SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=SearchCriteriaManager.SearchCriteriaHelper.createInstance(searchCriteria);
            mSearchCriteriaList.add(searchCriteria);
            mSearchCriteriaHelperList.add(criteriaHelper);
        }


        private int getSearchType(){
            return mSearchType;
        }

        public void setSearchType(int ID){
            mSearchType=ID;

        }

        /**
         * Stored in a static field, so the most recently set listener is the one called by every
         * later search.
         */
        public void setOnSearchFinishedListener(OnSearchFinishedListener l){
            mOnSearchFinishedListener=l;
        }
    }

    /**
     * Either opens FreeDisplayActivity in place of searching, or shows a non-cancelable horizontal
     * progress dialog and runs the search on a new thread. The dialog is dismissed and the
     * listener called only when the search method returns true, which every search method here
     * does. The listener therefore runs on the worker thread, not on the UI thread.
     */
    public void launchSearch(final Builder b){
        mSearchBuilder=b;
        //set mode
        mMode=ModeManager.getInstance(mSearchBuilder.mContext);
        // When searching is not allowed, the search type is forwarded as the "SearchType" extra
        // and no search or listener call follows.
        if(!AppFeatureHelper.isSearchAllowed(mSearchBuilder.mContext)){
            mSearchBuilder.mContext.
                    startActivity(new Intent(mSearchBuilder.mContext, FreeDisplayActivity.class).putExtra("SearchType",b.getSearchType()));
        }else {
            progressDialog = new ProgressDialog(b.mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            if (b.getSearchType() == 0) {
                progressDialog.setTitle(b.mContext.getString(R.string.search_list));
                progressDialog.setMessage(b.mContext.getString(R.string.search_list_progress));
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // List search: each stored name entry is tested against every criterion.
                        if (SearchInList()) {
                            progressDialog.dismiss();
                            onSearchFinished();
                        }
                    }
                }).start();

            } else if (b.getSearchType() == 1) {
                progressDialog.setTitle(b.mContext.getString(R.string.search_time));
                progressDialog.setMessage(b.mContext.getString(R.string.search_time_progress));
                progressDialog.show();
                //run the chosen method here...
                switch (method) {
                    case SIMPLE: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (SimpleSearchInTime()) {
                                    progressDialog.dismiss();
                                    onSearchFinished();
                                }
                            }
                        }).start();
                        break;
                    }
                    case NORMAL: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NormalSearchInTime()) {
                                    progressDialog.dismiss();
                                    onSearchFinished();
                                }
                            }
                        }).start();
                        break;
                    }
                    case SMART: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (SmartSearchInTime()) {
                                    progressDialog.dismiss();
                                    onSearchFinished();
                                }
                            }
                        }).start();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Gathers the planets named by aspect criteria (type 2) and by planet criteria (types 3 and 4)
     * and restricts the builder to that list. In dual mode, an aspect's first planet goes to the
     * primary list and every other planet to the secondary list; the builder's isSecondary()
     * decides which list applies. If any planet for that list is Planet.ALL, no restriction is set
     * and the builder keeps the planet set it already has. Example: dual mode with one aspect
     * Sun–ALL gives primary [Sun], and since ALL is in the secondary list the secondary builder
     * stays unrestricted.
     */
    private void setPlanetListToCompute(ZodiaCompute.Builder builder){
        PlanetList lPrimaryPlanetList=new PlanetList();
        PlanetList lSecondaryPlanetList=new PlanetList();
        boolean isAllPrimaryPlanetsNeeded=false;
        boolean isAllSecondaryPlanetsNeeded=false;
        //get planets needed; planet id 100 stands for all planets.
        for(SearchCriteria lCriteria:mSearchCriteriaList){
            Planet planet;
            switch(lCriteria.getCriteriaType()){
                case 2: {
                    //add both planets of the aspect
                    planet = lCriteria.getAspect().getFirstPlanet();
                    if (planet != null) {
                        // An ALL entry is still added to the list, but the flag stops the list
                        // from being applied below.
                        if (planet.getId() == Planet.ALL) {
                            isAllPrimaryPlanetsNeeded=true;
                        }
                        lPrimaryPlanetList.add(planet);
                    }
                    planet = lCriteria.getAspect().getSecondPlanet();
                    if (planet != null) {
                        if(mMode.isDualChart()) {
                            if (planet.getId() == Planet.ALL) {
                                isAllSecondaryPlanetsNeeded = true;
                            }
                            lSecondaryPlanetList.add(planet);
                        } else {
                            if (planet.getId() == Planet.ALL) {
                                isAllPrimaryPlanetsNeeded = true;
                            }
                            lPrimaryPlanetList.add(planet);
                        }
                    }
                    break;
                }
                case 3: case 4: {
                    planet = lCriteria.getPlanet();
                    if (planet != null) {
                        if(mMode.isDualChart()) {
                            if (planet.getId() == Planet.ALL) {
                                isAllSecondaryPlanetsNeeded = true;
                            }
                            lSecondaryPlanetList.add(planet);
                        } else {
                            if (planet.getId() == Planet.ALL) {
                                isAllPrimaryPlanetsNeeded = true;
                            }
                            lPrimaryPlanetList.add(planet);
                        }
                    }
                    break;
                }
            }
        }
        //launch build
        if(mMode.isDualChart()) {
            if(builder.isSecondary()){
                if(!isAllSecondaryPlanetsNeeded) builder.setComputedPlanets(lSecondaryPlanetList,true);
            } else {
                if(!isAllPrimaryPlanetsNeeded) builder.setComputedPlanets(lPrimaryPlanetList,true);
            }
        } else {
            if(!isAllPrimaryPlanetsNeeded) builder.setComputedPlanets(lPrimaryPlanetList,true);
        }
    }

    /**
     * Computes a chart for each stored name entry one at a time and keeps the entries that satisfy
     * every criterion in mFoundNames. The builder's entry list is cloned first and restored at the
     * end, because the loop replaces it with a single entry on each pass. With no criteria,
     * isValid 0 equals size 0, so every entry is kept.
     */
    private boolean SearchInList(){
        long startTime= System.currentTimeMillis();
        NameList entryList=cFileManager.getInstance(mSearchBuilder.mContext).getNameEntries();
        mFoundNames.clear();
        mCurrentSearchType=0;
        ZodiaCompute.Builder b=ZodiaCompute.Builder.getInstance(mMode.isDualChart());
        b.init();
        //keep some datas to rollback search
        NameList rollbackEntry=(NameList)b.getEntriesList().clone();

        // One progress step per criterion per entry; for example, 50 entries and 3 criteria give a
        // maximum of 150, and progress grows by one on each helper check.
        progressDialog.setMax(entryList.size()*mSearchCriteriaHelperList.size());
        int progress=0;
        //compute the right planet to set for computation
        if(mMode.isDualChart()) {
            //in dual mode, the natal chart is computed once with its own planet list
            ZodiaCompute.Builder b2 = ZodiaCompute.Builder.getInstance(false);
            b2.init();
            setPlanetListToCompute(b2);
            b2.setAllFlags();
            b2.forceNoNotification();
            b2.computeMode();
        }
        // Must run after the dual-mode block so that b, not b2, ends up with its own planet list.
        setPlanetListToCompute(b);//set planets to be computed for primary chart

        for(AbstractNameEntry entry:entryList){
            b.clearEntriesList();
            // Only this entry is in the builder, so computeNamed returns the chart for it alone.
            b.addNameEntry(entry);//adding only one entry...
            b.setAllFlags();
            b.forceNoNotification();
            ZodiaCompute.ResultContainer NatalChart=b.computeNamed();

            Iterator<SearchCriteriaManager.SearchCriteriaHelper> iterator=mSearchCriteriaHelperList.iterator();
            int isValid=0;
            while (iterator.hasNext()) {
                SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=iterator.next();
                progressDialog.setProgress(progress++);
                criteriaHelper.setSearchMode(mCurrentSearchType);
                criteriaHelper.setZodiacComputeResult(NatalChart);
                // The helper receives the entry's gender under "genderExtra", so a gender
                // criterion can be judged without a chart.
                criteriaHelper.putExtra("genderExtra",entry.isMan());
                if(criteriaHelper.isTrue()){
                    isValid++;
                }
            }

            //if all search criteria are valid... then we add the entry to the found names
            if(isValid==mSearchCriteriaHelperList.size()){
                mFoundNames.add(entry);
            }
        }
        // Puts back the entry list saved before the loop.
        b.setEntriesList(rollbackEntry);
        mSearchTime=System.currentTimeMillis()-startTime;
        return true;
    }

    /**
     * The method SimpleSearchInTime sequentially computes the time span in half-day steps
     */
    private boolean SimpleSearchInTime(){
        // Walks from the earliest begin date to the latest end date in steps of 0.5 Julian days
        // (12 hours) and merges consecutive steps that meet every criterion into ZodiacEvents of
        // type 3. Unlike setPlanetListToCompute, it applies its planet lists as built, with no
        // special handling of Planet.ALL.
        long startTime= System.currentTimeMillis();

        mZodiacEvents.clear();

        mCurrentSearchType=1;
        //keep the current date to restore it at the end
        ZodiaCompute.Builder b=ZodiaCompute.Builder.getInstance(mMode.isDualChart());
        b.init();
        Date rollbackDate=b.getLocalDate();

        Date beginDate=null;

        Date endDate=null;

        PlanetList lNatalPlanetList=new PlanetList();
        PlanetList lTransitPlanetList=new PlanetList();

        boolean firstTime=true;

        Planet planet;


        // Aspect first planets always go to the natal list; in dual mode the second planet and the
        // planet criteria go to the transit list.
        for(SearchCriteria lCriteria:mSearchCriteriaList){
            switch(lCriteria.getCriteriaType()){
                case 2: {
                    //add both planets
                    planet = lCriteria.getAspect().getFirstPlanet();
                    if (planet != null) {
                        lNatalPlanetList.add(planet);
                    }

                    planet = lCriteria.getAspect().getSecondPlanet();
                    if (planet != null) {
                        if(mMode.isDualChart()) {
                            lTransitPlanetList.add(planet);
                        } else {
                            lNatalPlanetList.add(planet);
                        }
                    }
                    break;
                }
                case 0:
                    //the search covers the widest span of all date criteria
                    if(firstTime) {
                        beginDate=lCriteria.getBeginDate();
                        endDate=lCriteria.getEndDate();
                        firstTime=false;
                    } else {
                        // Example: ranges 1–10 March and 5–20 March merge into a span from 1 to 20
                        // March.
                        if(lCriteria.getBeginDate().before(beginDate)){
                            beginDate=lCriteria.getBeginDate();
                        }
                        if(lCriteria.getEndDate().after(endDate)){
                            endDate=lCriteria.getEndDate();
                        }
                    }
                    break;
                case 3: case 4: {
                    planet = lCriteria.getPlanet();
                    if (planet != null) {
                        if(mMode.isDualChart()) {
                            lTransitPlanetList.add(planet);
                        } else {
                            lNatalPlanetList.add(planet);
                        }
                    }
                    break;
                }

            }

        }

        //if isDualChart is set, the list applies to the transit chart
        if(mMode.isDualChart()) {
            b.setComputedPlanets(lTransitPlanetList, true);
        } else {
            b.setComputedPlanets(lNatalPlanetList, true);
        }

        if(mMode.isDualChart()) {
            //in dual mode, the natal chart is computed once with its own planet list
            ZodiaCompute.Builder b2 = ZodiaCompute.Builder.getInstance(false);
            b2.init();
            b2.setComputedPlanets(lNatalPlanetList,true);
            b2.setAllFlags();
            b2.forceNoNotification();
            b2.computeMode();
        }


        ZodiacEvent ze=null;

        double step=0.5;
        //compute from JD(dates) to JD(dates) ..
        for(double jd= TimeUtils.getJulianDate(beginDate);jd<=TimeUtils.getJulianDate(endDate);jd+=step){
            // Steps outside every date criterion are skipped without computing a chart, and with
            // no date criterion every step is skipped.
            if(isComputationNeeded(TimeUtils.getGregorianDate(jd))){
                b.setComputeData(true,jd);
                b.setAllFlags();
                b.forceNoNotification();
                //same date computations
                ZodiaCompute.ResultContainer c= b.computeMode();

                Iterator<SearchCriteriaManager.SearchCriteriaHelper> iterator=mSearchCriteriaHelperList.iterator();
                int isValid=0;
                while (iterator.hasNext()) {
                    SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=iterator.next();
                    criteriaHelper.setSearchMode(mCurrentSearchType);
                    criteriaHelper.setZodiacComputeResult(c);
                    // Passes step 0, as this method never asks the helpers for a step length.
                    criteriaHelper.computeZodiacEvent(0);//step given as 0...
                    if(criteriaHelper.isTrue()){
                        isValid++;
                    }
                }

                //if all search criteria are valid... then the event is opened or extended
                if(isValid==mSearchCriteriaHelperList.size()){
                    // A passing step opens an event or moves its end forward; the first failing
                    // step closes it at that failing step's date. Example: steps 100.0 and 100.5
                    // pass and 101.0 fails, so the event runs from 100.0 to 101.0.
                    if(ze==null){
                        ze=new ZodiacEvent();
                        ze.setEventType(3);
                        ze.setFromJD(jd);
                    } else {
                        ze.setToJD(jd);
                    }
                } else {
                    if(ze!=null) {
                        ze.setToJD(jd);
                        mZodiacEvents.add(ze);
                        ze=null;
                    }
                }
            }

        }
        // An event still open when the span ends is kept, ending at the last passing step, or with
        // no end set if only one step passed.
        if(ze!=null) mZodiacEvents.add(ze);

        //notify all search criterias that search is ended
        for(ZodiacEvent ze2:mZodiacEvents){
            for(SearchCriteriaManager.SearchCriteriaHelper scm:mSearchCriteriaHelperList){
                scm.finish();
                ze2.associate(scm.getAssociatedZodiacEvents());
            }
        }

        // Puts the builder back on the date it had before the search.
        b.setComputeData(true,rollbackDate);

        mSearchTime=System.currentTimeMillis()-startTime;

        return true;
    }

    /**
     * NormalSearchInTime : steps through the time span, starting with one hour steps;
     * the next step is the smallest one proposed by the search criteria.
     */
    private boolean NormalSearchInTime(){
        // Starts with one-hour steps and then lets the helpers set the next step length after each
        // computed date, so the stepping can speed up or slow down depending on what the criteria
        // need. Events of type 3 are built from the calendar dates of the steps in the same way as
        // in SimpleSearchInTime.
        long startTime= System.currentTimeMillis();

        mZodiacEvents.clear();

        mCurrentSearchType=1;
        //keep the current date to restore it at the end
        ZodiaCompute.Builder b=ZodiaCompute.Builder.getInstance(mMode.isDualChart());
        b.init();
        Date rollbackDate=b.getLocalDate();

        Date beginDate=null;

        Date endDate=null;

        boolean firstTime=true;

        // Only date criteria (type 0) matter here; the planet lists come from
        // setPlanetListToCompute.
        for(SearchCriteria lCriteria:mSearchCriteriaList){
            switch(lCriteria.getCriteriaType()){
                case 0:
                    //the search covers the widest span of all date criteria
                    if(firstTime) {
                        beginDate=lCriteria.getBeginDate();
                        endDate=lCriteria.getEndDate();
                        firstTime=false;
                    } else {
                        if(lCriteria.getBeginDate().before(beginDate)){
                            beginDate=lCriteria.getBeginDate();
                        }
                        if(lCriteria.getEndDate().after(endDate)){
                            endDate=lCriteria.getEndDate();
                        }
                    }
                    break;

            }
        }

        // Progress is counted in whole days (86,400,000 ms each); for example, a span from 1 to 31
        // January gives a maximum of 30.
        progressDialog.setMax((int)((endDate.getTime()-beginDate.getTime())/86400000));

        if(mMode.isDualChart()) {
            //in dual mode, the natal chart is computed once with its own planet list
            ZodiaCompute.Builder b2 = ZodiaCompute.Builder.getInstance(false);
            b2.init();
            // In dual mode the natal chart is computed once before the loop, as in SearchInList.
            setPlanetListToCompute(b2);
            b2.setAllFlags();
            b2.forceNoNotification();
            b2.computeMode();
        }

        //compute the right planet to set for computation
        setPlanetListToCompute(b);

        ZodiacEvent ze=null;

        // One hour in milliseconds; this is the first step, and the step is set back to it after
        // any skipped date.
        long stepInMillis=3600000;

        Log.d(TAG,"start time search from "+ DisplayHelper.DisplayDate(beginDate)+" to "+DisplayHelper.DisplayDate(endDate));

        //compute from beginDate to endDate ..
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(beginDate);
        Date d=calendar.getTime();
        // Stops at the end date, or once the calendar year goes past 2040 or is no longer above 0.
        while(d.before(endDate)&&calendar.get(Calendar.YEAR)<=2040&&calendar.get(Calendar.YEAR)>0){

            if(isComputationNeeded(d)){
                progressDialog.setProgress((int)((d.getTime()-beginDate.getTime())/86400000));

                b.setComputeData(true,d);
                b.setAllFlags();
                b.forceNoNotification();
                // Flag 5 is cleared after all flags are set, so that part is left out of each
                // computation in this search.
                b.clearFlag(5);
                //same date computations
                ZodiaCompute.ResultContainer c= b.computeMode();

                Iterator<SearchCriteriaManager.SearchCriteriaHelper> iterator=mSearchCriteriaHelperList.iterator();
                int isValid=0;
                // Starting at one year (31,536,000,000 ms), the next step becomes the smallest
                // step any helper proposes; for example, proposals of 2 hours and 30 minutes give
                // a 30-minute step.
                long minStepInMillis=365L*24*3600*1000;//one year...
                while (iterator.hasNext()) {
                    SearchCriteriaManager.SearchCriteriaHelper criteriaHelper=iterator.next();
                    criteriaHelper.setSearchMode(mCurrentSearchType);
                    criteriaHelper.setZodiacComputeResult(c);
                    // Each helper receives the current step length and returns the step it wants
                    // next.
                    minStepInMillis=Math.min(minStepInMillis,criteriaHelper.computeZodiacEvent(stepInMillis));
                    if(criteriaHelper.isTrue()){
                        isValid++;
                    }
                }

                stepInMillis=minStepInMillis;
                Log.d(TAG,"Search step calculated to "+stepInMillis/1000+" min");

                //if all search criteria are valid... then the event is opened or extended
                if(isValid==mSearchCriteriaHelperList.size()){
                    if(ze==null){
                        ze=new ZodiacEvent();
                        ze.setEventType(3);
                        // The event takes the calendar time of the current step; a later failing
                        // step sets the end and closes the event.
                        ze.setBeginDate(calendar.getTime());
                    } else {
                        ze.setEndDate(calendar.getTime());
                    }
                } else {
                    if(ze!=null) {
                        ze.setEndDate(calendar.getTime());
                        mZodiacEvents.add(ze);
                        ze=null;
                    }
                }
            } else {
                // Outside every date criterion no chart is computed and the step is set back to
                // one hour.
                stepInMillis=3600*1000;
            }
            calendar.setTimeInMillis(calendar.getTimeInMillis()+stepInMillis);
            d=calendar.getTime();
            }
        // Keeps an event that is still open when the loop ends.
        if(ze!=null) mZodiacEvents.add(ze);


        //notify all search criterias that search is ended
        for(ZodiacEvent ze2:mZodiacEvents){
            for(SearchCriteriaManager.SearchCriteriaHelper scm:mSearchCriteriaHelperList){
                scm.finish();
                ze2.associate(scm.getAssociatedZodiacEvents());
            }
        }

        Log.d(TAG,"Stop time search at "+ DisplayHelper.DisplayDate(d));

        // Puts the builder back on the date it had before the search.
        b.setComputeData(true,rollbackDate);

        mSearchTime=System.currentTimeMillis()-startTime;

        return true;
    }

    /**
     * Not implemented; always reports success.
     */
    @Deprecated
    private boolean SmartSearchInTime(){
        return true;
    }


    /**
     * Method called by search manager to know wether computing is needed at date, considering the
     * presence of Date criterias
     * @param d
     * @return  true if any date criteria matches the date, false otherwise (also when no date criteria is set)
     */
    private boolean isComputationNeeded(Date d){
        // Only helpers of date criteria (type 0) are checked, each receiving the date under
        // "dateExtra". The date criteria are combined with OR: the first match returns true.
        // Example: ranges in January and March, with a date in March, give true.
        boolean isNeedComputation=false;
        for(SearchCriteriaManager.SearchCriteriaHelper searchCriteriaHelper: mSearchCriteriaHelperList){
            if(searchCriteriaHelper.getSearchCriteria().getCriteriaType()!= 0) continue;
            searchCriteriaHelper.putExtra("dateExtra",d);
            if(searchCriteriaHelper.isTrue()){
                isNeedComputation=true;
                break;
            }
        }
        return isNeedComputation;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onSearchFinished(){
        if(mOnSearchFinishedListener!=null) mOnSearchFinishedListener.onSearchFinished();
    }


    /**
     * The method storeResult saves the list of entries found in search into search history
     * @param index - the index of the entry in the search history
     * @param searchName
     */
    public void storeResult(int index,String searchName){
        // Saves the result list that matches the last search type: events after a time search and
        // names after a list search. searchName must not be null, since equals is called on it.
        // The history for the current mode is read from storage, the entry is placed at index, and
        // the list is written back, so any change made in memory and not yet written is replaced
        // by the stored copy.
        SearchHistoryEntry entry=new SearchHistoryEntry(mCurrentSearchType,mSearchTime,mSearchCriteriaList);
        if(mCurrentSearchType== 1){
            entry.setZodiacEventsList(mZodiacEvents);
        } else if(mCurrentSearchType== 0){
            entry.setFoundNamesList(mFoundNames);
        }

        //generate a description when no name is given
        if(searchName.equals("")) {
            entry.setSearchDesciption(DisplayHelper.generateSearchName(mSearchBuilder.mContext.getResources(), entry));
        } else {
            entry.setSearchDesciption(searchName);
        }

        mSearchEntryList.readList(mSearchBuilder.mContext,mMode.getModeName());
        mSearchEntryList.setEntry(index, entry);
        mSearchEntryList.writeList(mSearchBuilder.mContext,mMode.getModeName());
    }

    /**
     * getSearchList returns the search history for the current mode
     * @param context
     * @return
     */
    public SearchHistoryList<SearchHistoryEntry> getSearchList(Context context){
        // Reloads the current mode's history from storage on each call and returns the shared
        // static list, not a copy.
        mSearchEntryList.readList(context,mMode.getModeName());
        return mSearchEntryList;
    }

    /**
     * setSearchList set the search list for the current mode (and context)
     * @param context
     * @param list
     */
    public void setSearchList(Context context,SearchHistoryList<SearchHistoryEntry> list){
        // Replaces the shared list and writes it at once under the current mode's name.
        mSearchEntryList=list;
        mSearchEntryList.writeList(context,mMode.getModeName());
    }

    /**
     * Implemented by callers of launchSearch; onSearchFinished runs on the search's worker thread
     * after the progress dialog is dismissed.
     */
    public interface OnSearchFinishedListener{
        public void onSearchFinished();
    }
}
