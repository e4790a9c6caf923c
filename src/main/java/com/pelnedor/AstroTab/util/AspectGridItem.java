/*
 * A plain data holder for one aspect-grid cell: its row and column, a type (UNDEFINED, PLANET,
 * ASPECT or TRANSIT), the planet or aspect it shows, its bitmap, paint and alpha, and an index.
 * AspectGridAdapter fills it in buildAdapterData and reads it when drawing, so a cell never given
 * a type stays UNDEFINED with a null bitmap.
 */
package com.pelnedor.AstroTab.util;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class AspectGridItem {
	public static final int UNDEFINED = -1;
	public static final int PLANET = 0;
	public static final int ASPECT = 1;
	public static final int TRANSIT = 2;
	

    private Bitmap mBitmap = null;
    private String mText =  "";
    private String mOrb =  "";
    private int mRow =  0;
    private int mColumn =  0;
    private Object mObject;
    private int mType = UNDEFINED;
    private Paint mPaint = null;
    /**
     * Defaults to fully opaque; only aspect cells set another value.
     */
    private int mAlpha = 255;
    /**
     * Holds the row for planet cells and the aspect-list position for aspect cells, and stays 0
     * when never set.
     */
    private int mIndex;

    public void setRow(int row) {
         mRow = row;
    }

    public void setColumn(int column) {
         mColumn = column;
    }

    public void setBitmap(Bitmap bitmap) {
         mBitmap = bitmap;
    }

    public void setType(int type) {
         mType = type;
    }
    
    public Bitmap getBitmap() {
         return mBitmap;
    }

    public int getType() {
         return mType;
    }

    public void setPaint(Paint paint) {
         mPaint = paint;
    }

    public Paint getPaint() {
         return mPaint;
    }

    public void setAlpha(int alpha) {
         mAlpha = alpha;
    }
    
    public int getAlpha() {
         return mAlpha;
    }
    
    public void setObject(Object object) {
    	mObject = object;
    }
    
    public Object getObject() {
         return mObject;
    }

    public void setIndex(int index) {
    	mIndex = index;
   }
   
   public int getIndex() {
        return mIndex;
   }
}
