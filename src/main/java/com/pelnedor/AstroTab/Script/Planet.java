/*
 * Represents one body or chart point with its identity (number, name, drawable, short name), its
 * latest computed position (longitude, latitude, speed, house, sign), its display state and its
 * aspects. SEcompute fills the position through the native sweCalcPlanet. giveBirth instead builds
 * it from parent planets through an Ascendance, whose conditions pick which parents apply and how
 * their longitudes combine. After either call, CorrectedLongitude is reset to the raw longitude,
 * the sign is derived and observers receive the compute builder. setHouse and setPower run
 * afterwards and read the same ZodiaCompute.Builder instance. recycle clears the per-computation
 * values while keeping the last longitude for getRelativeSpeed.
 */
package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.MathHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends Observable so each successful computation can notify the registered aspects, with the
 * builder as the argument. Java serialization keeps the identity, flags, color, children and
 * ascendance; every transient field holds per-run or on-screen state. equals compares ids only.
 */
public class Planet extends Observable implements Serializable, Cloneable {
    /**
     * UNDEFINED (-1) also means "no body" in getRuler and isExalted, and it is the parser's
     * starting event type in setXMLdefinition.
     */
    public static final int WATER = 1;
    public static final int AIR = 3;
    public static final int FIRE = 0;
    public static final int EARTH = 2;
    public static final int ASTEROID = 4;
    public static final int UNDEFINED = -1;
    public static final int FICTIOUS = 5;

    /**
     * The body numbers also index R.array.planets in the context constructor, so that array needs
     * at least planet_number + 1 entries for every number passed there. ASC = 70, for example,
     * needs 71 entries.
     */
    public static final int SE_SUN = 0;
    public static final int SE_MOON = 1;
    public static final int SE_MERCURY = 2;
    public static final int SE_VENUS = 3;
    public static final int SE_MARS = 4;
    public static final int SE_JUPITER = 5;
    public static final int SE_SATURN = 6;
    public static final int SE_URANUS = 7;
    public static final int SE_NEPTUNE = 8;
    public static final int SE_PLUTO = 9;
    public static final int SE_MEAN_NODE = 10;
    public static final int SE_TRUE_NODE = 11;
    public static final int SE_MEAN_APOG = 12; /* mean lunar apogee, Lilith*/
    public static final int SE_OSCU_APOG = 13; /* osculating lunar apogee*/
    public static final int SE_EARTH = 14;
    public static final int SE_CHIRON = 15;

    public static final int SE_PHOLUS = 16;
    public static final int SE_CERES = 17;
    public static final int SE_PALLAS = 18;
    public static final int SE_JUNO = 19;
    public static final int SE_VESTA = 20;

    public static final int SE_INTP_APOG = 21; /* interpolated lunar apogee*/
    public static final int SE_INTP_PERG = 22; /* interpolated lunar perigee*/

    public static final int SE_NPLANETS = 23; /* number of planets computed by Swiss Eph.*/

    /**
     * These two ids sit directly after SE_NPLANETS and share the "southnode" drawable.
     */
    public static final int ZC_MEAN_SOUTH_NODE = 24;
    public static final int ZC_TRUE_SOUTH_NODE = 25;

    /**
     * Fictitious bodies start at SE_FICT_OFFSET (40). The block from 40 to 54 holds 15 values,
     * matching SE_NFICT_ELEM.
     */
    public static final int SE_CUPIDO = 40;
    public static final int SE_HADES = 41;
    public static final int SE_ZEUS = 42;
    public static final int SE_KRONOS = 43;
    public static final int SE_APOLLON = 44;
    public static final int SE_ADMETOS = 45;
    public static final int SE_VULKANUS = 46;
    public static final int SE_POSEIDON = 47;

    public static final int SE_ISIS = 48;
    public static final int SE_NIBIRU = 49;
    public static final int SE_HARRINGTON = 50;
    public static final int SE_NEPTUNE_LEVERRIER = 51;
    public static final int SE_NEPTUNE_ADAMS = 52;
    public static final int SE_PLUTO_LOWELL = 53;
    public static final int SE_PLUTO_PICKERING = 54;

    /**
     * MC and ASC get special scoring in setPower. ALL (100) lies just above 90–99, the range that
     * setId(PlanetList, boolean) hands out to added planets.
     */
    public static final int SE_VERTEX = 68;
    public static final int ASC = 70;
    public static final int MC = 69;
    public static final int ALL = 100;

    public static final int SE_NFICT_ELEM = 15;
    public static final int SE_AST_OFFSET = 10000;
    public static final int SE_FICT_OFFSET = 40;

    /**
     * These are bit indices into the mFlags BitSet, not masks. SHOW_NOTIF_SIGN = 0x03 therefore
     * selects bit 3, which is separate from bits 1 and 2, and bit 0 is never set by these
     * constants.
     */
    public static final class flags {
        public static final int SHOW_PLANET = 0x01;
        public static final int SHOW_NOTIF_HOUSE = 0x02;
        public static final int SHOW_NOTIF_SIGN = 0x03;
        public static final int SHOW_NOTIF_PLANET = 0x04;
    }

    private static final long serialVersionUID = -8278018615061544649L;
    private String ShortName = "";          // short name
    private String PlanetName = "undefined";     // planet name
    /**
     * equals, getPlanetSortedbyPlanetNumber, isRulerOf and the XML parent links all identify a
     * planet by this number. It stays -1 for a derived planet until setId is called.
     */
    private int PlanetNumber = -1;          // planet number based on swiss ephem definitions
    private int PlanetPosition = -1;        // planet position on the list

    /**
     * Transient screen state, so it is null or false again after deserialization.
     */
    private transient Rect mBounds;         // extra info : bound in pixel on screen (leg planet specific)
    private transient boolean mIsFixed;     // planet is fixed to a position on screen (leg planet specific)
    private transient boolean mIsFocused;   // planet is focused (leg planet specific)

    /**
     * Holds the house number plus the fraction already passed through that house; 3.5 means
     * halfway through house 3. It stays -1 until setHouse finds a containing house.
     */
    private transient double mHouse = -1;
    /**
     * Holds the sign index plus the fraction of the sign, always below 12 after setSign; 1.5 means
     * halfway through index 1. It is -1 before computation.
     */
    private transient double mSign = -1;
    private transient float mSpeed = -1;

    /**
     * Longitude is in degrees. Several checks treat -1 as "not computed yet": getRelativeSpeed
     * through mLastLongitude, and setSign, which matches no slot for -1.
     */
    private transient double Latitude = -1, Longitude = -1;
    private BitSet mFlags = new BitSet();

    private boolean isPaintUpdateNeeded = true;
    private float mAspectMultiplicator = 1f;
    private String DrawableName;            // id of the drawable for planet image

