package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

/**
 * A LinearLayout that lists the planets tied to one container (House, Sign, Aspect or Planet). In
 * vertical orientation it adds a header and aspect text for each planet; in horizontal orientation
 * it shows icons only.
 */
public class OrderedPlanetView extends LinearLayout {

	/**
	 * Values for setType(). setPlanets() fills the list only when the container's class matches
	 * the type; any other pairing leaves the list empty.
	 */
	public static final int UNDEFINED = 0;
	public static final int ASPECTS = 1;
	public static final int SIGN = 2;
	public static final int HOUSE = 3;
	public static final int RULER = 4;

	private boolean mIsBadgeShown;
	private PlanetList mPlanetList = new PlanetList();
	private Object mObject;
	private int mType;

	public OrderedPlanetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearPlanets() {
		mPlanetList.clear();
		this.removeAllViews();
	}

	public void showBadge(boolean show) {
		mIsBadgeShown = show;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setContainer(Object container) {
		mObject = container;
	}

	/**
	 * Rebuild the list from the given PlanetList according to container and
	 * type
	 * 
	 * @param planets
	 *            planets to build the list from
	 * @param needOrder
	 *            set true if planet should be re-ordered, false if original
	 *            order should be preserved
	 */
	public void setPlanets(PlanetList planets, boolean needOrder) {
		setPlanets(planets, null, needOrder);
	}

	/**
	 * Rebuild the list from the given PlanetList according to container and
	 * type
	 * 
	 * @param planets
	 *            planets to build the list from
	 * @param otherPlanets
	 *            other source of planets if needed, used for the second
	 *            planet of transit aspects
	 * @param needOrder
	 *            set true if planet should be re-ordered, false if original
	 *            order should be preserved
	 */
	public void setPlanets(PlanetList planets, PlanetList otherPlanets, boolean needOrder) {
		Aspect aspect;

		// This only logs and carries on. With a null container no branch below matches, so the
		// view is rebuilt with no children.
		if (mObject == null) {
			Log.e("View", "call to setContainer() must precede this");
		}

		// Starts from an empty list so repeated calls never accumulate. In RULER mode the caller's
		// planets are copied in, so this clear() leaves the caller's list untouched.
		clearPlanets();

		if (mObject instanceof House && mType == HOUSE) {
			House house = (House) mObject;
			for (Planet planet : planets) {
				// Planets with ids 69 and 70 are never listed under a house, here or in
				// addPlanet().
				if (planet.getId() != Planet.ASC && planet.getId() != Planet.MC) {
					if (planet.isInside(house)) {
						mPlanetList.add(planet);
					}
				}
			}

			// At the end, sort them if needed by house position
			if (needOrder) {
				mPlanetList.sortByHouse();
			}
		}

		else if (mObject instanceof Sign && mType == SIGN) {
			Sign sign = (Sign) mObject;
			for (Planet planet : planets) {
				if (planet.isInside(sign)) {
					mPlanetList.add(planet);
				}
			}

			// At the end, sort them if needed by sign position
			if (needOrder) {
				mPlanetList.sortBySign();
			}
		}

		else if (mObject instanceof Aspect && mType == ASPECTS) {
			aspect = (Aspect) mObject;
			buildPlanetList(aspect, planets, otherPlanets);
		}

		else if (mObject instanceof Planet && mType == ASPECTS) {
			AspectList aspects = ((Planet) mObject).getAspectList();
			for (Aspect a : aspects) {
				buildPlanetList(a, planets, otherPlanets);
			}
		}

		/* Special mode for displaying planet by ruling planet */
		else if (mObject instanceof Planet && mType == RULER) {
			// output as is
			for (Planet planet : planets) {
				mPlanetList.add(planet);
			}
		}

		// Runs for every container and type, including unmatched ones, so stale children are
		// always replaced.
		buildView();
	}

	/**
	 * Add the planets involved in the given aspect
	 * 
	 * @param aspect
	 *            aspect of interest
	 * @param planets
	 *            planets to be searched
	 * @param otherPlanets
	 *            other source of planets if needed
	 */
	private void buildPlanetList(Aspect aspect, PlanetList planets, PlanetList otherPlanets) {
		// Natal
		if (!aspect.isTransit()) {
			// For a natal aspect, both planets are looked up in the same list and matched with
			// equals().
			for (Planet planet : planets) {
				if (planet.equals(aspect.getFirstPlanet()) || planet.equals(aspect.getSecondPlanet())) {
					addOnce(planet);
				}
			}
		}
		// Transits
		else {
			// For a transit aspect, the first planet comes from planets and the second only from
			// otherPlanets. If otherPlanets is null, only the first planet can appear.
			for (Planet planet : planets) {
				if (planet.equals(aspect.getFirstPlanet())) {
					addOnce(planet);
				}
			}
			if (otherPlanets != null) {
				for (Planet planet : otherPlanets) {
					if (planet.equals(aspect.getSecondPlanet())) {
						addOnce(planet);
					}
				}
			}
		}
	}

	private void addOnce(Planet planet) {
		for (Planet listed : mPlanetList) {
			if (listed == planet) {
				return;
			}
		}
		mPlanetList.add(planet);
	}

	/**
	 * Add the given planet in the list
	 * 
	 * @param planet
	 *            planet to be added
	 * @param needOrder
	 *            set true if planet should be re-ordered, false if original
	 *            order should be preserved
	 */
	public void addPlanet(Planet planet, boolean needOrder) {
		// With a null container nothing is added, but the view is still rebuilt.
		if (mObject == null) {
			Log.e("View", "call to setContainer() must precede this");
		}

		// Unlike setPlanets(), the type is not checked here, and Aspect or Planet containers add
		// nothing. When needOrder is set, the list is re-sorted on every single add.
		if (mObject instanceof House) {
			House house = (House) mObject;
			if (planet.getId() != Planet.ASC && planet.getId() != Planet.MC) {
				if (planet.isInside(house)) {
					mPlanetList.add(planet);
				}
			}

			// At the end, sort them if needed by house position
			if (needOrder) {
				mPlanetList.sortByHouse();
			}
		}

		else if (mObject instanceof Sign) {
			Sign sign = (Sign) mObject;
			if (planet.isInside(sign)) {
				mPlanetList.add(planet);
			}

			// At the end, sort them if needed by sign position
			if (needOrder) {
				mPlanetList.sortBySign();
			}
		}

		buildView();
	}

	/**
	 * Recreates every child from the current list, then requests a redraw.
	 */
	public void refreshView() {
		this.buildView();
		this.invalidate();
	}

	/**
	 * Build the ordered planet list
	 */
	private void buildView() {
		removeAllViews();
		// Copies this view's own layout params. They size only the horizontal icons: a fixed
		// square of sign_image_size with weight 0, so icons do not stretch. The same instance is
		// shared by every icon.
		LayoutParams mLayoutParams = new LayoutParams(getLayoutParams());
		mLayoutParams.weight = 0;
		mLayoutParams.height = (int) getResources().getDimension(R.dimen.sign_image_size);
		mLayoutParams.width = (int) getResources().getDimension(R.dimen.sign_image_size);

		/* First build the header prompt if needed */
		if (getOrientation() == LinearLayout.VERTICAL && !mPlanetList.isEmpty()) {
			TextView headerView = new TextView(getContext());

			// Get the source name
			String name = "";
			if (mObject instanceof Sign) {
				name = getResources().getString(R.string.planets_inside_sign, ((Sign) mObject).getName());
			}
			if (mObject instanceof House) {
				name = getResources().getString(R.string.planets_inside_house, ((House) mObject).getName());
			}
			if (mObject instanceof Aspect) {
				name = ((Aspect) mObject).getName();
			}
			if (mObject instanceof Planet) {
				name = ((Planet) mObject).getName();
			}

			// nb is passed twice: once to pick the plural form, and once as a format argument
			// together with name.
			int nb = mPlanetList.size();
			// Modes 0 to 2 use natal/transit wording and mode 3 uses inner/outer wording. Any
			// other mode leaves the header text unset unless one of the overrides below applies.
			// Only the first planet's isSecondary() selects the wording.
			switch (ModeManager.getInstance().getMode()) {
			case 0:
			case 1:
			case 2:
				if (mObject instanceof Planet && mType == ASPECTS) {
					if (!mPlanetList.get(0).isSecondary())
						headerView.setText(getResources().getQuantityString(R.plurals.natal_planet_aspected, nb, nb, name));
					else
						headerView.setText(getResources().getQuantityString(R.plurals.transit_planet_aspected, nb, nb, name));
				} else {
					if (!mPlanetList.get(0).isSecondary())
						headerView.setText(getResources().getQuantityString(R.plurals.natal_planet_inside, nb, nb, name));
					else
						headerView.setText(getResources().getQuantityString(R.plurals.transit_planet_inside, nb, nb, name));
				}
				break;
			case 3:
				if (mObject instanceof Planet && mType == ASPECTS) {
					if (!mPlanetList.get(0).isSecondary())
						headerView.setText(getResources().getQuantityString(R.plurals.inner_planet_aspected, nb, nb, name));
					else
						headerView.setText(getResources().getQuantityString(R.plurals.outer_planet_aspected, nb, nb, name));
				} else {
					if (!mPlanetList.get(0).isSecondary())
						headerView.setText(getResources().getQuantityString(R.plurals.inner_planet_inside, nb, nb, name));
					else
						headerView.setText(getResources().getQuantityString(R.plurals.outer_planet_inside, nb, nb, name));
				}
				break;
			}

			// These two cases replace whatever the mode switch set, whatever the mode.
			if (mObject instanceof Aspect && mType == ASPECTS) {
				headerView.setText(getResources().getString(R.string.planets_from_aspect, name));
			}
			if (mObject instanceof Planet && mType == RULER) {
				headerView.setText(getResources().getQuantityString(R.plurals.planet_rules, nb, nb, name));
			}

			// Added before the planet rows, so the header is always the first child.
			this.addView(headerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		for (Planet planet : mPlanetList) {
			// Create the image view for planet
			ImageView planetImage = new ImageView(getContext());
			planetImage.setImageBitmap(DisplayHelper.getPlanetDrawable(getContext(), planet));

			if (this.getOrientation() == VERTICAL) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing this as the parent gives the inflated layout proper params, while false
				// keeps it detached until the explicit addView below.
				View layout = inflater.inflate(R.layout.ordered_planet_item, this, false);
				// We add the planetImage to the FrameLayout
				FrameLayout imageFrame = (FrameLayout) layout.findViewById(R.id.imageFrame);
				imageFrame.addView(planetImage);

				// relation stays null except for ASPECTS with a Planet or Aspect container.
				Planet relation = null;
				if (mType == ASPECTS) {
					if (mObject instanceof Planet)
						relation = (Planet) mObject;
					if (mObject instanceof Aspect)
						relation = ((Aspect) mObject).getRelation(planet);
				}
				String[] aspectList = DisplayHelper.DisplayShortAspectList(getResources(), planet, relation);
				String text = "";
				// Joins entries with "<br>" between them but not after the last. For example,
				// ["a", "b"] becomes "a<br>b", and an empty array gives "", which is replaced by
				// aspect_none.
				int i = 1;
				for (String string : aspectList) {
					if (i < aspectList.length)
						text += string + "<br>";
					else
						text += string;
					i++;
				}
				if (text.equals(""))
					text = getResources().getString(R.string.aspect_none);

				TextView planetName = (TextView) layout.findViewById(R.id.planetText);
				// Parsed as HTML so each <br> renders as a line break.
				planetName.setText(Html.fromHtml(text));

				this.addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			} else {
				this.addView(planetImage, mLayoutParams);
			}

			// The badge counts every aspect of the planet, not only those shown in this view.
			int nbAspects = planet.getAspectList().size();
			if (mIsBadgeShown && nbAspects > 0) {
				BadgeView badge = new BadgeView(getContext(), planetImage);

				/* Calculate average color for badge */
				long redAverage = 0, greenAverage = 0, blueAverage = 0;
				for (Aspect a : planet.getAspectList()) {
					redAverage += Color.red(a.getColor());
					greenAverage += Color.green(a.getColor());
					blueAverage += Color.blue(a.getColor());
				}
				redAverage = (int) (redAverage / nbAspects);
				greenAverage = (int) (greenAverage / nbAspects);
				blueAverage = (int) (blueAverage / nbAspects);

				int averageColor = android.graphics.Color.rgb((int) redAverage, (int) greenAverage, (int) blueAverage);
				badge.setBadgeBackgroundColor(averageColor);

				badge.setText(nbAspects + "");
				badge.setTextSize(getResources().getDimension(R.dimen.text_size_xsmall));
				badge.setTextColor(Color.WHITE);
				badge.show();
			}
		}
	}
}
