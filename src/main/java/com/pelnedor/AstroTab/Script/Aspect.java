package com.pelnedor.AstroTab.Script;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.MathHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * An aspect between two planets at one of the angles in value. It observes both planets and
 * recomputes its orb when they move, and it notifies its own observers each time a new orb is
 * stored in its result list.
 */
public class Aspect extends Observable  implements Serializable, Cloneable, Observer{

	private static final long serialVersionUID = 1168747572370304475L;
	
	// Aspects list
	public static final int CONJUNCTION = 0, OPPOSITION = 1, TRINE = 2, SQUARE = 3, SEXTILE = 4, QUINCUNX = 5, SEMI_SEXTILE = 6,
							SEMI_SQUARE = 7, SESQUI_SQUARE = 8, QUINTILE = 9, BIQUINTILE = 10, SEPTILE = 11, BISEPTILE = 12,
							NOVILE = 13, BINOVILE = 14;

	// Types Of Aspect
	public static final int HARMONIC = 15, DISHARMONIC = 16, NEUTRAL = 17, ALL = 18;
	
	
	
	/* Angles Between Aspects */
	public static final int [] value = new int[]{0,180,120,90,60,150,30,45,135,72,144,51,102,40,80};

	/**
	 * getOffset and the orb computations index value with this, so they need a type from
	 * CONJUNCTION to BINOVILE (0 to 14). The group types 15 to 18 only select a name, a MaxOrb and
	 * an effect.
	 */
	private int AspectType = CONJUNCTION; // one of the aspects list or types of aspect above
	private String	AspectName="", //  Aspect Name
					AspectShortName; // Aspect Short Name
	
	// Planets of aspects relation
	private Planet 	FirstPlanet, // First Planet of the Aspect, of course
					SecondPlanet; // Second one

	private double 	Orb = 180; // Distance in degrees from the exact aspect angle
	
	private int 	MaxOrb = 0, // Maximum orb in degrees for the aspect to be considered
					Effect, // see types of aspect (HARMONIC - DISHARMONIC - NEUTRAL)
					Alpha = 255; // Transparency. 255=1 | 0=0
	
	/**
	 * A value of 0 means no color is forced, and getColor then picks one from Effect. Forcing the
	 * exact value 0 is therefore replaced by the default.
	 */
	private transient int mColor; // Force the color
	
	private transient int mPower = 0; // the calculated power of planets / orb
	
	private boolean isTransit; // true if the aspect involves a transit planet
	// HYPOTISES :                                   
	// In the list of planet, first consider primary
	// then consider secondary (thus we "hope it will always be the case"
	// if not, switch is mandatory                                       
	
	private transient Planet firstUpdatedPlanet;

	private transient double mLastOrb;
	
	private transient ComputedDataList mComputedDataList;
	
	
	/*
	 * Various methods
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	public Aspect(){		
	}
	/*
	 *  constructeur1  : il prend en paramettre. Le contexte et le type de1'Aspect.            
	 *                   et un boolean pour dire si c'est un transit ou non.              
	 *  constructeur2  : il prend en paramettre. Le Contexte et le NOM de l'Aspect.           
	 *                   et un boolean pour dire si c'est un transit ou non.              
	 */
	public Aspect(Context context, int AspectType, boolean Transit){
		this.setAspectType(context, AspectType);
		this.isTransit=Transit;
	}
	
	public Aspect(Context context, String AspectName, boolean Transit){
        this.setAspectType(context, AspectName);
        this.isTransit=Transit;
    }
	
	/** {@inheritDoc} Clonable */
	@Override
	public Aspect clone() {
		Aspect clone = null;
		try {
			// The copy is shallow: the planets, the result list and the observer list inherited
			// from Observable are shared with the original.
			clone = (Aspect) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			clone = this;
		}
		return clone;
	}
	
