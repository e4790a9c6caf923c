/*
 * Describes one search filter: a type code from the constants below decides which fields count,
 * such as the date range for TIME_SEARCH or a planet and sign for SIGN_SEARCH. Each constructor
 * sets the type along with its fields and records the current mode from the ModeManager singleton.
 * Instances can be serialized, shallow-cloned and rendered as a short text summary by toString.
 * setCriteriaType fills in a default one-month range when switching to a time search that has no
 * dates.
 */
package com.pelnedor.AstroTab.Services;

import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class SearchCriteria
        implements Serializable, Cloneable {

    /**
     * Fixed id so serialized instances stay readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -6222079488029709165L;

    /**
     * Shared marker for mode, type and gender before they are set.
     */
    public static final int UNDEFINED = -1;
    public static final int TIME_SEARCH = 0;
    public static final int GENDER_SEARCH = 1;
    public static final int PLANET_SEARCH = 2;
    public static final int HOUSE_SEARCH = 3;
    public static final int SIGN_SEARCH = 4;
    public static final int DOMINANCE_SEARCH = 5;
    /**
     * Gender codes kept in mGender.
     */
    public static final int WOMAN = 0;
    public static final int MAN = 1;

    private int mMode =  UNDEFINED;
    private int mCriteriaType = UNDEFINED;
    private int mGender = UNDEFINED;
    /**
     * When true the criterion is negated, and toString writes "out" or "not into" instead of "in"
     * or "into".
     */
    private boolean mIsExclusive = false;
    private Date mBeginDate =	null;
    private Date mEndDate = null;
    private Sign mSign = null;
    private Planet mPlanet = null;
    private House mHouse = null;
    private Aspect mAspect = null;

    public SearchCriteria() {
        super();
        // The mode is captured once, at construction, so later mode changes don't alter existing
        // criteria.
        mMode = ModeManager.getInstance().getMode();
    }

    public SearchCriteria(int gender) {
        super();
        mCriteriaType = GENDER_SEARCH;
        mGender = gender;
        mMode = ModeManager.getInstance().getMode();
    }

    public SearchCriteria(Date beginDate, Date endDate) {
        super();
        mCriteriaType = TIME_SEARCH;
        mBeginDate = beginDate;
        mEndDate = endDate;
        mMode = ModeManager.getInstance().getMode();
    }

    public SearchCriteria(boolean isExclusive, Aspect pAspect) {
        super();
        mCriteriaType = PLANET_SEARCH;
        mIsExclusive = isExclusive;
        mAspect = pAspect;
        mMode = ModeManager.getInstance().getMode();
    }

    public SearchCriteria(boolean isExclusive, Planet planet, House house) {
        super();
        mCriteriaType = HOUSE_SEARCH;
        mIsExclusive = isExclusive;
        mPlanet = planet;
        mHouse = house;
        mMode = ModeManager.getInstance().getMode();
    }

    public SearchCriteria(boolean isExclusive, Planet planet, Sign sign) {
        super();
        mCriteriaType = SIGN_SEARCH;
        mIsExclusive = isExclusive;
        mPlanet = planet;
        mSign = sign;
        mMode = ModeManager.getInstance().getMode();
    }


    /**
     * Shallow copy: the Date, Sign, Planet, House and Aspect references are shared with the
     * original, so changing a Date object in one shows in the other.
     */
    public SearchCriteria clone() {
        try {
            return (SearchCriteria)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each line ends with a carriage return. DOMINANCE_SEARCH and UNDEFINED have no case here and
     * give an empty string.
     */
    public String toString() {
        String str = "";
        switch (mCriteriaType) {
            case TIME_SEARCH:
                str = str + "## TIME CRITERIA ##\r";
                str = str + "from " + DisplayHelper.DisplayDate(mBeginDate);
                str = str + " to " + DisplayHelper.DisplayDate(mEndDate) + "\r";
                break;
            case GENDER_SEARCH:
                str = str + "## GENDER CRITERIA ##\r";
                str = str + "gender : ";
                // A gender other than MAN, WOMAN or UNDEFINED leaves nothing after "gender : ".
                if (mGender==MAN) {
                    str = str + "man\r";
                } else if (mGender==WOMAN) {
                    str = str + "woman\r";
                } else if (mGender==UNDEFINED) {
                    str = str + "undefined\r";
                }
                break;
            case PLANET_SEARCH:
                str = str + "## PLANET CRITERIA ##\r";
                if (mIsExclusive) {
                    // Expects mAspect to be set, as the constructor that takes an Aspect does.
                    str = str + mAspect.getFirstPlanet().getName() + " out " + mAspect.getName() + " with " + mAspect.getSecondPlanet().getName() + "\r";
                } else {
                    str = str + mAspect.getFirstPlanet().getName() + " in " + mAspect.getName() + " with " + mAspect.getSecondPlanet().getName() + "\r";
                }
                break;
            case HOUSE_SEARCH:
                str = str + "## HOUSE CRITERIA ##\r";
                if (mIsExclusive) {
                    str = str + mPlanet.getName() + " not into " + mHouse.getName() + "\r";
                } else {
                    str = str + mPlanet.getName() + " into " + mHouse.getName() + "\r";
                }
                break;
            case SIGN_SEARCH:
                str = str + "## SIGN CRITERIA ##\r";
                if (mIsExclusive) {
                    str = str + mPlanet.getName() + " not into " + mSign.getName() + "\r";
                } else {
                    str = str + mPlanet.getName() + " into " + mSign.getName() + "\r";
                }
                break;
            default:
                break;
        }

        return str;
    }

    public int getMode() {
        return mMode;
    }

    public int getCriteriaType() {
        return mCriteriaType;
    }

    public boolean isExclusive() {
        return mIsExclusive;
    }

    /**
     * Returns this so calls can be chained. Changing the type keeps every other field as it was.
     */
    public SearchCriteria setCriteriaType(int criteriaType) {
        mCriteriaType = criteriaType;
        // if criteria is time, set the mBegin/mEndDate to default
        if ((mCriteriaType == TIME_SEARCH)
                && (mBeginDate == null) && (mEndDate == null)) {
            // For example, a call on 15 March at 10:00 gives 15 March to 15 April at 10:00; from
            // 31 January the end becomes the last day of February, since Calendar clamps the day.
            // If only one of the dates is already set, neither is filled.
            Calendar cal = Calendar.getInstance();
            mBeginDate = cal.getTime();
            cal.add(Calendar.MONTH, 1);
            mEndDate = cal.getTime();
        }
        return this;
    }

    public void setExclusive(boolean pIsExclusive) {
        mIsExclusive = pIsExclusive;
    }

    public Planet getPlanet() {
        return mPlanet;
    }

    public void setPlanet(Planet pPlanet) {
        mPlanet = pPlanet;
    }

    public House getHouse() {
        return mHouse;
    }

    public void setHouse(House pHouse) {
        mHouse = pHouse;
    }

    public Sign getSign() {
        return mSign;
    }

    public void setSign(Sign pSign) {
        mSign = pSign;
    }

    public Aspect getAspect() {
        return mAspect;
    }

    public void setAspect(Aspect pAspect) {
        mAspect = pAspect;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int pGenre) {
        mGender = pGenre;
    }

    public Date getBeginDate() {
        return mBeginDate;
    }

    public void setBeginDate(Date pBeginDate) {
        // A null argument is ignored, so a date can't be cleared once it is set.
        if (pBeginDate != null)
            mBeginDate = pBeginDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date pEndDate) {
        // Same null rule as setBeginDate.
        if (pEndDate != null)
            mEndDate = pEndDate;
    }
}