    private ArrayList<Integer> mChildren = new ArrayList<>();
    /**
     * True when the planet has no Ascendance and is computed directly. The context constructor
     * leaves it true; the no-argument constructor and setParent switch it to false.
     */
    private boolean mIsAdult = true;
    private Ascendance mAscendance;

    private transient double CorrectedLongitude = -1;   // longitude with aspect addition correction (pixel offseting)
    private transient double mLastLongitude = -1;       // longitude from the last computation request
    private transient double NextCorrectedPlanet = -1;  // next planet in the middle of aspect addition correction
    private transient double NextPlanet = -1;           // next planet (no modification)
    private transient double PreviousCorrectedPlanet = -1;  // previous planet in the middle of aspect addition correction
    private transient double PreviousPlanet = -1;           // previous planet (no modification)

    /**
     * Stays -1 until setPower runs; setPower restarts it from 0 on every call.
     */
    private transient int mPower = -1;

    /**
     * Created lazily by storeResult or getResult. It only gains entries when the builder's storing
     * type is 2.
     */
    private transient ComputedDataList mComputedDataList;   // list of date / longitude
    private transient AspectList mAspects;
    /**
     * Holds the packed ARGB int produced by Color.parseColor or passed to setColor(int). getPaint
     * uses it only while the planet has aspects.
     */
    private int mColor;
    private transient int mComputationTime;
    private transient boolean mEnabled;
    private transient boolean mIsSecondary;

    /**
     * SEcompute treats a return of ZodiaCompute.JNI_ERR as failure. On any other value it reads
     * Longitude straight afterwards, so this call is where the raw position reaches the object.
     */
    private native int sweCalcPlanet(Planet planet);

    /**
     * Builds a standard body from its number. The name is taken from R.array.planets at that index
     * and throws if the index is out of range; numbers missing from the drawable table log an
     * error and leave DrawableName null. SHOW_PLANET is set so the planet passes the filter in
     * getPlanetSortedbyLongitude, and mAscendance stays null.
     */
    public Planet(Context planetcontext, int planet_number, boolean isSecondary) {
        setId(planet_number);
        setName(planetcontext.getResources(), planet_number);
        setShortName(planet_number);
        setDrawableId(planet_number);
        setColor("white");
        mIsSecondary = isSecondary;

        mFlags.set(flags.SHOW_PLANET);
    }

    /**
     * Builds a derived planet with an empty Ascendance. Its id stays -1 and its name "undefined"
     * until setId and setName run. giveBirth yields no new longitude until conditions with parents
     * have been added.
     */
    public Planet(boolean isSecondary) {
        setColor("white");
        mAscendance = new Ascendance();
        mIsAdult = false;
        mIsSecondary = isSecondary;

        mFlags.set(flags.SHOW_PLANET);
    }

    /**
     * Sorts ascending by raw longitude after dropping every entry whose SHOW_PLANET bit is clear.
     * With cloneIt the source list is cloned before wrapping. Because Double.compare is used,
     * uncomputed planets at -1 come first.
     */
    public static PlanetList getPlanetSortedbyLongitude(PlanetList origPlanetList, boolean cloneIt) {
        PlanetList LongitudeSorted = new PlanetList(cloneIt ? origPlanetList.clone() : origPlanetList);

        // Walking from the end keeps the indices not yet visited stable while remove(i) shifts
        // later entries down.
        for (int i = LongitudeSorted.size() - 1; i >= 0; i--) {   // keep only the planets to show
            if (!LongitudeSorted.get(i).getFlag(flags.SHOW_PLANET)) {
                LongitudeSorted.remove(i);
            }
        }

        Collections.sort(LongitudeSorted, new Comparator<Planet>() {
            public int compare(Planet long1, Planet long2) {
                return Double.compare(long1.getLongitude(), long2.getLongitude());
            }
        });

        return LongitudeSorted;
    }

    /**
     * Sorts ascending by id and keeps hidden planets, unlike the longitude sort.
     */
    public static PlanetList getPlanetSortedbyPlanetNumber(PlanetList origPlanetList, boolean cloneIt) {
        PlanetList NumberSorted = new PlanetList(cloneIt ? origPlanetList.clone() : origPlanetList);

        Collections.sort(NumberSorted, new Comparator<Planet>() {
            public int compare(Planet planet1, Planet planet2) {
                return planet1.getId() - planet2.getId();
            }
        });
        return NumberSorted;
    }

    /**
     * Both node variants share a drawable, as do both lunar apogee variants. Any other number logs
     * an error and leaves DrawableName as it was.
     */
    private void setDrawableId(int planet_number){
        if (planet_number == SE_SUN) DrawableName = "sun";
        else if (planet_number == SE_MOON) DrawableName = "moon";
        else if (planet_number == SE_MERCURY) DrawableName = "mercury";
        else if (planet_number == SE_VENUS) DrawableName = "venus";
        else if (planet_number == SE_MARS) DrawableName = "mars";
        else if (planet_number == SE_JUPITER) DrawableName = "jupiter";
        else if (planet_number == SE_SATURN) DrawableName = "saturn";
        else if (planet_number == SE_URANUS) DrawableName = "uranus";
        else if (planet_number == SE_NEPTUNE) DrawableName = "neptune";
        else if (planet_number == SE_PLUTO) DrawableName = "pluto";
        else if (planet_number == MC) DrawableName = "midheaven";
        else if (planet_number == ASC) DrawableName = "ascendant";
        else if (planet_number == SE_CERES) DrawableName = "ceres";
        else if (planet_number == SE_MEAN_NODE) DrawableName = "northnode";
        else if (planet_number == SE_TRUE_NODE) DrawableName = "northnode";
        else if (planet_number == ZC_MEAN_SOUTH_NODE) DrawableName = "southnode";
        else if (planet_number == ZC_TRUE_SOUTH_NODE) DrawableName = "southnode";
        else if (planet_number == SE_MEAN_APOG) DrawableName = "black_moon";
        else if (planet_number == SE_OSCU_APOG) DrawableName = "black_moon";
        else if (planet_number == SE_CHIRON) DrawableName = "chiron";
        else if (planet_number == SE_PHOLUS) DrawableName = "pholus";
        else if (planet_number == SE_PALLAS) DrawableName = "pallas";
        else if (planet_number == SE_JUNO) DrawableName = "juno";
        else if (planet_number == SE_VESTA) DrawableName = "vesta";
        else if (planet_number == SE_VERTEX) DrawableName = "vertex";
        else Log.e("Planet", " resource " + planet_number + " not found");
    }

    public void setDrawableName(String value) {
        DrawableName = value;
    }

    public String getDrawableName() {
        return DrawableName;
    }

