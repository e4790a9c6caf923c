package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.Services.SearchHistoryEntry;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.Services.cSQLiteManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.geonames.Toponym;

/**
 * helper class for display astro objects. For example converts longitude into a
 * nice short text format
 */
public class DisplayHelper {

	/**
	 * Bitmaps decoded once and kept for the life of the process, indexed by planet id, aspect type
	 * and sign index. The array sizes are the largest allowed indexes plus one.
	 */
	private static Bitmap planetDrawableTable[] = new Bitmap[100];
	private static Bitmap aspectDrawableTable[] = new Bitmap[15];
	private static Bitmap signDrawableTable[] = new Bitmap[12];

	/**
	 * Shared by every method that reads isSecondary, not per call. Whichever caller last ran
	 * setSecondary decides whether the primary (false) or secondary (true) builder is read. That
	 * is why the footers and buildHtmlBody set it just before reading.
	 */
	private static boolean isSecondary = false;
	private static String det;

	/**
	 * Pads values 0 to 9 with one leading zero, e.g. 7 gives "07". Values of 10 or more are
	 * unchanged.
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * @get the solar sign of the current chart
	 *
	 * @return the solar sign
	 * @throws Resources.NotFoundException
	 */
	public static String DisplaySolar(Resources resources)
			throws Resources.NotFoundException {
		// Id 0 is the Sun, read from whichever builder isSecondary selects. If it is missing, the
		// result is "".
		Planet p = ZodiaCompute.Builder.getInstance(isSecondary)
				.getComputedPlanets(true).getId(0);
		if (p != null)
			return resources.getString(R.string.SolarSign) + GetSign(resources, p);
		else
			return "";
	}

	/**
	 * @get the ascendant sign of the current chart
	 *
	 * @return the ascendant sign
	 * @throws Resources.NotFoundException
	 */
	public static String DisplayASC(Resources resources)
			throws Resources.NotFoundException {
		// Id 70 is the ascendant, as in DiplayStaticText.
		Planet p = ZodiaCompute.Builder.getInstance(isSecondary)
				.getComputedPlanets(true).getId(Planet.ASC);
		if (p != null)
			return resources.getString(R.string.AscSign) + GetSign(resources, p);
		else
			return "";
	}

	// =================
	// Paint functions
	// =================

	/**
	 * @builds a paint which colorizes a bitmap with the given color
	 *
	 * @param iColor
	 *            the destination icon color
	 *
	 * @return the colored paint
	 */
	public static Paint colorToPaint(int iColor) {
		int r = (0xff0000 & iColor) / 65535;
		int g = (0xff00 & iColor) / 255;
		int b = (0xff & iColor);

		// Rows 1 to 3 give zero weight to the source colour and only an offset, so every pixel
		// becomes the fixed r, g, b colour. Row 4 copies the source alpha unchanged, so only the
		// icon's shape survives.
		float[] matrix = { 0, 0, 0, 0, r, 0, 0, 0, 0, g, 0, 0, 0, 0, b, 0, 0, 0,
				1, 0 };

		ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);

