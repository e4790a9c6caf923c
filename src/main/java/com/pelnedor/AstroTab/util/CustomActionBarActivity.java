/*
 * Maps the hardware volume and search keys to actions on the zodiac compute service and the search
 * screen. When the service is running, volume up and volume down move the animation speed one step
 * through the service's speed table. When it is not running, they shift the service's date one
 * preferred transit step forward or back. Search opens the search list. Every other key gets the
 * default handling.
 */
package com.pelnedor.AstroTab.util;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.SearchListActivity;

import java.util.Date;

public class CustomActionBarActivity extends ActionBarActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		Intent ZodiaComputeIntent ;
		Date date;
		String timeStep = cPrefsManager.getInstance(this).GetString("transit_time_step");
		// The service's current intent is flagged with WINDOW_EXTRA before any key is checked, and
		// every branch that starts the service reuses it with either a speed or a date extra
		// added.
		ZodiaComputeIntent = ZodiaComputeService.getCurrentIntent();
		ZodiaComputeIntent.putExtra(ZodiaComputeService.WINDOW_EXTRA, true);
		if(event.getEventTime() < 1000){
			ret = super.onKeyDown(keyCode, event);
		}else{
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP  : 
					if(ZodiaComputeService.isRunning()){
						int speed;
						int nbSpeed=ZodiaComputeService.getSpeedIndex();
						// Past the last table index the speed wraps to 1 rather than reading
						// beyond the end; for example, with a 4-entry table, index 3 gives speed
						// 1.
						if(nbSpeed >= ZodiaComputeService.getSpeedTable().length-1){
							speed=1;
						}else{
							speed=ZodiaComputeService.getSpeedTable()[nbSpeed+1];
						}
						ZodiaComputeIntent.putExtra(ZodiaComputeService.SPEED_EXTRA,speed);
						this.startService(ZodiaComputeIntent);
					}else{
						// The boolean picks the direction, true for forward and false for back,
						// and the step comes from the "transit_time_step" preference read above.
						date=TimeUtils.getTransitOffsetDate(ZodiaComputeService.getDate(), true,timeStep);
						ZodiaComputeIntent.putExtra(ZodiaComputeService.DATE_EXTRA,date);
						this.startService(ZodiaComputeIntent);
					}
				break;
				case KeyEvent.KEYCODE_VOLUME_DOWN  : 
					if(ZodiaComputeService.isRunning()){
						int speed;
						int nbSpeed=ZodiaComputeService.getSpeedIndex();
						// Index 0 has no slower entry, so the speed falls back to 1.
						if(nbSpeed <= 0){
							speed=1;
						}else{
							speed=ZodiaComputeService.getSpeedTable()[nbSpeed-1];
						}
						ZodiaComputeIntent.putExtra(ZodiaComputeService.SPEED_EXTRA,speed);
						this.startService(ZodiaComputeIntent);
					}else{
						date=TimeUtils.getTransitOffsetDate(ZodiaComputeService.getDate(), false,timeStep);
						ZodiaComputeIntent.putExtra(ZodiaComputeService.DATE_EXTRA,date);
						this.startService(ZodiaComputeIntent);
					}
				break;
				case KeyEvent.KEYCODE_SEARCH :
					Intent myIntent = new Intent(this, SearchListActivity.class);
					this.startActivity(myIntent);
				break;
				// Unhandled keys keep their default behaviour, so for example the back key still
				// works.
				default : ret = super.onKeyDown(keyCode, event);
			}
		}
		return ret;
	}

}