    /**
     * Attaches planetParent to the condition of the given type. Because addCondition reuses an
     * existing condition of that type and overwrites its offset, repeated calls with one type
     * collect all parents in that condition under the last offset. The involvement value becomes
     * the Parent operator (ADD, SUBTRACT or AVERAGE), and addParent also records this planet's id
     * in the parent's children.
     */
    public void setParent(final int type, Planet planetParent, int involvement, int offset) {
        // Turns a directly computed planet into a derived one the first time a parent is added.
        if (mIsAdult && mAscendance == null) {
            Log.w("Planet", "a planet with parent is no more orphan");
            mAscendance = new Ascendance();
            mIsAdult = false;
        }

        Ascendance.Condition condition =
                mAscendance.addCondition(
                        type,
                        offset);

        condition.addParent(
                planetParent,
                involvement
        );
    }

    /**
     * Appends every parent planet of every condition that the list does not yet contain. contains
     * goes through equals, so another instance with the same id counts as present. An adult planet
     * adds nothing.
     */
    public void setParentToList(PlanetList planetList) {
        if (!isAdult()) {
            for (Ascendance.Condition condition : getAscendance().getConditionList()) {
                for (Ascendance.Parent parent : condition.getParentsList()) {
                    Planet parentPlanet = parent.getPlanet();
                    if (!planetList.contains(parentPlanet)) {
                        planetList.add(parentPlanet);
                    }
                }
            }
        }
    }

    public Ascendance getAscendance() {
        return mAscendance;
    }

    public boolean isAdult() {
        return mIsAdult;
    }

    /**
     * Object.clone gives a shallow copy, so mFlags, mChildren, mAscendance and mBounds are shared
     * with the original. Only the aspect list is rebuilt from the original's, and getAspectList
     * first creates an empty one on the original if it had none. Since Planet implements
     * Cloneable, super.clone does not throw here, and the catch branch would return this same
     * instance.
     */
    public Planet clone() {
        Planet value;
        try {
            value = (Planet) super.clone();
            value.setAspectList(new AspectList(this.getAspectList()));
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            value = this;
        }
        return value;
    }

    /**
     * Equality is by id only, so two derived planets that both still have id -1 compare equal.
     */
    public boolean equals(Object o) {
        if (o instanceof Planet) {
            Planet that = (Planet) o;
            if (this.getId() == that.getId()) return true;
        }
        return false;
    }

    /**
     * Must be called once between computations. A second call before recomputing copies the
     * already cleared -1 into mLastLongitude, and getRelativeSpeed then falls back to 0.1. Flags,
     * color, aspects and power are left untouched; returns this for chaining.
     */
    public Planet recycle() {
        mLastLongitude = Longitude;
        Latitude = -1;
        Longitude = -1;
        CorrectedLongitude = -1;
        mComputationTime = 0;
        mSpeed = -1;
        mHouse = -1;
        mSign = -1;
        NextCorrectedPlanet = -1;
        NextPlanet = -1;
        PreviousCorrectedPlanet = -1;
        PreviousPlanet = -1;
        return this;
    }

    /**
     * setPower passes orbs of 6 to 10 degrees here.
     */
    public boolean isNear(double longit, int allow) {
        return MathHelper.isNear(Longitude, longit, allow);
    }

    /**
     * Rotates both bounds and this longitude so that Longit_Prec sits at 0. If the rotated next
     * position is under 180, the planet must fall before it; otherwise it must fall after it. In
     * both cases the test covers the shorter of the two arcs between the bounds.
     */
    public boolean isBetween(double Longit_Prec, double Longit_Suiv) {     // Longitude est-il entre 2 positions
        double dzero = -MathHelper.angleMod(Longit_Prec);
        double xsuiv = MathHelper.angleMod(Longit_Suiv + dzero);
        double xactu = MathHelper.angleMod(Longitude + dzero);
        return ((xsuiv < 180 && xsuiv > xactu) || (xsuiv >= 180 && xsuiv < xactu));
    }

    /**
     * Resolves house numbers to the houses computed by the builder instance for the given
     * secondary flag, then delegates. Each requested number has to match exactly one computed
     * house to fill its slot in housesToCheck.
     */
    public boolean isInside(boolean secondary, int... houseNumber) {
        ZodiaCompute.Builder compute = ZodiaCompute.Builder.getInstance(secondary);
        ArrayList<House> houseList = compute.getComputedHouses();
        House[] housesToCheck = new House[houseNumber.length];
        int arrayIndex = 0;
        for (int testedHouseNumber : houseNumber) {
            for (House mHouseInList : houseList) {
                if (mHouseInList.getHouseNumber() == testedHouseNumber) {
                    housesToCheck[arrayIndex++] = mHouseInList;
                }
            }
        }

        return isInside(housesToCheck);
    }

    /**
     * Returns true at the first house containing Longitude; the start is inclusive and the end
     * exclusive. A house with begin 350 and end 20 wraps past 0, so 355 and 10 are inside while 20
     * is not.
     */
    public boolean isInside(House... houseIn) {                      // Longitude en maison
        boolean tmpinHouse = false;
        for (House mHouseIn : houseIn) {
            double beginHouse = mHouseIn.getBegin();
            double endHouse = mHouseIn.getEnd();
            double sizeHouse = MathHelper.angleMod(endHouse - beginHouse);
            if (beginHouse > endHouse) {
                if ((Longitude >= beginHouse && Longitude < 360) || (Longitude >= 0 && Longitude < endHouse)) {
                    tmpinHouse = true;
                    break;
                }
            } else {
                if (Longitude >= beginHouse && Longitude < beginHouse + sizeHouse) {
                    tmpinHouse = true;
                    break;
                }
            }

        }
        return tmpinHouse;
    }

    /**
     * Both bounds are exclusive here: for sign index 1 with span 30, the range is 30 to 60, so
     * exactly 30 or 60 is outside. A sign of -1 ends the loop, so later signs in the arguments are
     * not checked.
     */
    public boolean isInside(Sign... signIn) {                              // Longitude en signe
        boolean tmpinSign = false;

        for (Sign mSignIn : signIn) {
            int signtmp = mSignIn.getSign();
            if (signtmp == -1) {
                break;
            }

            int beginSign = signtmp * mSignIn.getSpan();
            int endSign = beginSign + mSignIn.getSpan();

            if (Longitude > beginSign && Longitude < endSign) {
                tmpinSign = true;
                break;
            }
        }
        return tmpinSign;
    }

    /**
     * Reads mAspects directly, so a list must have been set through getAspectList or setAspectList
     * first.
     */
    public void setObservers() {
        for (Aspect aspect : mAspects) {
            aspect.setObservers();  // each aspect registers its observers
        }
    }

    /**
     * Also drops the observers that the aspects registered through setObservers.
     */
    public void removeObservers() {
        deleteObservers();  // we clear all observers
    }

