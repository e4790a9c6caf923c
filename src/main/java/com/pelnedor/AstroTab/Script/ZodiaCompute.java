/*
 * Runs astrological chart computations through a native ephemeris library and publishes the
 * results to observers. Two singleton builders, primary and secondary, each hold the date, place,
 * name entries and flags of one chart plus a live result container. computeNamed, computeTimed or
 * computeMode feed that data to makeLists, which under a class-wide lock sets the native data,
 * computes houses, then planets, then aspects, planet power and zodiac events, and finally closes
 * the native session. After each run the builder deep-clones the container as its previous result,
 * and the next run compares against it to emit sign, house and aspect change events. The builders
 * reach each other through getInstance for transit aspects and planet power, and candidate aspect
 * lists are rebuilt on a background thread whenever the planet list changes.
 */
package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

import org.geonames.Toponym;

/**
 * Each Builder creates its own instance, so these private steps work on whichever builder is
 * passed in. The native state behind the swe methods is shared by both builders, which is why
 * makeLists also locks on the class object.
 */
public class ZodiaCompute {
	private static final String TAG = "ZodiaCompute";
	/**
	 * Sentinel that getMoonAge compares against (as the literal -1) to decide whether the cached
	 * moon age must be recomputed.
	 */
	private static final double UNDEFINED = -1.0;

	/**
	 * TWO_PI is 2π. r2d converts radians to degrees, about 57.2958 per radian.
	 */
	private static final double TWO_PI = 2 * Math.PI;
	private static final double r2d = 360.0 / TWO_PI;

	static {
		// A load failure is only logged and the class still loads; the native methods then throw
		// UnsatisfiedLinkError when first called.
		try {
			System.loadLibrary("swe");
		} catch (Throwable e) {
			Log.e("loadLibrary", e.toString());
		}
	}

    /**
     * sweSetData's return code is compared against JNI_OK. Both fields are static but not final.
     */
    public static int JNI_ERR = -1 ;
    public static int JNI_OK = 0 ;

	/**
	 * Called from initialize with the app files directory as the ephemeris path, the builder's
	 * house-system char cast to int, and the ayanamsha preference; the return code is only logged.
	 */
	private native int sweInit(String l, int h,  int a);
	private native int sweClose();
	/**
	 * Must run at the start of every computation (setSweData in makeLists) before houses and
	 * planets are read, and sweClose ends the session at the end of that same run.
	 */
	private native int sweSetData(double jdate, double longitude, double latitude, boolean sidereal);
	/**
	 * computeHouses passes either a previous result's obliquity or RAMC, or -1 when no previous
	 * result exists, and stores the returned value in the current container.
	 */
	private native double sweSetEPS(double m);
	private native double sweSetARMC(double m);

