package com.pelnedor.AstroTab.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * View and controller that handle chart displaying
 */
public class SkymapViewEngine extends View implements Observer {
	private static final String TAG = SkymapViewEngine.class.getSimpleName();
	
	/**
	 * ZodiaCompute handler : setup -> calculation -> result
	 */
	private static ZodiaCompute.ResultContainer ZC_int = null; //The object containing the result of the internal chart
	/**
	 * Both containers are static, so all instances share them, and every construction outside edit
	 * mode reassigns them in initZC.
	 */
	private static ZodiaCompute.ResultContainer ZC_ext = null; //The object containing the result of the external chart
	
	//ZodiaCompute result
	private ArrayList<Sign> signs = new ArrayList<>(12); 		//The array containing the sign list sorted by zodiac order with their position and their graphical representation
	protected House currentHouse;		//The object containing the current focused house with its property
	protected Sign currentSign;			//The object containing the current focused sign with its property
	protected Planet currentPlanet;		//The object containing the current focused planet with its property
	private ArrayList<House> houses;	//The array containing the house list with their position and their graphical representation
	
	/**
	 * Set at the start of each chart draw by getAscendant. Every angle subtracts it, so the chosen
	 * Ascendant lands on the left horizontal line.
	 */
	private double ASCD;			//Offset for absolute position chart rotation
	protected float mScaleFactor = 1.0f;	//Zoom indicator
	
	//Chart constants
	private final float pi = 3.1415927f;
	private int x_center, y_center; //center of canvas
	private int int_zodcircle;//inner limit zodiac ring
	private int ext_zodcircle;//outer limit zodiac ring
	private int ext_homcircle;//outer limit of outer house ring
	private int int_homcircle;//inner limit of outer house ring
	private int radius_int;
	private int radius_zod;
	private int radius_ext;
	private int pictSize, padding; //radius and padding for sign data
	private float pixelSize; 		//size of one pixel
	private RectF inthomRect, intzodRect, exthomRect, exthomRect2, extzodRect; //RectF (float) for interior/exterior horizon / zodiac house list
	protected Rect viewRect; //Rect (integer) for view
	//Paint
	private Paint transparentFill, homeFill, normalLine, ASC, lightZodiacFill, darkZodiacFill, homFocus;
	private Paint major_aspect, minor_aspect, aspectFocus, red_line, hom, MC, yellow_line;
	//Canvas and path
	private Canvas mCanvas;
	private Path path;
	
	private int mCanvasWidth = 1, mCanvasHeight = 1;	/* size of canvas */
    private long mLastRendering;						/* store last rendering time */
    private ModeManager mode = null;
    
    private int computationtime;//Duration of the result computation
    
    private ObjectInfo info;	//informations to display
    private cPrefsManager preference;

	/**
	 * In the layout editor only the paints are built. Signs, preferences, mode and the result
	 * containers stay unset.
	 */
	public SkymapViewEngine(Context context) {
		super(context);
		
		initDraw();
		if (!isInEditMode()) initZC(context);
	}
	