    public float getAspectMultiplicator() {
        return mAspectMultiplicator;
    }

    public double getCorrectedLongitude() {
        return CorrectedLongitude;
    }

    /**
     * Shows the planet's own color only while it has at least one aspect, and gray otherwise.
     */
    public Paint getPaint() {
        return (mAspects != null && mAspects.size() > 0) ? DisplayHelper.colorToPaint(mColor) : DisplayHelper.colorToPaint(Color.parseColor("gray"));
    }

    /**
     * flagNumber is a bit index from the flags class.
     */
    public void setFlag(int flagNumber, boolean value) {
        mFlags.set(flagNumber, value);
    }

    public boolean getFlag(int flagNumber) {
        return mFlags.get(flagNumber);
    }

    public double getHouse() {
        return mHouse;
    }

    /**
     * Houses are numbered from 1, so floor(mHouse) - 1 gives a 0-based index clamped to 0–11. For
     * example, 3.5 gives 2, 12.99 gives 11, and -1 stays -1.
     */
    public int getHouseIndex() {
        return (mHouse == -1) ? -1 : Math.max(Math.min((int) Math.floor(mHouse) - 1, 11), 0);
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() { // return the astronomic computation result
        return Longitude;
    }

    public double getNextCorrectedPlanet() {
        return NextCorrectedPlanet;
    }

    public double getNextPlanet() {
        return NextPlanet;
    }

    public int getId() {
        return PlanetNumber;
    }

    public String getName() {
        return PlanetName;
    }

    public int getPosition() {
        return PlanetPosition;
    }

    public double getPreviousCorrectedPlanet() {
        return PreviousCorrectedPlanet;
    }

    public double getPreviousPlanet() {
        return PreviousPlanet;
    }

    public String getShortName() {
        return ShortName;
    }

    public double getSign() {
        return mSign;
    }

    /**
     * Truncates the fraction; 11.97 gives 11. setSign never stores 12 or more, so the result is -1
     * or 0–11.
     */
    public int getSignIndex() {
        return (mSign == -1) ? -1 : (int) Math.floor(mSign);
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Returns the longitude change since the value that recycle saved, through
     * MathHelper.angleModNeg. It gives 0.1 when no earlier longitude was saved.
     */
    public float getRelativeSpeed() {
        return (mLastLongitude == -1) ? 0.1f : (float) MathHelper.angleModNeg(Longitude - mLastLongitude);
    }

    /**
     * Default deserialization does not run this class's field initializers. The transient fields
     * therefore come back as 0, false or null instead of -1, and mAspects and mComputedDataList
     * are null until lazily recreated. Observable is not Serializable, so its constructor runs and
     * the observer list starts empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * setChanged must come before notifyObservers, which only notifies when the changed flag is
     * set. On success the call time is stored in milliseconds, and CorrectedLongitude is reset to
     * the raw longitude so earlier on-screen offsets are discarded. The sign is then derived,
     * observers receive the builder, and the longitude is recorded for storing type 2. Houses are
     * not computed here; setHouse does that separately.
     */
    public boolean SEcompute(ZodiaCompute.Builder computeBuilder) {  //this function handle all computation related to planet
        long Lasttime = System.currentTimeMillis();
        boolean returnvalue = true;
        setChanged();
        if (sweCalcPlanet(this) == ZodiaCompute.JNI_ERR) {
            Log.e("SEcompute", "cannot compute " + getName());
            returnvalue = false;
        } else {
            setComputationTime((int) (System.currentTimeMillis() - Lasttime));
            CorrectedLongitude = Longitude;
            setSign();
            notifyObservers(computeBuilder);
            clearChanged();
            storeResult();
        }
        return returnvalue;
    }

    /**
     * Always logs a warning and returns false.
     */
    public boolean Zcompute() {  //compute planet from ZC algorithm
        Log.w("Zcompute", "computation for " + getName() + " not implemented");
        return false;
    }

    /**
     * Produces the position from the parents through makeChild, which reads their current
     * longitude, latitude and speed, so the parents must be computed first. It then resets the
     * corrected longitude, sets the sign and notifies observers as SEcompute does, but records no
     * timing and stores no result. Returns false only when there is no Ascendance.
     */
    public boolean giveBirth(ZodiaCompute.Builder computeBuilder) {  //compute planet from parents
        boolean returnvalue = true;
        if (mAscendance != null) {
            setChanged();
            mAscendance.makeChild(this);
            CorrectedLongitude = Longitude;
            setSign();
            notifyObservers(computeBuilder);
            clearChanged();
        } else {
            Log.e("giveBirth", "child have no parent");
            returnvalue = false;
        }
        return returnvalue;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a name it does not know; the names used
     * in this class are "white" and "gray".
     */
    public void setColor(String color) {
        setColor(Color.parseColor(color));
    }

    public void setColor(int color) {
        this.isPaintUpdateNeeded = true;
        this.mColor = color;
    }

    public int getColor() {
        return this.mColor;
    }

    private void setComputationTime(int Time) {
        mComputationTime = Time;
    }

    /**
     * Reads mAspects directly, so the list must already exist, for example through getAspectList.
     */
    public boolean addNatalAspect(Aspect aspect) {
        return mAspects.addNatal(aspect);
    }

    public boolean addTransitAspect(Aspect aspect) {
        return mAspects.addTransit(aspect);
    }

    /**
     * Creates the list lazily, so this never returns null.
     */
    public AspectList getAspectList() {
        if (mAspects == null) {
            mAspects = new AspectList();
        }
        return mAspects;
    }

    public void setAspectList(AspectList list) {
        mAspects = list;
    }

    /**
     * getAspectList creates the list when it is absent, so this always ends with an empty list.
     */
    public void clearAspectList() {
        if (getAspectList() != null) getAspectList().clear();
        else mAspects = new AspectList();
    }

    public void setAspectMultiplicator(float mAspectMultiplicator) {
        this.mAspectMultiplicator = mAspectMultiplicator;
    }

    public void setEnable(boolean value) {
        mEnabled = value;
    }

    public void setCorrectedLongitude(double position) {
        CorrectedLongitude = position;
    }

    public void setHouse(double house) {
        mHouse = house;
    }

    /**
     * For each house that contains the longitude, stores the house number plus the fraction
     * passed. For house 3 beginning at 60 with span 30, longitude 75 gives 3 + 15/30 = 3.5. The
     * last matching house wins, and with no match mHouse keeps its previous value.
     */
    public void setHouse(ArrayList<House> houseList) {
        for (House house : houseList) {
            if (isInside(house)) {
                mHouse = house.getHouseNumber() + MathHelper.angleMod(getLongitude() - house.getBegin()) / house.getSpan();
            }
        }
    }

    public void setLatitude(double Latitude) {
        this.Latitude = Latitude;
    }

    public void setLongitude(double Longitude) {
        this.Longitude = Longitude;
    }

    public void setNextCorrectedPlanet(double longitude) {
        NextCorrectedPlanet = longitude;
    }

    public void setNextPlanet(double longitude) {
        NextPlanet = longitude;
    }

    public void setId(int planet_number) {
        PlanetNumber = planet_number;
    }

    /**
     * Takes the first id from 90 to 99 that the list does not hold. When all ten are taken it
     * returns false and leaves the id unchanged. The transit argument is not read.
     */
    public boolean setId(PlanetList plist, boolean transit) {
        boolean ok = false;
        // ids 90 to 99 are reserved for added planets
        for (int i = 90; i < 100; i++) {
            if (plist.getId(i) == null) {
                ok = true;
                PlanetNumber = i;
                break;
            }
        }
        return ok;
    }

    public void setName(String new_name) {
        PlanetName = new_name;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when planet_number is beyond the resource array.
     */
    private void setName(Resources res, int planet_number) {
        PlanetName = res.getStringArray(R.array.planets)[planet_number];
    }

    public void setPlanetPosition(int PlanetPosition) {
        this.PlanetPosition = PlanetPosition;
    }

    /**
     * Scores this planet against the primary list, or against the secondary list when this planet
     * is secondary and the mode is 2. Contacts with the angles, houses, dignity, stellium and
     * natal aspects all add points, and mode 2 then adjusts by speed. Example: a planet 5° from
     * ASC gets +40; major aspects to the Sun and to Mars add +4 and +2. It gets no angular-house
     * bonus because it touches an angle, giving 46. In mode 2 as a primary planet with speed 1.5,
     * it gains 7 more (7.5 truncated), giving 53.
     */
    public void setPower(PlanetList PlanetList, PlanetList secondaryPlanetList, int mode) {
        mPower = 0;
        boolean AscAsp = false;
        PlanetList pl = PlanetList;

        if (this.isSecondary() && (mode == 2)) pl = secondaryPlanetList;

        for (Planet tmpPlanet : pl) {
            if (!this.equals(tmpPlanet)) {
                // For an angle, only the first matching orb counts: conjunction within 8 gives 40
                // or within 10 gives 30, and opposition within 6 gives 30 or within 9 gives 24.
                if (tmpPlanet.getId() == MC || tmpPlanet.getId() == ASC) {
                    if (isNear(tmpPlanet.getLongitude(), 8)) {
                        mPower += 40;
                        AscAsp = true;
                    } else if (isNear(tmpPlanet.getLongitude(), 10)) {
                        mPower += 30;
                        AscAsp = true;
                    } else if (isNear(tmpPlanet.getLongitude() + 180, 6)) {
                        mPower += 30;
                        AscAsp = true;
                    } else if (isNear(tmpPlanet.getLongitude() + 180, 9)) {
                        mPower += 24;
                        AscAsp = true;
                    }
                }

                // Any other planet that rules the ascendant and sits within 4 degrees adds 25;
                // this check also runs for MC and ASC entries.
                if (tmpPlanet.isRulerOf(ASC) && Math.abs(MathHelper.getDiff(getLongitude(), tmpPlanet.getLongitude(), 0)) < 4) {
                    mPower += 25;
                }
            }
        }

        if (!AscAsp) { // if not in conjunction with angles
            // Houses 1 and 10 add 28, and houses 4 and 7 add 10. The secondary builder's houses
            // are used only for a secondary planet in mode 3.
            boolean doRepartition = isSecondary() && (mode == 3);

            if (isInside(doRepartition, 1, 10)) { // angular house
                mPower += 28;
            } else if (isInside(doRepartition, 4, 7)) { // angular houses
                mPower += 10;
            }
        }

        // Only one dignity bonus applies: ruling ASC beats ruling MC, which beats plain domicile.
        if (isRulerOf(ASC) && isHomed()) mPower += 16;
        else if (isRulerOf(MC) && isHomed()) mPower += 14;
        else if (isHomed()) mPower += 6;
        if (isExalted()) mPower += 4;

        // Always reads the stellium of the primary list, even in mode 2 for a secondary planet.
        PlanetList stellium = PlanetList.getStellium();
        if (stellium != null && stellium.contains(this)) mPower += 6;

        if (mAspects != null) {
            for (Aspect aspect : mAspects) {
                Planet OppositePlanet = aspect.getRelation(this);
                // Only natal aspects count. Partners that are the Sun, the Moon or the ASC ruler
                // weigh double (4 for major, 2 for minor); every other partner gives 2 or 1.
                if (!aspect.isTransit()) {
                    if (OppositePlanet.getId() == SE_SUN) {
                        if (!aspect.isMinor()) mPower += 4;
                        else mPower += 2;
                    } else if (OppositePlanet.getId() == SE_MOON) {
                        if (!aspect.isMinor()) mPower += 4;
                        else mPower += 2;
                    } else if (OppositePlanet.isRulerOf(ASC)) {
                        if (!aspect.isMinor()) mPower += 4;
                        else mPower += 2;
                    } else {
                        if (!aspect.isMinor()) mPower += 2;
                        else mPower++;
                    }
                }
            }
        }

        // In mode 2 the angles get fixed values that replace everything above: 30 for a primary
        // angle, 0 for a secondary one. For other bodies, speed times 5 is added for a primary
        // planet or subtracted for a secondary one, with the float narrowed to int by the compound
        // assignment.
        if (mode == 2) {
            if (!this.isSecondary()) {
                if (getId() == MC || getId() == ASC) mPower = 30;
                else mPower += Math.abs(mSpeed * 5);
            } else {
                if (getId() == MC || getId() == ASC) mPower = 0;
                else mPower -= Math.abs(mSpeed * 5);
            }
        }
    }

    public int getPower() {
        return mPower;
    }

    /**
     * Looks up the computed body with that number in the builder instance matching this planet's
     * secondary flag. If ASC is in sign index 0, its ruler is SE_MARS, so only Mars gets true for
     * isRulerOf(ASC).
     */
    public boolean isRulerOf(int planet_number) {
        Planet planet = ZodiaCompute.Builder.getInstance(mIsSecondary).getComputedPlanets(true).getId(planet_number);
        return (planet != null) && (planet.getRuler() == this.getId());
    }

    /**
     * Collects every computed planet whose sign ruler is this planet; each planet is tested
     * through getRuler.
     */
    public PlanetList getRuledPlanets() {
        PlanetList returnPlanetList = new PlanetList();
        PlanetList planetList = ZodiaCompute.Builder.getInstance(mIsSecondary).getComputedPlanets(true);

        for (Planet planet : planetList) {
            if (planet.getRuler() == this.getId()) {
                returnPlanetList.add(planet);
            }
        }
        return returnPlanetList;
    }

    /**
     * Maps sign indices 0–11 to one ruling body each. An uncomputed sign (-1) logs an error and
     * returns UNDEFINED.
     */
    public int getRuler() {
        int tmpRuler = UNDEFINED;
        if (getSignIndex() == 0) tmpRuler = SE_MARS;
        else if (getSignIndex() == 1) tmpRuler = SE_VENUS;
        else if (getSignIndex() == 2) tmpRuler = SE_MERCURY;
        else if (getSignIndex() == 3) tmpRuler = SE_MOON;
        else if (getSignIndex() == 4) tmpRuler = SE_SUN;
        else if (getSignIndex() == 5) tmpRuler = SE_MERCURY;
        else if (getSignIndex() == 6) tmpRuler = SE_VENUS;
        else if (getSignIndex() == 7) tmpRuler = SE_PLUTO;
        else if (getSignIndex() == 8) tmpRuler = SE_JUPITER;
        else if (getSignIndex() == 9) tmpRuler = SE_SATURN;
        else if (getSignIndex() == 10) tmpRuler = SE_URANUS;
        else if (getSignIndex() == 11) tmpRuler = SE_NEPTUNE;
        else Log.e("planet", "undefined master is not possible");

        return tmpRuler;
    }

    /**
     * Sign index 0 accepts two bodies, the Sun and Pluto. Every other index names at most one
     * body, and indices 2, 8 and 10 name none. Any other planet, or an uncomputed sign, gets
     * false.
     */
    public boolean isExalted() {
        boolean Exalted = true;
        int exalted_planet = -1;

        if (getSignIndex() == 0 && (getId() == SE_SUN || getId() == SE_PLUTO)) return Exalted;
        else if (getSignIndex() == 1) exalted_planet = SE_MOON;
        else if (getSignIndex() == 2) exalted_planet = UNDEFINED;
        else if (getSignIndex() == 3) exalted_planet = SE_JUPITER;
        else if (getSignIndex() == 4) exalted_planet = SE_NEPTUNE;
        else if (getSignIndex() == 5) exalted_planet = SE_MERCURY;
        else if (getSignIndex() == 6) exalted_planet = SE_SATURN;
        else if (getSignIndex() == 7) exalted_planet = SE_URANUS;
        else if (getSignIndex() == 8) exalted_planet = UNDEFINED;
        else if (getSignIndex() == 9) exalted_planet = SE_MARS;
        else if (getSignIndex() == 10) exalted_planet = UNDEFINED;
        else if (getSignIndex() == 11) exalted_planet = SE_VENUS;
        else Log.w("planet", getName() + " exaltation cannot be defined");

        if (exalted_planet == UNDEFINED) Exalted = false;
        else if (exalted_planet == getId()) Exalted = true;
        else Exalted = false;

        return Exalted;
    }

    /**
     * True when the planet sits in a sign it rules according to getRuler.
     */
    public boolean isHomed() {
        return getRuler() == this.getId();
    }

    public void setPreviousCorrectedPlanet(double longitude) {
        PreviousCorrectedPlanet = longitude;
    }

    public void setPreviousPlanet(double longitude) {
        PreviousPlanet = longitude;
    }

    /**
     * Only the ten main planets and the two angles get short names; every other number gets an
     * empty string.
     */
    private void setShortName(int planet_number){
        if (planet_number == SE_SUN) ShortName = "sun";
        else if (planet_number == SE_MOON) ShortName = "moon";
        else if (planet_number == SE_MERCURY) ShortName = "merc";
        else if (planet_number == SE_VENUS) ShortName = "venu";
        else if (planet_number == SE_MARS) ShortName = "mars";
        else if (planet_number == SE_JUPITER) ShortName = "jupi";
        else if (planet_number == SE_SATURN) ShortName = "satu";
        else if (planet_number == SE_URANUS) ShortName = "uran";
        else if (planet_number == SE_NEPTUNE) ShortName = "nept";
        else if (planet_number == SE_PLUTO) ShortName = "plut";
        else if (planet_number == MC) ShortName = "MC";
        else if (planet_number == ASC) ShortName = "ASC";
        else ShortName = "";
    }

    public void setSign(double sign) {
        mSign = sign;
    }

    /**
     * Lower bound exclusive, upper inclusive. 30 falls in the first slot but is stored as 1.0, so
     * getSignIndex gives 1; 45 gives 1.5. A longitude of 0 or 360 gives 0. The -1 of an
     * uncomputed planet matches no sign, and mSign keeps its previous value.
     */
    public void setSign() {
        double position = getLongitude();
        if (position == 0 || position == 360) {
            setSign(0);
            return;
        }
        for (int i = 0, j = 0; j < 12; j++) {
            if (position > i && position <= i + 30) {
                setSign(j + (position - i) / 30);
                break;
            }
            i += 30;
        }
    }

    public void setSpeed(float value) {
        mSpeed = value;
    }

    public Planet setSecondary(boolean value) {
        mIsSecondary = value;
        return this;
    }

    public boolean isSecondary() {
        return mIsSecondary;
    }

    /**
     * Ends with a newline so that consecutive planets print on separate lines.
     */
    public String toString() {
        return PlanetName + "(" + mComputationTime + "ms)=>lon/lat=" + (float) Longitude + "/" + (float) Latitude + "|house=" + (float) mHouse + "|sign=" + (float) mSign + "\n";
    }

    /**
     * Called on the parent planet by Condition.addParent. Duplicates are kept, so adding the same
     * child twice stores its id twice.
     */
    private Planet addChild(Integer childId) {
        if (mChildren == null) mChildren = new ArrayList<>();
        mChildren.add(childId);
        return this;
    }

    /**
     * The Integer parameter selects ArrayList.remove(Object), so this removes the first entry
     * equal to the id rather than the entry at that index.
     */
    public Planet removeChild(Integer childId) {
        if (mChildren != null) mChildren.remove(childId);
        return this;
    }

    public ArrayList<Integer> getChildrens() {
        if (mChildren == null) {
            mChildren = new ArrayList<>();
        }
        return mChildren;
    }

    /**
     * Joins the child ids with commas and cuts the trailing comma: [12, 91] becomes "12,91", and
     * an empty list gives "".
     */
    public String getChildrensList() {
        String listAsString = "";

        if (mChildren != null && mChildren.size() != 0) {
            for (int position : mChildren) {
                listAsString += String.valueOf(position) + ",";
            }
            listAsString = listAsString.substring(0, listAsString.length() - 1);
        }
        return listAsString;
    }

    /**
     * Parses the format built by getChildrensList and appends the ids to the existing list, so
     * loading the same text twice doubles the entries. A non-numeric piece makes Integer.valueOf
     * throw NumberFormatException.
     */
    public void setChildrensList(String message) {
        if (!message.equals("")) {
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            for (String planetIdStr : message.split(",")) {
                mChildren.add(Integer.valueOf(planetIdStr));
            }
        }
    }

    // below are leg/spec planet functions

    public void setBound(Rect rec) {
        mBounds = rec;
    }

    public Rect getBound() {
        return mBounds;
    }

    public void setFixed(boolean value) {
        mIsFixed = value;
    }

    public boolean isFixed() {
        return mIsFixed;
    }

    /**
     * The non-short-circuit | on booleans still gives the logical or: a fixed planet always
     * reports focus.
     */
    public boolean isFocused() {
        return (mIsFixed | mIsFocused);
    }

    public void toggleFixed() {
        mIsFixed = !mIsFixed;
    }

    public void setFocus(boolean value) {
        mIsFocused = value;
    }

    public void toggleFocused() {
        mIsFocused = !mIsFocused;
    }


    /**
     * Records the longitude under the builder's local date, but only when the storing type is 2. A
     * rejected entry is logged and skipped.
     */
    private void storeResult() {
        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(mIsSecondary);
        if (builder.getStoringType() == 2) {
            Date time = builder.getLocalDate();
            if (mComputedDataList == null) mComputedDataList = new ComputedDataList();
            if (!mComputedDataList.addEntry(time, (float) Longitude, builder.getStoringType()))
                Log.w("Planet", "cannot insert " + DisplayHelper.DisplayDate(time));
        }
    }

    /**
     * Creates the list lazily, so callers get an empty result rather than null before anything has
     * been stored.
     */
    public ComputedDataList getResult() {
        if (mComputedDataList == null) mComputedDataList = new ComputedDataList();
        return mComputedDataList.timeSort();
    }

    /**
     * As an inner class, each instance holds its owning Planet, and Condition.isTrue and
     * setXMLdefinition read that planet's mIsSecondary. Each condition carries an offset and a
     * list of parents. makeChild combines the parents of every condition whose isTrue holds.
     */
    public class Ascendance implements Serializable {
        public static final int NONE = 0;
        public static final int AM_PM = 1;
        private final String TAG = Ascendance.class.getSimpleName();
        private static final long serialVersionUID = -5441520695868208629L;
        private ArrayList<Condition> mConditions;

        public Ascendance() {
            mConditions = new ArrayList<>();
        }

        public ArrayList<Condition> getConditionList() {
            return mConditions;
        }

        /**
         * Replaces all conditions and drops their parents. NONE needs one offset, and AM_PM needs
         * two (AM takes offset[0], PM takes offset[1]); fewer throw
         * ArrayIndexOutOfBoundsException. Any other value leaves the list empty.
         */
        public void setChildType(int value, int... offset) {
            mConditions.clear();
            switch (value) {
                case NONE:
                    mConditions.add(new Condition(Condition.NONE, offset[0]));
                    break;
                case AM_PM:
                    mConditions.add(new Condition(Condition.AM, offset[0]));
                    mConditions.add(new Condition(Condition.PM, offset[1]));
                    break;
            }
        }

        /**
         * Keeps at most one condition per type through this path: an existing one gets the new
         * offset and keeps its parents.
         */
        public Condition addCondition(int cond, int offset) {
            Condition mCondition = null;

            for (Condition condition : mConditions) {
                if (condition.get() == cond) {
                    condition.setValue(offset);
                    mCondition = condition;
                    break;
                }
            }

            if (mCondition == null) {
                mCondition = new Condition(cond, offset);
                mConditions.add(mCondition);
            }
            return mCondition;
        }

        /**
         * Writes one Condition element per condition, holding its type and offset, and inside it
         * one Parent element per parent with the operator and planet id. Parents are stored by id
         * only, so reading them back needs a PlanetList. Any serializer error is rethrown as a
         * RuntimeException.
         */
        public String getXMLdefinition() {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "Ascendance");
                for (Condition childCondition : mConditions) {
                    serializer.startTag("", "Condition");
                    serializer.attribute("", "type", String.valueOf(childCondition.get()));
                    serializer.attribute("", "value", String.valueOf(childCondition.getValue()));
                    for (Parent childCondParent : childCondition.getParentsList()) {
                        serializer.startTag("", "Parent");
                        serializer.attribute("", "operator", String.valueOf(childCondParent.getOperator()));
                        serializer.attribute("", "planet_id", String.valueOf(childCondParent.getPlanet().getId()));
                        serializer.endTag("", "Parent");
                    }
                    serializer.endTag("", "Condition");
                }
                serializer.endTag("", "Ascendance");
                serializer.endDocument();
                return writer.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Appends the parsed conditions to the existing ones without clearing them. Each parent id
         * is resolved in plist; an id not found there is built with the context constructor and
         * added to plist. Unlike Condition.addParent, this path does not record the child id on
         * the parent planets. Conditions completed before a parse error stay in the list, and the
         * method returns false.
         */
        public boolean setXMLdefinition(Context planetcontext, PlanetList plist, String definition) {
            boolean returnValue = false;
            XmlPullParser mParser = Xml.newPullParser();

            try {
                mParser.setInput(new StringReader(definition));
                // -1 is not END_DOCUMENT, so the loop runs at least once, and next() advances
                // before every test.
                int mEventType = UNDEFINED;
                Condition condition = null;
                Parent parent = null;

                while (mEventType != XmlPullParser.END_DOCUMENT) {
                    String mTag;
                    switch (mEventType = mParser.next()) {
                        case XmlPullParser.START_TAG:
                            mTag = mParser.getName();
                            if (mTag.equals("Condition")) {
                                int type = Integer.parseInt(mParser.getAttributeValue(null, "type"));
                                int value = Integer.parseInt(mParser.getAttributeValue(null, "value"));
                                condition = new Condition(type, value);
                            }
                            if (mTag.equals("Parent")) {
                                int operator = Integer.parseInt(mParser.getAttributeValue(null, "operator"));
                                int planet_id = Integer.parseInt(mParser.getAttributeValue(null, "planet_id"));

                                Planet child_parent = plist.getId(planet_id);
                                if (child_parent == null) {
                                    child_parent = new Planet(planetcontext, planet_id, mIsSecondary);
                                    plist.add(child_parent);
                                }
                                parent = new Parent(child_parent, operator);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (mParser.getName().equals("Parent")) {
                                // A Parent is attached to the most recently opened Condition. A
                                // Parent closing before any Condition leaves condition null, and
                                // the resulting NullPointerException ends parsing with false.
                                condition.mParents.add(parent);
                            }
                            if (mParser.getName().equals("Condition")) {
                                mConditions.add(condition);
                            }
                            break;
                        default:
                            break;
                    }
                }
                returnValue = true;
            } catch (XmlPullParserException | IOException | NullPointerException e) {
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * The first parent of the first true condition seeds the longitude from that condition's
         * offset. That offset is the only one applied, because first_parent is shared across all
         * conditions. Later parents combine longitude, latitude and speed. Example: offset 30 with
         * ADD Sun at 100 and then SUBTRACT Moon at 40 gives 130, then 90. If no condition holds,
         * the child keeps its previous longitude.
         */
        public void makeChild(Planet child) {
            boolean first_parent = true;
            for (Condition condition : mConditions) {
                if (condition.isTrue()) {
                    for (Parent parent : condition.getParentsList()) {
                        Planet parent_planet = parent.getPlanet();
                        double longit_parent = parent_planet.getLongitude();
                        double lati_parent = parent_planet.getLatitude();
                        float speed_parent = parent_planet.getSpeed();
                        if (first_parent) {
                            // The first parent sets only Longitude; Latitude and mSpeed keep the
                            // child's own values, for example -1 after recycle. AVERAGE here
                            // averages the parent longitude with the offset taken as an angle.
                            switch (parent.getOperator()) {
                                case Parent.ADD:
                                    child.Longitude = MathHelper.angleMod(longit_parent + condition.getValue());
                                    break;
                                case Parent.SUBTRACT:
                                    child.Longitude = MathHelper.angleMod(longit_parent - condition.getValue());
                                    break;
                                case Parent.AVERAGE:
                                    child.Longitude = MathHelper.angleAvr(longit_parent, condition.getValue());
                                    break;
                            }
                            first_parent = false;
                        } else {
                            switch (parent.getOperator()) {
                                case Parent.ADD:
                                    child.Longitude = MathHelper.angleMod(child.Longitude + longit_parent);
                                    child.Latitude = MathHelper.angleMod(child.Latitude + lati_parent);
                                    // ADD and AVERAGE both average the speeds, while SUBTRACT
                                    // halves their difference.
                                    child.mSpeed = (child.mSpeed + speed_parent) / 2;
                                    break;
                                case Parent.SUBTRACT:
                                    child.Longitude = MathHelper.angleMod(child.Longitude - longit_parent);
                                    child.Latitude = MathHelper.angleMod(child.Latitude - lati_parent);
                                    child.mSpeed = (child.mSpeed - speed_parent) / 2;
                                    break;
                                case Parent.AVERAGE:
                                    child.Longitude = MathHelper.angleAvr(child.Longitude, longit_parent);
                                    child.Latitude = MathHelper.angleAvr(child.Latitude, lati_parent);
                                    child.mSpeed = (child.mSpeed + speed_parent) / 2;
                                    break;
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "new born : " + child);
        }

        /**
         * Links a parent planet to the operator that makeChild applies to it.
         */
        public class Parent implements Serializable {
            public static final int ADD = 0;
            public static final int SUBTRACT = 1;
            public static final int AVERAGE = 2;
            private static final long serialVersionUID = 4108997115376216455L;
            private Planet mParentPlanet;
            private int mOperator;

            public Parent(Planet parentPlanet, int operator) {
                mParentPlanet = parentPlanet;
                mOperator = operator;
            }

            public void setOperator(int operator) {
                mOperator = operator;
            }

            public int getOperator() {
                return mOperator;
            }

            public void setPlanet(Planet parentPlanet) {
                mParentPlanet = parentPlanet;
            }

            public Planet getPlanet() {
                return mParentPlanet;
            }
        }

        /**
         * Holds a condition type, an offset in degrees and the parents combined when the condition
         * holds.
         */
        public class Condition implements Serializable {
            public static final int NONE = 0;
            public static final int AM = 1;
            public static final int PM = 2;
            private static final long serialVersionUID = 8638952678995713116L;
            private int mCondition, mValue;
            private ArrayList<Parent> mParents;

            public Condition(int condition, int value) {
                mCondition = condition;
                mValue = value;
                mParents = new ArrayList<>();
            }

            public ArrayList<Parent> getParentsList() {
                return mParents;
            }

            public int get() {
                return mCondition;
            }

            public void setValue(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * NONE always holds. AM holds when the Sun lies in the houses at list positions 0–5,
             * and PM when it lies in positions 6–11, so the computed house list needs at least 12
             * entries in order. The Sun is looked up in the builder that matches the owning
             * planet's secondary flag. Any other type gives false.
             */
            public boolean isTrue() {
                switch (mCondition) {
                    case NONE:
                        return true;
                    case AM: {
                        ZodiaCompute.Builder computation = ZodiaCompute.Builder.getInstance(mIsSecondary);
                        Planet sun = computation.getComputedPlanets(true).getId(Planet.SE_SUN);
                        ArrayList<House> houseList = computation.getComputedHouses();
                        List<House> subList = houseList.subList(0, 6);
                        return sun.isInside(subList.toArray(new House[subList.size()]));
                    }
                    case PM: {
                        ZodiaCompute.Builder computation = ZodiaCompute.Builder.getInstance(mIsSecondary);
                        Planet sun = computation.getComputedPlanets(true).getId(Planet.SE_SUN);
                        ArrayList<House> houseList = computation.getComputedHouses();
                        List<House> subList = houseList.subList(6, 12);
                        return sun.isInside(subList.toArray(new House[subList.size()]));
                    }
                    default:
                        return false;
                }
            }

            /**
             * Records this planet's id on the parent first, so the parent's children list stays in
             * step with this parents list.
             */
            public void addParent(Planet planetParent, int operator) {
                planetParent.addChild(Planet.this.getId());// we add the relation to parent side
                Parent tmpParent = new Parent(planetParent, operator);
                mParents.add(tmpParent);
            }

            /**
             * Prints the condition label, the offset and one line per parent, with its operator
             * sign and current longitude truncated to whole degrees.
             */
            public String toString() {
                String condition = "";
                switch (mCondition) {
                    case NONE:
                        condition += "Condition : none \n";
                        break;
                    case AM:
                        condition += "Condition : AM (night)\n";
                        break;
                    case PM:
                        condition += "Condition : PM (day)\n";
                        break;
                }
                condition += "  initial offset : " + mValue + "\n";
                for (Parent parent : mParents) {
                    switch (parent.getOperator()) {
                        case Parent.ADD:
                            condition += "  + ";
                            break;
                        case Parent.SUBTRACT:
                            condition += "  - ";
                            break;
                        case Parent.AVERAGE:
                            condition += "  avr ";
                            break;
                    }
                    condition += parent.getPlanet().getName() + " (" + (int) parent.getPlanet().getLongitude() + ")\n";
                }
                return condition;
            }
        }
    }
}
