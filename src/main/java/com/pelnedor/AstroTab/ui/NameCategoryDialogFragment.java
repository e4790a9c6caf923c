/*
 * Shows a dialog that lists every name entry loaded from cFileManager with a checkbox, so the user
 * can put entries into a category or take them out of it. In create mode the category name is
 * typed into an edit field. In modify mode it is picked from a spinner filled from the name list's
 * categories, and changing the choice rechecks the entries already in that category. Checked state
 * is kept on the shared AbstractNameEntry objects themselves, not in the row views. On OK,
 * assignCategory applies those flags, writes the list to the database and asks the
 * NameListFragment in name_list_frame to refresh.
 */
package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.NamesDbManager;
import com.pelnedor.AstroTab.Services.cFileManager;

import java.util.Calendar;

public class NameCategoryDialogFragment extends DialogFragment {
	public static final int CREATE_CATEGORY = 1;
	public static final int MODIFY_CATEGORY = 2;

	private ListView mNameListView;
	private NameListAdapter mAdapter;
	private EditText mCategoryNameEditText;
	private NameList mNameList;
	private Spinner mCategorySpinner;

	/**
	 * Category being edited: read from the edit text on OK in create mode, set by the spinner
	 * listener in modify mode.
	 */
	private String selectedCategory;
	private int type;

	// this is for creating a dialog without preselected category.
	static NameCategoryDialogFragment newInstance(int dialogType) {
		NameCategoryDialogFragment f = new NameCategoryDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogType", dialogType);
		f.setArguments(args);
		return f;
	}

	// this is for creating modify category dialog with preselected category.
	public static NameCategoryDialogFragment newInstance(int dialogType, String CategoryName) {
		NameCategoryDialogFragment f = new NameCategoryDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogType", dialogType);
		args.putString("CategoryName", CategoryName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cFileManager FM = cFileManager.getInstance(getActivity());
		mNameList = FM.getNameEntries();
	}

	/**
	 * Every entry in the list is visited, not only the ones the user toggled: checked entries get
	 * the category added and unchecked ones get it removed, so unchecking an entry in modify mode
	 * takes it out of the category.
	 */
	protected void assignCategory() {
		if (type == CREATE_CATEGORY) {
			selectedCategory = mCategoryNameEditText.getText().toString();
		}
		for (AbstractNameEntry name : mNameList) {
			if (name.isSelected()) {
				name.addCategory(selectedCategory);
			} else {
				name.removeCategory(selectedCategory);
			}
		}
		// The whole list is written back with the "category" tag, then the list fragment behind
		// the dialog is refreshed so it shows the new assignment.
		NamesDbManager manager = new NamesDbManager(getActivity());
		manager.writeToDB(mNameList, "category");
		NameListFragment fragment = (NameListFragment) getFragmentManager().findFragmentById(R.id.name_list_frame);
		fragment.update();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.name_category_view, null);
		// get parameters
		type = this.getArguments().getInt("dialogType");
		// get category spinner
		mCategorySpinner = (Spinner) root.findViewById(R.id.categorySpinner);
		if (type == MODIFY_CATEGORY) {
			// Final so the spinner listener can map the selected position back to its category
			// name.
			final String[] categoryList = mNameList.getCategoryList();
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, categoryList);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCategorySpinner.setAdapter(adapter2);
			mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedCategory = categoryList[position];
					// Rechecks the rows so they show the members of the newly chosen category.
					mAdapter.update();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// preselect category if given from the parent fragment.
			String categoryName = this.getArguments().getString("CategoryName");
			// With no name given, the first category is used; with a name, the spinner is moved to
			// its index and the selection listener then sets selectedCategory.
			if (categoryName == null) {
				selectedCategory = categoryList[0];
			} else {
				for (int index = 0; index < categoryList.length; index++) {
					if (categoryList[index].equals(categoryName)) {
						mCategorySpinner.setSelection(index);
					}
				}
			}
		} else { // hide category spinner.
			mCategorySpinner.setVisibility(View.GONE);
		}

