package com.pelnedor.AstroTab.chart;

import static org.junit.Assert.*;

import android.content.Context;

import com.pelnedor.AstroTab.AppHost;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.ZodiaCompute.Builder;
import com.pelnedor.AstroTab.Script.ZodiaCompute.ResultContainer;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.Supplier;

import org.geonames.Toponym;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The charts, computed through ZodiaCompute.Builder as ZodiaComputeService drives it, against published
 * values. Reference values:
 * - Albert Einstein, 14 March 1879, 11:30 local mean time (UT+0:40), Ulm 48N24 10E00, as Astro-Databank
 *   (astro.com) gives him: Sun 23°30' Pisces, Moon 14°31' Sagittarius, Ascendant 11°38' Cancer (Placidus),
 *   Mercury 3°08' Aries; the Sun and Mercury in the 10th house, the Moon in the 6th.
 * - J2000.0, 1 January 2000 12:00 UT: apparent Sun 280.369° and Greenwich sidereal time 18h41m50.5s =
 *   280.46° (Astronomical Almanac 2000).
 * - March equinox of 2000, 20 March 07:35 UT (US Naval Observatory): Sun at 0° Aries.
 * Tolerances: 0.02° on the Sun and the Moon (the references are rounded to the arcminute), 0.05° on the
 * angles and orbs (the Ascendant moves 0.25° a minute of time).
 */
@RunWith(RobolectricTestRunner.class)
public class ChartComputeTest {

    private static final int SUN = 0, MOON = 1, MERCURY = 2, ASC = 70;

    private Context context;

