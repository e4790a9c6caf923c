/*
 * Plots an Aspect's result records as orb value over time, using androidplot, with dashed markers
 * at the service's current time and at the aspect's max orb. Changes flow from the Aspect to the
 * inner DynamicXYDatasource, which observes it, and then to this view, which observes the
 * datasource and redraws. start and stop add and remove those links, and they do nothing until
 * initGraph has set an aspect. Zoom modes choose the visible time window and scale modes choose a
 * fixed or automatic range. One-finger drags pan and pinches zoom within minXY and maxXY, clamped
 * to the first and last samples.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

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
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class AspectGraphView extends XYPlot implements Observer {

	/**
	 * Zoom modes (0 to 2) and scale modes (3 and 4) use distinct values, so updateBoundaries(int)
	 * can tell which kind one number is.
	 */
	public static final int ZOOM_24H = 1;
	public static final int ZOOM_24H_CENTER = 2;
	public static final int ZOOM_MAX = 0;
	public static final int SCALE_FIXED = 3;
	public static final int SCALE_AUTO = 4;

    /**
     * Gesture states held in mode, set on pointer down and cleared on any pointer up.
     */
    static final int NONE = 0;
	static final int ONE_FINGER_DRAG = 1;
	static final int TWO_FINGERS_DRAG = 2;
	int mode = NONE;
	PointF firstFinger;
	float distBetweenFingers;

    private int mZoomMode = ZOOM_24H;
    private int mScaleMode = SCALE_AUTO;
    private static final String TAG = "AspectGraphView";
	private Aspect mAspect;
	private DynamicXYDatasource data;
	private DynamicSeries orbSeries;
	/**
	 * Sample count that sets the default window width, the domain subdivision count and the
	 * isTouchIgnored threshold.
	 */
	private static final int MIN_SIZE = 24;
    private boolean misTouchIgnored;
    /**
     * Current visible window, set by computeDomainBounds. Only the x values are changed by scroll,
     * zoom and clamping.
     */
    private PointF minXY;
    private PointF maxXY;

    public AspectGraphView(Context context, String title) {
		super(context, title);
	}

    public AspectGraphView(Context context, String title, RenderMode renderMode) {
        super(context, title, renderMode);
    }

    public AspectGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
		
	public AspectGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * An empty result returns false before any setup, so on a first call mAspect stays null and
	 * start, stop and update do nothing. mAspect is assigned before configureXYPlot because that
	 * method's updateBoundaries needs it.
	 */
	public boolean initGraph(Aspect aspect, int zoomMode)  {

        if (aspect.getResult().size() == 0) {
            Log.w(TAG, "Aspect record list is empty");
            return false;
        }

        mZoomMode = zoomMode;
		mAspect = aspect;
		configureXYPlot();
        markerSetup();
        return true;
	}

	/**
	 * Links Aspect to datasource to view, then draws once.
	 */
	public void start() {
		if(mAspect != null) {
			mAspect.addObserver(data);
			data.addObserver(this);
			redraw();
		}
	}
	
	public void stop() {
		if(mAspect != null) {
			mAspect.deleteObserver(data);
			data.deleteObserver(this);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		redraw();
	}

	private void configureXYPlot() {
		getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
		setBorderStyle(Plot.BorderStyle.NONE, null, null);
		getLegendWidget().setVisible(false);
		getGraphWidget().setTicksPerRangeLabel(2);
		setRangeValueFormat(new DecimalFormat("###.#"));
		getGraphWidget().setRangeLabelWidth(25);
		getGraphWidget().setTicksPerDomainLabel(2);
		// Domain values are epoch milliseconds, shown as day/hour:minute in the US locale. Parsing
		// is not supported and returns null.
		setDomainValueFormat(new Format() {

			private static final long serialVersionUID = 1L;
			private SimpleDateFormat dateFormat = new SimpleDateFormat(
					"d/HH:mm", Locale.US);

			@Override
			public StringBuffer format(Object object, StringBuffer buffer,
					FieldPosition field) {
				long timestamp = ((Number) object).longValue();
				Date date = new Date(timestamp);
				return dateFormat.format(date, buffer, field);
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});
		getGraphWidget().setDomainLabelOrientation(45);
		getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.LEFT);
		setDomainStep(XYStepMode.SUBDIVIDE, MIN_SIZE);
		
		// The datasource keeps no copy of the data: each getX or getY reads mAspect.getResult()
		// when it is called.
		data = new DynamicXYDatasource();
		orbSeries = new DynamicSeries(data, "orb");
        LineAndPointFormatter formatter = new LineAndPointFormatter(
                Color.rgb(0, 0, 150), null, null, null);
		addSeries(orbSeries, formatter);
		updateBoundaries(mZoomMode, mScaleMode);
	}

    private void markerSetup() {

        // Must be the first x marker added, because updateTimeMarker fetches x marker 0.
        XValueMarker currentTimeMarker = new XValueMarker(ZodiaComputeService.getDate().getTime(),
                "current time", new YPositionMetric(
                PixelUtils.dpToPix(5), YLayoutStyle.ABSOLUTE_FROM_TOP), Color.WHITE, Color.WHITE);
        YValueMarker maxOrbMarker = new YValueMarker(Integer.valueOf(mAspect.getMaxOrb()), "Max Orb",
                new XPositionMetric(PixelUtils.dpToPix(5), XLayoutStyle.ABSOLUTE_FROM_LEFT), Color.CYAN, Color.CYAN);

        currentTimeMarker.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
        maxOrbMarker.getTextPaint().setTextSize(PixelUtils.dpToPix(14));
        DashPathEffect dpe = new DashPathEffect(
                new float[] {PixelUtils.dpToPix(3), PixelUtils.dpToPix(3)}, 0);
        currentTimeMarker.getLinePaint().setPathEffect(dpe);
        maxOrbMarker.getLinePaint().setPathEffect(dpe);

        addMarker(currentTimeMarker);
        addMarker(maxOrbMarker);
    }
	
	/**
	 * Moves the time marker. Bounds are recomputed only for ZOOM_24H_CENTER and ZOOM_MAX, so under
	 * ZOOM_24H a panned or zoomed window is kept.
	 */
	public void update() {
        if(mAspect != null) {
            updateTimeMarker();
            if(mZoomMode == ZOOM_24H_CENTER || mZoomMode == ZOOM_MAX)
                updateBoundaries(mZoomMode,mScaleMode);
        }
	}

    /**
     * One value switches either the zoom or the scale mode, keeping the other one stored.
     */
    public void updateBoundaries(int graphMode) {
        switch(graphMode) {
            case ZOOM_24H: case ZOOM_24H_CENTER: case ZOOM_MAX:
                updateBoundaries(graphMode, mScaleMode);
                break;
            case SCALE_AUTO: case SCALE_FIXED:
                updateBoundaries(mZoomMode, graphMode);
                break;
        }
    }

    public void updateBoundaries(int zoomMode, int scaleMode) {

        if(mAspect != null) {
            mZoomMode = zoomMode;
            mScaleMode = scaleMode;

            Date currentTime = ZodiaComputeService.getDate();
            computeDomainBounds(currentTime.getTime(), zoomMode, scaleMode);
            redraw();
        }
    }
	
	/**
	 * Moves the marker to the service's current time and relabels it with the displayed date.
	 */
	private void updateTimeMarker() {
		Date currentTime = ZodiaComputeService.getDate();
		((XValueMarker) getXValueMarkers().get(0)).setValue(currentTime.getTime());
		((XValueMarker) getXValueMarkers().get(0)).setText(DisplayHelper.DisplayDate(currentTime));
		redraw();
	}

    public boolean isTouchIgnored() {
        // True when the flag is set, when there are at most 24 samples, or when the whole series
        // is shown.
        return (misTouchIgnored || (mAspect.getResult().size() <= MIN_SIZE) || (mZoomMode == ZOOM_MAX));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstFinger = new PointF(event.getX(), event.getY()); // Get start point of first finger press event
                mode = ONE_FINGER_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                distBetweenFingers = spacing(event); // Gets distance between 1st & 2nd fingers
                // A second finger 5 px or less from the first leaves the gesture as a one-finger
                // drag.
                if (distBetweenFingers > 5f) { // When fingers are at least  5 pixels apart = two-finger zooming
                    mode = TWO_FINGERS_DRAG;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                performClick();
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:


                // Pan is old x minus new x. Dragging 10 px to the right gives -10, which moves the
                // window earlier.
                if (mode == ONE_FINGER_DRAG) {
                    PointF oldFirstFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    scroll(oldFirstFinger.x - firstFinger.x);

                    setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                    redraw();

                } else if (mode == TWO_FINGERS_DRAG) {
                    float oldDist = distBetweenFingers;
                    distBetweenFingers = spacing(event);
                    // The scale is old spacing over new spacing. Spreading the fingers from 100 to
                    // 200 px gives 0.5, which halves the visible span.
                    zoom(oldDist / distBetweenFingers);

                    setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                    redraw();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void computeDomainBounds(long currentTime, int zoomMode, int scaleMode) {
        // Span from the first sample to the 24th, or to the last sample if there are fewer. With
        // hourly samples that is 23 h, giving 11.5 h on each side of the current time.
        float domainSpan = orbSeries.getX(Math.min(MIN_SIZE, orbSeries.size()) - 1).floatValue() - orbSeries.getX(0).floatValue();
        if(zoomMode != ZOOM_MAX)
            centerOnDomainOrigin( currentTime, domainSpan / 2, BoundaryMode.FIXED);
        else {
            // Clearing the user bounds lets the plot fit every sample.
            setUserMinX(null);
            setUserMaxX(null);
        }
        if(scaleMode == SCALE_FIXED)
            setRangeBoundaries(0, (float) mAspect.getMaxOrb(), BoundaryMode.FIXED);
        else {
            setUserMinY(null);
            setUserMaxY(null);
        }
        // The window is recalculated after the bounds change so minXY and maxXY read what the plot
        // would now show.
        calculateMinMaxVals();
        minXY = new PointF(getCalculatedMinX().floatValue(), getCalculatedMinY().floatValue());
        maxXY = new PointF(getCalculatedMaxX().floatValue(), getCalculatedMaxY().floatValue());

        // ZOOM_24H and ZOOM_MAX are kept inside the data. ZOOM_24H_CENTER keeps the current time
        // centered even past either end.
        if(zoomMode != ZOOM_24H_CENTER)
            clampToDomainBounds(maxXY.x - minXY.x);
        setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
    }
	

	/**
	 * Pinches the graph by the specified scale factor.
	 * 
	 * @param scale
	 */
	private void zoom(float scale) {
		// The window is scaled about its midpoint. For a span of 1000 and a scale of 0.5, the
		// offset is 250, so the new span is 500.
		float domainSpan = maxXY.x - minXY.x;
		float domainMidPoint = maxXY.x - domainSpan / 2.0f;
		float offset = domainSpan * scale / 2.0f;
		
		minXY.x = domainMidPoint - offset;
		maxXY.x = domainMidPoint + offset;

		// Reads the sample at size minus 3, so this needs at least three samples.
		minXY.x = Math.min(minXY.x, orbSeries.getX(orbSeries.size() - 3).floatValue());
		maxXY.x = Math.max(maxXY.x, orbSeries.getX(1).floatValue());
		clampToDomainBounds(domainSpan);
	}

	/**
	 * Translates the graph by the specified pixel value.
	 * 
	 * @param pan
	 */
	private void scroll(float pan) {
		// Step is time per pixel. For a span of 3,600,000 ms over 360 px, it is 10,000 ms per px,
		// so a pan of 10 shifts the window 100,000 ms.
		float domainSpan = maxXY.x - minXY.x;
		float step = domainSpan / getWidth();
		float offset = pan * step;

		minXY.x = minXY.x + offset;
		maxXY.x = maxXY.x + offset;
		clampToDomainBounds(domainSpan);
	}

	/**
	 * Makes sure that the graph does not exceed the specified left and right
	 * boundaries when panning or zooming.
	 * 
	 * @param domainSpan
	 */
	private void clampToDomainBounds(float domainSpan) {
        // The left edge is checked first. Whichever edge is crossed, the window is moved back
        // against it with its span unchanged.
        float leftBoundary = orbSeries.getX(0).floatValue();
		float rightBoundary = orbSeries.getX(orbSeries.size() - 1).floatValue();
		// enforce left scroll boundary:
		if (minXY.x < leftBoundary) {
            misTouchIgnored = true;
			minXY.x = leftBoundary;
			maxXY.x = leftBoundary + domainSpan;
		} else if (maxXY.x > rightBoundary) {
            misTouchIgnored = true;
			maxXY.x = rightBoundary;
			minXY.x = rightBoundary - domainSpan;
		}
        misTouchIgnored = false;
	}

    /**
     * Euclidean distance between pointers 0 and 1, so two pointers must be down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Adapter passing every call straight to the datasource, so the plot always sees the current
     * records.
     */
    class DynamicSeries implements XYSeries {
		private DynamicXYDatasource datasource;
		private String title;

		public DynamicSeries(DynamicXYDatasource datasource, String title) {
			this.datasource = datasource;
			this.title = title;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public Number getX(int index) {
			return datasource.getX(index);
		}

		@Override
		public Number getY(int index) {
			return datasource.getY(index);
		}

		@Override
		public int size() {
			return datasource.getItemCount();
		}
	}

	class DynamicXYDatasource implements Observer {
		private MyObservable notifier = new MyObservable();

		public void addObserver(Observer observer) {
			notifier.addObserver(observer);
		}

		public int getItemCount() {
		    return mAspect.getResult().size();
		}

	    public Number getX(int index) {
	        // An index at or past the count returns 0 instead of throwing.
	        return index < getItemCount() ? (Number) mAspect.getResult().get(index).getDate().getTime() : 0;
	    }

	    public Number getY(int index) {
	        return index < getItemCount() ? (Number) mAspect.getResult().get(index).getValue() : 0;
	    }

		public void deleteObserver(Observer observer) {
			notifier.deleteObserver(observer);
		}

		@Override
		public void update(Observable observable, Object data) {
			notifier.notifyObservers();
		}

		/**
		 * Observable.notifyObservers only notifies once setChanged has been called, so the flag is
		 * set on each call.
		 */
		class MyObservable extends Observable {
			@Override
			public void notifyObservers() {
				setChanged();
				super.notifyObservers();
			}
		}
	}	

	
}