	/**
     * return true if the aspect is the one given in parameter or anti-aspect
     * (that is to say the same aspect, but with planets in the other space)
     */
    @Override
	public boolean equals(Object obj) {
        boolean isEqual=false;
        if (obj instanceof Aspect) {
            Aspect asp = (Aspect) obj;
            if (this.AspectType==asp.AspectType) {
                try {
                    // For transits, planet order matters. Otherwise the aspect also matches the
                    // same pair in swapped order.
                    if (isTransit) {
                        if (this.getFirstPlanet().equals(asp.getFirstPlanet()) &&
                            this.getSecondPlanet().equals(asp.getSecondPlanet())) {
                            // test 1 : simple 1-1 check.
                            isEqual = true;
                        }
                    } 
                    else {
                        if ((this.getFirstPlanet().equals(asp.getFirstPlanet()) && this.getSecondPlanet().equals(asp.getSecondPlanet())) || // 1-1,2-2 check
                                (this.getSecondPlanet().equals(asp.getFirstPlanet()) && this.getFirstPlanet().equals(asp.getSecondPlanet())) || // 1-2,2-1 check
                                (this.getFirstPlanet().equals(asp.getSecondPlanet()) && this.getSecondPlanet().equals(asp.getFirstPlanet()))){ // 2-1,1-2 check 
                            isEqual = true;
                        }
                    }
                } catch (NullPointerException e) {
                    Log.i("Aspect", "planets not initialized, consider the aspect is equal");
                    isEqual = true;
                }
            }
        }
        return isEqual;
    }
	
	/**
	 * overriding aspect
	 */
	public String toString(){
	    return getName() + " " + getFirstPlanet().getName() + "/" + getSecondPlanet().getName() + "(" + getOrbText(1) + ")\r\n" ;
	}
	
	/**
	 * set the name of the aspect in correct ressource language
	 * @param resources
	 * @param index
	 */
	private void setName(Resources resources, int index){
		 String [] aspect=resources.getStringArray(R.array.aspects);
		 String [] aspect_extention=resources.getStringArray(R.array.aspects_extention);
	    // The extension array continues the numbering of the main array. For example, with 15 main
	    // names, index 16 reads extension entry 1. Any index past both arrays gets an empty name.
	    if(index < aspect.length) {
	        AspectName= resources.getStringArray(R.array.aspects)[index];
	    }else if((index < (aspect.length + aspect_extention.length) )) {
	    		AspectName=resources.getStringArray(R.array.aspects_extention)[index- aspect.length];
	    	} else {
	    		AspectName= "";
	    	}
	}
	/**
     * set the short name of the aspect
     * @param resources
     * @param index
     */
	private void setShortName(Resources resources, int index){
        String [] short_aspect=resources.getStringArray(R.array.short_aspects);
        if(index < short_aspect.length) {
            AspectShortName= short_aspect[index];
            } else {
                AspectShortName= "";
        }
    }
	public String getName(){
	    return AspectName;
	}
	
	public String getFullName(Context context) {
	    return getFullName(context, ModeManager.getInstance(context).getMode());
	}
	
	/**
	 * @param context the current application context
	 * 
	 */
	public String getFullName(Context context, int mode){
	    String fullname;
	    switch (mode) {
	        case 0:
            case 1:
                fullname = context.getString(R.string.aspect_display, FirstPlanet.getName(), getName(), SecondPlanet.getName(), getOrbText(1));
                break;
	        case 2:
	            fullname = context.getString(R.string.transit_display, FirstPlanet.getName(), getName(), SecondPlanet.getName(), getOrbText(1));
	            break;
	        case 3:
	            fullname = context.getString(R.string.syn_aspect_display, FirstPlanet.getName(), getName(), SecondPlanet.getName(), getOrbText(1),
	                    ZodiaCompute.Builder.getInstance(true).getEntriesList().getLast().getName(),
	                    ZodiaCompute.Builder.getInstance(false).getEntriesList().getLast().getName());
                break;
	        default:
	            fullname = context.getString(R.string.undef_aspect_display, FirstPlanet.getName(), getName(), SecondPlanet.getName(), getOrbText(1));
	            break;
	    }
	    return fullname;
	}
	
	public String getShortName(){
	    return AspectShortName;
	}
	public Planet getRelation(Planet planet){
        if(planet.equals(FirstPlanet))
        {
            return SecondPlanet;
        }
        else if(planet.equals(SecondPlanet))
        {
            return FirstPlanet;
        }else
        {
            return null;
        }
                
	}
	/**
	 * aspect display methods
	 */
	public Paint getPaint()
	{
		Paint paint = DisplayHelper.colorToPaint(getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true); // smooth effect
		paint.setStrokeWidth(2); // set thickness of the line
		if (isMinor()) {
		    // minor aspect
            PathEffect pathEffect = new DashPathEffect(new float[]{10,20}, 0);
            paint.setPathEffect(pathEffect);
		}
		return paint;
	}
	
