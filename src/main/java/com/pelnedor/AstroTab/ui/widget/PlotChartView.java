/*
 * Draws planet values over time as line series on an androidplot chart whose range is fixed to
 * 0–360 and whose domain shows timestamps as day-month labels. initGraph styles the plot and adds
 * a dashed vertical time marker first. It then adds one series per shown planet other than ASC and
 * MC. In dual-chart mode it also draws a dashed horizontal line at each shown planet's longitude
 * from getInstance(false), and takes the series from getInstance(true). update moves the time
 * marker to ZodiaComputeService's date and redraws, reading the first X marker, so initGraph must
 * have run before it.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.androidplot.Plot;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.YPositionMetric;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Component to draw chart 
 */
public class PlotChartView extends XYPlot {

    public static final String TAG = PlotChartView.class.getSimpleName();

    /**
     * Used as the domain subdivision count in XYPlotSetup, which together with two ticks per label
     * decides how many dates appear on the x axis.
     */
    private static final int MIN_SIZE = 30;

    /**
     * Adapts a planet's result list to androidplot's XYSeries: x is the entry's date in epoch
     * milliseconds and y its value. It keeps no copy and calls planet.getResult() on every access,
     * so each redraw reads the planet's current results.
     */
    class PlanetXYSeries implements XYSeries {

        private Planet planet;
        private String title;

        public PlanetXYSeries(Planet planet, String title) {
            this.planet = planet;
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Number getX(int index) {
            // Milliseconds since the epoch, which the domain Format in XYPlotSetup turns back into
            // a Date for the axis labels.
            return planet.getResult().get(index).getDate().getTime();
        }

        @Override
        public Number getY(int index) {
            return planet.getResult().get(index).getValue();
        }

        @Override
        public int size() {
            return planet.getResult().size();
        }
    }


    public PlotChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds new markers and series without removing those added by an earlier call.
     */
    public void initGraph() {
        XYPlotSetup();
        // Runs before any other X marker is added (the dual-chart branch adds only Y markers), so
        // the time marker is always X marker 0, the index updateTimeMarker reads.
        markerSetup();
        if (!ModeManager.getInstance(getContext()).isDualChart()) { // for natal
            PlanetList planetList = (ZodiaCompute.Builder.getInstance(false)).getComputedPlanets(true);
            // draw normal planet
            Iterator<Planet> iterator = planetList.iterator();
            LineAndPointFormatter seriesFormat = null;
            while (iterator.hasNext()) {
                Planet planet = iterator.next();
                // ASC and MC get no time series here, but in dual-chart mode they still get a
                // horizontal base line, because that loop checks only SHOW_PLANET.
                if (planet.getFlag(Planet.flags.SHOW_PLANET) && planet.getId() != Planet.ASC && planet.getId() != Planet.MC) {
                    // Only the line colour is set; vertex colour, fill colour and point-label
                    // formatter are passed as null.
                    seriesFormat = new LineAndPointFormatter(planet.getColor(), null, null, null);
                    addSeries(new PlanetXYSeries(planet, planet.getName()), seriesFormat);
                }
            }
        } else { // for transit
            PlanetList planetList = (ZodiaCompute.Builder.getInstance(false)).getComputedPlanets(true);
            // draw base line
            DashPathEffect dashPathEffectKnownValue = new DashPathEffect(new float[]{PixelUtils.dpToPix(3), PixelUtils
                    .dpToPix(3)}, 0);
            // One dash effect of 3dp on, 3dp off is shared by every base line.
            for (Planet planet : planetList) {
                if (planet.getFlag(Planet.flags.SHOW_PLANET)) {
                    // Horizontal line at the planet's longitude on the 0–360 range, labelled with
                    // its name 5dp from the left edge, in the planet's colour for both line and
                    // text.
                    YValueMarker line = new YValueMarker(planet.getLongitude(), planet.getName(), new XPositionMetric(
                            PixelUtils.dpToPix(5),
                            XLayoutStyle.ABSOLUTE_FROM_LEFT), planet.getColor(), planet.getColor());
                    line.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
                    line.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
                    line.getLinePaint().setPathEffect(dashPathEffectKnownValue);
                    addMarker(line);
                }
            }
            // draw transit planet
            planetList = (ZodiaCompute.Builder.getInstance(true)).getComputedPlanets(true);
            // Same filtering as the natal branch, applied to the planets from getInstance(true).
            Iterator<Planet> iterator = planetList.iterator();
            LineAndPointFormatter seriesFormat = null;
            while (iterator.hasNext()) {
                Planet planet = iterator.next();
                if (planet.getFlag(Planet.flags.SHOW_PLANET) && planet.getId() != Planet.ASC && planet.getId() != Planet.MC) {
                    seriesFormat = new LineAndPointFormatter(planet.getColor(), null, null, null);
                    addSeries(new PlanetXYSeries(planet, planet.getName()), seriesFormat);

                }
            }
        }
    }

