/*
 * Draws a resource image as a backdrop that pans sideways with a pager. onSizeChanged picks a
 * drawable by orientation and hands it to BitmapWorkerTask. The task reads the image bounds,
 * subsamples the image to fit the view, and skips decoding when memory looks short. On the UI
 * thread it then stores the bitmap, the picture rectangle and the low-memory flag back into the
 * view. setScroll slides the visible rectangle across the picture in step with the pager position,
 * onDraw copies that region, and refreshBackground applies the "background" preference, recycling
 * the bitmap when it is off.
 */
package com.pelnedor.AstroTab.ui.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.cPrefsManager;

import java.lang.ref.WeakReference;

public class ViewPagerBackground extends View {
	private final static String TAG = "ViewPagerBackground";
	/**
	 * Decoded image, set by the worker task or setBackground(Bitmap); null after recycle, which
	 * onDraw checks before drawing.
	 */
	private Bitmap background = null;
	/**
	 * Source rectangle for drawBitmap: view-sized, recreated at the origin on each size change and
	 * shifted sideways by setScroll.
	 */
	private Rect visibleRect;
	/**
	 * Destination rectangle for drawBitmap, sized from the decoded image and zoom level; null
	 * until the first decode finishes, so setScroll does nothing before then.
	 */
	private Rect pictureRect;
	/**
	 * Set by the worker task when the estimated bitmap size exceeds a fifth of free memory; stops
	 * drawing outside edit mode.
	 */
	private boolean insufficientMemory = false;	
	/**
	 * Mirrors the "background" preference; starts false, so outside edit mode nothing is drawn
	 * until refreshBackground runs.
	 */
	private boolean isBackgroundDisplayed =  false;
	private int backgroundId;
	
	public ViewPagerBackground(Context context) {
		super(context);
	}
	
	public ViewPagerBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void accelerate() {
		setLayerToHW(this);
	}
	
	public void decelerate() {
		setLayerToSW(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
	      super.onDetachedFromWindow();
	      recycle();
	}
	
	@Override 
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The layout editor draws whatever bitmap is set, ignoring the preference and memory
		// flags.
		if(isInEditMode()) {
			if(background != null) canvas.drawBitmap(background, visibleRect, pictureRect, null);
		} else if(isBackgroundDisplayed && !insufficientMemory  && background != null) {
			canvas.drawBitmap(background, visibleRect, pictureRect, null);
		}
	}
	