	/**
	 * @return the color of the aspect. Depending if it is harmonic or disharmonic
	 */
	public int getColor(){
	    if(Effect==HARMONIC){
	        if (mColor == 0) {
                mColor=Color.argb(Alpha, 0, 180, 180); // teal if no color is set
            }
        }else if(Effect==DISHARMONIC){
            if (mColor == 0) {
                mColor=Color.argb(Alpha, 230, 70, 180); // pink if no color is set
            }
        }else if(Effect==NEUTRAL){
            if (mColor == 0) {
                mColor=Color.argb(Alpha, 130, 130, 130); // gray if no color is set
            }
        }
		return mColor;
	}
	
	/**
	 * set the color of the aspect. 
	 * @param color
	 */
	public void setColor(int color){
	    this.mColor = color;
	}
	
	/**
	 * @return transparency
	 */
	public int getAlpha(){
		return Alpha;
	}
	
	/**
	 * Get the global effect of the aspect <br>
	 * {@linkplain Aspect#HARMONIC}<br>
	 * {@linkplain Aspect#DISHARMONIC}<br>
	 * {@linkplain Aspect#NEUTRAL}<br>
	 * @return
	 */
	public int getEffect(){
		return Effect;
	}
	
	public String getEffectString(){
		String Effectstring="";
		if(Effect==HARMONIC){
			Effectstring="HARMONIC";
		}else if(Effect==DISHARMONIC){
			Effectstring="DISHARMONIC";
		}else if(Effect==NEUTRAL){
			Effectstring="NEUTRAL";
		}
		return Effectstring;
	}
	
	/**
	 * Aspect is separating or approaching (or stationnary)
	 * @return
	 */
	public double getDynamics() {
	    // Positive means the orb grew since the previous step (separating), negative means it
	    // shrank (approaching).
	    return Math.abs(Orb) - Math.abs(mLastOrb);
	}
	
	/**
     * 
     * Aspect is separating or approaching (or stationnary)
     * @return
     */
	public String getDynamicsText() {
	    final double dynamics = getDynamics();
	    // Under 0.1 degree of change counts as stationary. Orb 2.3 after 2.5 gives -0.2, so
	    // "App.".
	    if (Math.abs(dynamics) < 0.1f) {
	        return "Sta.";
	    } else if (dynamics > 0.1f) {
	        return "Sep.";
	    } else if (dynamics < -0.1f) {
	        return "App.";
	    } else {
	        return "";
	    }
	}
	
	/*
	 * Orb information
	 */
	public boolean isMinor(){
		// Types 5 to 14 are minor and are drawn dashed by getPaint.
		return AspectType>=QUINCUNX && AspectType<= BINOVILE;
	}
	
	/**
	 * return true if one of the planet of the aspect is a transit planet
	 * @return
	 */
	public boolean isTransit(){
	    return isTransit;
	}
	
	/*
	 * Functions for the aspect that have planets
	 */
	public Planet getFirstPlanet(){
		return FirstPlanet;
	}
	/*
	 * Functions for the aspect that have planets
	 */	
	public Aspect setFirstPlanet(Planet p){
		 FirstPlanet=p;
		 return this;
	}
	
    public Planet getSecondPlanet() {
        return SecondPlanet;
    }
    
    public Aspect setSecondPlanet(Planet p) {
        SecondPlanet = p;
        return this;
    }
	
	public int getAspectType(){
		return AspectType;
	}
	public int getOffset(){
		return value[AspectType];
	}	
	
	/**
     * @param context
     * @param str
     * test for aspect name in all resources
     */
    public void setAspectType(Context context, String str){
        String [] aspect=context.getResources().getStringArray(R.array.aspects);
        String [] aspect_ext=context.getResources().getStringArray(R.array.aspects_extention);
        // If several names match, the last match wins. With no match, the type, name and effect
        // stay unchanged.
        for(int i1=0; i1<aspect.length; i1++){
            if(aspect[i1].equals(str)){
                setAspectType(context, i1);
            }
        }
        for(int i2=0; i2<aspect_ext.length; i2++){
            if(aspect_ext[i2].equals(str)){
                setAspectType(context, aspect.length+i2);
            }
        }
        
    }
    