		return paint;
	}

	/**
	 * @get the difference between the specified planet to the transit
	 *
	 * @param oppositePlanets
	 *            the opposite planet list
	 * @param planet
	 *            the planet
	 *
	 * @return the difference in degrees (e.g. 187°)
	 */
	public static String DisplayPlanetDiff(PlanetList oppositePlanets,
										   Planet planet) {
		String st = "";

		// A null result means the other list has no matching planet, which gives "".
		Planet oppositePlanet = oppositePlanets.get(planet);
		if (oppositePlanet != null) {
			// The int cast truncates. For example, 187.9 is shown as "187°".
			int diff = (int) MathHelper.getDiff(oppositePlanet.getLongitude(),
					planet.getLongitude(), 0);
			st = diff + "°";
		}

		return st;
	}

	static public String DisplayPlanetLongitude(Planet planet) {
		double longitude = planet.getLongitude();
		return GetShortTimed(longitude);
	}

	static public String DisplayHousetLongitude(House house) {
		double longitude = house.getBegin();

		return GetShortTimed(longitude);
	}

	/**
	 * Gets the planet short time
	 *
	 * @param longitude
	 *            the longitude in degrees
	 * @return the degrees and minutes inside the sign
	 */
	private static String GetShortTimed(double longitude) {
		// reduce the longitude to its position inside the sign
		if (longitude > 30 && longitude <= 60)
			longitude = longitude - 30;
		// Each branch leaves the value in (0, 30], which none of the later ranges match. So the
		// chain reduces at most once. Example: 275.5 matches only the 270..300 branch, giving 5.5,
		// printed as "05°30'".
		if (longitude > 60 && longitude <= 90)
			longitude = longitude - 60;
		if (longitude > 90 && longitude <= 120)
			longitude = longitude - 90;
		if (longitude > 120 && longitude <= 150)
			longitude = longitude - 120;
		if (longitude > 150 && longitude <= 180)
			longitude = longitude - 150;
		if (longitude > 180 && longitude <= 210)
			longitude = longitude - 180;
		if (longitude > 210 && longitude <= 240)
			longitude = longitude - 210;
		if (longitude > 240 && longitude <= 270)
			longitude = longitude - 240;
		if (longitude > 270 && longitude <= 300)
			longitude = longitude - 270;
		if (longitude > 300 && longitude <= 330)
			longitude = longitude - 300;
		if (longitude > 330 && longitude <= 360)
			longitude = longitude - 330;

		// The fractional degree becomes whole minutes by flooring, not rounding. For example, 5.5
		// gives 30, and 5.999 gives 59.
		double mnt = (longitude - Math.floor(longitude)) * 60;
		StringBuilder SB = new StringBuilder();

		SB.append(pad((int) Math.floor(longitude)) + "°"
				+ pad((int) Math.floor(mnt)));
		SB.append("'");

		return SB.toString();
	}

	/**
	 * @get the planet sign
	 *
	 * @param planet
	 * @return the full sign for the given planet
	 */

	private static String GetSign(Resources resources, Planet planet) {
		int sign;

		String sSign = "";

		if (planet != null) {
			sign = planet.getSignIndex();
			// A missing planet or an out-of-range sign index gives "".
			if (sign > -1 && sign <= 21)
				sSign = resources.getStringArray(R.array.signs)[sign];
		}

		return sSign;
	}

	// ===========
	// Images
	// ===========

	// =======
	// Signs
	// =======

	/**
	 * load sign image
	 *
	 * @param sign
	 *            the sign to draw
	 *
	 * @return the sign bitmap
	 */
	public static Bitmap getSignDrawable(Resources resources, Sign sign) {

		// check if the resource exist
		if (signDrawableTable[sign.getSign()] == null) {

			// pick the bitmap resource for the sign (0 = aries ... 11 = pisces)
			int ires = 0;

			if (sign.getSign() == 0) {
				ires = R.drawable.aries;
			} else if (sign.getSign() == 1) {
				ires = R.drawable.taurus;
			} else if (sign.getSign() == 2) {
				ires = R.drawable.gemini;
			} else if (sign.getSign() == 3) {
				ires = R.drawable.cancer;
			} else if (sign.getSign() == 4) {
				ires = R.drawable.leo;
			} else if (sign.getSign() == 5) {
				ires = R.drawable.virgo;
			} else if (sign.getSign() == 6) {
				ires = R.drawable.libra;
			} else if (sign.getSign() == 7) {
				ires = R.drawable.scorpio;
			} else if (sign.getSign() == 8) {
				ires = R.drawable.sagittarius;
			} else if (sign.getSign() == 9) {
				ires = R.drawable.capricorn;
			} else if (sign.getSign() == 10) {
				ires = R.drawable.aquarius;
			} else if (sign.getSign() == 11) {
				ires = R.drawable.pisces;
			}

			// A sign index with no resource leaves its slot null, so the lookup is retried on
			// every call.
			if (ires != 0) {
				signDrawableTable[sign.getSign()] = BitmapFactory
						.decodeResource(resources, ires);
			}
		}

		// The cached bitmap is always the plain one. A focused sign gets a freshly highlighted
		// copy on every call.
		if (sign.isFocused())
			return highlightImage(signDrawableTable[sign.getSign()]);

		return signDrawableTable[sign.getSign()];
	}

	// =========
	// Planets
	// =========

	/**
	 * @get the planet drawable image
	 *
	 * @param planet
	 *            the planet to get picture
	 *
	 * @return the bitmap
	 */
	public static Bitmap getPlanetDrawable(Context context, Planet planet) {
		int planetID = planet.getId();

		// check if the resource exist
		if (planetDrawableTable[planetID] == null) {

			// look up the bitmap resource by the planet drawable name
			String name = planet.getDrawableName();
			// If the planet has no drawable name, its slot stays null and a null bitmap is
			// returned for an unfocused planet.
			if (name != null) {
				int resID = context.getResources().getIdentifier(name,
						"drawable", context.getPackageName());
				planetDrawableTable[planetID] = BitmapFactory.decodeResource(
						context.getResources(), resID);
			}
		}

		if (planet.isFocused())
			return highlightImage(planetDrawableTable[planetID]);

		return planetDrawableTable[planetID];
	}

	public static Bitmap highlightImage(Bitmap src) {
		// The 15 px blur spreads the glow outside the icon's own bounds.
		BlurMaskFilter ptFilterBlur = new BlurMaskFilter(15,
				BlurMaskFilter.Blur.NORMAL);

		// create new bitmap, which will be painted and becomes result image
		Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		// setup canvas for painting
		Canvas canvas = new Canvas(bmOut);

		// setup default color
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// create a blur paint for capturing alpha
		Paint ptBlur = new Paint();
		ptBlur.setMaskFilter(ptFilterBlur);

		int[] offsetXY = new int[2];
		// capture alpha into a bitmap
		Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
		// create a color paint
		Paint ptAlphaColor = new Paint();
		ptAlphaColor.setColor(Color.WHITE);
		// paint the alpha with color
		canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);

		// free memory
		bmAlpha.recycle();

		// paint the image source
		canvas.drawBitmap(src, 0, 0, null);

		return bmOut;
	}

	/**
	 * bitmap getter
	 *
	 * @param planet
	 *            the planet where we extract the picture
	 *
	 * @return the associated picture (resource)
	 */
	public static int getPlanetPicture(Planet planet) {
		int resource = 0;
		switch (planet.getId()) {
			case 0: // sun
				resource = R.drawable.sun_p;
				break;
			case 1: { // moon, picture depends on its age
				double ag = ZodiaCompute.Builder.getInstance(isSecondary)
						.getMoonAge();
				// The intervals are half-open and do not overlap, so at most one branch applies.
				// 24 slices of 1.23 days cover 29.52 days. Any age of 28.29 or more shows moon_24.
				// For example, an age of 10.0 falls in 9.84..11.07, giving moon_9. A negative age
				// leaves resource at 0.
				if (0.0 <= ag && ag < 1.23) {
					resource = R.drawable.moon_1;
				}
				if (1.23 <= ag && ag < 2.46) {
					resource = R.drawable.moon_2;
				}
				if (2.46 <= ag && ag < 3.69) {
					resource = R.drawable.moon_3;
				}
				if (3.69 <= ag && ag < 4.92) {
					resource = R.drawable.moon_4;
				}
				if (4.92 <= ag && ag < 6.15) {
					resource = R.drawable.moon_5;
				}
				if (6.15 <= ag && ag < 7.38) {
					resource = R.drawable.moon_6;
				}
				if (7.38 <= ag && ag < 8.61) {
					resource = R.drawable.moon_7;
				}
				if (8.61 <= ag && ag < 9.84) {
					resource = R.drawable.moon_8;
				}
				if (9.84 <= ag && ag < 11.07) {
					resource = R.drawable.moon_9;
				}
				if (11.07 <= ag && ag < 12.3) {
					resource = R.drawable.moon_10;
				}
				if (12.3 <= ag && ag < 13.53) {
					resource = R.drawable.moon_11;
				}
				if (13.53 <= ag && ag < 14.76) {
					resource = R.drawable.moon_12;
				}
				if (14.76 <= ag && ag < 15.99) {
					resource = R.drawable.moon_13;
				}
				if (15.99 <= ag && ag < 17.22) {
					resource = R.drawable.moon_14;
				}
				if (17.22 <= ag && ag < 18.45) {
					resource = R.drawable.moon_15;
				}
				if (18.45 <= ag && ag < 19.68) {
					resource = R.drawable.moon_16;
				}
				if (19.68 <= ag && ag < 20.91) {
					resource = R.drawable.moon_17;
				}
				if (20.91 <= ag && ag < 22.14) {
					resource = R.drawable.moon_18;
				}
				if (22.14 <= ag && ag < 23.37) {
					resource = R.drawable.moon_19;
				}
				if (23.37 <= ag && ag < 24.6) {
					resource = R.drawable.moon_20;
				}
				if (24.6 <= ag && ag < 25.83) {
					resource = R.drawable.moon_21;
				}
				if (25.83 <= ag && ag < 27.06) {
					resource = R.drawable.moon_22;
				}
				if (27.06 <= ag && ag < 28.29) {
					resource = R.drawable.moon_23;
				}
				if (28.29 <= ag) {
					resource = R.drawable.moon_24;
				}
				break;
			}
			case 2:
				resource = R.drawable.mercure_p;
				break;
			case 3:
				resource = R.drawable.venus_p;
				break;
			case 4:
				resource = R.drawable.mars_p;
				break;
			case 5:
				resource = R.drawable.jupiter_p;
				break;
			case 6:
				resource = R.drawable.saturn_p;
				break;
			case 7:
				resource = R.drawable.uranus_p;
				break;
			case 8:
				resource = R.drawable.neptune_p;
				break;
			case 9:
				resource = R.drawable.pluto_p;
				break;
			case 10:
			case 11:
			case 24:
			case 25:
				resource = R.drawable.lunar_nodes_p;
				break;
			case 12:
			case 13:
				resource = R.drawable.black_moon_p;
				break;
			case 15:
				resource = R.drawable.chiron_p;
				break;
			case 16:
				resource = R.drawable.pholus_p;
				break;
			case 17:
				resource = R.drawable.ceres_p;
				break;
			case 18:
				resource = R.drawable.pallas_p;
				break;
			case 19:
				resource = R.drawable.juno_p;
				break;
			case 20:
				resource = R.drawable.vesta_p;
				break;
			case Planet.MC:
				resource = R.drawable.mc_asc;
				break;
			case Planet.ASC:
				resource = R.drawable.mc_asc;
				break;
		}
		// Ids not listed in the switch (such as 14 or 21 to 23) return 0, not a resource.
		return resource;
	}

	/**
	 * bitmap getter
	 *
	 * @param resources
	 *            the current package resources
	 * @param aspectType
	 *            the aspect type where we extract the picture
	 *
	 * @return the associated picture
	 */
	public static Bitmap getAspectDrawable(Resources resources, int aspectType) {
		// aspectType must be within 0..14, the size of aspectDrawableTable.
		if (aspectDrawableTable[aspectType] == null) {
			// pick the bitmap resource for the aspect type
			int ires = 0;

			if (aspectType == 0) {
				ires = R.drawable.conjunction;
			} else if (aspectType == 1) {
				ires = R.drawable.opposition;
			} else if (aspectType == 2) {
				ires = R.drawable.trine;
			} else if (aspectType == 3) {
				ires = R.drawable.square;
			} else if (aspectType == 4) {
				ires = R.drawable.sextile;
			} else if (aspectType == 5) {
				ires = R.drawable.quincunx;
			} else if (aspectType == 6) {
				ires = R.drawable.semi_sextile;
			} else if (aspectType == 7) {
				ires = R.drawable.semi_square;
			} else if (aspectType == 8) {
				ires = R.drawable.sesqui_square;
			} else if (aspectType == 9) {
				ires = R.drawable.quintile;
			} else if (aspectType == 10) {
				ires = R.drawable.biquintile;
			} else if (aspectType == 11) {
				ires = R.drawable.septile;
			} else if (aspectType == 12) {
				ires = R.drawable.biseptile;
			} else if (aspectType == 13) {
				ires = R.drawable.novile;
			} else if (aspectType == 14) {
				ires = R.drawable.binovile;
			} else {
				Log.e("setDawable=>aspect", "resource " + aspectType
						+ " not found");
			}

			if (ires != 0) {
				aspectDrawableTable[aspectType] = BitmapFactory.decodeResource(
						resources, ires);
			}
		}
		return aspectDrawableTable[aspectType];
	}

	/**
	 * bitmap getter
	 *
	 * @param resources
	 *            the current package resources
	 * @param dynamics
	 *            the aspect dynamics used to rotate the arrow
	 *
	 * @return the rotated arrow picture
	 */
	public static Bitmap getAspectDynamicsDrawable(Resources resources,
												   double dynamics) {

		int ires = R.drawable.arrow;

		// rotate the arrow according to the aspect dynamics
		Bitmap arrow = BitmapFactory.decodeResource(resources, ires);
		Matrix matrix = new Matrix();

		// Rotate the arrow with the dynamics value, limited to +/- 90 degrees
		float rot = (float) (10.0 * dynamics);
		rot = Math.max(rot, -90);
		rot = Math.min(rot, +90);
		// The pivot is the bitmap centre. For angles that are not multiples of 90°, createBitmap
		// returns a larger bitmap sized to the rotated bounds.
		matrix.setRotate(rot, arrow.getWidth() / 2, arrow.getHeight() / 2);

		// Create a new arrow bitmap
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(),
				arrow.getHeight(), matrix, false);

		return arrow;
	}

	/**
	 * @get the planet retrograde state
	 *
	 * @param planet
	 *
	 * @return the planet retrograde state (R, sR, sD or D)
	 */
	public static String GetRetrograde(Planet planet) {
		String Ret = null;
		// 10/720 is about 0.0139 per unit of speed. Speeds inside this band count as stationary
		// (sR or sD).
		double Threshold = 10 / 720.0;
		if (planet.getSpeed() < -Threshold) {
			Ret = "R";
		}
		if (planet.getSpeed() > -Threshold && planet.getSpeed() <= 0) {
			Ret = "sR";
		}
		// This check runs after the sR one, so a speed of exactly 0 ends up as "sD".
		if (planet.getSpeed() >= 0 && planet.getSpeed() < Threshold) {
			Ret = "sD";
		}
		if (planet.getSpeed() > Threshold) {
			Ret = "D";
		}

		return Ret;
	}

	/**
	 * @get a the localized planet house name
	 *
	 * @param resources
	 *
	 * @param planet
	 *
	 * @return the planet house name
	 */
	public static String GetHouse(Resources resources, Planet planet) {
		int houseIndex = planet.getHouseIndex();

		// Only indexes 0 to 11 are named. Anything else, including -1, gives "".
		if (houseIndex >= 0 && houseIndex <= 11)
			return resources.getStringArray(R.array.houses)[houseIndex];

		return "";
	}

	// ====================
	// Interpretation text
	// ====================

	/**
	 * gets the natal sun interpretation, based on the sun sign and the moon
	 * polarity
	 *
	 * @return the zodiacom interpretation in html format
	 */
	public static String GetSunInterpretation(cSQLiteManager dbManager) {
		// This always reads the primary builder, ignoring isSecondary.
		ZodiaCompute.ResultContainer zc = ZodiaCompute.Builder.getInstance(
				false).getResult();

		Planet sun = zc.getPlanets().getId(0);
		Planet moon = zc.getPlanets().getId(1);

		String s;
		if (sun == null)
			s = "";
		else {
			int aspected_planet = -1;
			boolean moon_polarity = false;
			if (moon != null) {
				// A conjunction is aspect type 0. The last conjunction in the list decides
				// aspected_planet, and only ids 0 to 9 are kept.
				for (Aspect aspect : moon.getAspectList()) {
					// conjunction
					if (aspect.getAspectType() == 0) {
						Planet planet = aspect.getRelation(moon);

						if (planet != null) {
							aspected_planet = planet.getId();

							// only the sun to pluto are considered
							if (aspected_planet > 9)
								aspected_planet = -1;
						}
					}
				}

				int moon_sign = moon.getSignIndex();

				// With no qualifying conjunction, an even moon sign index gives true. Otherwise
				// the Sun gives true, Mercury follows sign parity, and Venus to Pluto give false.
				// With no moon at all, polarity stays false.
				if (aspected_planet == -1) {
					if (moon_sign % 2 == 0)
						moon_polarity = true;
					else
						moon_polarity = false;
				} else {
					switch (aspected_planet) {
						case 0:
							moon_polarity = true;
							break;
						case 2:
							if (moon_sign % 2 == 0)
								moon_polarity = true;
							else
								moon_polarity = false;
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							moon_polarity = false;
							break;
					}
				}
			}

			s = "";
			int sunSign = sun.getSignIndex();
			if (sunSign != -1) {
				// det is a static field, so the last key sent to the database stays readable after
				// return.
				det = dbManager.getContext().getResources()
						.getStringArray(R.array.short_signs)[sunSign];
				s = dbManager.GetSunNatalText(det, moon_polarity);
			}
		}

		return s;
	}

	/**
	 * gets the rising sign
	 *
	 * @return the zodiacom interpretation in html format
	 */
	public static String GetAscInterpretation(cSQLiteManager dbManager) {
		ZodiaCompute.ResultContainer zc = ZodiaCompute.Builder.getInstance(
				false).getResult();

		String s;
		if (zc.getASC() == null)
			s = "";
		else {
			int aspected_planet = -1;
			for (Aspect aspect : zc.getASC().getAspectList()) {
				// conjunction
				if (aspect.getAspectType() == 0) {
					Planet planet = aspect.getRelation(zc.getASC());

					if (planet != null) {
						aspected_planet = planet.getId();

						// only the sun to pluto are considered
						if (aspected_planet > 9)
							aspected_planet = -1;
					}
				}
			}

			// A qualifying conjunction replaces the sign key with the conjoined planet's short
			// name. GetAscNatalText is then queried by planet instead of by sign.
			if (aspected_planet == -1) {
				int iSign = zc.getASC().getSignIndex();
				if (iSign != -1)
					det = dbManager.getContext().getResources()
							.getStringArray(R.array.short_signs)[iSign];
			} else
				det = zc.getPlanets().getId(aspected_planet).getShortName();

			s = dbManager.GetAscNatalText(det);
		}
		return s;
	}

	/**
	 * gets the moon sign interpretation
	 *
	 * @return the zodiacom interpretation in html format
	 */
	public static String GetMoonInterpretation(cSQLiteManager dbManager) {
		Planet moon = ZodiaCompute.Builder.getInstance(false)
				.getComputedPlanets(true).getId(1);
		if (moon != null) {
			// -1 means no sign, which gives "".
			int iSign = moon.getSignIndex();
			if (iSign != -1) {
				det = dbManager.getContext().getResources()
						.getStringArray(R.array.short_signs)[iSign];
				return dbManager.GetMoonNatalText(det);
			}
		}

		return "";
	}

	public static String GetEventInterpretation(cSQLiteManager dbManager,
												int orbRank) {
		AspectList transits = ZodiaCompute.Builder.getInstance(true)
				.getComputedTransitAspects();

		String text = "";
		AspectList SortedList = transits.getSortedbyOrb();
		int CurRank = -1;

		// List is sorted by orb in order to display first the most exact
		// transit aspect
		for (Aspect transit : SortedList) {
			// only transits of jupiter to pluto are considered
			int transitPlanet = transit.getFirstPlanet().getId();
			// Only aspects whose first planet has id 5 to 9 are used. Aspects from other planets
			// are skipped without moving the rank.
			if (transitPlanet != 5
					&& transitPlanet != 6
					&& transitPlanet != 7
					&& transitPlanet != 8
					&& transitPlanet != 9)
				continue;

			String first = transit.getFirstPlanet().getShortName();
			String asp = transit.getShortName();
			String second = transit.getSecondPlanet().getShortName();

			text = dbManager.GetEventTransitText(first, asp, second);
			if (text != "")
				CurRank++;
			// orbRank is 0-based over the aspects that yielded text, most exact first. If fewer
			// aspects match, the text of the last one queried is returned.
			if (CurRank == orbRank)
				break;
		}

		return text;
	}

	public static String GetHumorInterpretation(Context mContext, int orbRank) {
		AspectList transits = ZodiaCompute.Builder.getInstance(true)
				.getComputedTransitAspects();
		cSQLiteManager manager = new cSQLiteManager(mContext);
		String text = "";
		AspectList SortedList = transits.getSortedbyOrb();
		int CurRank = -1;

		// List is sorted by orb in order to display first the most exact
		// transit aspect
		for (Aspect transit : SortedList) {
			// only transits of mercury, venus and mars are considered
			int transitPlanet = transit.getFirstPlanet().getId();
			// Only transits from ids 2, 3 and 4 are counted toward orbRank.
			if (transitPlanet != 2
					&& transitPlanet != 3
					&& transitPlanet != 4)
				continue;

			String first = transit.getFirstPlanet().getShortName();
			String asp = transit.getShortName();
			String second = transit.getSecondPlanet().getShortName();

			text = manager.GetHumorTransitText(first, asp, second);

			if (text != "")
				CurRank++;
			if (CurRank == orbRank)
				break;
		}

		// close the connection to the database
		manager.close();

		return text;
	}

	/**
	 * Sums the HWL values of the most exact transit aspects
	 *
	 * @param dbManager
	 *            the database manager
	 *
	 * @return the HWL values
	 */
	public static int[] GetHWLInterpretation(cSQLiteManager dbManager) {
		AspectList transits = ZodiaCompute.Builder.getInstance(true)
				.getComputedTransitAspects();
		int[] HWL = new int[3];

		int aspectCount = 0;
		AspectList SortedList = transits.getSortedbyOrb();

		// List is sorted by orb in order to display first the most exact
		// transit aspect
		for (Aspect transit : SortedList) {
			String first = transit.getFirstPlanet().getShortName();
			String asp = transit.getShortName();
			String second = transit.getSecondPlanet().getShortName();

			int[] temp = dbManager.GetHWL(first, asp, second);
			// HWL has three slots, so GetHWL must return at most three values.
			for (int j = 0; j < temp.length; j++)
				HWL[j] += temp[j];

			// Because of the post-increment, the break comes on the seventh aspect, after its
			// values are added. So at most the 7 most exact aspects are summed.
			if (aspectCount++ > 5)
				break;
		}

		return HWL;
	}

	public static String GetSynastryInterpretation(cSQLiteManager dbManager,
												   int nbWords) {
		AspectList synastricAspect = ZodiaCompute.Builder.getInstance(
				ModeManager.getInstance().isDualChart()).getComputedTransitAspects();

		String text = "";
		int Cur = -1;
		AspectList SortedList = synastricAspect.getSortedbyOrb();

		// List is sorted by orb in order to display first the most exact
		// transit aspect
		for (Aspect aspect : SortedList) {

			String first = aspect.getFirstPlanet().getShortName();
			String asp = aspect.getShortName();
			String second = aspect.getSecondPlanet().getShortName();

			String word = dbManager.GetSynastryWord(first, asp, second);
			if (word != "") {
				Cur++;
				text += ", " + word;
			}

			// query in reverse order
			word = dbManager.GetSynastryWord(second, asp, first);
			if (word != "") {
				Cur++;
				text += ", " + word;
			}

			// Cur starts at -1, so the loop stops once nbWords + 1 words are collected, or nbWords
			// + 2 if both lookups hit. Every word, including the first, is prefixed with ", ".
			if (Cur >= nbWords)
				break;
		}

		return text;
	}

	// ===============================
	// Zodiacom generated XML helpers
	// ===============================

	/**
	 * @conver a double value to degree min sec see method below for a generic
	 *        version
	 *
	 * @param value
	 *            the double value to convert
	 * @param level
	 *            0 for degree only, 1 for degree min, 2 for degree min and sec
	 *
	 * @return the text version of the number
	 */
	public static String DisplaySexadecimal(double value, int level) {
		String neg = "";
		// The sign is kept apart and the digits come from the absolute value. For example, -0.5
		// prints "-0°30'" rather than "-1°".
		if (value < 0)
			neg = "-";

		double degs = Math.abs(value);
		double mnts = (degs - Math.floor(degs)) * 60;
		double scds = (mnts - Math.floor(mnts)) * 60;

		StringBuilder SB = new StringBuilder();

		SB.append(neg + (int) Math.floor(degs) + "°");

		switch (level) {
			case 1: {
				SB.append(pad((int) Math.floor(mnts)) + "'");
				break;
			}
			case 2: {
				SB.append(pad((int) Math.floor(mnts)) + "'");
				// Adding 0.5 to a hundred times the seconds before flooring is the same as
				// floor(seconds + 0.005). Example: 12.5083 gives 12°, 30.498' and 29.88", printed
				// as "12°30'29\"".
				SB.append(pad((int) Math.floor((100 * scds + 0.5) / 100)) + "\"");
				break;
			}
		}

		return SB.toString();
	}

	/**
	 * @conver a double value to localized degree min sec
	 *
	 * @param longitude
	 *            the double value to convert
	 * @param level
	 *            0 for degree, 1 for dms without sec, 2 for dms with sec
	 *
	 * @return the text version of the number with the short sign name
	 */
	public static String DisplayLongitude(Resources res, double longitude,
										  int level) {
		String sign = "";
		for (int i = 0; i < 12; i++) {
			int degree = i * 30;
			// The ranges are (30i, 30i+30], so the value is cut to its in-sign part. A longitude
			// of 0, a negative one or one above 360 matches nothing: it keeps an empty sign and
			// stays unreduced.
			if ((longitude > degree) && (longitude <= (degree + 30))) {
				longitude -= degree;

				// For a longitude inside the sign, floor(i + lon/30) is i. Example: 135.25 gives i
				// = 4 and 15.25°, shown as 15 with short_signs[4].
				double dSign = i + (longitude) / 30;
				sign = res.getStringArray(R.array.short_signs)[(int) Math
						.floor(dSign)];

				break;
			}
		}

		double mnts = (longitude - Math.floor(longitude)) * 60;
		double scds = (mnts - Math.floor(mnts)) * 60;

		String s;
		switch (level) {
			case 0:
				s = String.format("%2d %3s", (int) Math.floor(longitude), sign);
				break;
			case 1:
				s = String.format("%2d %3s %02d'", (int) Math.floor(longitude),
						sign, (int) Math.floor(mnts));
				break;
			case 2:
				// Level 2 space-pads the minutes ("%2d"), while level 1 zero-pads them ("%02d").
				// Any other level returns "".
				s = String.format("%2d %3s %2d'%02d\"",
						(int) Math.floor(longitude), sign,
						(int) Math.floor(mnts),
						(int) Math.floor((100 * scds + 0.5) / 100));
				break;
			default:
				s = "";
				break;
		}

		return s;
	}

	/**
	 * @formats a list of natal aspects as text
	 *
	 * @param aspects
	 *            the list of aspects
	 * @param planet
	 *            the reference planet (used to display only aspects for this
	 *            planet)
	 *
	 * @throws NotFoundException
	 */
	public static String DisplayAspectList(Resources resources,
										   AspectList aspects, Planet planet) {
		StringBuilder SB = new StringBuilder();

		int nbaspects = 0;
		for (Aspect aspect : aspects) {
			// check if the first planet can be found
			if (planet.equals(aspect.getFirstPlanet())) {
				String sAspect = aspect.getName();
				String sAspetcted = aspect.getSecondPlanet().getName();

				SB.append(resources.getString(R.string.aspect_line, sAspect,
						sAspetcted, aspect.getOrbText(1)));
				SB.append("\r\n");
				nbaspects++;
			}
			// otherwise check if the other planet has this aspect
			else if (planet.equals(aspect.getSecondPlanet())) {
				String sAspect = aspect.getName();
				String sAspetcted = aspect.getFirstPlanet().getName();

				SB.append(resources.getString(R.string.aspect_line, sAspect,
						sAspetcted, aspect.getOrbText(1)));
				SB.append("\r\n");
				nbaspects++;
			}
		}

		if (SB.length() <= 0) {
			SB.append(resources.getString(R.string.aspect_none));
		} else {
			// The header is inserted at the front only after counting, because it needs both the
			// total list size and the matched count.
			SB.insert(0, resources.getString(R.string.aspect_intro,
					aspects.size(), nbaspects)
					+ "\r\n");
		}

		return SB.toString();
	}

	/**
	 * @formats a list of transit aspects as text
	 *
	 * @param transits
	 *            the list of transit aspects
	 * @param planet
	 *            the reference planet (used to display only aspects for this
	 *            planet)
	 *
	 * @throws NotFoundException
	 */
	public static String DisplayTransitList(Resources resources,
											AspectList transits, Planet planet) {
		StringBuilder SB = new StringBuilder();

		int nbaspects = 0;
		for (Aspect transit : transits) {
			// check if the first planet can be found
			if (planet.equals(transit.getFirstPlanet())) {
				String sAspect = transit.getName();
				String sAspetcted = transit.getSecondPlanet().getName();

				SB.append(resources.getString(R.string.aspect_line,
						sAspect, sAspetcted, transit.getOrbText(1)));
				SB.append("\r\n");
				nbaspects++;
			}
		}

		if (SB.length() <= 0) {
			SB.append(resources.getString(R.string.transit_none));
		} else {
			SB.insert(0, resources.getString(R.string.transit_intro,
					transits.size(), nbaspects)
					+ "\r\n");
		}

		return SB.toString();
	}

	/**
	 * @get a short HTML list of aspects
	 *
	 * @param planet
	 *            the planet aspect list to display
	 * @param boldPlanet
	 *            the planet which will be displayed in bold (highlighted)
	 *
	 * @return HTML code
	 */
	public static String[] DisplayShortAspectList(Resources resources,
												  Planet planet, Planet boldPlanet) {
		// The aspects are walked on a copy, and the result array is sized to that copy.
		AspectList planetAspects = planet.getAspectList().clone();

		String[] text = new String[planetAspects.size()];

		int index = 0;

		for (Aspect aspect : planetAspects) {
			String sAspect = aspect.getName();
			String sAspetcted = aspect.getRelation(planet).getName();
			// The alpha byte is masked off. For example, 0xFF336699 gives "#336699".
			String colorString = String.format("#%06X",
					0xFFFFFF & aspect.getColor());

			if ((boldPlanet != null) && boldPlanet.equals(aspect.getRelation(planet))) {
				text[index++] = resources.getString(
						R.string.aspect_short_line_bold, sAspect, sAspetcted,
						aspect.getOrbText(1), colorString);
			} else {
				text[index++] = resources.getString(R.string.aspect_short_line,
						sAspect, sAspetcted, aspect.getOrbText(1));
			}
		}

		return text;
	}

	/**
	 * @formats the static data for the given planet
	 *
	 * @param planet
	 *            the planet for which we want the static data
	 *
	 * @return a formated text
	 */
	public static CharSequence DiplayStaticText(Resources resources,
												Planet planet) {
		String string;

		switch (planet.getId()) {
			case 0:
				string = resources.getString(R.string.StaSunText);
				break;
			case 1:
				string = resources.getString(R.string.StaMoonText);
				break;
			case 2:
				string = resources.getString(R.string.StaMercText);
				break;
			case 3:
				string = resources.getString(R.string.StaVenuText);
				break;
			case 4:
				string = resources.getString(R.string.StaMarsText);
				break;
			case 5:
				string = resources.getString(R.string.StaJupiText);
				break;
			case 6:
				string = resources.getString(R.string.StaSatuText);
				break;
			case 7:
				string = resources.getString(R.string.StaUranText);
				break;
			case 8:
				string = resources.getString(R.string.StaNeptText);
				break;
			case 9:
				string = resources.getString(R.string.StaPlutText);
				break;
			case Planet.MC:
				string = resources.getString(R.string.StaMcText);
				break;
			case Planet.ASC:
				string = resources.getString(R.string.StaAscText);
				break;
			default:
				string = "";
				break;
		}

		return string;
	}

	/**
	 * @formats the dynamic data for the given planet such as the aspects or the
	 *          planet speed
	 *
	 * @param planet
	 *            the planet for which we want the dynamic data
	 *
	 * @return a formated text
	 */
	public static CharSequence DiplayDynamicText(Resources resources,
												 Planet planet) {
		ZodiaCompute.ResultContainer zc = ZodiaCompute.Builder.getInstance(
				isSecondary).getResult();

		// Gets the planet dynamics (existing aspects)
		CharSequence sequence;

		// Only applicable if planet is inside a house
		if (planet.getHouseIndex() == -1)
			sequence = "";
		else {
			String houseName = zc.getHouses().get(planet.getHouseIndex())
					.getName();

			StringBuilder builder = new StringBuilder();
			sequence = builder;

			// Ids without a case still get the newline and the aspect section.
			switch (planet.getId()) {
				case 0:
					builder.append(resources.getString(R.string.DynSunText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 1: {
					String sDate = DateFormat.getDateInstance(DateFormat.LONG)
							.format(zc.getBuilder().getLocalDate());

					builder.append(resources.getString(R.string.DynMoonText, sDate,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));

				}
				break;
				case 2:
					builder.append(resources.getString(R.string.DynMercText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							DisplaySexadecimal(Math.abs(planet.getLongitude()
									- zc.getPlanets().getId(0)
									.getLongitude()), 1), resources
									.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 3:
					builder.append(resources.getString(R.string.DynVenuText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 4:
					builder.append(resources.getString(R.string.DynMarsText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 5:
					builder.append(resources.getString(R.string.DynJupiText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 6:
					builder.append(resources.getString(R.string.DynSatuText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 7:
					builder.append(resources.getString(R.string.DynUranText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 8:
					builder.append(resources.getString(R.string.DynNeptText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case 9:
					builder.append(resources.getString(R.string.DynPlutText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLatitude(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()], houseName));
					break;
				case Planet.MC:
					builder.append(resources.getString(R.string.DynMcText,
							DisplaySexadecimal(planet.getSpeed(), 2),
							DisplaySexadecimal(planet.getLongitude(), 2),
							resources.getStringArray(R.array.signs)[planet
									.getSignIndex()]));
					break;
				case Planet.ASC:
					builder.append(resources
							.getString(R.string.DynAscText, DisplaySexadecimal(
									planet.getSpeed(), 2), DisplaySexadecimal(
									planet.getLongitude(), 2), resources
									.getStringArray(R.array.signs)[planet
									.getSignIndex()]));
					break;
			}

			builder.append("\r\n");

			// The aspect section follows the chart mode: natal aspects for a single chart, transit
			// aspects for a dual chart.
			if (!ModeManager.getInstance().isDualChart())
				builder.append(DisplayAspectList(resources, zc.getNatalAspects(), planet));
			else
				builder.append(DisplayTransitList(resources, zc.getTransitAspects(), planet));
		}

		return sequence;
	}

	/**
	 * @formats a longitude as a short text (used to format location name)
	 *
	 * @param lon
	 *            the longitude
	 *
	 * @return the longitude short text (degrees, E or W, minutes)
	 */

	public static String DisplayShortLongitude(double lon) {
		long mnts;
		// The value is rounded to the nearest minute. The hemisphere letter sits between degrees
		// and minutes. For example, -2.5 gives "02W30".
		mnts = Math.round(Math.abs(lon) * 60);
		StringBuilder SB = new StringBuilder();

		SB.append(pad((int) (mnts / 60)));
		if (lon < 0)
			SB.append("W" + pad((int) (mnts % 60)));
		else
			SB.append("E" + pad((int) (mnts % 60)));

		return SB.toString();
	}

	/**
	 * @formats the latitude as a short text (used to format location name)
	 *
	 * @param lat
	 *            the latitude
	 *
	 * @return the latitude short text (e.g. 48N42)
	 */
	public static String DisplayShortLatitude(double lat) {
		long mnts;
		// Same layout as DisplayShortLongitude with N or S. For example, 48.5 gives "48N30".
		mnts = Math.round(Math.abs(lat) * 60);

		StringBuilder SB = new StringBuilder();

		SB.append(pad((int) (mnts / 60)));
		if (lat < 0)
			SB.append("S" + pad((int) (mnts % 60)));
		else
			SB.append("N" + pad((int) (mnts % 60)));

		return SB.toString();
	}

	// =======================================
	// Zodiacom generated XML helpers (other)
	// =======================================

	/**
	 * @formats the age of the moon in text format
	 *
	 * @return the moon age as text
	 */
	public String DisplayMoonAge()
	{
		ZodiaCompute.ResultContainer zc = ZodiaCompute.Builder.getInstance(isSecondary).getResult();

		double ag = zc.getBuilder().getMoonAge();

		StringBuilder SB = new StringBuilder();

		double agh;
		double agm;

		// case where only hours and minutes remains
		if(ag<=1)
		{
			agh = Math.floor((ag) * 24.0);
			agm = Math.floor(((ag) * 24.0 - Math.floor((ag) * 24.0)) * 60.0);

			SB.append(agh + "h " + pad((int) agm) + "mn ");
		}
		// age in days, hours and minutes
		else
		{
			// Days are split off first. For example, 2.5 gives "2.0j 12h 00mn ".
			double agj = Math.floor((ag));
			agh = Math.floor((ag)* 24.0 - agj * 24.0);
			agm = Math.floor(((ag)* 24.0 - agj * 24.0 - agh) * 60);

			SB.append((agj + "j " + pad((int) agh) + "h "  + pad((int) agm) + "mn "));
		}

		return SB.toString();
	}

	/**
	 * @formats the chart title (used to display the view title)
	 *
	 * @return the zodiacom generated chart title
	 */
	public static String DisplayChartHeader(Context mContext) {
		ModeManager mode = ModeManager.getInstance();

		cPrefsManager preference = cPrefsManager.getInstance(mContext);

		ZodiaCompute.Builder primaryBuilder = ZodiaCompute.Builder.getInstance(false);
		ZodiaCompute.Builder secondaryBuilder = ZodiaCompute.Builder.getInstance(true);

		NameList primaryEntryList = primaryBuilder.getEntriesList();
		NameList secondaryEntryList = secondaryBuilder.getEntriesList();

		StringBuilder SB = new StringBuilder();

		Date localDate;
		double lat;
		double lon;

		// A dual chart takes its date and coordinates from the secondary builder. All other modes
		// use the primary one.
		if (ModeManager.getInstance().isDualChart()) {
			localDate = secondaryBuilder.getLocalDate();
			lat = secondaryBuilder.getLatitude();
			lon = secondaryBuilder.getLongitude();
		} else {
			localDate = primaryBuilder.getLocalDate();
			lat = primaryBuilder.getLatitude();
			lon = primaryBuilder.getLongitude();
		}

		// With no date, the title is empty whatever the mode.
		if (localDate == null)
			return SB.toString();

		String sName;
		String sDate = DateFormat.getDateInstance(DateFormat.LONG).format(localDate);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(localDate);

		// determine the location name
		Toponym location;

		// Modes: 0 single chart, 1 natal, 2 dual chart, 3 synastry. Any other value gives an empty
		// title.
		switch (mode.getMode()) {
			// single chart mode
			case 0: {
				// get the toponym instance
				location = primaryBuilder.getCurrentToponym();
				if (location != null) {
					// check if we must apply current location display mode
					if (preference.GetBoolean("LocationMode")) {
						// if we have some address infos display it
						if (!preference.GetString("locality").equals(""))
							SB.append(mContext
									.getResources().getString(
											R.string.chart_title_noname,
											sDate,
											sTime,
											preference.GetString("locality") + ", "
													+ preference.GetString("country")));
							// otherwise display only geographics coordinates
						else
							SB.append(mContext
									.getResources().getString(
											R.string.chart_title_noname_noaddress,
											sDate,
											sTime,
											DisplayShortLongitude(lon),
											DisplayShortLatitude(lat)));
					} else
						SB.append(mContext
								.getResources().getString(
										R.string.chart_title_noname,
										sDate,
										sTime,
										location.getName()
												+ (location.getCountryName() == null ? "" : ", " + location.getCountryName())));
				}
				// otherwise display only geographics coordinates
				else
					SB.append(mContext
							.getResources().getString(
									R.string.chart_title_noname_noaddress,
									sDate,
									sTime,
									DisplayShortLongitude(lon), DisplayShortLatitude(lat)));
				break;
			}
			// natal mode
			case 1: {
				AbstractNameEntry entry = primaryEntryList.getEntry();
				// A null entry means the title lists every entry name under the composite title.
				if (entry != null) {
					sName = entry.getName();

					// if we have some address infos display it
					if (!entry.getLocality().equals(""))
						SB.append(mContext
								.getResources()
								.getString(
										R.string.chart_title,
										sName,
										sDate,
										sTime,
										entry.getLocality() + ", "
												+ entry.getCountry()));
						// otherwise display only geographics coordinates
					else
						SB.append(mContext
								.getResources()
								.getString(
										R.string.chart_title_noaddress,
										sName,
										sDate,
										sTime,
										DisplayShortLongitude(entry
												.getLongitude()),
										DisplayShortLatitude(entry
												.getLatitude())));
				} else {
					// display the list of natal names
					sName = primaryEntryList.getNames(", ");

					SB.append(mContext
							.getResources().getString(R.string.chart_composite_title))
							.append(sName);
				}
				break;
			}
			// dual chart mode
			case 2: {
				// get the toponym instance
				location = secondaryBuilder.getCurrentToponym();

				// display the list of natal names
				sName = primaryEntryList.getNames(", ");

				if (location != null) {
					// check if we must apply current location display mode
					if (preference.GetBoolean("LocationMode")) {
						// if we have some address infos display it
						if (!preference.GetString("locality").equals(""))
							SB.append(mContext
									.getResources().getString(
											R.string.transit_title,
											sName,
											sDate,
											sTime,
											preference.GetString("locality") + ", "
													+ preference.GetString("country")));
							// otherwise display only geographics coordinates
						else
							SB.append(mContext
									.getResources().getString(
											R.string.transit_title_noaddress,
											sName,
											sDate,
											sTime,
											DisplayShortLongitude(lon),
											DisplayShortLatitude(lat)));

					} else
						SB.append(mContext
								.getResources().getString(
										R.string.transit_title, sName,
										sDate,
										sTime,
										location.getName()
												+ (location.getCountryName() == null ? "" : ", " + location.getCountryName())));
				}
				// otherwise display only geographics coordinates
				else

					SB.append(mContext
							.getResources().getString(
									R.string.transit_title_noaddress, sName,
									sDate,
									sTime,
									DisplayShortLongitude(lon), DisplayShortLatitude(lat)));
				break;
			}
			// synastry mode
			case 3: {
				// display the list of natal names
				String primary_name = primaryEntryList.getNames(", ");
				String secondary_name = secondaryEntryList.getNames(", ");

				SB.append(mContext
						.getResources().getString(R.string.synastry_title,
								primary_name, secondary_name));
				break;
			}
		}

		return SB.toString();
	}

	/**
	 * @formats the primary chart basic info (solar and ascendant signs) as text
	 *
	 * @return the primary chart basic info
	 */
	public static String DisplayPrimaryChartFooter(Resources resources) {
		setSecondary(false);
		return getBasicChartInfo(resources);
	}

	/**
	 * @formats the secondary chart basic info (solar and ascendant signs) as
	 *          text
	 *
	 * @return the secondary chart basic info
	 */
	public static String DisplaySecondaryChartFooter(Resources resources) {
		// This leaves isSecondary at true after returning. Later calls to DisplaySolar,
		// DisplayASC, getPlanetPicture or DiplayDynamicText read the secondary builder until
		// someone resets it.
		setSecondary(true);
		return getBasicChartInfo(resources);
	}

	private static String getBasicChartInfo(Resources resources) {
		String str = "";

		str += DisplaySolar(resources);
		str += "\r\n";
		str += DisplayASC(resources);

		return str;
	}

	public static void setSecondary(boolean _isSecondary) {
		isSecondary = _isSecondary;
	}

	/**
	 * @generate the search name for the given search history entrye
	 *
	 * @param res
	 *            the current package resources
	 * @param searchHistoryEntry
	 *            the search history entry
	 *
	 * @return a search description string
	 * @throws IndexOutOfBoundsException
	 */
	public static CharSequence generateSearchName(Resources res,
												  SearchHistoryEntry searchHistoryEntry)
			throws IndexOutOfBoundsException {
		// The second criterion (index 1) names the search. A list with fewer than two entries
		// throws IndexOutOfBoundsException.
		SearchCriteria criteria = searchHistoryEntry.getSearchCriteriaList()
				.get(1);

		StringBuilder Text;

		switch (criteria.getCriteriaType()) {
			// aspect criteria
			case 2: {
				if (!ModeManager.getInstance().isDualChart()) {
					Text = new StringBuilder()
							.append(res.getString(R.string.search_aspect_natal_entry,
									criteria.getAspect().getFirstPlanet().getName(), criteria
											.getAspect().getName(), criteria
											.getAspect().getSecondPlanet().getName()));
				} else {
					Text = new StringBuilder()
							.append(res.getString(R.string.search_aspect_transit_entry,
									criteria.getAspect().getFirstPlanet().getName(), criteria
											.getAspect().getName(), criteria
											.getAspect().getSecondPlanet().getName()));
				}
				break;
			}
			// house criteria
			case 3: {
				Text = new StringBuilder()
						.append(res.getString(R.string.search_house_entry,
								criteria.getPlanet().getName(), criteria.getHouse()
										.getName()));
				break;
			}
			// sign criteria
			case 4: {
				Text = new StringBuilder()
						.append(res.getString(R.string.search_sign_entry,
								criteria.getPlanet().getName(), criteria.getSign()
										.getName()));
				break;
			}
			// planet group criteria
			case 5: {
				// This always shows the first planet group name, whatever the criterion holds.
				Text = new StringBuilder()
						.append(res.getString(
								R.string.search_planet_groups_entry,
								res.getStringArray(R.array.planet_groups)[0]));
				break;
			}
			default: {
				Text = new StringBuilder().append("gender");
			}
		}
		return Text;
	}

	/**
	 * @formats a date (most of the time used to format slider segment)
	 *
	 * @param date
	 *            the date to format
	 *
	 * @return a string formated with date and time
	 */
	public static String DisplayDate(Date date) {
		String sDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		return sDate + " - " + sTime;
	}

	/**
	 * @formats a julian date (most of the time used to format slider segment)
	 *
	 * @param jd
	 *            the julian date to format
	 *
	 * @return a string formated with date and time
	 */
	public static String DisplayDate(double jd) {
		return DisplayDate(TimeUtils.getGregorianDate(jd));
	}

	/**
	 * @formats a notification event
	 *
	 * @param resources
	 *            the current package resources
	 * @param event
	 *            the event
	 * @param transitDate
	 *            the transit date which generate this event
	 *
	 * @return a string array containing the opening and closing event
	 *         information
	 */
	public static String[] DisplayZodiacEvent(Resources resources,
											  ZodiacEvent event, Date transitDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(transitDate);

		String[] stringEvent = new String[2];

		String PlanetName;

		// A JD of -1 means that boundary is absent, and its slot in the returned array stays null.
		if (event.getFromJD() != -1) {
			Date eventStartDate = TimeUtils.getGregorianDate(event.getFromJD());

			String eventStartString;
			// event types: 0 aspect, 1 house, 2 sign, 3 combined
			if (event.getEventType() == 3) {
				eventStartString = resources.getString(R.string.notif_begin_combined);
			} else if (event.getEventType() == 0) {
				String firstPlanetName = event.getAspect().getFirstPlanet().getName();
				String secondPlanetName = event.getAspect().getSecondPlanet().getName();
				eventStartString = resources.getString(R.string.notif_begin_aspect, firstPlanetName,
						event.getAspect().getName(), secondPlanetName);
			} else if (event.getEventType() == 1) {
				PlanetName = event.getPlanet().getName();
				eventStartString = resources.getString(R.string.notif_begin_house, PlanetName, event
						.getHouse().getName());
			} else if (event.getEventType() == 2) {
				PlanetName = event.getPlanet().getName();
				eventStartString = resources.getString(R.string.notif_begin_sign, PlanetName, event
						.getSign().getName());
			} else
				eventStartString = "error";

			String timeString = DisplayRelativeTime(resources,
					transitDate, eventStartDate);

			stringEvent[0] = timeString + " " + eventStartString;
		}

		if (event.getToJD() != -1) {
			Date eventEndtDate = TimeUtils.getGregorianDate(event.getToJD());

			String eventEndString;

			if (event.getEventType() == 3) {
				eventEndString = resources.getString(R.string.notif_end_combined);
			}
			// determines aspect event to display
			else if (event.getEventType() == 0) {
				String firstPlanetName = event.getAspect().getFirstPlanet().getName();
				String secondPlanetName = event.getAspect().getSecondPlanet().getName();
				eventEndString = resources.getString(R.string.notif_end_aspect, firstPlanetName,
						event.getAspect().getName(), secondPlanetName);
			} else if (event.getEventType() == 1) {
				PlanetName = event.getPlanet().getName();
				eventEndString = resources.getString(R.string.notif_end_house, PlanetName, event
						.getHouse().getName());
			} else if (event.getEventType() == 2) {
				PlanetName = event.getPlanet().getName();
				eventEndString = resources.getString(R.string.notif_end_sign, PlanetName, event
						.getSign().getName());
			} else
				eventEndString = "error";

			String timeString = DisplayRelativeTime(resources,
					transitDate, eventEndtDate);

			stringEvent[1] = timeString + " " + eventEndString;
		}

		return stringEvent;
	}

	public static CharSequence DisplayZodiacEventInformations(
			Resources resources, ZodiacEvent zodiacEvent, Date mDate,
			boolean compatibleMode) {
		CharSequence sequence;
		// Normal mode builds HTML with begin and end dates. compatibleMode returns plain text with
		// one line per child.
		if (!compatibleMode) {
			String begin;
			if (zodiacEvent.getBeginDate() != null)
				begin = DateFormat.getDateTimeInstance(DateFormat.LONG,
						DateFormat.SHORT).format(zodiacEvent.getBeginDate());
			else
				begin = resources.getString(R.string.zodiac_event_date);
			String end;
			if (zodiacEvent.getEndDate() != null)
				end = DateFormat.getDateTimeInstance(DateFormat.LONG,
						DateFormat.SHORT).format(zodiacEvent.getEndDate());
			else
				end = resources.getString(R.string.zodiac_event_date);

			String text = resources.getString(R.string.zodiac_event_popup_text,
					begin, end);
			text += "<br>";

			for (ZodiacEvent event : zodiacEvent.getZodiacEventChildList()) {
				// skip no type event
				if (event.getEventType() != -1)
					text += resources
							.getString(R.string.zodiac_event_popup_text_child)
							+ event.getName() + "<br>";
			}

			sequence = Html.fromHtml(text);
		} else {
			String string = resources
					.getString(R.string.zodiac_event_calendar_text);
			sequence = string;

			for (ZodiacEvent event : zodiacEvent.getZodiacEventChildList())
				// skip no type event
				if (event.getEventType() != -1) {
					string += "   ¤" + event.getName() + "\n";
					sequence = string;
				}
		}

		return sequence;
	}

	private static String DisplayRelativeTime(Resources res, Date ref,
											  Date compute) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(compute);

		Calendar refCal = Calendar.getInstance();
		refCal.setTime(ref);

		String timeString = "[";
		// Dates are compared by YEAR and DAY_OF_YEAR. The same day shows the time, one day before
		// shows yesterday, one day after shows tomorrow, and anything else shows the short date.
		// The result is bracketed, e.g. "[14:05]".
		if (isSameDay(refCal, cal))
			timeString += DateFormat.getTimeInstance(DateFormat.SHORT).format(compute);
		else {
			// handle past days
			cal.setTime(compute);
			// Compute moved forward one day equals the reference only when compute is the day
			// before it.
			cal.add(Calendar.DAY_OF_YEAR, +1); // Add 1 day for relative display
			if (isSameDay(refCal, cal))
				timeString += res.getString(R.string.notif_yesterday);
			else if (refCal.after(cal))
				timeString += DateFormat.getDateInstance(DateFormat.SHORT).format(compute);

			// handle coming days
			cal.setTime(compute);
			// Compute moved back one day equals the reference only when compute is the day after
			// it.
			cal.add(Calendar.DAY_OF_YEAR, -1); // Remove 1 day for relative display
			if (isSameDay(refCal, cal))
				timeString += res.getString(R.string.notif_tomorrow);
			else if (refCal.before(cal))
				timeString += DateFormat.getDateInstance(DateFormat.SHORT).format(compute);

		}
		timeString += "]";

		return timeString;
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static String GetShortSign(Context context, Planet planet) {
		int sign = planet.getSignIndex();

		// -1 means no sign, which gives "".
		if (sign == -1) {
			return "";
		} else
			return context.getResources()
					.getStringArray(R.array.short_signs)[sign];
	}

	private final static boolean INSERT_IMAGE = false;
	private final static String WATERMARK = "generated by AstroTab";
	private static final String GOOGLE_PLAY_HTML_LINK = "http://play.google.com/store/apps/details?id=";

	/**
	 * used to add watermark on screenshot
	 *
	 * @param src
	 *            the bitmap to mark
	 */
	public static void markBitmap(Resources res, Bitmap src) {
		if (src != null) {
			// Drawing goes into src itself, so src must be a mutable bitmap.
			Canvas canvas = new Canvas(src);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(res.getDimensionPixelSize(R.dimen.text_size_small));
			paint.setAntiAlias(true);
			paint.setUnderlineText(true);

			// The text baseline sits 20 px from the left and bottom edges.
			canvas.drawText(WATERMARK, 20, src.getHeight() - 20, paint);
		}
	}

	public static String getHtmlBody(Context context, Bitmap bitmap) {
		return buildHtmlBody(context, bitmap);
	}

	public static Spanned getSpannedBody(Context context, Bitmap bitmap) {
		String body = buildHtmlBody(context, bitmap);

		// generate the HTML spannable
		return Html.fromHtml(body);
	}

	private static String buildHtmlBody(Context context, Bitmap bitmap) {
		String body = "<html><body>";

		// Each mode resets isSecondary before reading, because addPlanetList and addHouseList use
		// the shared flag.
		ModeManager mode = ModeManager.getInstance(context);

		// build the body for the current mode
		switch (mode.getMode()) {
			// single chart mode
			case 0: {
				setSecondary(false);

				body = body + addPlanetList(context);
				body = body + "<br>";
				body = body + addHouseList(context);
				break;
			}
			// natal mode
			case 1: {
				setSecondary(false);

				body = body + DisplaySolar(context.getResources()) + "<br>";
				body = body + DisplayASC(context.getResources()) + "<br>";

				body = body + "<br>Natals planets for "
						+ ZodiaCompute.Builder.getInstance(isSecondary).getEntriesList().getNames(", ") + "<br>";
				body = body + addPlanetList(context);

				body = body + "<br>Natals houses for "
						+ ZodiaCompute.Builder.getInstance(isSecondary).getEntriesList().getNames(", ") + "<br>";
				body = body + addHouseList(context);

				// do not get interpretation if we display ads
				if (!AppFeatureHelper.isAdvertisementDisplayed(context)) {
					cSQLiteManager dbManager = new cSQLiteManager(context);

					// natal interpretation based on the sun
					body = body + "<p>" + GetSunInterpretation(dbManager) + "</p>";

					// natal interpretation based on the moon
					body = body + "<p>" + GetMoonInterpretation(dbManager) + "</p>";

					// natal interpretation based on the ascendant
					body = body + "<p>" + GetAscInterpretation(dbManager) + "</p>";

					// close the connection to the database
					dbManager.close();
				}
				break;
			}
			// dual chart mode
			case 2: {
				setSecondary(false);

				body = body + "<br>Natals planets for "
						+ ZodiaCompute.Builder.getInstance(isSecondary).getEntriesList().getNames(", ") + "<br>";
				body = body + addPlanetList(context);

				// From here on addPlanetList reads the secondary builder. The flag stays true
				// after this method returns.
				setSecondary(true);

				body = body + "<br>Transit Planets :<br>";
				body = body + addPlanetList(context);
				break;
			}
			// synastry mode
			case 3: {
				setSecondary(false);

				body = body + "<br>Natals planets for "
						+ ZodiaCompute.Builder.getInstance(isSecondary).getEntriesList().getNames(", ") + "<br>";
				body = body + addPlanetList(context);

				setSecondary(true);

				body = body + "<br>Natals planets for "
						+ ZodiaCompute.Builder.getInstance(isSecondary).getEntriesList().getNames(", ") + "<br>";
				body = body + addPlanetList(context);

				break;
			}
		}

		// determine package url
		String link = GOOGLE_PLAY_HTML_LINK + "com.pelnedor.AstroTab.pro";
		// A package name containing "Dev" links to the pro listing instead of its own.
		if (!(context.getPackageName().contains("Dev"))) {
			link = GOOGLE_PLAY_HTML_LINK + context.getPackageName();
		}

		body = body + "<br><a href=\"" + link + "\"> Sent from my "
				+ context.getString(R.string.app_name) + "</a>";

		body = body + "</body></html>";

		return body;
	}

	private static String addPlanetList(Context context) {
		// level is fixed at 2, so only the last case runs. That case shows the house as a raw
		// double with four decimals.
		int level = 2;

		PlanetList list = ZodiaCompute.Builder
				.getInstance(isSecondary)
				.getComputedPlanets(true);

		String body = "<tt>";

		// Build the planet data string
		switch (level) {
			case 0: {
				body += String
						.format("<b>%-17s %-6s %2s %3s %s</b><br>", "Planet",
								"Long.", "Sp", "Sig", "Hse");
				body += "___________________________________<br>";

				for (Planet currentPlanet : list) {
					body += String.format("%-17s %-6s %2s %3s %s<br>",

							currentPlanet.getName(),

							DisplayPlanetLongitude(currentPlanet),

							GetRetrograde(currentPlanet),

							GetShortSign(context, currentPlanet),

							GetHouse(context.getResources(), currentPlanet));
				}
				break;
			}
			case 1: {
				body += String.format("%-18s %s  %6s  %s<br>", "Planet",
						"Longitude", "Speed", "House");
				body += "___________________________________________<br>";

				// add the planet entries
				for (Planet currentPlanet : list) {
					String planet = currentPlanet.getName();
					String longitude = DisplayLongitude(
							context.getResources(),
							currentPlanet.getLongitude(), level);
					String speed = DisplaySexadecimal(
							currentPlanet.getSpeed(), level);
					String house = GetHouse(context.getResources(), currentPlanet);

					body += String.format("%-18s %s  %6s  %s<br>", planet,
							longitude, speed, house);
				}
				break;
			}
			case 2: {
				body += String.format("%-18s %-13s  %-9s  %s<br>", "Planet",
						"Longitude", "Speed", "House");
				body += "____________________________________________________<br>";

				// add the planet entries
				for (Planet currentPlanet : list) {
					String planet = currentPlanet.getName();
					String longitude = DisplayLongitude(
							context.getResources(),
							currentPlanet.getLongitude(), level);
					String speed = DisplaySexadecimal(
							currentPlanet.getSpeed(), level);
					double house = currentPlanet.getHouse();

					body += String.format(
							"%-18s %13s  %9s  %7.4f<br>", planet,
							longitude, speed, house);
				}
				break;
			}
		}

		body += "</tt>";
		// Spaces become &nbsp; so the String.format column padding survives HTML whitespace
		// collapsing. This is done per fragment, not on the whole body, because the link tag
		// appended later needs a real space in "<a href".
		body = body.replace(" ", "&nbsp;");

		return body;
	}

	private static String addHouseList(Context context) {
		ArrayList<House> list = ZodiaCompute.Builder.getInstance(isSecondary).getComputedHouses();

		String body = "<tt>";

		for(House house: list)
		{
			String longitude = DisplayLongitude(
					context.getResources(),
					house.getBegin(), 2);

			// Each house uses the level 2 longitude format, in the same monospaced block as the
			// planets.
			body += String.format(
					"%-5s %10s<br>", house.getName(),
					longitude);

		}

		body += "</tt>";
		body = body.replace(" ", "&nbsp;");

		return body;
	}

	public static String getHtmlSubject(Context context) {
		return DisplayChartHeader(context).toString();
	}
}
