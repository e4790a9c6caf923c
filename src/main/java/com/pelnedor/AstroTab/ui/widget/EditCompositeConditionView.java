package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;

import java.util.ArrayList;

/**
 * Edits one condition of a composite planet: an offset in degrees and a list of parent planets,
 * each with its operator (add, subtract or average). The parents are taken from the computed
 * planets of the chart the composite belongs to.
 */
public class EditCompositeConditionView extends FrameLayout {

	private Context mContext;
	/**
	 * The index given by EditCompositeActivity: 0 for a single condition that always holds, 1 and
	 * 2 for the AM and PM pair. These are the values of Condition.NONE, AM and PM.
	 */
	private int mConditionType;
	private PlanetList mPlanetList;
	private String[] mOperatorNames;

	private EditText mOffsetEdit;
	private LinearLayout mParentGroup;
	private ScrollView mScrollView;
	private ArrayList<Spinner> mOperatorSpinners = new ArrayList<Spinner>();
	private ArrayList<Spinner> mPlanetSpinners = new ArrayList<Spinner>();

	/**
	 * Starts with one parent row; the add button appends more.
	 */
	public EditCompositeConditionView(Context context, boolean secondary, int index) {
		super(context);
		mContext = context;
		mConditionType = index;

		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.composite_condition_item, this, true);

		TextView lTitle = (TextView) findViewById(R.id.ItemTitle);
		lTitle.setText(getResources().getStringArray(R.array.composite_condition_titles)[index]);

		mOffsetEdit = (EditText) findViewById(R.id.ConditionOffset);
		mParentGroup = (LinearLayout) findViewById(R.id.ParentGroup);

		mPlanetList = ZodiaCompute.Builder.getInstance(secondary).getComputedPlanets(true);
		// Positions follow Parent.ADD, SUBTRACT and AVERAGE.
		mOperatorNames = getResources().getStringArray(R.array.composite_operators);

		Button lAddParent = (Button) findViewById(R.id.AddParent);
		lAddParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRow(addParentRow());
			}
		});

		addParentRow();
	}

	/**
	 * The scroll view that holds this view, scrolled to show each parent row that is added.
	 */
	public void setScrollView(ScrollView scrollView) {
		mScrollView = scrollView;
	}

	/**
	 * Writes this condition and its parents into the composite planet, whose id must already be
	 * set. An empty or unreadable offset counts as 0.
	 */
	public void setCondition(Planet planet) {
		int offset = 0;
		try {
			offset = Integer.parseInt(mOffsetEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			offset = 0;
		}
		for (int i = 0; i < mPlanetSpinners.size(); i++) {
			Planet parent = mPlanetList.get(mPlanetSpinners.get(i).getSelectedItemPosition());
			planet.setParent(mConditionType, parent, mOperatorSpinners.get(i).getSelectedItemPosition(), offset);
		}
	}

	private View addParentRow() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);

		ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mOperatorNames);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner operatorSpinner = new Spinner(mContext);
		operatorSpinner.setAdapter(operatorAdapter);
		row.addView(operatorSpinner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ArrayAdapter<String> planetAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mPlanetList.getNames());
		planetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner planetSpinner = new Spinner(mContext);
		planetSpinner.setAdapter(planetAdapter);
		row.addView(planetSpinner, new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		mOperatorSpinners.add(operatorSpinner);
		mPlanetSpinners.add(planetSpinner);
		mParentGroup.addView(row);
		return row;
	}

	/**
	 * Scrolls once the new row is laid out, so that its bottom edge is on screen.
	 */
	private void showRow(final View row) {
		if (mScrollView == null)
			return;
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect(0, 0, row.getWidth(), row.getHeight());
				mScrollView.offsetDescendantRectToMyCoords(row, rect);
				mScrollView.smoothScrollTo(0, rect.bottom - mScrollView.getHeight());
			}
		});
	}
}