	/*
	 * Initiate Aspect name and Effect
	 */
	public void setAspectType(Context context, int AspectType){
		this.AspectType=AspectType;
		
		// Single aspects keep MaxOrb 0 until setMaxOrb is called. With 0, isValid can never be
		// true, because Orb is never negative.
		if(AspectType==NEUTRAL || AspectType==HARMONIC
								||	AspectType==DISHARMONIC
								||  AspectType==ALL
			){ // aspect groups get a default max orb
			MaxOrb=5;
		}
		
		setName(context.getResources(),AspectType);
		setShortName(context.getResources(),AspectType);
		
		// effect of the aspect
		switch(AspectType){
		case CONJUNCTION: case TRINE: case SEXTILE: case QUINTILE : case BIQUINTILE: case HARMONIC:
			setEffect(HARMONIC);
			break;
		case OPPOSITION :case SQUARE: case SEMI_SQUARE: case SESQUI_SQUARE: case DISHARMONIC:
			setEffect(DISHARMONIC);
			break;
		case QUINCUNX : case SEMI_SEXTILE: case SEPTILE : case BISEPTILE :case	NOVILE : case BINOVILE : case NEUTRAL:
				setEffect(NEUTRAL);
				break;
		}
	}
	
	/*
	 * ORB INFORMATION HANDLER
	 */
	public double getOrb(){
		return Orb;
	}
	
	/**
	 * 
	 * @param _level : la valeur a mettre après la virgule : 1 si c'est simple, 2 si on veut plus.
	 * @return
	 */
	public String getOrbText(int _level){
	    String plus_sign = "";
	    final double dynamics = getDynamics();
	    if(dynamics > 0.1f)
        {
            plus_sign = "+";
        }
        else if(dynamics < -0.1f)
        {
            plus_sign = "-";
        }
        return plus_sign + DisplayHelper.DisplaySexadecimal(getOrb(), _level);
	}
	
	public int getMaxOrb(){
		return MaxOrb;
	}
	public int getPower(){
		return mPower;
	}
	public void setMaxOrb(int maxOrb){
		MaxOrb=maxOrb;
	}
	public void setEffect(int Effect){
		this.Effect=Effect;
	}
	
	/**
	 * The orb should always be positive because the power should be always positive
	 * @param orb
	 */
	private void setOrb(double orb){
		Orb=Math.abs(orb);
	}
	
	/*
	 * ORB COMPUTATION
	 * Calcul de l'ORB a partir des longitudes des deux planetes.
	 */
	private double fastOrbCompute(){
	    double longitudeP1, longitudeP2, offset, diff1, diff2;
	    
	    longitudeP1 = FirstPlanet.getLongitude();
	    longitudeP2 = SecondPlanet.getLongitude();
        offset = value[AspectType];
	    
	    // Compares the first planet with the points offset ahead of and behind the second, and
	    // keeps the smaller gap. For example, at 10 and 280 with a square, 280+90 wraps to 10, so
	    // the orb is 0.
	    diff1 = Math.abs(MathHelper.angleModNeg(longitudeP1 - MathHelper.angleMod(longitudeP2 + offset)));
        diff2 = Math.abs(MathHelper.angleModNeg(longitudeP1 - MathHelper.angleMod(longitudeP2 - offset)));
        return Math.min(diff1, diff2);
	}
	
	private void setOrbFromPlanetsLongitudes() {
		// A longitude of -1 marks an unset position. Orb then keeps its previous value, initially
		// 180.
		if (FirstPlanet.getLongitude() != -1 && SecondPlanet.getLongitude() != -1) {
			setOrb(MathHelper.getDiff(
					FirstPlanet.getLongitude(),
					SecondPlanet.getLongitude(), 
					value[AspectType]));
		}
	}
	
	private void setPower(){
		// Power is inversely proportional to the orb. Powers 6 and 4 at orb 2 give 5, doubled to
		// 10 for two planets of the same name. An orb of 0 divides a double by zero; the cast
		// turns +Infinity into Integer.MAX_VALUE, and NaN into 0.
		mPower=(int) ((FirstPlanet.getPower() + SecondPlanet.getPower()) /Orb);
		if(FirstPlanet.getName().equals(SecondPlanet.getName()))
		{
			mPower=(int) (mPower * 2.0);
		}		
	}