	public SkymapViewEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initDraw();
		if (!isInEditMode()) initZC(context);
	}
	
	/**
	 * Remove all the observers of the "Observable" objects
	 */
	public void removeListeners() {
		if (ZC_int != null) ZC_int.deleteObserver(this);
		if (ZC_ext != null) ZC_ext.deleteObserver(this);
	}
	
	/**
	 * Add the observer to the "Observable" objects (ZodiaCompute.ResultContainer)
	 */
	public void createListeners() {
		// Observable.addObserver ignores an observer that is already registered, so calling this
		// twice does not double the updates.
		if (ZC_int != null) ZC_int.addObserver(this);
		if (ZC_ext != null) ZC_ext.addObserver(this);
	}
	
	/**
	 * Draw the aspect line between its two planets, highlighted when both planets are focused
	 * @param aspect -> The aspect to display
	 */
	private void drawAspect(Aspect aspect) {
		// Both ends sit on the inner house circle at the planets' true longitudes, not at their
		// picture positions.
		double angle_rad_1 = Math.toRadians(aspect.getFirstPlanet().getLongitude() - ASCD);
    	double angle_rad_2 = Math.toRadians(aspect.getSecondPlanet().getLongitude() - ASCD);
    	float x_pos1 = GetX(angle_rad_1, int_homcircle, x_center);
    	float y_pos1 = GetY(angle_rad_1, int_homcircle, y_center);
    	float x_pos2 = GetX(angle_rad_2, int_homcircle, x_center);
    	float y_pos2 = GetY(angle_rad_2, int_homcircle, y_center);
    	path.moveTo(x_pos1, y_pos1);
    	path.lineTo(x_pos2, y_pos2);
    	path.close();
    	
    	// The wide blurred stroke is drawn first so the normal line stays on top of its glow.
    	if (aspect.getFirstPlanet().isFocused()&& aspect.getSecondPlanet().isFocused()) {
    		aspectFocus.setColor(aspect.getColor());
    		mCanvas.drawPath(path, aspectFocus);
    	}
    	
    	((aspect.isMinor()) ? minor_aspect : major_aspect).setColor(aspect.getColor());
    	mCanvas.drawPath(path, ((aspect.isMinor()) ? minor_aspect : major_aspect));
    	
    	// path is a shared field and must be empty before the next draw call uses it.
    	path.reset();
	}
	
	/**
	 * Draw the house sectors of the selected chart, highlight the focused ones
	 * and write the name of the house on the house sectors.
	 * Then draw the Medium Coeli line of the selected chart.
	 */
	private void drawHouses() {
		// A null from the containers, preferences or mode ends house drawing silently. Shapes
		// already drawn in this frame stay.
		try {
			// 2 : external chart houses, 1 : internal chart houses
			if(ZC_ext.getBuilder() != null && preference.getHouseDisplay() == 2 && mode.isDualChart())
				houses = ZC_ext.getHouses();
			else if (ZC_int.getBuilder() != null && preference.getHouseDisplay() == 1)
				houses = ZC_int.getHouses();
			else return;
			
			final Path path_hom = new Path();
		    for (House house : houses) {
		    	final double angle_rad = Math.toRadians(house.getBegin()) - Math.toRadians(ASCD);
		    	double angle_rad_mid;
		    	//Draw line (house border line)
		        path_hom.rewind();
		        path_hom.moveTo(GetX(angle_rad, int_homcircle, x_center), GetY(angle_rad, int_homcircle, y_center));
		        path_hom.lineTo(GetX(angle_rad, ext_homcircle + pictSize, x_center), GetY(angle_rad, ext_homcircle + pictSize, y_center));
		        mCanvas.drawPath(path_hom, hom);
		        
		        if (house.isFocused()) {
			        //Highlight focused house
			        float start = (float) (180 - (house.getBegin() - ASCD)); //Inversion because "GetX" and "GetY" are inverted
			        float stop = (float) (start - house.getSpan());
			        path.rewind();
		        	// The inner arc sweeps back by the span and the outer arc, pictSize beyond the
		        	// outer house ring, sweeps forward, so the closed path is a ring sector.
		        	path.arcTo(inthomRect, start, (float) -house.getSpan()); //Inversion because "GetX" and "GetY" are inverted
		        	path.arcTo(exthomRect2, stop, (float) house.getSpan());
		        	path.close();
			        mCanvas.drawPath(path, homeFill);
			        path.reset();
		        }
		        
		        //House name is placed 7.5 degrees after the cusp
		        angle_rad_mid = angle_rad + (pi / 24);
		        int x_pos = GetX(angle_rad_mid, ext_homcircle + padding, x_center);
		        int y_pos = GetY(angle_rad_mid, ext_homcircle + padding, y_center);
		        
		        // The bound Rect is created once and then reset each frame. getObject hit-tests
		        // against it, so it follows the last drawn position.
		        final Rect pictRect = (house.getBound() == null) ? new Rect(x_pos - pictSize / 2, y_pos - pictSize / 2, x_pos + pictSize / 2, y_pos + pictSize / 2) : house.getBound();
		        pictRect.set(x_pos - pictSize / 2, y_pos - pictSize / 2, x_pos + pictSize / 2, y_pos + pictSize / 2);
		        house.setBound(pictRect);
		        mCanvas.drawText(house.getName(), x_pos, y_pos + (hom.getTextSize() / 2), house.isFocused() ? homFocus : hom);
		        
		        // The info is only built here. onDraw shows it after all layers, so the popup sits
		        // on top.
		        if (currentHouse != null && currentHouse.equals(house)) {
					ObjectInfo.Builder.init(getResources(), mScaleFactor, viewRect);
					ObjectInfo.Builder.setObject(currentHouse);
					ObjectInfo.Builder.displayHouseBegin();
					ObjectInfo.Builder.displayHouseEnd();
					info = ObjectInfo.Builder.build();
		        }
		    }
		    
		    //Draw medium coeli (house 10 and 3 cusp line)
		    double MD;
		    // 2 : external chart horizon, 1 : internal chart horizon
		    if (ZC_ext.getBuilder() != null && preference.getHorizonAlignment() == 2 && mode.isDualChart())
		    	MD = Math.toRadians(ZC_ext.getMC().getLongitude() - ASCD);
		    else if (ZC_int.getBuilder() != null && preference.getHorizonAlignment() == 1)
		    	MD = Math.toRadians(ZC_int.getMC().getLongitude() - ASCD);
		    else return;
		    
		    // Reached only for alignment 1 or 2, so a fixed chart shows no MC line.
		    path_hom.reset();
		    path_hom.moveTo(GetX(MD, int_homcircle, x_center), GetY(MD, int_homcircle, y_center));
		    path_hom.lineTo(GetX(MD, ext_homcircle + pictSize, x_center), GetY(MD, ext_homcircle + pictSize, y_center));
		    // MD + pi draws the opposite cusp on the same ring.
		    path_hom.moveTo(GetX(MD + pi, int_homcircle, x_center), GetY(MD + pi, int_homcircle, y_center));
		    path_hom.lineTo(GetX(MD + pi, ext_homcircle + pictSize, x_center), GetY(MD + pi, ext_homcircle + pictSize, y_center));
		    mCanvas.drawPath(path_hom, MC);
		} catch (NullPointerException npe) {
		}
	}
	
	/**
	 * Draw the planet picture
	 * Draw the line which points to the planet longitude on the house ring
	 * @param planet
	 * @param paint
	 * @param radius
	 */
	private void drawPlanet(final Planet planet, final Paint paint, final int radius) {
		// The picture uses getCorrectedLongitude and the marker dot uses getLongitude. When the
		// two differ, the line links them.
		final Resources res = getResources();
		
		double angle_rad = Math.toRadians(planet.getLongitude() - ASCD);
        double angle_rad_corr = Math.toRadians(planet.getCorrectedLongitude() - ASCD);
        
        // Subtracting pictSize / 2 from the center makes GetX/GetY return the top-left corner,
        // which centers the picture on the radius point.
        int x_pos = GetX(angle_rad_corr, radius, x_center - pictSize / 2);
        int y_pos = GetY(angle_rad_corr, radius, y_center - pictSize / 2);
        
        int x_rep = GetX(angle_rad, int_homcircle, x_center);
        int y_rep = GetY(angle_rad, int_homcircle, y_center);
        
        final Rect pictRect = (planet.getBound() == null) ? new Rect(x_pos, y_pos, pictSize + x_pos, pictSize + y_pos) : planet.getBound();
        pictRect.set(x_pos, y_pos, pictSize + x_pos, pictSize + y_pos);
        planet.setBound(pictRect);
    	
        /* Draw a line to the planet position */
        path.moveTo(x_rep, y_rep);
        // The line runs only halfway from the dot toward the picture center.
        path.lineTo((pictRect.centerX() + x_rep)/2, ((pictRect.centerY() + y_rep)/2));
        path.close();
        mCanvas.drawPath(path, paint);
        mCanvas.drawCircle(x_rep, y_rep, 3.0f * pixelSize, paint);
        path.reset();
        
        /* Set index of house and sign containing planet */
        if (houses != null) {
	        // setHouse is called only when the planet and the displayed houses belong to different
	        // charts: internal planets with display 2, external planets with display 1.
	        if (radius == radius_int && preference.getHouseDisplay() == 2) planet.setHouse(houses);
	        else if (radius == radius_ext && preference.getHouseDisplay() == 1) planet.setHouse(houses);
	        
	    	int signIndex = planet.getSignIndex();
	    	int houseIndex = planet.getHouseIndex();
	        
	        //If the sign or house containing the planet is focused, set focus to this planet
	    	if (signIndex != -1 && houseIndex != -1) {
		    	try {
		        	boolean signFocus = signs.get(signIndex).isFocused();
		        	boolean houseFocus = houses.get(houseIndex).isFocused();
		        	// The planet is focused when its sign or its house is.
		        	planet.setFocus(signFocus | houseFocus);
		    	} catch (IndexOutOfBoundsException ioobe) {
					Log.w(TAG, "unable to set planet focus");
				}
	    	}
	    
        } else {
	    	int signIndex = planet.getSignIndex();
	    	//If the planet is in the focused sign, set focused to this planet
	    	if (signIndex != -1) planet.setFocus(signs.get(signIndex).isFocused());
        }
        
        final Bitmap drawable = DisplayHelper.getPlanetDrawable(getContext(), planet);
		mCanvas.drawBitmap(drawable, null, pictRect, planet.getPaint());
		
		if (currentPlanet != null && currentPlanet.equals(planet)) {
			ObjectInfo.Builder.init(res, mScaleFactor, viewRect);
			ObjectInfo.Builder.setObject(currentPlanet);
			ObjectInfo.Builder.displayPlanetLongitude();
			ObjectInfo.Builder.displayPlanetHouse();
			ObjectInfo.Builder.displayAspectList();
			info = ObjectInfo.Builder.build();
		}
	}
	
	/**
	 * Draw the sign pictures, on their position on the chart
	 */
	private void drawSigns() {
		// Pictures go at 15, 45, 75 ... degrees: half a 30-degree sector for the first, then 30
		// degrees further for each next one in list order.
		double angle_rad = (pi / 12) - Math.toRadians(ASCD);
		
	    for (Sign sign : signs) {
	        int x_pos = GetX(angle_rad, radius_zod, x_center - pictSize / 2);
	        int y_pos = GetY(angle_rad, radius_zod, y_center - pictSize / 2);
	        
	        final Rect pictRect = (sign.getBound() == null) ? new Rect(x_pos, y_pos, pictSize + x_pos, pictSize + y_pos) : sign.getBound();
	        pictRect.set(x_pos, y_pos, pictSize + x_pos, pictSize + y_pos);
	        sign.setBound(pictRect);
	        
	    	mCanvas.drawBitmap(DisplayHelper.getSignDrawable(getResources(), sign), null, pictRect, sign.getPaint());
	    	angle_rad += (pi / 6);
	    	
	    	if (currentSign != null && currentSign.equals(sign)) {
				ObjectInfo.Builder.init(getResources(), mScaleFactor, viewRect);
				ObjectInfo.Builder.setObject(currentSign);
				info = ObjectInfo.Builder.build();
	        }
	    }
	}
	
	/**
	 * Draw the static part of the chart, house ring quarters and circles, and the Ascendant line
	 */
	private void drawStatic() {
		// Four 90-degree rotations add up to 360, so the canvas ends where it started.
		for (int i = 0; i < 4; i++) {
	    	path.arcTo(inthomRect, 0, 90);
	    	path.arcTo(exthomRect, 90, -90);
	    	path.close();
	        mCanvas.drawPath(path, transparentFill);
	        mCanvas.rotate(90, x_center, y_center);
		}
		/* Draw circles */
		path.reset();
		mCanvas.drawCircle(x_center, y_center, ext_homcircle, normalLine);
        mCanvas.drawCircle(x_center, y_center, int_homcircle, normalLine);
        /* Draw the line of Ascendant */
        path.moveTo(x_center - int_homcircle, y_center);
        path.lineTo(0, y_center);
        mCanvas.drawPath(path, ASC);
        final int ascAlpha = ASC.getAlpha();
        ASC.setAlpha(50);
        path.reset();
        path.moveTo(x_center + int_homcircle, y_center);
        path.lineTo(mCanvasWidth, y_center);
        mCanvas.drawPath(path, ASC);
        ASC.setAlpha(ascAlpha);
        path.reset();
    }

	/**
	 * Draw the 12 zodiac sectors, with the color of their element
	 */
	private void drawZodiac() {
	    /* Draw zodiac house */
	    for (Sign sign : signs) {
	        // Every wedge is built at the same canvas angle, offset by ASCD, and the canvas is
	        // then rotated by its span. The spans must add up to 360 so that the canvas is back at
	        // its start for the layers drawn after.
	        int span = sign.getSpan();
			path.arcTo(extzodRect, +span + (float)ASCD, -span);
			path.arcTo(intzodRect, 0        + (float)ASCD, span);
	        path.close();
	        
	        /* Choose Color depending of the element */
	        if (sign.isType(20)) mCanvas.drawPath(path, lightZodiacFill);
	        else mCanvas.drawPath(path, darkZodiacFill);
	        
	        mCanvas.drawPath(path, normalLine);
	        mCanvas.rotate(span, x_center, y_center);
	    }
	    path.reset();
	    
	    /* Draw degree graduation when zoomed */
	    if (mScaleFactor > 1.0f) {
		    // The ASCD rotation aligns the ticks with the zodiac and is undone after the loop.
		    mCanvas.rotate((float) ASCD, x_center, y_center);
		    // 180 steps of 2 degrees cover the full circle. Ticks every 10 degrees are doubled and
		    // ticks every 30 degrees are quadrupled. With mScaleFactor 2 and pixelSize 0.9 that
		    // gives 5.4, 10.8 and 21.6. The base is capped at 10 pixelSize.
		    for (int i = 0; i < 180; i++) {
		    	float size = Math.min(3.0f * mScaleFactor, 10.f) * pixelSize;
		    	if (i % 5 == 0) size *= 2;
		    	if (i % 15 == 0) size *= 2;
		    	
				// Ticks point inward from the outer house ring and outward from the inner one.
				path.moveTo(x_center - ext_homcircle, y_center);
		        path.lineTo(x_center - ext_homcircle + size, y_center);
				path.moveTo(x_center - int_homcircle, y_center);
		        path.lineTo(x_center - int_homcircle - size, y_center);
						
		        mCanvas.drawPath(path, normalLine);
		        mCanvas.rotate(2, x_center, y_center);
		
		        path.reset();
		    }
		    mCanvas.rotate((float) -ASCD, x_center, y_center);
	    }
	}
	
	/**
	 * Returns 0 when alignment is 0, when the chosen chart has no builder, or when a lookup throws
	 * NullPointerException. 0 puts longitude 0 on the left horizontal line.
	 */
	private double getAscendant() {
	    double asc = 0;
	    try {
		    // 2 : external chart horizon, 1 : internal chart horizon, 0 : fixed
		    if (ZC_ext.getBuilder() != null && preference.getHorizonAlignment() == 2 && mode.isDualChart()) 
		    	asc = ZC_ext.getASC().getLongitude();
		    else if (ZC_int.getBuilder() != null && preference.getHorizonAlignment() == 1) 
		    	asc = ZC_int.getASC().getLongitude();
		    else if (preference.getHorizonAlignment() == 0) 
		    	asc = 0;
	    } catch (NullPointerException npe) {
		}
		return asc;
	}

	/**
	 * Calculate the X position of a point on the chart, with its angle, its radius an its center
	 * @param angle_rad -> polar ccordinates angle in radians
	 * @param radius
	 * @param xc -> x axis coordinate of center
	 */
	private int GetX(double angle_rad, int radius, int xc) {
		// Reduces to xc - r * cos(angle). Angle 0 points left and, with y growing downward,
		// increasing angles turn counterclockwise on screen. Example: angle 0, radius 100 and xc
		// 200 give 100. The cast truncates toward zero.
		return (int) (-radius * Math.cos(-angle_rad) + xc);//Inverted angle cause of the drawing of the canvas
	}
	/**
	 * Calculate the Y position of a point on the chart, with its angle, its radius an its center
	 * @param angle_rad -> polar ccordinates angle in radians
	 * @param radius
	 * @param yc -> y axis coordinate of center
	 */
	private int GetY(double angle_rad, int radius, int yc) {
		// Reduces to yc + r * sin(angle), so angle pi/2 lands below the center.
		return (int) (-radius * Math.sin(-angle_rad) + yc);//Inverted angle cause of the drawing of the canvas
	}
	
	/**
	 * Initialize all the paint needed to draw on the canvas
	 */
	private void initDraw() {
		/**
		 * Paint:
		 * 		define the aspect, size and color of the drawing
		 * 		fill, stroke, antialias ...
		 * Path:
		 * 		set of points (position, axes)
		 * 		move to a position or draw a line to a position
		 * Canvas:
		 * 		image(s) for drawing
		 * 		set the size limit of the image
		 * 		draw line, circle, text, bitmap
		 */
		
		path = new Path();
		
		transparentFill = new Paint();
		transparentFill.setStyle(Paint.Style.FILL);
		transparentFill.setColor(Color.argb(100, 75, 25, 0));
		
		homeFill = new Paint();
		homeFill.setStyle(Paint.Style.FILL);
		homeFill.setColor(Color.argb(50, 39, 124, 56));
		
		normalLine = new Paint();
		normalLine.setStyle(Paint.Style.STROKE);
		normalLine.setAntiAlias(true);
		normalLine.setColor(Color.argb(200, 216, 98, 68));
		
		ASC = new Paint();
		ASC.setStyle(Paint.Style.STROKE);
		ASC.setColor(Color.argb(200, 48, 209, 201));
		
		lightZodiacFill = new Paint();
		lightZodiacFill.setStyle(Paint.Style.FILL);
		lightZodiacFill.setColor(Color.argb(200, 114, 36, 0));
		
		darkZodiacFill = new Paint();
		darkZodiacFill.setStyle(Paint.Style.FILL);
		darkZodiacFill.setColor(Color.argb(200, 85, 25, 0));
		
		major_aspect = new Paint();
		major_aspect.setStyle(Paint.Style.STROKE);
		major_aspect.setAntiAlias(true);
		major_aspect.setDither(true);
		major_aspect.setStrokeJoin(Paint.Join.ROUND);
		major_aspect.setStrokeCap(Paint.Cap.ROUND);
		
		minor_aspect = new Paint();
		// set copies the major paint's round joins and caps. The dash and blur are added on top,
		// and color and width are set while drawing.
		minor_aspect.set(major_aspect);
		minor_aspect.setPathEffect(new DashPathEffect(new float[]{10,20}, 0));
		
		aspectFocus = new Paint();
		aspectFocus.set(major_aspect);
		aspectFocus.setStrokeWidth(10.0f);
		aspectFocus.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
		
		MC = new Paint();
		MC.setStyle(Paint.Style.STROKE);
		MC.setColor(Color.argb(200, 60, 190, 0));
		
		hom = new Paint();
		hom.setStyle(Paint.Style.STROKE);
		hom.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
		hom.setTextAlign(Paint.Align.CENTER);
		hom.setColor(Color.argb(200, 39, 124, 56));
		
		homFocus = new Paint();
		homFocus.setStyle(Paint.Style.FILL_AND_STROKE);
		homFocus.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
		homFocus.setTextAlign(Paint.Align.CENTER);
		homFocus.setColor(Color.GREEN);
		
		yellow_line = new Paint();
    	yellow_line.setStyle(Paint.Style.STROKE);
    	yellow_line.setAntiAlias(true);
    	yellow_line.setColor(Color.YELLOW);
		
		red_line = new Paint();
    	red_line.setStyle(Paint.Style.STROKE);
    	red_line.setAntiAlias(true);
    	red_line.setColor(Color.RED);
    	
    	padding  = getResources().getDimensionPixelSize(R.dimen.list_padding);
	}
	
	/**
	 * Initialize all ZodiaCompute object from the context and create associate listeners
	 * @param context
	 */
	private void initZC(final Context context) {
		// getInstance(false) gives the internal chart and getInstance(true) the external one.
		// Listeners are attached only after both are assigned.
		signs = Sign.getSignsArray(context);
		preference = cPrefsManager.getInstance(context);
		mode = ModeManager.getInstance(context);
		ZodiaCompute.Builder ZC = ZodiaCompute.Builder.getInstance(false);
		ZC_int = ZC.getResult();
		ZodiaCompute.Builder ZC2 = ZodiaCompute.Builder.getInstance(true);
		ZC_ext = ZC2.getResult();
		
		createListeners();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setLayerToHW(final View v) {
       // setLayerType exists from API 11. Older devices and the layout editor skip the call.
       if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11)
           setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setLayerToSW(final View v) {
       if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11)
           setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
	
	/**
	 * Hits are checked in this order: internal planets, external planets (dual chart only), signs,
	 * then houses. The first match wins. Bounds come from the last onDraw.
	 */
	protected Object getObject(float cX, float cY) {
		Object result;
    	for (Planet planet : ZC_int.getPlanets()) {
    		// This is the same SHOW_PLANET flag test onDraw uses to choose which planets to draw.
    		if (planet.getFlag(Planet.flags.SHOW_PLANET) && planet.getBound().contains((int) cX, (int) cY)) {
    			result = planet;
    			return result;
    		}
    	}
    	
    	if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
	    	for (Planet planet : ZC_ext.getPlanets()) {
	    		if (planet.getFlag(Planet.flags.SHOW_PLANET) && planet.getBound().contains((int) cX, (int) cY)) {
    				result = planet;
	    			return result;
	    		}
	    	}
    	}
    	
    	for (Sign sign : signs) {
    		if (sign.getBound().contains((int) cX, (int) cY)) {
    			result = sign;
    			return result;
    		}
    	}
    	
    	if (houses != null) {
    		for (House house : houses) {
        		if (house.getBound().contains((int) cX, (int) cY)) {
        			result = house;
        			return result;
        		}
        	}
    	}
    	
    	return null;
    }
	
	/**
	 * Touching the current object again toggles its state. Selecting one kind clears the other
	 * two. null, or any other type, clears all three.
	 */
	protected void handleObjectTouch (Object object) {
		if (object instanceof Planet) {
			if (currentPlanet != null && currentPlanet.equals(object)) {
				currentPlanet.toggleFixed();
				currentPlanet.toggleFocused();
			}
			currentPlanet = (Planet) object;
			if (currentPlanet != null) {
	    		currentHouse = null;
	    		currentSign = null;
	    	}
		} else if (object instanceof Sign) {
			if (currentSign != null && currentSign.equals(object))
				currentSign.toggleFocus();
			currentSign = (Sign) object;
			if (currentSign != null) {
				currentHouse = null;
				currentPlanet = null;
			}
		} else if (object instanceof House) {
			if (currentHouse != null && currentHouse.equals(object))
				currentHouse.toggleFocus();
			currentHouse = (House) object;
			if (currentHouse != null) {
				currentSign = null;
				currentPlanet = null;
			}
		} else {
			currentHouse = null;
        	currentSign = null;
        	currentPlanet = null;
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    mCanvas = canvas;
	    mLastRendering = System.currentTimeMillis();
	    
	    // Widths start at density * 0.6 / mScaleFactor and double twice. At density 2 and zoom 1
	    // that gives 1.2 for circles, 2.4 for house, planet and aspect lines, and 4.8 for ASC and
	    // MC.
	    float width = this.getResources().getDisplayMetrics().density * .6f / mScaleFactor;
	    pixelSize = width; // size of one pixel for relative calculation needed
	    
	    // Below one unit the width becomes 0, which Android draws as a one-pixel hairline.
	    normalLine.setStrokeWidth((width < 1) ? 0 : width);
	    
	    width *= 2;
	    
	    hom.setStrokeWidth(width);
	    red_line.setStrokeWidth(width);
	    yellow_line.setStrokeWidth(width);
	    
	    minor_aspect.setStrokeWidth(width);
	    major_aspect.setStrokeWidth(width);
	    
	    width *=2;
	    
	    ASC.setStrokeWidth(width);
	    MC.setStrokeWidth(width);
	    
	    drawStatic();
	    
	    // In edit mode initZC never ran. The isInEditMode check short-circuits before ZC_int is
	    // read.
	    if (!isInEditMode() && ZC_int.getBuilder() != null) {
	    	// This must come before any layer, since every angle below subtracts ASCD.
	    	ASCD = getAscendant();
	    	
	    	// drawHouses runs first because it sets houses, which drawPlanet and getObject read.
	    	drawHouses();
	    	drawZodiac();
	    	drawSigns();
	    	
	    	if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
	    		for (Aspect aspect : ZC_ext.getTransitAspects())
	    			drawAspect(aspect);
	    	} else {
	    		for (Aspect aspect : ZC_int.getNatalAspects())
	    			drawAspect(aspect);
	    	}
	    	
	    	// Planets come after aspects so their pictures cover the line ends.
	    	for (Planet planet : ZC_int.getPlanets()) {
	    		if (planet.getFlag(Planet.flags.SHOW_PLANET)) drawPlanet(planet, yellow_line, radius_int);
	        }
	    	
	    	// Times count from mLastRendering, so the external time also includes the internal
	    	// drawing.
	    	int time = (int) (System.currentTimeMillis() - mLastRendering);
	    	ZC_int.getBuilder().setRenderTime(time);
	    	
	        if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
	        	for (Planet planet : ZC_ext.getPlanets()) {
		        	if (planet.getFlag(Planet.flags.SHOW_PLANET)) drawPlanet(planet, red_line, radius_ext);
		        }
	        	time = (int) (System.currentTimeMillis() - mLastRendering);
	        	ZC_ext.getBuilder().setRenderTime(time);
	        }
	        
	        // info comes from whichever draw call matched the selection. It is shown last and
	        // cleared so it cannot carry into the next frame.
	        if (info != null && info.object != null)
        		info.show(mCanvas);
	        info = null;
	        
	        if (AppFeatureHelper.DEBUG_LOG) Log.i(TAG, "rendering done in " + time + " milliseconds");
	        
	        // A red dot in the bottom-right corner marks frames whose computation plus render time
	        // exceeds ZodiaComputeService.getFPS().
	        if (computationtime + time > ZodiaComputeService.getFPS()) {
	           	canvas.drawCircle(mCanvasWidth - 5, mCanvasHeight - 5, 2.0f, red_line);
	        }
	   	   
	   	    // Show computation/refresh rate
	   	    if (AppFeatureHelper.DEBUG_LOG) {
	       		// Yellow runs up to the getFPS() budget and red beyond it. Example: 20 + 30 with a
	       		// budget of 40 gives 40 yellow and 10 red pixels.
	       		int allBar = computationtime + time;
	       		int yellowBar = Math.min(allBar, ZodiaComputeService.getFPS());
	        	canvas.drawLine(mCanvasWidth, mCanvasHeight, mCanvasWidth - yellowBar, mCanvasHeight, yellow_line);
	        	canvas.drawLine(mCanvasWidth - yellowBar, mCanvasHeight, mCanvasWidth - allBar, mCanvasHeight, red_line);
	       	}
	    } else {
	    	Log.e(TAG, "ZodiaCompute.Builder is null, this should never happen!!!");
	    	// Requests another frame, so drawing retries until the internal builder exists.
	    	invalidate();
	    }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    mCanvasHeight = h;
	    mCanvasWidth = w;
	    
	    x_center = w / 2;
	    y_center = h / 2;
	    
	    // The chart fits the smaller of h / 1.2 and w. Example: w 800 and h 1200 give 800, so the
	    // rings are 200 (inner house), 262 (inner zodiac), 326 (outer zodiac) and 380 (outer
	    // house).
	    int taille = (int) (h / 1.2);
	    if(taille>w) taille = w;
	    
	    ext_zodcircle = (int)(taille / 2.45);
	    int_zodcircle = (int)(taille / 3.05);
	    ext_homcircle = (int)(taille / 2.1);
	    int_homcircle = (int)(taille / 4);
	    
	    // Mid-ring radii, which are 231, 294 and 353 in the example above.
	    radius_int = int_homcircle + (int_zodcircle - int_homcircle)/2;
	    radius_zod = int_zodcircle + (ext_zodcircle - int_zodcircle)/2;
	    radius_ext = ext_zodcircle + (ext_homcircle - ext_zodcircle)/2;
	    
	    // The picture size is the width of the inner band, 62 in the example.
	    pictSize = int_zodcircle - int_homcircle;
	    
	    inthomRect = new RectF(x_center - int_homcircle, y_center - int_homcircle, x_center + int_homcircle, y_center + int_homcircle);
	    exthomRect = new RectF(x_center - ext_homcircle, y_center - ext_homcircle, x_center + ext_homcircle, y_center + ext_homcircle);
	    // Extended by pictSize to match the house border lines, which reach ext_homcircle +
	    // pictSize.
	    exthomRect2 = new RectF(x_center - ext_homcircle - pictSize, y_center - ext_homcircle - pictSize, x_center + ext_homcircle + pictSize, y_center + ext_homcircle + pictSize);
	    intzodRect = new RectF(x_center - int_zodcircle, y_center - int_zodcircle, x_center + int_zodcircle, y_center + int_zodcircle);
	    extzodRect = new RectF(x_center - ext_zodcircle, y_center - ext_zodcircle, x_center + ext_zodcircle, y_center + ext_zodcircle);
	    viewRect = new Rect(0, 0, mCanvasWidth, mCanvasHeight);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Deregisters so that the static containers stop notifying this view.
		removeListeners();
	    super.onDetachedFromWindow();
	}
	
	public void UpdateZodiaComputeData() {
		postInvalidate();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The observable must be a ResultContainer. computationtime feeds the frame budget check
		// in onDraw. postInvalidate can be called from a non-UI thread.
		ZodiaCompute.Builder zc = ((ZodiaCompute.ResultContainer)observable).getBuilder();
        computationtime = zc.getComputeTime();
        
        if (AppFeatureHelper.DEBUG_LOG) Log.i(TAG, "===> received rendering request");
        postInvalidate();
	}
	
	static class ObjectInfo {
		private RectF infoRect;
		private Paint infoBackground, infoTextPaint;
		private Rect pictRect, viewRectContent;
		
		private float roundCorner;
		
		private Object object;
		
		ArrayList<String> content = new ArrayList<String>();
		
		public void show(final Canvas canvas) {
			// The popup goes to the right of the object's picture, or to the left when it would
			// pass the view's right edge.
			infoRect.offsetTo(pictRect.right, pictRect.top);
			
			if (infoRect.right > viewRectContent.right)
				infoRect.offsetTo((int) (pictRect.left - infoRect.width()), pictRect.top);
			
			// Width starts at half the view width and only grows to fit the longest line.
			int maxStringWidth = (int) infoRect.width();
			
			for (String string : content) {
				float stringWidth = infoTextPaint.measureText(string);
				if (stringWidth > maxStringWidth)
					maxStringWidth = (int) stringWidth;
			}
			
			float rightDelta = infoRect.left + maxStringWidth;
			// One font spacing per line plus one more. Example: 3 lines at spacing 20 give 80.
			float bottomDelta = infoRect.top + infoTextPaint.getFontSpacing() * (content.size() + 1);
				
			infoRect.set(infoRect.left, infoRect.top, rightDelta, bottomDelta);
			
			canvas.drawRoundRect(infoRect, roundCorner, roundCorner, infoBackground);
			
			int offset = (int) infoRect.top;
			
			for (String string : content) {
				// Each baseline is one font spacing below the previous one.
				offset += infoTextPaint.getFontSpacing();
				canvas.drawText(string, infoRect.left, offset, infoTextPaint);
			}
		}
		
		/**
		 * Static state shared by all views. Order of use: init, setObject, the display calls, then
		 * build. Each init starts a new ObjectInfo, so lines from an earlier selection never mix
		 * in.
		 */
		@SuppressLint("DefaultLocale")
		static class Builder {
			
			private static ObjectInfo objectInfo;
			private static Resources mResources;
			
			public static void displayAspectList() {
				
				// Each display method adds a line only for the matching object type and does
				// nothing otherwise.
				if (objectInfo.object == null || !(objectInfo.object instanceof Planet)) return;
				
				final Planet planet = (Planet)objectInfo.object;
				
				final String[] list = DisplayHelper.DisplayShortAspectList(mResources, planet, null);
				for (String string : list)
					objectInfo.content.add(string);
			}
			
			public static void displayPlanetLongitude() {
				
				if (objectInfo.object == null || !(objectInfo.object instanceof Planet)) return;
				
				final Planet planet = (Planet)objectInfo.object;
				
				// %1s only sets a minimum width of one, so the whole string is printed.
				final String text = String.format("%1s (%1s)", DisplayHelper.DisplayLongitude(mResources, planet.getLongitude(), 2),
						DisplayHelper.DisplaySexadecimal(planet.getLongitude(), 2));
				objectInfo.content.add(text);
			}
			
			public static void displayPlanetHouse() {
				
				if (objectInfo.object == null || !(objectInfo.object instanceof Planet)) return;
				
				final Planet planet = (Planet)objectInfo.object;
				
				double house = planet.getHouse();
				// The label uses the integer part of getHouse(), and the full value follows with
				// four decimals.
				final String text = String.format("%1s (%.4f)", mResources.getString(R.string.house_selection_text, (int)house), house);
				
				objectInfo.content.add(text);
			}
			
			public static void displayHouseBegin() {
				
				if (objectInfo.object == null || !(objectInfo.object instanceof House)) return;
				
				final House house = (House)objectInfo.object;
				
				final String text = String.format("%1s (%1s)", DisplayHelper.DisplayLongitude(mResources, house.getBegin(), 2),
						DisplayHelper.DisplaySexadecimal(house.getBegin(), 2));
				objectInfo.content.add(text);
			}
			
			public static void displayHouseEnd() {
				
				if (objectInfo.object == null || !(objectInfo.object instanceof House)) return;
				
				final House house = (House)objectInfo.object;
				
				final String text = String.format("%1s (%1s)", DisplayHelper.DisplayLongitude(mResources, house.getEnd(), 2),
						DisplayHelper.DisplaySexadecimal(house.getEnd(), 2));
				objectInfo.content.add(text);
			}
			
			public static void setObject(Object object) {
				
				objectInfo.object = object;
				
				if (object instanceof Planet) {
					final Planet planet = (Planet)object;
					objectInfo.content.add(planet.getName());
					
					// show() positions the popup from this bound, which was set earlier in the
					// current frame.
					objectInfo.pictRect = planet.getBound();
				} else if (object instanceof Sign) {
					final Sign sign = (Sign)object;
					objectInfo.content.add(mResources.getString(R.string.sign_selection_text, sign.getName()));
					
					objectInfo.pictRect = sign.getBound();
				} else if (object instanceof House) {
					final House house = (House)object;
					objectInfo.content.add(mResources.getString(R.string.house_selection_text, house.getName()));
					
					objectInfo.pictRect = house.getBound();
				}
			}
			
			public static void init(final Resources resources, final float mScaleFactor, final Rect viewRect) {
				
				mResources = resources;
				
				objectInfo = new ObjectInfo();
				objectInfo.viewRectContent = viewRect;
				// Corner radius and text size shrink as the zoom grows.
				objectInfo.roundCorner = 10.0f / mScaleFactor;
				
				// objectInfo is new here, so these null checks always pass and the paints are
				// rebuilt on every init.
				if (objectInfo.infoRect == null)
					objectInfo.infoRect = new RectF();
				objectInfo.infoRect.set(0, 0, objectInfo.viewRectContent.width() / 2, objectInfo.viewRectContent.height() / 3);
				
				if (objectInfo.infoBackground == null) {
					objectInfo.infoBackground = new Paint();
					objectInfo.infoBackground.setARGB(127, 0, 0, 0);
				}
				
				if (objectInfo.infoTextPaint == null) {
					objectInfo.infoTextPaint = new Paint();
					objectInfo.infoTextPaint.setStyle(Paint.Style.STROKE);
					objectInfo.infoTextPaint.setAntiAlias(true);
					objectInfo.infoTextPaint.setColor(Color.WHITE);
					objectInfo.infoTextPaint.setTextAlign(Paint.Align.LEFT);
					objectInfo.infoTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.text_size_small) / mScaleFactor);
				}
			}
			
			public static ObjectInfo build() {
				return objectInfo;
			}
		}
	}
	
}
