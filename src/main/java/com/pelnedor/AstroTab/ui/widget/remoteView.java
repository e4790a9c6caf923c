/*
 * A compound view that inflates the remote_view layout and turns its image buttons into a remote
 * control for ZodiaComputeService. Each click reads the service's static state (running flag,
 * current date, speed index) and sends a start request built from one shared Intent that always
 * carries WINDOW_EXTRA. The play icon and label are refreshed from the running flag whenever
 * visibility changes. In the layout editor only the layout is inflated; no views are looked up and
 * no listeners are set.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.TimeDatePicker;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.Date;

public class remoteView extends FrameLayout {
	private ImageView mPlay, mRew, mNext, mPrevious, mFf, mGoto;
	private TextView mTextPlay;
	private cPrefsManager preference;
	private Intent intentZodiaComputeService;

	/**
	 * Re-syncs the play/pause icon and label each time this view or an ancestor changes
	 * visibility, because the service may have been started or paused elsewhere while the view was
	 * hidden. It is skipped in edit mode because the view fields are only looked up outside it.
	 */
	protected void onVisibilityChanged(View changedView, int visibility) {
        if (!isInEditMode())
        {
        	isServicePlaying();
        }
    }
	
    /**
     * While the service runs this shows the pause icon with "Playing"; otherwise it shows the play
     * icon with "Paused". The returned value is the service's running flag.
     */
    private boolean isServicePlaying(){
    	if (ZodiaComputeService.isRunning()){
    		mPlay.setImageResource(R.drawable.ic_media_pause);
    		mTextPlay.setText("Playing");
    	}else{
    		mPlay.setImageResource(R.drawable.ic_media_play);
    		mTextPlay.setText("Paused");
    	}
    	return ZodiaComputeService.isRunning();
    }
	
    /**
     * This is the constructor used when the view is inflated from XML, and init runs here so child
     * views exist before any visibility callback.
     */
    public remoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children hang directly under this FrameLayout and
        // the findViewById calls below find them.
        inflater.inflate(R.layout.remote_view, this, true);
        
        
        if (!isInEditMode())
        {
        	findAllViewsById();
    		preference = cPrefsManager.getInstance(getContext());
    		intentZodiaComputeService = new Intent(getContext(),ZodiaComputeService.class);
    		// The base intent lives as long as the view, and every start request built from it
    		// marks itself as coming from this window.
    		intentZodiaComputeService.putExtra(ZodiaComputeService.WINDOW_EXTRA, true);
    		
    		// Pausing goes through a static call on the service. Resuming starts the service with
    		// a copy of the base intent plus the current speed, so the shared intent itself gains
    		// no extra.
    		mPlay.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    	            if (ZodiaComputeService.isRunning()){
    	            	mPlay.setImageResource(R.drawable.ic_media_play);
    	        		mTextPlay.setText("Paused");
    	        		ZodiaComputeService.pause();
    	        	}else{
    	        		mPlay.setImageResource(R.drawable.ic_media_pause);
    	        		mTextPlay.setText("playing");
    	        		getContext().startService(new Intent(intentZodiaComputeService)
    	        				.putExtra(ZodiaComputeService.SPEED_EXTRA, ZodiaComputeService.getSpeed()));
    	        	}
    			}});
    		
    		mNext.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				// Steps the service's current date forward by the stored transit_time_step
    				// preference.
    				String step=preference.GetString("transit_time_step");
    				Date date = TimeUtils.getTransitOffsetDate(
                			ZodiaComputeService.getDate(),true,step);
                	getContext().startService(intentZodiaComputeService
                			.putExtra(ZodiaComputeService.DATE_EXTRA,date)); 
                	// The date extra is removed right after sending because the shared intent
                	// itself was modified. Without this, a later play or speed request copied from
                	// it would carry a stale date.
                	intentZodiaComputeService.removeExtra(ZodiaComputeService.DATE_EXTRA);
    			}});
    		mPrevious.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				// Same as next, but the direction flag is false, so the date steps backwards.
    				String step=preference.GetString("transit_time_step");
    				Date date = TimeUtils.getTransitOffsetDate(
                			ZodiaComputeService.getDate(),false,step);
                	getContext().startService(intentZodiaComputeService
                			.putExtra(ZodiaComputeService.DATE_EXTRA,date)); 
                	intentZodiaComputeService.removeExtra(ZodiaComputeService.DATE_EXTRA);
    			}});
    		mFf.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
					// When the current index is the last slot of the speed table, the request uses
					// 1. Otherwise it sends the table entry after the current index.
					int speed_index = ZodiaComputeService.getSpeedIndex();
					speed_index = speed_index >= (ZodiaComputeService.getSpeedTable().length-1) ? 1 : ZodiaComputeService.getSpeedTable()[speed_index+1];
					getContext().startService(new Intent(intentZodiaComputeService)
							.putExtra(ZodiaComputeService.SPEED_EXTRA,speed_index)); 
    			}});
    		mRew.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
					int speed_index = ZodiaComputeService.getSpeedIndex();
					// At index 0 the request uses 1. Otherwise it sends the table entry before the
					// current index.
					speed_index = speed_index <= 0 ? 1 : ZodiaComputeService.getSpeedTable()[speed_index-1];
					getContext().startService(new Intent(intentZodiaComputeService)
							.putExtra(ZodiaComputeService.SPEED_EXTRA,speed_index)); 
    			}});
			mGoto.setOnClickListener(new OnClickListener(){
	    		public void onClick(View v) {
					// Only opens the date/time picker activity; nothing is sent to the service
					// from here.
					Intent intent = new Intent(getContext(), TimeDatePicker.class);
					getContext().startActivity(intent);
	    		}});
        }
        
    }
    /**
     * Looks up the child views once. It is called only outside edit mode, so in the editor these
     * fields stay null.
     */
    private void findAllViewsById() {
    	mPlay = (ImageView)findViewById(R.id.play);
    	mRew = (ImageView)findViewById(R.id.rew);
    	mNext = (ImageView)findViewById(R.id.next);
    	mPrevious = (ImageView)findViewById(R.id.previous);
    	mFf = (ImageView)findViewById(R.id.ff);
    	mGoto = (ImageView)findViewById(R.id.Goto);
    	mTextPlay = (TextView)findViewById(R.id.textPlay);
    }
}