		// category edit field (only for create category)
		mCategoryNameEditText = (EditText) root.findViewById(R.id.categoryName);
		if (type != CREATE_CATEGORY) {
			mCategoryNameEditText.setVisibility(View.GONE);
		}

		// name listview
		mNameListView = (ListView) root.findViewById(R.id.NameListView);
		// Built after the mode and category are known, since its update reads type and
		// selectedCategory to set the initial checks.
		mAdapter = new NameListAdapter(getActivity());
		mNameListView.setAdapter(mAdapter);

		// dialog construction
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(getActivity());
		DialogBuilder.setView(root);
		String title = getString(type == CREATE_CATEGORY ? R.string.menu_add_category : R.string.menu_modify_category);
		DialogBuilder.setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The checks are applied before dismissing; cancel only closes the dialog and
				// leaves the database untouched.
				assignCategory();
				dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		});

		return DialogBuilder.create();
	}

	// ListView Adapter
	public class NameListAdapter extends ArrayAdapter<AbstractNameEntry> {

		/**
		 * Current year, read once when the adapter is built and used to estimate each entry's age
		 * for its icon.
		 */
		private int mYear;
		private LayoutInflater mInflater;

		public NameListAdapter(Context context) {
			super(context, 0);
			init(context);
		}

		private void init(Context context) {
			mYear = Calendar.getInstance().get(Calendar.YEAR);
			mInflater = LayoutInflater.from(context);
			update();
		}

		/**
		 * Refills the adapter from mNameList and resets each selected flag: in modify mode an
		 * entry starts checked when it already has selectedCategory, in create mode all start
		 * unchecked.
		 */
		private void update() {
			clear();
			for (AbstractNameEntry nameEntry : mNameList) {
				if (type == MODIFY_CATEGORY) {
					nameEntry.setSelected(nameEntry.getCategoryList().contains(selectedCategory));
				} else {
					nameEntry.setSelected(false);
				}
				add(nameEntry);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.name_row, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.row_name);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.row_primary);
				holder.unWanted = (CheckBox) convertView.findViewById(R.id.row_secondary);
				// The secondary checkbox of the shared row layout has no use in this dialog.
				holder.unWanted.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row still carries the listener of the position it showed before, so a new
			// one is attached before setChecked below; otherwise setChecked would fire the old
			// listener and change the flag of the previously shown entry.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes only when the value differs, so the callback raised by setChecked for
					// the current entry leaves it as it is.
					if (getItem(position).isSelected() != isChecked) {
						getItem(position).setSelected(isChecked);
					}
				}
			});

			// Year difference only: an entry whose year is 10 less than mYear gets age 10 and so
			// the girl or boy icon.
			int age = mYear - getItem(position).getYear();

			// Thresholds are tested in order: above 70 gives the elderly icon, below 2 the baby
			// icon, below 15 the child icon, otherwise the adult one, so age 70 still gets the
			// adult icon.
			if (!getItem(position).isMan()) {
				if (age > 70) {
					holder.icon.setImageResource(R.drawable.icon_grandma);
				} else if (age < 2) {
					holder.icon.setImageResource(R.drawable.icon_baby);
				} else if (age < 15) {
					holder.icon.setImageResource(R.drawable.icon_girl);
				} else {
					holder.icon.setImageResource(R.drawable.icon_woman);
				}
			} else {
				if (age > 70) {
					holder.icon.setImageResource(R.drawable.icon_grandpa);
				} else if (age < 2) {
					holder.icon.setImageResource(R.drawable.icon_baby);
				} else if (age < 15) {
					holder.icon.setImageResource(R.drawable.icon_boy);
				} else {
					holder.icon.setImageResource(R.drawable.icon_man);
				}
			}

			holder.name.setText(getItem(position).getName());
			holder.checkbox.setChecked(getItem(position).isSelected());

			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			CheckBox checkbox, unWanted;
		}
	}
}