	public boolean computeOrb(boolean _isTranparencyVariable){
	    boolean computationOK = false;
		if(FirstPlanet != null && SecondPlanet != null){
			setOrbFromPlanetsLongitudes();
			if(isValid()){
				setPower();
				computeAlpha(_isTranparencyVariable);
				computationOK = true;
			}else{
				Log.e("aspect", "this aspect is actually not valid!!");
			}
		}else{
			Log.e("Aspect", "cannot compute orb if both planets are not defined");
		}
		return computationOK;
	}
	/**
	 * test if Aspect is valid
	 */
	public boolean isValid(){
	    // The allowed orb is MaxOrb scaled by the smaller planet multiplicator, truncated to int.
	    // MaxOrb 8 with 1.0 and 0.5 allows orbs below 4.
	    float maxOrb = Math.min(getFirstPlanet().getAspectMultiplicator(), getSecondPlanet().getAspectMultiplicator());
	    return Orb < (int) (MaxOrb * maxOrb);
	}
	
	/**
	 * Computes the transparency, variable with the orb or fully opaque
	 */
	public void computeAlpha(boolean _isTranparencyVariable){
	    if (_isTranparencyVariable) {
	        // Fades linearly with the orb: orb 0 gives 255, and half of MaxOrb gives 127. MaxOrb
	        // must not be 0 here.
	        Alpha=(int) (255-Orb*255/MaxOrb); // plus l'orbe est grand, plus l'aspect est atténué
	    } else {
	        Alpha = 255;
	    }
	    // Reads the color through getColor, so the default color by effect is kept when no color
	    // is forced; only the alpha changes.
	    int color = getColor();
	    mColor=Color.argb(Alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	/**
     * Computes the previous orb, from the planets' speeds
     */
    public void computeLastOrb() {
        float s1 = getFirstPlanet().getSpeed();
        float s2 = getSecondPlanet().getSpeed();
        // The previous position is each longitude minus one step of speed. In a transit, the
        // second planet is treated as fixed.
        if (isTransit) {
            s2 = 0; // we don't want that the transit planet adds it's speed to the orb
        }
        double ezodiacallongitude1 = getFirstPlanet().getLongitude() - s1;
        double ezodiacallongitude2 = getSecondPlanet().getLongitude() - s2;
        mLastOrb = MathHelper.getDiff(ezodiacallongitude1, ezodiacallongitude2, value[AspectType]);
    }
	
	 /*
	 * OBSERVER RELATED METHODS
	 */
	public void setObservers() {
	    FirstPlanet.addObserver(this);
	    SecondPlanet.addObserver(this);
    }
	
	public void removeObservers() {
        FirstPlanet.deleteObserver(this);
        SecondPlanet.deleteObserver(this);
    }
	
	@Override
    public void update(Observable observable, Object data) {
	    Planet p = (Planet) observable;
	    ZodiaCompute.Builder builder = (ZodiaCompute.Builder) data;
	    // check if we are interested in this transit result
	    if ((builder.getFlag(ZodiaCompute.Builder.FLAG_TRANSIT) || !this.isTransit) 
	    		&& (builder.getFlag(ZodiaCompute.Builder.FLAG_ASPECT) || this.isTransit)) {
		    // Recomputes once both planets have reported, or right away when a secondary planet
		    // reports. Otherwise it remembers the first planet and waits.
		    if ((this.firstUpdatedPlanet != null && firstUpdatedPlanet != p) || p.isSecondary()) 
		    {
	    		// the transit can move a lot more than the position change of the secondary factor
	    		double orb = fastOrbCompute();
                setOrb(orb);
                storeResult(builder);
		    	this.firstUpdatedPlanet = null;
		    } else {
		        // wait for the other planet to be updated
		        this.firstUpdatedPlanet = p;
		    }
	    }
    }
	
	private void storeResult(ZodiaCompute.Builder builder){
		// Only storing type 1 records results. Other types just update Orb.
		if (builder.getStoringType() == 1) {
			Date date = builder.getLocalDate();
			if(mComputedDataList == null){
				mComputedDataList = new ComputedDataList();
			}
			// Observers are notified only when the entry was actually inserted.
			if(mComputedDataList.addEntry(date, (float) Orb, builder.getStoringType())){
				setChanged();
				notifyObservers();
			}else{
				Log.w("Aspect", "cannot insert " + (isTransit? "transit" : "natal") + " at " + DisplayHelper.DisplayDate(date));
			}
		}
	}
	
	public ComputedDataList getResult(){
		if(mComputedDataList == null){
			mComputedDataList = new ComputedDataList();
		}
		return mComputedDataList.timeSort();
	}
}
