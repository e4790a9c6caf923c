/*
 * Models one zodiac sign, or a group of signs sharing an element, modality or polarity, all picked
 * by one index from the constants below. The constructor fills two arrays through setType: mSign
 * holds the member sign indices and mSignType the categories, so a single sign has one member and
 * three categories while a group has several members and one category. Names come from a string
 * resource indexed by the same number, and colors from preferences keyed by the first category.
 * getSignsArray builds or reloads the twelve single signs through the settings database, and
 * setPower later fills a per-sign total from a planet list.
 */
package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.SettingsDbManager;
import com.pelnedor.AstroTab.Services.SettingsDbReaderContract;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Sign implements Serializable {

    /**
     * Indices 0 to 11 are single signs, 12 to 15 elements, 16 to 18 modalities and 19 to 20
     * polarities; each follows the previous by one, so setType and the name resource both read
     * this one numbering.
     */
    public static final int ARIES = 0;
    public static final int TAURUS = ARIES + 1;
    public static final int GEMINI = TAURUS + 1;
    public static final int CANCER = GEMINI + 1;
    public static final int LEO = CANCER + 1;
    public static final int VIRGO = LEO + 1;
    public static final int LIBRA = VIRGO + 1;
    public static final int SCORPIO = LIBRA +1;
    public static final int SAGITTARIUS = SCORPIO +1;
    public static final int CAPRICORN = SAGITTARIUS +1;
    public static final int AQUARIUS = CAPRICORN + 1;
    public static final int PISCES = AQUARIUS +1;

    public static final int FIRE = PISCES +1;
    public static final int EARTH = FIRE +1;
    public static final int AIR = EARTH +1;
    public static final int WATER = AIR +1;

    public static final int CARDINALS = WATER +1;
    public static final int FIXED = CARDINALS +1;
    public static final int MUTABLES = FIXED +1;

    public static final int POSITIVES = MUTABLES +1;
    public static final int NEGATIVES = POSITIVES +1;

    public static final String[] NAME = SettingsDbReaderContract.SignEntry.value.NAME;
    public static final String[] ELEMENT = SettingsDbReaderContract.SignEntry.value.ELEMENT;
    public static final String[] TYPE = SettingsDbReaderContract.SignEntry.value.TYPE;
    public static final String[] POLARITY = SettingsDbReaderContract.SignEntry.value.POLARITY;

    /**
     * Only the first NB_SIGN indices are single signs; getSignsArray creates exactly this many.
     */
    public static final int NB_SIGN = 12;

    @SuppressWarnings("unused")
    public static final int NB_VARIANT = 9;

    public static final int UNDEFINED = -1;

    public String name;
    public String element;
    public String type;
    public String polarity;


    /**
     * Member sign indices: one entry for a single sign, and three, four or six for a group.
     */
    private int[] mSign;
    /**
     * Category indices: element, modality and polarity for a single sign, or the sole category of
     * a group.
     */
    private int[] mSignType;

    private static final long serialVersionUID = -6688109343282697195L;
    private String mSignName="";
    private transient Rect mBounds; // Image Bounds
    private transient int mColor;
    private transient boolean mIsFocused;
    /**
     * -1 means setPower has not run yet; as a transient field it comes back as 0, not -1, after
     * deserialization, because deserialization skips field initializers.
     */
    private transient int mPower = -1;

    /**
     * With a null context only the index arrays are set, leaving the name empty and the color 0.
     * For a single sign mSignType[0] is its element, so Leo (4) takes the FIRE color.
     */
    public Sign(Context context, int which, boolean setColor) {
        setType(which);
        if (context != null) {
            setName(context.getResources(), which);
            if (setColor) setColor(cPrefsManager.getInstance(context).getSignElementColor(mSignType[0]));
        }
    }

    /**
     * Default serialization writes the name, both index arrays and the four public strings;
     * bounds, color, focus and power are transient and are not written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }

    public static ArrayList<Sign> getSignsArray(Context context){
        ArrayList<Sign> signs = new ArrayList<>(Sign.NB_SIGN);
        // Stored signs are reused only when the database holds exactly twelve entries; any other
        // count rebuilds all twelve with colors and writes them back.
        if (new SettingsDbManager(context).getNumberEntries(signs)==Sign.NB_SIGN) {
            new SettingsDbManager(context).readFromDB(signs);
        } else {
            for (int i = 0; i < Sign.NB_SIGN; i++){
                signs.add(new Sign(context, i, true));
            }
            new SettingsDbManager(context).writeToDB(signs);
        }
        return signs;
    }

    /**
     * An index outside 0 to 20 matches no branch and leaves both arrays unassigned.
     */
    private void setType(int which)
    {

                if (which== ARIES) {
            mSign = new int[]{ARIES};
            mSignType = new int[]{FIRE, CARDINALS, POSITIVES};
        }
        else if (which==TAURUS) {
            mSign = new int[]{TAURUS};
            mSignType = new int[]{EARTH, FIXED, NEGATIVES};
        }
        else if (which==GEMINI) {
            mSign = new int[]{GEMINI};
            mSignType = new int[]{AIR, MUTABLES, POSITIVES};
        }
        else if (which==CANCER) {
            mSign = new int[]{CANCER};
            mSignType = new int[]{WATER, CARDINALS, NEGATIVES};
        }
        else if (which==LEO) {
            mSign = new int[]{LEO};
            mSignType = new int[]{FIRE, FIXED, POSITIVES};
        }
        else if (which==VIRGO) {
            mSign = new int[]{VIRGO};
            mSignType = new int[]{EARTH, MUTABLES, NEGATIVES};
        }
        else if (which==LIBRA) {
            mSign = new int[]{LIBRA};
            mSignType = new int[]{AIR, CARDINALS, POSITIVES};
        }
        else if (which==SCORPIO) {
            mSign = new int[]{SCORPIO};
            mSignType = new int[]{WATER, FIXED, NEGATIVES};
        }
        else if (which==SAGITTARIUS) {
            mSign = new int[]{SAGITTARIUS};
            mSignType = new int[]{FIRE, MUTABLES, POSITIVES};
        }
        else if (which==CAPRICORN) {
            mSign = new int[]{CAPRICORN};
            mSignType = new int[]{EARTH, CARDINALS, NEGATIVES};
        }
        else if (which==AQUARIUS) {
            mSign = new int[]{AQUARIUS};
            mSignType = new int[]{AIR, FIXED, POSITIVES};
        }
        else if (which==PISCES) {
            mSign = new int[]{PISCES};
            mSignType = new int[]{WATER, MUTABLES, NEGATIVES};
        }


        else if (which==FIRE) {
            // Groups list their members in zodiac order; FIRE (12) gives {0, 4, 8}.
            mSign = new int[]{ARIES, LEO, SAGITTARIUS};
            mSignType = new int[]{FIRE};
        }
        else if (which==EARTH) {
            mSign = new int[]{TAURUS, VIRGO, CAPRICORN};
            mSignType = new int[]{EARTH};
        }
        else if (which==AIR) {
            mSign = new int[]{GEMINI, LIBRA, AQUARIUS};
            mSignType = new int[]{AIR};
        }
        else if (which==WATER) {
            mSign = new int[]{CANCER, SCORPIO, PISCES};
            mSignType = new int[]{WATER};
        }


        else if (which==CARDINALS) {
            mSign = new int[]{ARIES, CANCER, LIBRA, CAPRICORN};
            mSignType = new int[]{CARDINALS};
        }
        else if (which==FIXED) {
            mSign = new int[]{TAURUS, LEO, SCORPIO, AQUARIUS};
            mSignType = new int[]{FIXED};
        }
        else if (which==MUTABLES) {
            mSign = new int[]{GEMINI, VIRGO, SAGITTARIUS, PISCES};
            mSignType = new int[]{MUTABLES};
        }


        else if (which==POSITIVES) {
            mSign = new int[]{ARIES, GEMINI, LEO, LIBRA, SAGITTARIUS, AQUARIUS};
            mSignType = new int[]{POSITIVES};
        }
        else if (which==NEGATIVES) {
            mSign = new int[]{TAURUS, CANCER, VIRGO, SCORPIO, CAPRICORN, PISCES};
            mSignType = new int[]{NEGATIVES};
        }

    }

    private void setName(Resources res, int type)
    {
        // The resource array is indexed with the same number as setType, so its order must follow
        // the constants above, group entries included.
        final String[] signs = res.getStringArray(R.array.signs);
        mSignName = signs[type];
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o)
    {
        // Equality rests on the display name alone; the index arrays are not compared.
        if (o instanceof Sign)
        {
            Sign that = (Sign)o;
            if (this.getName().equals(that.getName())) return true;
            else return false;
        }
        return false;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public Paint getPaint() {
        return DisplayHelper.colorToPaint(mColor);
    }


    public Bitmap getBitmap(Context context) {
        return DisplayHelper.getSignDrawable(context.getResources(), this);
    }


    /**
     * Each sign spans 30 whatever the sign, so twelve spans make 360.
     */
    public int getSpan(){
        return 30;
    }

    /**
     * The id is ignored and every sign gets the same span.
     */
    public static int getSpan(int id){
        return 30;
    }

    public String getName() { return mSignName; }

    /**
     * Returns UNDEFINED for a single sign, which has three categories, and the category index for
     * a group.
     */
    public int getType(){
        return (mSignType.length>1 ? UNDEFINED : mSignType[0]); }

    /**
     * The reverse of getType: null for a group, and the three categories for a single sign.
     */
    public int[] getTypes() { return (mSignType.length==1 ? null : mSignType); }

    /**
     * Members are built without a context, so they carry indices only, with an empty name and no
     * color.
     */
    public Sign[] getSigns(){
        Sign[] signs = new Sign[mSign.length];
        int i = 0;
        for (int element : mSign) {
            signs[i++] = new Sign(null, element, false);
        }
        return signs;
    }

    /**
     * UNDEFINED for a group; the sign's own index for a single sign.
     */
    public int getSign(){ return (mSign.length>1 ? UNDEFINED : mSign[0]); }

    /**
     * Null for a single sign, otherwise the member indices.
     */
    public int[] getNames(){ return (mSign.length==1 ? null : mSign); }

    public boolean isType(int type){
        boolean isType = false;
        for (int i : mSignType) {
            if (i == type) {
                isType = true;
                break;
            }
        }
        return isType;
    }

    public boolean isSign(int sign){
        boolean isSign = false;
        for (int i : mSign) {
            if (i == sign) {
                isSign = true;
                break;
            }
        }
        return isSign;
    }

    public void setBound(Rect bound) {
        mBounds = bound;
    }

    public Rect getBound() {
        return mBounds;
    }

    public void setFocus(boolean focus) {
        mIsFocused = focus;
    }

    /**
     * Resets the total to 0, then adds the power of each planet found inside this sign. A group
     * tests each planet against all its members in one call, so a planet counts once even though
     * the group has several members.
     */
    public void setPower(PlanetList planetList){
        mPower = 0;
        for (Planet planet : planetList){
            if (mSign.length==1) {
                if (planet.isInside(new Sign[]{this}))
                    mPower += planet.getPower();
            }
            else {
                if (planet.isInside(getSigns()))
                    mPower += planet.getPower();
            }
        }
    }

    public int getPower(){
        return mPower;
    }

    public boolean isFocused(){
        return mIsFocused;
    }

    public void toggleFocus(){
        mIsFocused = !mIsFocused;
    }

    // True as soon as one of the given planets lies in this sign
    public boolean isIncluded(Planet... testPlanet){
        for (Planet planet : testPlanet){
            if (planet.isInside(new Sign[]{this}))
                return true;
        }
        return false;
    }
}
