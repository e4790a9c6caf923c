/*
 * Shows a title chosen by mode and the strongest aspects as lines of text. The constructor
 * inflates the layout, initView finds the two text views and sets the title, and update fills the
 * content. update writes to the view found in initView, so initView must run first.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.util.ModeManager;

/**
 * Aspect text {@link LinearLayout} for Dash Board
 */
public class TextAspectView extends LinearLayout {
	
	private TextView mTextAspectTitle;
	private TextView mTextAspectContent;
	private AspectList mAspectList;
	
	public TextAspectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.text_aspect_view, this, false);
		addView(view);
	}

	public void initView() {
		mTextAspectTitle = (TextView)findViewById(R.id.TextAspectTitle);
		// The mode index selects the title, so the string array needs an entry for each mode.
		int index = ModeManager.getInstance().getMode();
		mTextAspectTitle.setText(getResources().getStringArray(R.array.aspects_dominants)[index]);
		mTextAspectContent = (TextView)findViewById(R.id.TextAspectContent);
	}
	
	public void update() {		
		//Update Aspect list
		if (!ModeManager.getInstance().isDualChart()) {
			// Sorting is done on a clone rather than on the list held by the computed result.
			mAspectList = (ZodiaCompute.Builder.getInstance(false)).getResult().getNatalAspects().clone();
		} else {
			mAspectList = (ZodiaCompute.Builder.getInstance(true)).getResult().getTransitAspects().clone();
		}
		
		// With no aspects the text is left unchanged and keeps its previous content.
		if (!mAspectList.isEmpty()) {
			mAspectList.powerSort();			
			String text = "";
			// show at most the four strongest aspects
			for(int i=0; i<Math.min(4, mAspectList.size()); i++) {
				text += mAspectList.get(i).getFullName(getContext(), ModeManager.getInstance().getMode());
				text += "\r\n";
			}
			mTextAspectContent.setText(text);
		}
	}
}