    /**
     * The marker is moved before redraw so the new frame shows the updated date.
     */
    public void update() {
        updateTimeMarker();
        this.redraw();
    }

    private void XYPlotSetup() {
        this.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        this.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        this.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        this.getLegendWidget().setVisible(false);
        this.getRangeLabelWidget().setVisible(false);
        this.getDomainLabelWidget().setVisible(false);
        this.getTitleWidget().setVisible(false);
        // Range labels are whole degrees with no decimals.
        this.setRangeValueFormat(new DecimalFormat("###"));
        this.getGraphWidget().setRangeLabelWidth(20);
        this.getGraphWidget().setRangeLabelPaint(null);
        this.setRangeBoundaries(0, 360, BoundaryMode.FIXED);
        // With the range fixed at 0–360, 13 subdivisions place a tick every 30 degrees: 0, 30, …
        // 360.
        this.setRangeStep(XYStepMode.SUBDIVIDE, 13);
        this.getGraphWidget().setTicksPerDomainLabel(2);
        this.setDomainValueFormat(new Format() {

            private static final long serialVersionUID = 1L;

            private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());

            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // Domain values are the epoch milliseconds produced by PlanetXYSeries.getX.
                long timestamp = ((Number) object).longValue();
                Date date = new Date(timestamp);
                return dateFormat.format(date, buffer, field);
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // Parsing is not supported; only formatting is used for the axis labels.
                return null;
            }
        });
        this.getGraphWidget().setDomainLabelOrientation(45);     //xaxis labels are slanted
        // Left-aligned, slanted labels start at their tick and run diagonally away from it.
        this.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.LEFT);
        this.setDomainStep(XYStepMode.SUBDIVIDE, MIN_SIZE);
    }

    private void markerSetup() {
        // The label "current time" shows until the first update replaces it with the formatted
        // service date.
        XValueMarker marker = new XValueMarker(ZodiaComputeService.getDate().getTime(), "current time", new
                YPositionMetric(PixelUtils.dpToPix(5), YLayoutStyle.ABSOLUTE_FROM_TOP), Color.WHITE, Color.WHITE);
        marker.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
        DashPathEffect dashPathEffectTimeMarker = new DashPathEffect(new float[]{PixelUtils.dpToPix(3), PixelUtils
                .dpToPix(3)}, 0);
        marker.getLinePaint().setPathEffect(dashPathEffectTimeMarker);
        addMarker(marker);
    }

    private void updateTimeMarker() {
        // The marker's position and its label are both taken from this one date, so they cannot
        // disagree.
        Date date = ZodiaComputeService.getDate();
        ((com.androidplot.xy.XValueMarker)this.getXValueMarkers().get(0)).setValue(date.getTime());
        ((com.androidplot.xy.XValueMarker)this.getXValueMarkers().get(0)).setText(DisplayHelper.DisplayDate(date));
    }

}