    /**
     * Returns the moon's age in days since the last mean New Moon for the builder's compute date
     * (a Julian day), in the range 0 up to about 29.53. It estimates the lunation count from the
     * Gregorian year and day of year, then derives the mean New Moon Julian day from it.
     */
    private static double computeMoonAge(Builder myBuilder) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(TimeUtils.getGregorianDate(myBuilder.mComputeDate));
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);

        double c;
        double jd;
        double k1;
        double f;
        double i;
        double mJdNew;
        double DE;
        double T;
        double T2;
        double T3;
        double SynMonth = 29.53058868;

        // m is an int, so 275 * m / 9 is integer division. Example m=3, d=15: 825/9 = 91, then
        // (3+9)/12 = 1 so c = 89, and jd = 89 + 15 - 30 = 74, the day of year in a non-leap year.
        c = 275 * m / 9;
        c = c - 2 * Math.floor((m + 9)/12);
        jd = Math.floor(c + d - 30);
        // fraction of the year elapsed
        i = jd / 365.0;
        // k1 is the whole number of mean lunations since the reference epoch, rounded to the
        // nearest by adding 0.5 before floor.
        k1 = Math.floor((y + i - 1900) * 12.3685 + .5);

        // Date of mean New Moon
        T = k1 / 1236.85;
        T2 = T*T;
        T3 = T2*T;
        // sine argument converted from degrees to radians
        DE = 0.0001178 * T2 - .000000155 * T3 + .00033 * Math.sin((166.56 + 132.87 * T - .009173 * T2) * 0.017453292519943295);

        // Mean New Moon as a Julian day: the epoch value plus k1 synodic months plus the small
        // periodic correction DE.
        mJdNew = 2415020.75933 + SynMonth * k1 + DE;

        // Rounding k1 to the nearest may land on a New Moon after the compute date; stepping back
        // one synodic month guarantees the New Moon precedes it, so the elapsed fraction below is
        // non-negative.
        if (mJdNew > myBuilder.mComputeDate) {
            mJdNew = mJdNew - 29.530588853;
        }
        // Elapsed days divided by the month length gives the phase as a fraction; norm keeps only
        // the fractional part, so 1.25 becomes 0.25.
        f = norm((myBuilder.mComputeDate - mJdNew) / 29.530588853);
        // Multiplying the fraction by the synodic month converts it back to days; for f = 0.5 the
        // result is about 14.77.
        return (SynMonth * f * 100) / 100;
    }

    /**
     * Returns the fractional part of d in [0, 1); for -0.25, floor gives -1 and the result is
     * 0.75.
     */
    private static double norm(double d)
    {
        d -= Math.floor(d);
        if (d<0) d+=1;
        return d;
    }

    /**
     * Holds one computation's houses, planets, natal and transit aspects, zodiac events and the
     * obliquity, RAMC and LST values. It is an Observable: done() notifies observers, and its
     * synchronized getters share one monitor with makeLists, so readers wait while a run fills it.
     */
    public final class ResultContainer extends Observable implements Cloneable {

        public static final int OBLIQUITY = 1;
        public static final int RAMC = 2;
        public static final int LST = 3;

        /**
         * Start at -1 so getExtra reports -1 until a computation or setExtra supplies a value.
         */
        private double obliquite = -1;
        private double lst = -1;
        private double ramc = -1;

        private ArrayList<House> mHouses = new ArrayList<House>(12); // dozen
        private PlanetList mPlanets = new PlanetList();
        private AspectList mAspects = new AspectList();
        private AspectList mTransits = new AspectList();
        /**
         * Set by computePlanets only when the matching planet is computed through the library;
         * reset to null at the start of each run.
         */
        private Planet ASC, MC;
        private ZodiacEventList mZodiacEvents = new ZodiacEventList(200);
        /**
         * Back reference to the owning builder, set at the start of each compute call and read by
         * done() for its log line.
         */
        private Builder mBuilder;


        /**
         * Produces the snapshot stored as the builder's previous result. Planets are cloned one by
         * one so later runs cannot change the snapshot's positions; the houses list is a shallow
         * ArrayList copy whose House objects stay shared.
         */
        public synchronized ResultContainer deepClone() {
            ResultContainer o = new ResultContainer();
            o.mAspects = mAspects.clone();
            o.mHouses = (ArrayList<House>) mHouses.clone();
            for (Planet planet : mPlanets) {
                o.mPlanets.add(planet.clone());
            }
            o.mTransits = mTransits.clone();
            o.mZodiacEvents = (ZodiacEventList) mZodiacEvents.clone();
            // ASC and MC still point at the live container's planets, not at the clones in
            // o.mPlanets.
            o.ASC = ASC;
            o.MC = MC;
            o.mBuilder = mBuilder;
            o.obliquite = obliquite;
            o.ramc = ramc;
            o.lst = lst;
            return o;
        }

        /**
         * Called by computeNamed and computeTimed after a run unless notification was suppressed
         * for that call.
         */
        private void done() {
            if (AppFeatureHelper.DEBUG_LOG) {
                Log.i(TAG, "Computation done at " + DisplayHelper.DisplayDate(mBuilder.getLocalDate()) + ", send notification ==>");
            }
            // Observable only notifies when the changed flag is set, and notifyObservers clears it
            // again, so both calls are needed on each run.
            setChanged();
            notifyObservers();
        }

        @Override
        public synchronized ResultContainer clone() {
            // Shallow copy; every list and planet is shared with the original. If cloning throws,
            // the original object itself is returned.
            ResultContainer o = this;
            try {
                o = (ResultContainer) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return o;
        }

        /**
         * Sets obliquity and RAMC together and leaves LST as it was.
         */
        public void setAstrologicalDatas(double _obliquite, double _ramc) {
            obliquite = _obliquite;
            ramc = _ramc;
        }

        /**
         * Keys other than RAMC, OBLIQUITY and LST are ignored.
         */
        public void setExtra(int which, double value) {
            if (which == RAMC) {
                ramc = value;
            } else if (which == OBLIQUITY) {
                obliquite = value;
            } else if (which == LST) {
                lst = value;
            }

        }

        /**
         * Returns this so the call can be chained.
         */
        public ResultContainer setBuilder(Builder builder) {
            mBuilder = builder;
            return this;
        }

        /**
         * Replaces the list reference; planets held by an earlier list are not touched.
         */
        public synchronized void setPlanets(PlanetList planets) {
            mPlanets = planets;
        }

        public void setMC(Planet mc) {
            MC = mc;
        }

        public void setASC(Planet asc) {
            ASC = asc;
        }

        /**
         * Returns 0 for an unknown key, and -1 for a known key that was never set.
         */
        public double getExtra(int which) {
            return (which == RAMC ? ramc : which == OBLIQUITY ? obliquite : which == LST ? lst : 0);
        }

        public Builder getBuilder() {
            return mBuilder;
        }

        /**
         * These synchronized getters block while makeLists holds the container lock, so they never
         * see a half-filled result.
         */
        public synchronized ArrayList<House> getHouses() {
            return mHouses;
        }

        public synchronized PlanetList getPlanets() {
            return mPlanets;
        }

        public synchronized AspectList getNatalAspects() {
            return mAspects;
        }

        public synchronized AspectList getTransitAspects() {
            return mTransits;
        }

        public synchronized ZodiacEventList getZodiacEvents() {
            return mZodiacEvents;
        }

        public synchronized Planet getMC() {
            return MC;
        }

        public synchronized Planet getASC() {
            return ASC;
        }

        /**
         * Debug dump of the builder, then each planet and house on its own line.
         */
        public String toString() {
            String ret = "-- ZodaiCompute Result Container --";
            if (mBuilder != null) {
                ret += "\n Builder >>>" + mBuilder.toString() + "\n <<<Builder";
            } else {
                ret += "\n Builder >>>  NULL or not set \n <<<Builder";
            }
            for (Planet p : mPlanets) {
                ret += "\n >> " + p.toString();
            }
            for (House h : mHouses) {
                ret += "\n >> " + h.toString();
            }

            return ret;
        }

    }

    /**
     * Fills the twelve houses of the current container. For a composite chart (more than one name
     * entry) the obliquity and RAMC come from the previous entry's result, so the houses are built
     * on the earlier entry's sky axis.
     */
    private ArrayList<House>  computeHouses(Builder myBuilder) {
        if (myBuilder.isComposited()) {
            try {
                // getPreviousResult throws when no earlier entry has been computed; that case
                // falls through to the catch and passes -1 instead.
                myBuilder.getResult().setAstrologicalDatas(
                        sweSetEPS(myBuilder.getPreviousResult().getExtra(
                                ResultContainer.OBLIQUITY)),
                        sweSetARMC(myBuilder.getPreviousResult().getExtra(
                                ResultContainer.RAMC)));
            } catch (Exception e) {
                // Reached for the first entry of a composite run, since computeNamed clears the
                // previous result before its loop.
                myBuilder.getResult().setAstrologicalDatas(sweSetEPS(-1),
                        sweSetARMC(-1));
            }
            // getResult() returns mCurrentZodiaCompute, so these two calls write back the values
            // just stored above into the same container.
            myBuilder.mCurrentZodiaCompute.setExtra(ResultContainer.OBLIQUITY,
                    myBuilder.getResult().getExtra(
                            ResultContainer.OBLIQUITY));
            myBuilder.mCurrentZodiaCompute.setExtra(ResultContainer.RAMC,
                    myBuilder.getResult()
                            .getExtra(ResultContainer.RAMC));
        } else {
            myBuilder.getResult().setAstrologicalDatas(sweSetEPS(-1), sweSetARMC(-1));
        }


        // The same list object is reused across runs; houses are recomputed in place rather than
        // recreated.
        ArrayList<House> houses = myBuilder.getComputedHouses();
        // First run only: creates houses numbered 1 to 12.
        if (houses.size() == 0) {
            for (int i = 1; i <= 12; i++) {
                houses.add(new House(i));
            }
        }

        for (House house : houses) {
            // Keeps each house in step with the builder's house system, which init reloads from
            // preferences.
            if (house.getSystem() != myBuilder.mHouseSystem) {
                house.setSystem(myBuilder.mHouseSystem);
            }
            house.SEcompute();
        }
        return houses;
    }

    /**
     * Computes every planet of the builder's stored list in two passes, then fills the gap values
     * used for drawing. The list is returned in its stored order.
     */
    private PlanetList computePlanets(Builder myBuilder) {
        PlanetList planets = myBuilder.getComputedPlanets(false);
        // Cleared first so a run without an ascendant or midheaven leaves no stale reference from
        // an earlier run.
        myBuilder.mCurrentZodiaCompute.setASC(null);
        myBuilder.mCurrentZodiaCompute.setMC(null);
        // Preference that decides on which chart the horizon points are shown; it is read once per
        // run.
        int horizonAlign = cPrefsManager.getInstance(null).getHorizonAlignment();
        for (Planet planet : planets) {
            if (planet.isAdult()) {
                // Timed runs recycle each planet before recomputing; named runs do it once up
                // front in clearPreviousComputation.
                if (myBuilder.isTimedComputation) {
                    planet.recycle();
                }
                if (myBuilder.isListModification) {
                    planet.clearAspectList();
                }
                if (AppFeatureHelper.DEBUG_LOG) {
                    Log.v(TAG, (myBuilder.isSecondary() ? "Secondary " : "Primary ") + planet.getName() + " observers : " + planet.countObservers());
                }
                // The library result is preferred; Zcompute is only tried when this returns false.
                if (planet.SEcompute(myBuilder)) {
                    // Position is the index in the unsorted stored list.
                    planet.setPlanetPosition(planets.indexOf(planet));
                    // 70: ascendant, 69: midheaven
                    if (planet.getId() == Planet.ASC || planet.getId() == Planet.MC) {
                        planet.setFlag(Planet.flags.SHOW_PLANET, false);
                        // 0 shows the point on both charts, 1 only on the secondary chart, 2 only
                        // on the primary chart; any other value keeps it hidden.
                        switch (horizonAlign) {
                            case 0:
                                planet.setFlag(Planet.flags.SHOW_PLANET, true);
                                break;
                            case 1:
                                if (myBuilder.isSecondary) {
                                    planet.setFlag(Planet.flags.SHOW_PLANET, true);
                                }
                                break;
                            case 2:
                                if (!myBuilder.isSecondary) {
                                    planet.setFlag(Planet.flags.SHOW_PLANET, true);
                                }
                                break;
                            default:
                                break;
                        }

                        if (planet.getId() == Planet.ASC) {
                            myBuilder.mCurrentZodiaCompute.setASC(planet);
                        }
                        if (planet.getId() == Planet.MC) {
                            myBuilder.mCurrentZodiaCompute.setMC(planet);
                        }
                    }
                    // Skips the Zcompute fallback below for a planet the library computed.
                    continue;
                }

                // if we couldn't get position from SWE library

                if (!planet.Zcompute()) {
                    // Reached only when both the library and the fallback fail; the failure is
                    // logged and the loop moves on to the next planet.
                    Log.e(TAG, "not able to compute " + (myBuilder.isSecondary ? "secondary" : "primary") + " planet: "
                            + planet.getName());
                }
            }
        }

        // Second pass: planets that are not adult are handled only after every adult planet has
        // been processed in the first pass.
        for (Planet planet : planets) {
            if (!planet.isAdult()) {
                if (myBuilder.isTimedComputation) {
                    planet.recycle();
                }
                // Unlike adult planets, these clear their aspect list on every run, not only when
                // the lists are being modified.
                planet.clearAspectList();
                if (AppFeatureHelper.DEBUG_LOG) {
                    Log.v(TAG, (myBuilder.isSecondary() ? "Secondary " : "Primary ") + planet.getName() + " observers : " + planet.countObservers());
                }
                // On success the planet also gets its house and sign. setHouse reads the houses
                // filled by computeHouses, which makeLists runs first, or an empty list when
                // FLAG_HOUSE is off.
                if (planet.giveBirth(myBuilder)) {
                    planet.setPlanetPosition(planets.indexOf(planet));
                    planet.setHouse(myBuilder.mCurrentZodiaCompute.getHouses());
                    planet.setSign();
                }

            }
        }

        // Gaps are computed on a longitude-sorted list, while the returned list keeps its stored
        // order, which computeZodiacEventList relies on when it matches planets by index.
        PlanetList orderedList = planets.getSortedbyLongitude();

        setPreviousNextPlanet(orderedList);
        setCorrectedLongitudes(orderedList);
        return planets;
    }

    /**
     * Rebuilds the natal aspect list from scratch. The candidates come from mInternalAspects,
     * filled by buildAspectList; an empty candidate list yields no aspects.
     */
    private AspectList computeNatalAspects(Builder myBuilder) {
        AspectList aspects = myBuilder.getComputedNatalAspects();
        aspects.clear();
        boolean isTransparent = cPrefsManager.getInstance(myBuilder.getContext()).GetBoolean("aspect_transparency");
        PlanetList planets = myBuilder.getComputedPlanets(false);
        myBuilder.mInternalAspects.getValidAspects(aspects, false);
        aspects.orbSort();
        // Attaches the sorted list to the planets before the orbs are computed.
        planets.setNatalAspectList(aspects);

        for (Aspect aspect : aspects) {
            aspect.computeOrb(isTransparent);
            aspect.computeLastOrb();
        }
        return aspects;
    }

    /**
     * Rebuilds the transit aspects between this builder's planets and the opposite builder's
     * planets. The list is cleared first, so any failure below returns an empty list.
     */
    private AspectList computeTransitAspects(Builder myBuilder) {
        AspectList transits = myBuilder.getComputedTransitAspects();
        transits.clear();
        boolean isTransparent = cPrefsManager.getInstance(myBuilder.getContext()).GetBoolean("transit_transparency");
        PlanetList OppositePlanets;
        try {
            OppositePlanets = myBuilder.getOppositeZodiaCompute().getBuilder().getComputedPlanets(false);
            // The opposite chart's planets drop their old aspect lists so that only the new
            // transits are attached to them.
            OppositePlanets.clearAspectLists();
        } catch (Exception e) {
            Log.w(TAG, "could not get opposite planets");
            // No opposite result or planets: no transits for this run.
            return transits;
        }
        PlanetList planets = myBuilder.getComputedPlanets(false);
        myBuilder.mInternalTransits.getValidAspects(transits, true);
        transits.orbSort();
        planets.setTransitAspectList(transits);
        OppositePlanets.setTransitAspectList(transits);

        for (Aspect aspect : transits) {
            aspect.computeOrb(isTransparent);
            aspect.computeLastOrb();
        }
        return transits;
    }

    /**
     * Compares each planet of this run with the same index in the previous run's snapshot and
     * appends events for sign changes, house changes and aspects that formed or ended. Events are
     * added to the container's existing list, which makeLists clears only when notifications are
     * off.
     */
    private ZodiacEventList computeZodiacEventList(Builder myBuilder) {
        ZodiacEventList eventList = myBuilder.getComputedZodiacEvents();
        ArrayList<Planet> previousPlanets;
        ArrayList<Planet> currentPlanets;
        // getPreviousResult throws when there is no earlier run, such as after setComputedPlanets
        // changed the list; the current events are then returned unchanged.
        try {
            previousPlanets = myBuilder.getPreviousResult().getPlanets(); // previous
            // compute
            // list
            currentPlanets = myBuilder.getComputedPlanets(false); // compulsory
        } catch (Exception e) {
            return eventList;
        }

        // Becomes true as soon as any planet has a notification flag set, even if no event
        // results.
        myBuilder.isNotifyUsed = false;
        // Relies on both lists holding the same planets in the same order; this holds because the
        // snapshot is a deep clone of the same list object.
        for (int i = 0; i < currentPlanets.size(); i++) {
            // NEW ZODIACEVENT: SIGN CHANGE //
            if (currentPlanets.get(i).getFlag(Planet.flags.SHOW_NOTIF_SIGN)) {
                int sign = currentPlanets.get(i).getSignIndex();
                myBuilder.isNotifyUsed = true;
                int previousSign = previousPlanets.get(i).getSignIndex();
                // A change gives two events at the same Julian day: one ending the old sign and
                // one starting the new one.
                if (sign != previousSign) {

                    // Event type 2 marks a sign change.
                    ZodiacEvent event = new ZodiacEvent();

                    // previous zodiacEvent (until local date : previousSign)
                    event.setEventType(2);
                    event.setSign(new Sign(myBuilder.getContext(), previousSign, false));
                    event.setPlanet(currentPlanets.get(i));
                    event.setToJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                    eventList.addEvent(event);

                    // new zodiacEvent (from local date : sign)
                    ZodiacEvent secondEvent = new ZodiacEvent(event);
                    // Built from the first event, then given the new sign and a start day equal to
                    // the first event's end day.
                    secondEvent.setSign(new Sign(myBuilder.getContext(), sign, false));
                    secondEvent.setFromJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                    eventList.addEvent(secondEvent);


                }
            }

            // NEW ZODIACEVENT: HOUSE CHANGE //
            if (currentPlanets.get(i).getFlag(Planet.flags.SHOW_NOTIF_HOUSE)) {
                myBuilder.isNotifyUsed = true;
                // House indices are zero-based; adding 1 gives the 1-to-12 numbers used by the
                // House constructor.
                int previousHouse = previousPlanets.get(i).getHouseIndex() + 1;
                int house = currentPlanets.get(i).getHouseIndex() + 1;
                if (house != previousHouse) {

                    // Event type 1 marks a house change.
                    ZodiacEvent event = new ZodiacEvent();

                    // previous zodiacEvent (until local date : previousHouse)
                    event.setEventType(1);
                    event.setHouse(new House(previousHouse));
                    event.setPlanet(currentPlanets.get(i));
                    event.setToJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                    eventList.addEvent(event);

                    // new zodiacEvent (from local date : house)
                    ZodiacEvent secondEvent = new ZodiacEvent(event);
                    secondEvent.setHouse(new House(house));
                    secondEvent.setFromJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                    eventList.addEvent(secondEvent);
                }
            }

            // NEW ZODIACEVENT: ASPECT CHANGE //
            if (currentPlanets.get(i).getFlag(Planet.flags.SHOW_NOTIF_PLANET)) {
                myBuilder.isNotifyUsed = true;
                AspectList currentAspectsList = currentPlanets.get(i).getAspectList();
                AspectList previousAspectsList = previousPlanets.get(i).getAspectList();

                // Two-way set difference by remove, which matches by equals. Example: previous {A,
                // B}, current {B, C} leaves {C} as formed and {A} as ended.
                AspectList currentAspectsListReduced = new AspectList(currentAspectsList);
                AspectList previousAspectsListReduced = new AspectList(previousAspectsList);
                for (Aspect aspect : previousAspectsList) {
                    currentAspectsListReduced.remove(aspect);
                }
                for (Aspect aspect : currentAspectsList) {
                    previousAspectsListReduced.remove(aspect);
                }

                for (Aspect aspect : currentAspectsListReduced) {
                    // Only aspects whose two planets both have aspect notification on produce an
                    // event; type 0 marks an aspect change.
                    if (aspect.getFirstPlanet().getFlag(Planet.flags.SHOW_NOTIF_PLANET)
                            && aspect.getSecondPlanet().getFlag(Planet.flags.SHOW_NOTIF_PLANET)) {
                        ZodiacEvent event = new ZodiacEvent();

                        event.setAspect(aspect);
                        event.setEventType(0);

                        // A newly formed aspect gets only a start day.
                        event.setFromJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                        eventList.addEvent(event);

                    }
                }

                for (Aspect aspect : previousAspectsListReduced) {
                    if (aspect.getFirstPlanet().getFlag(Planet.flags.SHOW_NOTIF_PLANET)
                            && aspect.getSecondPlanet().getFlag(Planet.flags.SHOW_NOTIF_PLANET)) {
                        ZodiacEvent event = new ZodiacEvent();

                        event.setAspect(aspect);
                        event.setEventType(0);

                        // An aspect that disappeared gets only an end day.
                        event.setToJD(TimeUtils.getJulianDate(myBuilder.getLocalDate()));
                        eventList.addEvent(event);

                    }
                }
            }
        }

        return eventList;
    }

    /**
     * Runs one full computation into the builder's container and returns that same live container;
     * callers deep-clone it to keep a snapshot.
     */
    private ResultContainer makeLists(Builder myBuilder) {
        // This locks the same object as the container's synchronized getters, so readers using
        // them wait until the whole computation, from sweSetData to sweClose, has finished. Both
        // builders share the native state, so their computations also take one common lock.
        synchronized (ZodiaCompute.class) {
        synchronized (myBuilder.mCurrentZodiaCompute) {
            // Must come first: the native calls in computeHouses and computePlanets read the date
            // and place set here.
            setSweData(myBuilder);
            // COMPUTE_HOUSES
            if (myBuilder.mFlags.get(Builder.FLAG_HOUSE)) {
                computeHouses(myBuilder);
            } else {
                // Cleared so that no houses from an earlier run are shown or used by setHouse.
                myBuilder.mCurrentZodiaCompute.getHouses().clear();
            }
            // COMPUTE_PLANETS //
            computePlanets(myBuilder);

            // COMPUTE_ASPECTS //

            if (myBuilder.isListModification) {
                // When forceNoListModification was called, this whole block (aspects, power,
                // events) is skipped for one run. In dual-chart mode only transits are computed,
                // otherwise only natal aspects.
                if (!ModeManager.getInstance(myBuilder.mAppContext).isDualChart()) {
                    if (myBuilder.mFlags.get(Builder.FLAG_ASPECT)) {
                        computeNatalAspects(myBuilder);
                    } else {
                        myBuilder.mCurrentZodiaCompute.getNatalAspects().clear();
                    }
                } else {
                    if (myBuilder.mFlags.get(Builder.FLAG_TRANSIT)) {
                        computeTransitAspects(myBuilder);
                    } else {
                        myBuilder.mCurrentZodiaCompute.getTransitAspects().clear();
                    }
                }

                // SET_POWER_PLANETS //
                PlanetList planetList = myBuilder.getComputedPlanets(false);
                // Power uses the opposite chart's planets when available, and null otherwise.
                int mode = ModeManager.getInstance(myBuilder.mAppContext).getMode();
                for (Planet planet : planetList) {
                    try {
                        planet.setPower(planetList, myBuilder.getOppositeZodiaCompute().getPlanets(), mode);
                    } catch (Exception e) {
                        planet.setPower(planetList, null, mode);
                    }
                }


                // COMPUTE_TRANSIT_EVENTS //
                if (ModeManager.getInstance().isTimed() && myBuilder.mFlags.get(Builder.FLAG_NOTIF)) {
                    // Runs before the builder replaces its previous result, so it compares this
                    // run against the one before it.
                    computeZodiacEventList(myBuilder);
                } else {
                    myBuilder.mCurrentZodiaCompute.getZodiacEvents().clear();
                }
            }
            // Restores list modification, so forceNoListModification affects a single run.
            myBuilder.isListModification = true;

            // Ends the native session opened by setSweData, still inside both locks.
            sweClose();
        }
        }

        // The live container, not a copy; its contents change again on the next run.
        return myBuilder.mCurrentZodiaCompute;
    }

    /**
     * Spreads close planets apart for display by adjusting corrected longitudes and the stored
     * gaps, starting from the values set by setPreviousNextPlanet.
     */
    private void setCorrectedLongitudes(PlanetList orderedList) {
        // Minimum gap in degrees between neighbours.
        int ecart = 10;
        // At most 20 passes, and each pass moves a planet by at most 1 degree per check, which
        // bounds the total shift.
        for (int j = 0; j < 20; j++) {
            boolean go = false;
            for (int i = 0; i < orderedList.size(); i++) {
                double previousLong = orderedList.get(i).getPreviousCorrectedPlanet();
                double currentLong = orderedList.get(i).getCorrectedLongitude();
                double nextLong = orderedList.get(i).getNextCorrectedPlanet();


                int j1;
                // Neighbour indices wrap around, so the first planet's previous neighbour is the
                // last one and the last planet's next neighbour is the first.
                if (i == 0) {
                    j1 = orderedList.size() - 1;
                } else {
                    j1 = i - 1;
                }
                int k;
                if (i == orderedList.size() - 1) {
                    k = 0;
                } else {
                    k = i + 1;
                }



                // A gap below 10 to the next planet moves this planet back 1 degree: its previous
                // gap shrinks by 1 and its next gap grows by 1, and both neighbours' matching gaps
                // are updated to match.
                if (nextLong < ecart) {
                        go = true;
                        orderedList.get(j1).setNextCorrectedPlanet(previousLong - 1.00);
                        orderedList.get(i).setPreviousCorrectedPlanet(previousLong - 1.00);
                        orderedList.get(i).setCorrectedLongitude(currentLong - 1.00);
                        orderedList.get(i).setNextCorrectedPlanet(nextLong + 1.00);
                        orderedList.get(k).setPreviousCorrectedPlanet(nextLong + 1.00);
                }
                // Uses the values read at the top of the iteration, so when both gaps are under 10
                // these writes replace the block above and the planet moves forward instead.
                // Example: gaps 4 and 6 become 5 and 5.
                if (previousLong < ecart) {
                        go = true;
                        orderedList.get(j1).setNextCorrectedPlanet(previousLong + 1.00);
                        orderedList.get(i).setPreviousCorrectedPlanet(previousLong + 1.00);
                        orderedList.get(i).setCorrectedLongitude(currentLong + 1.00);
                        orderedList.get(i).setNextCorrectedPlanet(nextLong - 1.00);
                        orderedList.get(k).setPreviousCorrectedPlanet(nextLong - 1.00);
                }

            }
            // Ends early once a whole pass changed nothing.
            if (!go) {
                j = 20;
            }
        }
    }

    /**
     * Stores each planet's angular distance to its neighbours in the longitude-sorted list,
     * wrapping through 0/360 degrees, as both the raw and the starting corrected gaps.
     */
    private void setPreviousNextPlanet(PlanetList orderedList) {

        double current;
        double previous;
        double next;
        int o = orderedList.size() - 1;
        // on ne deal pas avec moins de 2 objets
        if (o == 0) {
            return;
        }

        double diff_inter_precedent;
        double diff_inter_suivant;

        for (int i = 0; i < orderedList.size(); i++) {

            current = orderedList.get(i).getLongitude();

            // Example with sorted longitudes 10, 100, 350: the first planet gets previous gap 10 -
            // (350 - 360) = 20 and next gap 90, and the last gets previous gap 250 and next gap
            // (10 + 360) - 350 = 20.
            if (i == 0) { // gestion cas particulier 1er objet

                previous = orderedList.get(o).getLongitude();
                next = orderedList.get(1).getLongitude();

                diff_inter_precedent = current - (previous - 360);
                diff_inter_suivant = next - current;
            } else if (i == o) { // gestion cas particulier du dernier objet

                previous = orderedList.get(i - 1).getLongitude();
                next = orderedList.get(0).getLongitude();

                diff_inter_precedent = current - previous;
                diff_inter_suivant = (next + 360) - current;
            } else {
                previous = orderedList.get(i - 1).getLongitude();
                next = orderedList.get(i + 1).getLongitude();

                diff_inter_precedent = current - previous;
                diff_inter_suivant = next - current;
            }

            orderedList.get(i).setPreviousPlanet(diff_inter_precedent);
            orderedList.get(i).setNextPlanet(diff_inter_suivant);

            // The corrected gaps start equal to the raw ones; setCorrectedLongitudes then adjusts
            // only the corrected copies.
            orderedList.get(i).setPreviousCorrectedPlanet(diff_inter_precedent);
            orderedList.get(i).setNextCorrectedPlanet(diff_inter_suivant);

        }
    }

    /**
     * Opens the native library with the app files directory as ephemeris path, the builder's house
     * system and the ayanamsha preference; init calls it each time a context is set.
     */
    private void initialize(final Builder myBuilder) {

	    cPrefsManager pref = cPrefsManager.getInstance(myBuilder.getContext());

//        Initializes the Swiss Ephemeris computation system
//        Parameters are: ephemerids file source path,
//                        char  house_system, int sid_mode
        String eph_path = myBuilder.getContext().getFilesDir().getPath() ;

        // The return code is only logged; initialization continues either way.
        int rc = sweInit(eph_path,
                (int) myBuilder.mHouseSystem,
                pref.getAyanamsha());
        Log.v("swe initialize", "returned : " + rc);

    }

    /**
     * Passes the compute Julian day, location and ephemeris mode preference to the native library
     * at the start of a run.
     */
    private void setSweData(final Builder myBuilder) {

        cPrefsManager pref = cPrefsManager.getInstance(myBuilder.mAppContext);
        int rc = JNI_ERR ;

        rc = sweSetData(myBuilder.mComputeDate,
                myBuilder.mLongitude,
                myBuilder.mLatitude,
                pref.getEphemrisMode());
        // Only logged; the computation still goes on with whatever state the library holds.
        if (rc != JNI_OK) {
            Log.e(TAG, "sweSetData returned an error!!\n " + myBuilder);
        }
    }


    /**
     * One of two singletons, primary and secondary, holding the input data, flags and lists for
     * one chart. Set the context first, then the date, place or name entries, then call a compute
     * method; results land in the container returned by getResult.
     */
    public static class Builder {
        private static final  String TAG = "ZodiaCompute.Builder";

        /**
         * Bit indices into mFlags, checked by makeLists. setAllFlags does not set FLAG_NOTIF.
         */
        public static final int FLAG_SPEED = 1;
        public static final int FLAG_ASPECT = 3;
        public static final int FLAG_TRANSIT = 4;
        public static final int FLAG_HOUSE = 2;
        public static final int FLAG_NOTIF = 5;

        private cFileManager FM;

        /**
         * Name entries computed in order by computeNamed; more than one entry makes the chart
         * composite.
         */
        private NameList entries = new NameList();
        private Context mAppContext = null;
        private boolean isSecondary;
        /**
         * Cleared by forceNoNotification for the next compute call only.
         */
        private boolean isNotified = true;
        public AspectList mNatalAspectsToCompute;
        public AspectList mTransitAspectsToCompute;
        public boolean isNotifyUsed;
        public double mLongitude;
        public double mLatitude;
        /**
         * Default until init loads the house-system preference.
         */
        private char mHouseSystem = House.PLACIDUS;
        /**
         * Julian day derived from the raw date; this is what the native library and computeMoonAge
         * use.
         */
        private double mComputeDate;
        private int mComputeTime;
        private int mRenderTime;
        private Date mRawDate; // timezone: meridian
        private Date mLocalDate; // timezone: local
        private float mOffset = 0;
        private Toponym mCurrentToponym;
        /**
         * False after any input change, true after a compute call; setComputedPlanets uses it to
         * decide whether to rebuild aspects.
         */
        private boolean mComputed = false;
        // -1 means not yet computed; each builder keeps its own cached value, which getMoonAge
        // recomputes lazily.
        private double mMoonAge = UNDEFINED;
        /**
         * Deep clone of the last run's container; null until the first run and reset by
         * clearPreviousComputation and setComputedPlanets.
         */
        private ResultContainer mPreviousZodiaCompute;
        private BitSet mFlags = new BitSet(8);
        private final AspectList mInternalAspects = new AspectList();
        private final AspectList mInternalTransits = new AspectList();
        /**
         * Set to false by forceNoListModification and back to true by makeLists after each run.
         */
        private boolean isListModification = true;
        private ComputedDataList mComputedDataList = new ComputedDataList();
        /**
         * Each builder has its own ZodiaCompute, and the container is an inner instance of it.
         */
        private ZodiaCompute mZodiaCompute = new ZodiaCompute();
        /**
         * Final, so observers registered on it stay valid across runs.
         */
        private final ResultContainer mCurrentZodiaCompute = mZodiaCompute.new ResultContainer();
	    /**
	     * True during computeTimed, false during computeNamed; computePlanets recycles adult
	     * planets only in timed runs.
	     */
	    private boolean isTimedComputation;

	    private Thread threadedInit;
	    private int mStoringType;
        // Set up the instances.
        // A no circular dependency
        // First call to PrimaryHolder.INSTANCE: run class
        // and create instance of internal class Builder
        private static class PrimaryHolder {
            /**
             * Created when getInstance first reaches this holder; JVM class initialization ensures
             * it is created once even with concurrent callers.
             */
            private static final Builder INSTANCE = new Builder(false);
        }

        private static class SecondaryHolder {
            private static final Builder INSTANCE = new Builder(true);
        }

        /**
         * false returns the primary builder and true the secondary one; each call returns the same
         * object.
         */
        public static Builder getInstance(boolean _isSecondary) {
            Builder instance;
            if (!_isSecondary) {
                instance = PrimaryHolder.INSTANCE;
            } else {
                instance = SecondaryHolder.INSTANCE;
            }
            return instance;
        }

        /**
         * Debug helper: walks the current stack and returns the first frame outside Thread,
         * VMStack and Builder as "method(file:line)", or a fixed default when none is found.
         */
        private static String getCallerInfo() {

            String callerInfo = "DefaultName-callerUnknown";

            String thisClassName = Builder.class.getName();

            Thread thread = Thread.currentThread();
            StackTraceElement[] framesArray = thread.getStackTrace();

            for (StackTraceElement stackFrame : framesArray) {
                if (
                        (stackFrame.getClassName().equals("java.lang.Thread"))
                                || (stackFrame.getClassName().equals("dalvik.system.VMStack"))
                                || (stackFrame.getClassName().equals(thisClassName))
                        ) {
                    continue;
                }

                String s = (stackFrame.getFileName() != null) ?   stackFrame.getFileName() : "Unknown";

                StringBuilder sb = new StringBuilder(stackFrame.getMethodName());
                sb.append('(');
                sb.append(s);
                sb.append(':');
                sb.append(stackFrame.getLineNumber());
                sb.append(')');

                callerInfo = sb.toString();
                break;
            } //for
            return callerInfo;

        }

        /**
         * Private: instances exist only through the two holders.
         */
        private Builder(boolean _isSecondary) {
            isSecondary = _isSecondary;
        }

        /**
         * Only the first context is kept, as its application context, but init runs on every call.
         */
        public  Builder setContext(Context context) {
            if (mAppContext == null) {
                mAppContext = context.getApplicationContext();
            }
            return init();
        }

        /**
         * Loads the house system, opens the native library, creates the aspect type lists and
         * replaces the entry list with the stored group list for this chart.
         */
        public  Builder init() {
	        final Builder builder = this;
	        threadedInit  = new Thread(new Runnable() {
                public void run() {
	                mHouseSystem = cPrefsManager.getInstance(mAppContext).GetHouseSystem();
                    mZodiaCompute.initialize(builder);
                    mNatalAspectsToCompute = new AspectList(mAppContext, false);
                    mTransitAspectsToCompute = new AspectList(mAppContext, true);
                    FM = cFileManager.getInstance(mAppContext);
                    setEntriesList(FM.getNameEntries().getGroupList(isSecondary));
                }
            });
	        // run() executes the Runnable on the calling thread, so all of this is finished when
	        // init returns.
	        threadedInit.run();

            return this;
        }

        /**
         * Empties every result list, reloads the aspect type lists and starts a rebuild of the
         * candidate aspects.
         */
        public  Builder resetComputedLists() {
            getComputedPlanets(false).clear();
            getComputedNatalAspects().clear();
            getComputedTransitAspects().clear();
            getComputedZodiacEvents().clear();
            mNatalAspectsToCompute = new AspectList(mAppContext, false);
            mTransitAspectsToCompute = new AspectList(mAppContext, true);
            buildAspectList();
            return this;
        }

        /**
         * Appends the entry, remembers its name as the last one used, and loads its date and place
         * into the compute fields.
         */
        public void addNameEntry(AbstractNameEntry entry) {
            entries.add(entry);
            setLastEntry(entry);
            setComputeData(entry);
        }

        /**
         * Replaces all entries with this single one.
         */
        public void setNameEntry(AbstractNameEntry entry) {
            entries.clear();
            addNameEntry(entry);
        }

        /**
         * The preference key depends on which chart this builder serves.
         */
        public void setLastEntry(AbstractNameEntry entry) {
            if (isSecondary) {
                cPrefsManager.getInstance(mAppContext).SetPreference("LastSecondaryName",
                        entry.getName());
            } else {
                cPrefsManager.getInstance(mAppContext).SetPreference("LastName",
                        entry.getName());
            }
        }

        public Builder clearEntriesList() {

            entries.clear();
            return this;
        }

        /**
         * Computes one run per name entry, in order, and leaves the last entry's result in the
         * container. For two entries, the first run finds no previous result and uses -1 for
         * obliquity and RAMC, while the second uses the first entry's values.
         */
        public ResultContainer computeNamed() {
            if (AppFeatureHelper.DEBUG_LOG) {
                Log.i(TAG, (isSecondary ? "secondary" : "primary") + " name computation requested by " + getCallerInfo());
            }

	        long Lasttime = System.currentTimeMillis();

            // Forces getMoonAge to recompute for the new date.
            mMoonAge = -1;

            // With no entries, the stored group list for this chart is loaded instead.
            if (getEntriesList().size() == 0) {
                // no entry set: load the stored group list
                setEntriesList(FM.getNameEntries().getGroupList(isSecondary));
            }

	        isTimedComputation = false;
            mCurrentZodiaCompute.setBuilder(this);
            // Drops the old snapshot and recycles the planets, so the first entry starts without a
            // previous result.
            clearPreviousComputation();
            for (AbstractNameEntry entry : entries) {
                setComputeData(entry);
                // Each entry's snapshot becomes the previous result read by the next entry's
                // computeHouses and computeZodiacEventList.
                mPreviousZodiaCompute = mZodiaCompute.makeLists(this).deepClone();
            }
            mComputed = true;

            if (AppFeatureHelper.DEBUG_LOG) {
                Log.d(TAG, this.toString());
            }
	        setComputeTime( (int) (System.currentTimeMillis() - Lasttime));
            // Observers are told once, after all entries are done.
            if (isNotified) {

                mCurrentZodiaCompute.done();
            }
            // Restores notification, so forceNoNotification suppresses a single call.
            isNotified = true;
            return mCurrentZodiaCompute;
        }

        /**
         * Computes one run for the builder's current date and place and keeps its snapshot as the
         * base for the next run's change events.
         */
        public ResultContainer computeTimed() {
            if (AppFeatureHelper.DEBUG_LOG) {
                Log.v(TAG, (isSecondary ? "secondary" : "primary") + " time computation requested by " + getCallerInfo());
            }
	        long Lasttime = System.currentTimeMillis();

            mMoonAge = -1;
	        isTimedComputation = true;
            mCurrentZodiaCompute.setBuilder(this);
            // makeLists compares against the old snapshot before it is replaced here.
            mPreviousZodiaCompute = mZodiaCompute.makeLists(this).deepClone();
            mComputed = true;

            if (AppFeatureHelper.DEBUG_LOG) {
                Log.d(TAG, this.toString());
            }
	        setComputeTime( (int) (System.currentTimeMillis() - Lasttime));

            if (isNotified) {
                mCurrentZodiaCompute.done();
            }
            isNotified = true;

            return mCurrentZodiaCompute;
        }

        /**
         * Chooses the computation for the current mode. The primary builder runs timed for mode 0
         * and named for 1 to 3; the secondary runs timed for 2 and named for 3. Other modes
         * compute nothing.
         */
        public ResultContainer computeMode() {

            if (!isSecondary) {
                switch (ModeManager.getInstance(mAppContext).getMode()) {
                    case 0:
                        return computeTimed();
                    case 1:
                        return computeNamed();
                    case 2:
                        return computeNamed();
                    case 3:
                        return computeNamed();
                }
            } else {
                switch (ModeManager.getInstance(mAppContext).getMode()) {

                    case 2:
                        return computeTimed();
                    case 3:
                        return computeNamed();
                }
            }

            // The container is returned unchanged when no case matched.
            return mCurrentZodiaCompute;
        }

        /**
         * Applies to the next computeNamed or computeTimed call only.
         */
        public void forceNoNotification() {
            isNotified = false;

        }

        public ArrayList<House> getComputedHouses() {
            return mCurrentZodiaCompute.getHouses();
        }

        /**
         * true goes through the container's synchronized getter and waits while a run holds it;
         * false reads the field directly without waiting, as the computation steps inside
         * makeLists do.
         */
        public PlanetList getComputedPlanets(boolean isSynchronized) {
            PlanetList currentPlanetList;
            if (isSynchronized) {
                currentPlanetList = mCurrentZodiaCompute.getPlanets();
            } else {
                currentPlanetList = mCurrentZodiaCompute.mPlanets;
            }

            // An empty list is loaded from storage; if storage has none, a default set is built
            // and saved. Either way the candidate aspects are rebuilt.
            if (currentPlanetList.size() == 0 && mAppContext != null) {

                currentPlanetList.readList(mAppContext, isSecondary);

                if (currentPlanetList.isEmpty()) {
                    for (int id : AppFeatureHelper.getComputablePlanetList(mAppContext, false)) {
                        // Keeps only ids up to 9 plus 69 and 70 from the computable list.
                        if (id <= 9 || id == 69 || id == 70) {
                            currentPlanetList.add(new Planet(mAppContext, id, isSecondary));
                        }
                    }
                    currentPlanetList.writeList(mAppContext, isSecondary);
                }

                buildAspectList();

            }

            return currentPlanetList;
        }

        public AspectList getComputedNatalAspects() {
            return mCurrentZodiaCompute.getNatalAspects();
        }

        public AspectList getComputedTransitAspects() {
            return mCurrentZodiaCompute.getTransitAspects();
        }

        public ZodiacEventList getComputedZodiacEvents() {
            return mCurrentZodiaCompute.getZodiacEvents();
        }

        public Context getContext() {
            return mAppContext;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public Toponym getCurrentToponym() {
            return mCurrentToponym;
        }

        public NameList getEntriesList() {
            return entries;
        }

        public void setEntriesList(NameList entries) {
            this.entries =  entries;
        }

        public Date getLocalDate() {
            return mLocalDate;
        }

        /**
         * Computes lazily and caches until the next compute call resets the value to -1.
         */
        public double getMoonAge() {

            if ((mMoonAge) == -1) {
                mMoonAge = ZodiaCompute.computeMoonAge(this);
            }

            return mMoonAge;
        }

        /**
         * Throws when the opposite builder has no previous result; callers treat that as nothing
         * to clear or compare.
         */
        public ResultContainer getOppositePreviousZodiaCompute() throws Exception {
            Builder oppositeBuilder = getInstance(!isSecondary);
            if (oppositeBuilder == null) {
                throw new Exception();
            }
            ResultContainer result = oppositeBuilder.getPreviousResult();
            if (result == null) {
                throw new Exception();
            }
            return result;
        }

        /**
         * Returns the opposite builder's live container, which may still be empty.
         */
        public ResultContainer getOppositeZodiaCompute() throws Exception {
            Builder oppositeBuilder = getInstance(!isSecondary);
            if (oppositeBuilder == null) {
                throw new Exception();
            }
            ResultContainer result = oppositeBuilder.getResult();
            if (result == null) {
                throw new Exception();
            }
            return result;
        }

        /**
         * Throwing here is how callers detect a first run; computeHouses, computeZodiacEventList
         * and the clearing methods catch it.
         */
        public ResultContainer getPreviousResult() throws Exception {
            if (mPreviousZodiaCompute == null) {
                throw new Exception("Not created Zodiacompute object");
            }
            return mPreviousZodiaCompute;
        }

        public Date getRawDate() {
            return mRawDate;
        }

        public ResultContainer getResult() {
            return mCurrentZodiaCompute;
        }

	    public int getComputeTime() {
		    return mComputeTime;
	    }

	    public int getRenderTime() {
		    return mRenderTime;
	    }

        /**
         * More than one name entry makes the chart composite, which switches computeHouses to the
         * previous entry's axis values.
         */
        public boolean isComposited() {
            return (entries.size() > 1);
        }

        public boolean isSecondary() {
            return isSecondary;
        }

        public boolean isComputed() {
            return mComputed;
        }

        public void removeNameEntry(AbstractNameEntry abstractNameEntry)
        {
            entries.remove(abstractNameEntry);
        }

        /**
         * Sets speed, aspect, transit and house; notification stays as it was.
         */
        public void setAllFlags() {
            mFlags.set(FLAG_SPEED);
            mFlags.set(FLAG_ASPECT);
            mFlags.set(FLAG_TRANSIT);
            mFlags.set(FLAG_HOUSE);
        }

        public void clearAllFlags() {
            mFlags.clear();
        }

        public boolean getFlag(int flag) {
            return mFlags.get(flag);
        }

        public void setFlag(int... flags) {
            for (int flag : flags) {
                mFlags.set(flag);
            }
        }

        public void clearFlag(int... flags) {
            for (int flag : flags) {
                mFlags.clear(flag);
            }
        }

        /**
         * Stores one of the two dates and derives the other with the current offset. The Julian
         * day is always taken from the raw date, so the offset must be set before calling this.
         */
        public void setComputeData(boolean isLocal, Date date) {
            if (isLocal) {
                mLocalDate = date;
                mRawDate = TimeUtils.getRawDate(mLocalDate, mOffset);
                // Example: offset 2 hours and local 14:00 give raw 12:00, and the Julian day is
                // taken from 12:00.
                mComputeDate = TimeUtils.getJulianDate(mRawDate);
            } else {
                mRawDate = date;
                mLocalDate = TimeUtils.getLocalDate(mRawDate, mOffset);
                mComputeDate = TimeUtils.getJulianDate(mRawDate);
            }
            Log.v(TAG, "local time : " + DisplayHelper.DisplayDate(mLocalDate)
                    + " / raw time : " + DisplayHelper.DisplayDate(mRawDate));

            mComputed = false;
        }

        /**
         * Converts the Julian day to a Gregorian date and delegates to the Date overload, which
         * recomputes the other date and the compute Julian day.
         */
        public void setComputeData(boolean isLocal, double JulianDay) {
            if (isLocal) {
                mLocalDate = TimeUtils.getGregorianDate(JulianDay);
                mRawDate = TimeUtils.getRawDate(mLocalDate, mOffset);
                setComputeData(true, mLocalDate);
            } else {
                mRawDate = TimeUtils.getGregorianDate(JulianDay);
                mLocalDate = TimeUtils.getLocalDate(mRawDate, mOffset);
                setComputeData(false, mRawDate);
            }
            mComputed = false;
        }

        /**
         * Does not recompute existing dates; a later setComputeData(isLocal, date) picks the new
         * offset up.
         */
        public void setComputeData(float offset) {
            mOffset = offset;
            mComputed = false;
        }

        /**
         * Location for the next run only; the dates are left as they are.
         */
        public void setComputeData(double lat, double lon) {
            mLatitude = lat;
            mLongitude = lon;
            mComputed = false;
        }

        /**
         * Returns false and keeps the current place when topo is null.
         */
        public boolean setComputeData(Toponym topo) {
            boolean ret = true;

            if (topo != null) {
                // An equal toponym changes nothing.
                if (!topo.equals(mCurrentToponym)) {
                    mCurrentToponym = topo;
                    mLongitude = topo.getLongitude();
                    mLatitude = topo.getLatitude();
                    mComputed = false;
                    try {
                        // Events of the old place are cleared from the previous result; when there
                        // is no previous result this is only logged.
                        getPreviousResult().getZodiacEvents().clear();
                    } catch (Exception e) {
                        Log.i(TAG, "no previous zodiac event list to flush");
                    }
                }
            } else {
                ret = false;
                Log.e(TAG, "no location set");
            }

            return ret;
        }

        /**
         * Takes both dates, offset and location from the entry, so the entry alone defines the
         * next run.
         */
        private void setComputeData(AbstractNameEntry entry) {
            mLocalDate = TimeUtils.GetLocalDateFromName(entry);
            mRawDate = TimeUtils.GetRawDateFromName(entry);
            mComputeDate = TimeUtils.getJulianDate(mRawDate);

            mOffset = entry.getOffset();

            mLatitude = entry.getLatitude();
            mLongitude = entry.getLongitude();
            mComputed = false;
        }

        /**
         * Installs a planet list. An ephemeral list is used as given and not saved; otherwise an
         * equal list is updated item by item and a different one replaces it, and the result is
         * saved.
         */
        public void setComputedPlanets(PlanetList planets, boolean isEphemere) {
            PlanetList currentPlanetList = getComputedPlanets(true);
            if (isEphemere) {
                currentPlanetList = planets;
                mComputed = false;
            } else {
                // Each item is replaced at the index where indexOf finds it in the current list.
                if (currentPlanetList.equals(planets)) {
                    for (Planet p : planets) {
                        int itemToUpdate = currentPlanetList.indexOf(p);
                        currentPlanetList.set(itemToUpdate, p);
                    }
                } else {
                    currentPlanetList = planets;
                    mComputed = false;
                }
                currentPlanetList.writeList(mAppContext, isSecondary);
            }

            mCurrentZodiaCompute.setPlanets(currentPlanetList);

            // After a change the candidate aspects are rebuilt and the snapshot dropped, so the
            // next run emits no change events.
            if (!mComputed) {
                buildAspectList();
                mPreviousZodiaCompute = null;
            }
        }

        /**
         * Refills the candidate aspect list: natal aspects for the primary builder, transits for
         * the secondary. The list is emptied at once, then refilled on a background thread, which
         * starts ZodiaComputeService when done.
         */
        private void buildAspectList() {

            // The chart role decides the kind: the secondary builder builds transits.
            final boolean isTransit = isSecondary;
            synchronized (ZodiaCompute.class) {
            if (!isTransit) {
                mInternalAspects.removeObservers();
                mInternalAspects.clear();
            } else {
                mInternalTransits.removeObservers();
                mInternalTransits.clear();
            }
            }

            // The internal list was emptied above and is refilled on this background thread under the
            // computation lock, so a computation that runs before the refill sees no candidate
            // aspects, never a half-built list.
            new Thread(new Runnable() {
                public void run() {

                    long time = System.currentTimeMillis();
                    if (AppFeatureHelper.DEBUG_LOG) {
                        Log.d(TAG, "### Starting aspect lists building ###");
                    }

                    PlanetList primaryList = mCurrentZodiaCompute.getPlanets();
                    PlanetList secondaryList;
                    if (!isTransit) {
                        secondaryList = mCurrentZodiaCompute.getPlanets();
                    } else {
                        // Transits pair this chart's planets with the opposite chart's planets.
                        secondaryList = getInstance(!isSecondary).getComputedPlanets(true);
                    }

                    synchronized (ZodiaCompute.class) {
                    for (Aspect storedAspect : (!isTransit ? mNatalAspectsToCompute : mTransitAspectsToCompute)) {
                        // Types with a zero or negative max orb are skipped. Each remaining type
                        // offers one candidate per planet pair: for 5 types and 12 planets on each
                        // side that is 5 × 144 = 720 candidates.
                        if (storedAspect.getMaxOrb() > 0) {
                            for (Planet planet1 : primaryList) {
                                for (Planet planet2 : secondaryList) {
                                    Aspect aspect = new Aspect(mAppContext, storedAspect.getAspectType(), isSecondary);
                                    aspect.setFirstPlanet(planet1);
                                    aspect.setSecondPlanet(planet2);
                                    aspect.setMaxOrb(storedAspect.getMaxOrb());
                                    aspect.setColor(storedAspect.getColor());
                                    if (!isTransit) {
                                        // Observers are attached only to candidates the list
                                        // accepts.
                                        if (mInternalAspects.addNatal(aspect)) {
                                            aspect.setObservers();
                                        }
                                    } else {
                                        if (mInternalTransits.addTransit(aspect)) {
                                            aspect.setObservers();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    }
                    if (AppFeatureHelper.DEBUG_LOG) {
                        Log.d(TAG, "### Finished aspect lists building in " + (System.currentTimeMillis() - time) + "msec ###");
                    }
                    // Starts the service with the window extra set, after the lists are complete.
                    Intent intentZodiaComputeService = new Intent(mAppContext, ZodiaComputeService.class);
                    intentZodiaComputeService.putExtra(ZodiaComputeService.WINDOW_EXTRA, true);
                    mAppContext.startService(intentZodiaComputeService);

                }
            }).start();

        }

	    /**
	     * Stores the render time for this chart; logged only with debug logging on.
	     */
	    public void setRenderTime(int time) {
		    if (AppFeatureHelper.DEBUG_LOG) {
			    Log.v(TAG, "time to render " + (isSecondary? "secondary" : "primary") +" : " + time);
		    }
		    mRenderTime = time;

	    }

	    public void setComputeTime(int time) {
		    if (AppFeatureHelper.DEBUG_LOG) {
			    Log.i(TAG, "time to compute " + (isSecondary? "secondary" : "primary") +" : " + time);
		    }
		    mComputeTime = time;
	    }

	    /**
	     * Debug summary: date, place, house system, name entries outside timed mode, and planet
	     * names.
	     */
	    public String toString() {
            String done;
            if (mComputed) {
                done = "computed";
            } else {
                done = "to compute";
            }
            String ret = done + " ==> "
                    + mComputeDate
                    + " (" + DisplayHelper.DisplayDate(mComputeDate)
                    + " (" + mOffset + "h))";
            ret += "\n > context = " + mAppContext + " | " + (isSecondary? "secondary" : "primary");
            ret += "\n > Longitude = " + mLongitude + " | Latitude = " + mLatitude;
            ret += "\n > house system = " + mHouseSystem;
            // Names are listed only when the mode is not timed.
            if (!ModeManager.getInstance(mAppContext).isTimed()) {
                ret += "\n >> Names " + done + " :\n - ";
                for (AbstractNameEntry entry : entries) {
                    ret += entry.getName() + ", ";
                }
            }

            ret += "\n >> Planets " + done + " :\n - ";
            for (Planet p : getComputedPlanets(true)) {
                ret += p.getName() + ", ";
            }

            return ret;
        }


        /**
         * Clears this chart's previous and current events and the opposite chart's previous and
         * current events; each missing one is logged and skipped.
         */
        public void clearAllZodiacEvents() {
            try {
                getPreviousResult().getZodiacEvents().clear();
            } catch (Exception e) {
                Log.w(TAG, "could not clear previous events");
            }
            try {
                getOppositePreviousZodiaCompute().getZodiacEvents().clear();
            } catch (Exception e) {
                Log.w(TAG, "could not clear previous opposite events");
            }
            try {
                getOppositeZodiaCompute().getZodiacEvents().clear();
            } catch (Exception e) {
                Log.w(TAG, "could not clear opposite events");
            }
            getComputedZodiacEvents().clear();
        }

        /**
         * Drops the snapshot and recycles every planet, so a named run starts with no previous
         * result.
         */
        private void clearPreviousComputation() {
            mPreviousZodiaCompute = null;
            PlanetList list = mCurrentZodiaCompute.getPlanets();
            for (Planet planet : list) {
                planet.recycle();
            }
        }

        /**
         * Makes the next makeLists skip aspects, power and events.
         */
        public void forceNoListModification() {
            isListModification = false;
        }

        /**
         * Stored and returned only; nothing shown here reads it.
         */
        public void setStoringType(int storingType)
        {
                mStoringType = storingType;

        }

        public int getStoringType() { return mStoringType; }

        // Result data are set during computation in myBuilder.mCurrentZodiaCompute.
        // At the end of builder computation, mCurrentZodiaCompute content is copied
        //  to mPreviousZodiaCompute.

        public ComputedDataList getStoredResult()
        {
            // Returns the stored list after timeSort.
            return mComputedDataList.timeSort();
        }

        public void clearResult()
        {
            // Recreates the stored list if it is null, otherwise empties it.
            if (mComputedDataList == null) {
                mComputedDataList = new ComputedDataList();
            } else {
                mComputedDataList.clear();
            }

            // Uses the same class lock as makeLists and buildAspectList, so results are not
            // cleared while a run or rebuild uses these lists.
            synchronized (ZodiaCompute.class) {
            mInternalAspects.clearResult();
            mInternalTransits.clearResult();
            }
            getComputedPlanets(false).clearResult();
            for (House house : getComputedHouses()) {
                house.getResult().clear();
            }

        }

    }



}