    @Before
    public void newProcess() {
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private static AbstractNameEntry einstein() {
        return AbstractNameEntry.createEntry("Albert Einstein", true, new GregorianCalendar(1879, 2, 14, 11, 30),
                2f / 3f, 48.4f, 10f, "Ulm", "Baden-Württemberg", "Germany");
    }

    /** Someone born at J2000.0, in Greenwich or elsewhere. */
    private static AbstractNameEntry bornAtJ2000(float latitude, float longitude) {
        return AbstractNameEntry.createEntry("Jay", false, new GregorianCalendar(2000, 0, 1, 12, 0),
                0f, latitude, longitude, "", "", "");
    }

    private Builder named(boolean secondary, AbstractNameEntry... persons) {
        Builder builder = Builder.getInstance(secondary).setContext(context);
        builder.setAllFlags();
        builder.setNameEntry(persons[0]);
        for (int i = 1; i < persons.length; i++)
            builder.addNameEntry(persons[i]);
        return builder;
    }

    /** The sky at a local date (the app's wall-clock Date) and place, as the service sets it. */
    private Builder timed(boolean secondary, Date localDate, float offset, double latitude, double longitude) {
        Builder builder = Builder.getInstance(secondary).setContext(context);
        Toponym place = new Toponym();
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        builder.setAllFlags();
        builder.setComputeData(offset);
        builder.setComputeData(true, localDate);
        builder.setComputeData(place);
        return builder;
    }

    private static double longitude(ResultContainer chart, int planet) {
        return chart.getPlanets().getId(planet).getLongitude();
    }

    /**
     * The aspect of the second chart's planet to the first chart's. The candidate aspects are made on a
     * thread of their own (Builder.buildAspectList), after which the app computes again: so does this.
     */
    private static Aspect aspect(Supplier<ResultContainer> compute, int type, int planet, int other) {
        long end = System.currentTimeMillis() + 20000;
        do {
            for (Aspect aspect : compute.get().getTransitAspects())
                if (aspect.getAspectType() == type && aspect.getFirstPlanet().getId() == planet
                        && aspect.getSecondPlanet().getId() == other)
                    return aspect;
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no such aspect");
    }

    @Test
    public void natalChartOfAPerson() {
        ResultContainer chart = named(false, einstein()).computeNamed();
        assertEquals(353.50, longitude(chart, SUN), 0.02);
        assertEquals(254.52, longitude(chart, MOON), 0.02);
        assertEquals(101.63, chart.getASC().getLongitude(), 0.05);
        assertEquals(101.63, chart.getHouses().get(0).getBegin(), 0.05);
        // each planet in its house of its own chart
        assertEquals(9, chart.getPlanets().getId(SUN).getHouseIndex());
        assertEquals(5, chart.getPlanets().getId(MOON).getHouseIndex());
        assertEquals(9, chart.getPlanets().getId(MERCURY).getHouseIndex());
    }

    @Test
    public void skyNowForAPlaceAndDate() {
        // 13:00 in Paris (UT+1) is J2000.0; the place's sidereal time is Greenwich's plus 2.35°
        ResultContainer sky = timed(false, new GregorianCalendar(2000, 0, 1, 13, 0).getTime(), 1f, 48.85, 2.35)
                .computeTimed();
        assertEquals(280.37, longitude(sky, SUN), 0.02);
        assertEquals(280.46 + 2.35, sky.getExtra(ResultContainer.RAMC), 0.01);
    }

    @Test
    public void transitOfADateToAPerson() {
        ModeManager.getInstance(context).setMode(ModeManager.TRANSIT);
        named(false, einstein()).computeNamed();
        Builder sky = timed(true, new GregorianCalendar(2000, 2, 20, 7, 35).getTime(), 0f, 51.48, 0);
        Aspect transit = aspect(sky::computeTimed, Aspect.CONJUNCTION, SUN, MERCURY);
        assertEquals(3.13, transit.getOrb(), 0.05);
        // each aspect's name stands beside the label of its own type, not of its place in the list
        String[] names = sky.computeTimed().getTransitAspects().getNames(context);
        assertNotEquals(0, names.length);
        for (int i = 0; i < names.length; i += 2)
            assertEquals(names[i], names[i + 1]);
    }

    @Test
    public void transitSquareAcrossZeroAries() {
        ModeManager.getInstance(context).setMode(ModeManager.TRANSIT);
        // a day after the December solstice of 1999 (22 December 07:44 UT, USNO): the Sun at 271.20°
        ResultContainer natal = named(false, AbstractNameEntry.createEntry("Sol", false,
                new GregorianCalendar(1999, 11, 23, 12, 0), 0f, 51.48f, 0f, "", "", "")).computeNamed();
        assertEquals(271.20, longitude(natal, SUN), 0.02);
        // a day before the March equinox of 2000: the Sun at 359.01°, 2.19° short of the square
        Builder sky = timed(true, new GregorianCalendar(2000, 2, 19, 7, 35).getTime(), 0f, 51.48, 0);
        Aspect transit = aspect(sky::computeTimed, Aspect.SQUARE, SUN, SUN);
        assertEquals(359.01, transit.getFirstPlanet().getLongitude(), 0.02);
        assertEquals(2.19, transit.getOrb(), 0.05);
    }

    @Test
    public void synastryOfTwoPersons() {
        ModeManager.getInstance(context).setMode(ModeManager.SYNASTRY);
        named(false, einstein()).computeNamed();
        Builder other = named(true, bornAtJ2000(51.48f, 0f));
        // the Sun at 280.37° faces the Ascendant at 101.63°
        Aspect synastry = aspect(other::computeNamed, Aspect.OPPOSITION, SUN, ASC);
        assertEquals(1.26, synastry.getOrb(), 0.05);
    }

    @Test
    public void compositeOfSeveralPersons() {
        ModeManager.getInstance(context).setMode(ModeManager.NATAL);
        // the houses of a composite stand on the first person's sidereal time and obliquity, at the
        // place of the last: here the same latitude, so Einstein's Ascendant with the other's Sun
        ResultContainer composite = named(false, einstein(), bornAtJ2000(48.4f, 10f)).computeNamed();
        assertEquals(280.37, longitude(composite, SUN), 0.02);
        assertEquals(101.63, composite.getASC().getLongitude(), 0.05);
    }
}