	@Override
    protected void onSizeChanged(int screenWidth, int screenHeight, int oldw, int oldh) {
		// Runs on every resize, so each one puts the window back at x = 0 and launches a fresh
		// decode for the drawable that matches the current orientation.
		visibleRect = new Rect(0, 0, screenWidth, screenHeight);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			backgroundId = R.drawable.nebuleuse_orion_pager;
		} else {
			backgroundId = R.drawable.nebuleuse_orion;		
		}
		setBackground(backgroundId); 
	}
	
   private void recycle() {
      // Nulling after recycle stops onDraw from touching a recycled bitmap; runs on detach and
      // when the preference turns off.
      if(background != null) {
    	  background.recycle();
    	  background = null;
      }
   }
	
	public void refreshBackground() {
		isBackgroundDisplayed = cPrefsManager.getInstance(getContext()).GetBoolean("background");
		if (!isBackgroundDisplayed) {
			recycle();
	    }		
		invalidate();
	}
	
	public void setBackground(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}
	
	public void setBackground(int _resId) {
	    BitmapWorkerTask task = new BitmapWorkerTask(this);    
	    task.execute(_resId);
	}
	
	@SuppressLint("NewApi")
	private void setLayerToHW(View v) {
	    if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
	      setLayerType(View.LAYER_TYPE_HARDWARE, null);	    	
	    }
	  }
	
	@SuppressLint("NewApi")
	private void setLayerToSW(View v) {
	    if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
	    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	   }
	  }
	
	public void setScroll(int position, int numPositions, float offset, int offsetInPixel) {
		// At least two pages are needed, since delta divides by numPositions - 1.
		if(numPositions > 1) {
			float RelativePosition = position + offset;
			if(pictureRect != null && visibleRect != null) {
				// Example: picture width 1600, visible width 800, 4 pages: (1600-800)/3 = 266 px
				// per page, so position 1 at offset 0.5 starts at 399.
				int delta = (pictureRect.width() - visibleRect.width())/(numPositions - 1);
				visibleRect.offsetTo((int)(delta * RelativePosition), 0);				      
				invalidate();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private int sizeOf(Bitmap data) {
	    // Bitmap.getByteCount exists only from API 12, so older releases multiply bytes per row by
	    // the row count.
	    if (Build.VERSION.SDK_INT < 12) {
	        return data.getRowBytes() * data.getHeight();	
	    }
	    else {
	        return data.getByteCount();		
	    }
	}
	
	/**
	 * Decodes off the UI thread, reading resources and the current width or height of the
	 * enclosing view, and hands results back through a weak reference on the UI thread.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	    private final WeakReference<ViewPagerBackground> viewReference;
	    private int backGroundId = 0;
	    private Rect newPictureRect = null;
	    private boolean lowMemory = false;
	    
	    public BitmapWorkerTask(ViewPagerBackground view) {
	        viewReference = new WeakReference<ViewPagerBackground>(view);
	    }
	    
		@Override
		protected Bitmap doInBackground(Integer... params) {
		    backGroundId = params[0];
			Bitmap result = null;
           BitmapFactory.Options options = new BitmapFactory.Options();
           options.inJustDecodeBounds = true;
           BitmapFactory.decodeResource(getResources(), backGroundId,options);
           int imageHeight = options.outHeight;
           int imageWidth = options.outWidth;
           float scaleDownLevel;
           // Portrait fits the image height to the view height, landscape the width. Example: an
           // image 1600 tall in an 800-px view gives 2.0, so inSampleSize 2 decodes 800 rows and
           // zoomLevel is 1; a level of 1.4 rounds to 1, so nothing is subsampled and zoomLevel
           // 1/1.4 shrinks the drawn rectangle instead.
           if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	   scaleDownLevel = (float)imageHeight/getHeight();
   	       } else {
   	    	   scaleDownLevel = (float)imageWidth/getWidth();
   	       }   	       
		   options.inJustDecodeBounds = false;
           options.inSampleSize = Math.round(scaleDownLevel);
           if(options.inSampleSize > 1) {
        	   imageHeight = imageHeight/options.inSampleSize;
        	   imageWidth = imageWidth/options.inSampleSize;
           }
		   // The picture rectangle is the original size divided by scaleDownLevel.
		   float zoomLevel = Math.max(1, options.inSampleSize) / scaleDownLevel;           
           // Math.max(1, ...) covers a rounded inSampleSize of 0, which happens when the image is
           // under half the view size, so zoomLevel then enlarges.
           newPictureRect = new Rect(0,0, (int)(imageWidth * zoomLevel), (int)(imageHeight * zoomLevel));
			double mem_max = Runtime.getRuntime().maxMemory();
			double mem_total = Runtime.getRuntime().totalMemory();
			double mem_free = Runtime.getRuntime().freeMemory();
			double mem_native = Debug.getNativeHeapAllocatedSize();		
			// Estimated headroom in KB: the maximum heap minus the Java heap in use minus the
			// allocated native heap.
			int freeMemory = (int)((mem_max - (mem_total - mem_free) - mem_native)/1024);
			// Assumes 4 bytes per pixel at the subsampled size. Example: 800 x 1280 gives 4000 KB,
			// which is decoded only if freeMemory exceeds 20000 KB.
			int bitmap_size = imageHeight * imageWidth * 4 / 1024;
			Log.v(TAG,"freeMemory = " + freeMemory);
			Log.v(TAG,"calculated bitmap size = " + bitmap_size);
			if(bitmap_size > freeMemory / 5) {
				lowMemory = true;
			} else {
	            options.inJustDecodeBounds = false;
	            result = BitmapFactory.decodeResource(getResources(), backGroundId, options);
			}
			return result;
		}
		
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
			  if (viewReference != null) {
				  final ViewPagerBackground view = viewReference.get();
	              // When memory was short the bitmap is null, so the previous background and
	              // pictureRect stay but insufficientMemory hides them; a collected view is left
	              // alone.
	              if (view != null) {
	            	  view.insufficientMemory = lowMemory;
	            	  if (bitmap != null) {
	            		  view.background = bitmap;
	            		  view.pictureRect = newPictureRect;
	            	  }
	            	  view.invalidate();
	              }
			  }			
	    }	
	}
}
