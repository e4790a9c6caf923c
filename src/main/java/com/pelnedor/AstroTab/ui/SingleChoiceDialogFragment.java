/*
 * Shows a dialog that lists three properties of either an Aspect or a Sign as single-choice rows
 * and saves the one the user checks. Each factory puts one object into the fragment arguments.
 * onCreateDialog reads it back into mAspect or mSign and installs the matching adapter. The OK
 * listener then calls the store method for whichever field is non-null, and that method maps the
 * checked row position to one SettingsDbManager write. After the write it clears the computed
 * lists of the ZodiaCompute builder for the current chart mode.
 */
package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.SettingsDbManager;
import com.pelnedor.AstroTab.util.ModeManager;

public class SingleChoiceDialogFragment extends DialogFragment {
	private ListView mListView;
	private Aspect mAspect;
	private Sign mSign;
		
	/**
	 * Only the "aspect" key is set, so the "sign" lookup in onCreateDialog comes back null and the
	 * aspect rows are shown.
	 */
	public static SingleChoiceDialogFragment newInstance(Aspect aspect, int color) {
		SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("aspect", aspect);
        args.putInt("color", color);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Only the "sign" key is set, so mAspect stays null and OK stores a sign setting.
	 */
	public static SingleChoiceDialogFragment newInstance(Sign sign, int color) {
		SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("sign", sign);
        args.putInt("color", color);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Rows are built in the fixed order name, effect, minor/major, and storeAspectSetting depends
	 * on that order through its case numbers 0 to 2. An effect that matches none of the three
	 * constants leaves its label empty.
	 */
	private ListAdapter buildAspectAdapter(){
		String effect = "";
		if (mAspect.getEffect() == Aspect.HARMONIC)	effect = getString(R.string.aspect_harmonic);
		if (mAspect.getEffect() == Aspect.DISHARMONIC)	effect = getString(R.string.aspect_disharmonic);
		if (mAspect.getEffect() == Aspect.NEUTRAL)	effect = getString(R.string.aspect_neutral);
		
		final String[] choiceList = {
										getString(R.string.pref_aspect_dialog_choice, mAspect.getName()),
										getString(R.string.pref_aspect_dialog_choice, effect),	
										getString(R.string.pref_aspect_dialog_choice, (mAspect.isMinor())?"minor":"major")
		};
		return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, choiceList);
	}
	
	/**
	 * Rows are built in the order element, type, polarity, matching cases 0 to 2 of
	 * storeSignSetting. Each label is found by comparing the field against a fixed index of the
	 * Sign constant arrays, and a value that matches no entry gives an empty label.
	 */
	private ListAdapter buildSignAdapter(){
		String element = "";
		if (mSign.element.equals(Sign.ELEMENT[0]))	element = getString(R.string.sign_fire);
		if (mSign.element.equals(Sign.ELEMENT[1]))	element = getString(R.string.sign_earth);
		if (mSign.element.equals(Sign.ELEMENT[2]))	element = getString(R.string.sign_air);
		if (mSign.element.equals(Sign.ELEMENT[3]))	element = getString(R.string.sign_water);
		
		String type = "";
		if (mSign.type.equals(Sign.TYPE[0]))	type = getString(R.string.sign_cardinal);
		if (mSign.type.equals(Sign.TYPE[1]))	type = getString(R.string.sign_fixed);
		if (mSign.type.equals(Sign.TYPE[2]))	type = getString(R.string.sign_mutable);
		
		String polarity = "";
		if (mSign.polarity.equals(Sign.POLARITY[0]))	polarity = getString(R.string.sign_positif);
		if (mSign.polarity.equals(Sign.POLARITY[1]))	polarity = getString(R.string.sign_negatif);
		
		final String[] choiceList = {
										getString(R.string.pref_sign_dialog_choice, element),
										getString(R.string.pref_sign_dialog_choice, type),
										getString(R.string.pref_sign_dialog_choice, polarity)
		};
		return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, choiceList);
	}

	/**
	 * Writes only the property of the checked row. With no row checked, getCheckedItemPosition
	 * returns -1 and the default case returns false. The type is stored as "MINOR" or "MAJOR",
	 * while the row shows it in lowercase.
	 */
	protected boolean storeAspectSetting(){
		boolean setSuccess = false;
		switch (mListView.getCheckedItemPosition()){
			case 0:
				setSuccess = new SettingsDbManager(getActivity()).writeToDB(mAspect, "aspect_name", mAspect.getName());
				break;
			case 1:
				setSuccess =  new SettingsDbManager(getActivity()).writeToDB(mAspect, "effect", mAspect.getEffectString());
				break;
			case 2:
				setSuccess =  new SettingsDbManager(getActivity()).writeToDB(mAspect, "type", (mAspect.isMinor())?"MINOR":"MAJOR");
				break;
			default:
				setSuccess =  false;
				break;
		}
		return setSuccess;
	}
	
	/**
	 * Stores the raw element, type or polarity value of the Sign, not the localized label shown in
	 * the row.
	 */
	protected boolean storeSignSetting(){
		boolean setSuccess = false;
		switch (mListView.getCheckedItemPosition()){
			case 0:
				setSuccess = new SettingsDbManager(getActivity()).writeToDB(mSign, "element", mSign.element);
				break;
			case 1:
				setSuccess = new SettingsDbManager(getActivity()).writeToDB(mSign, "type", mSign.type);
				break;
			case 2:
				setSuccess = new SettingsDbManager(getActivity()).writeToDB(mSign, "polarity", mSign.polarity);
				break;
			default:
				setSuccess =  false;
				break;
		}
		return setSuccess;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The list is built in code so it can be the dialog's view, and single-choice mode is what
		// makes getCheckedItemPosition report the row the user picked.
		mListView = new ListView(getActivity());
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mAspect = (Aspect) getArguments().getSerializable("aspect");
		if (mAspect != null)
			mListView.setAdapter(buildAspectAdapter());
		
		// Each factory sets only one of the two keys, so only one adapter is installed.
		mSign = (Sign) getArguments().getSerializable("sign");
		if (mSign != null)
			mListView.setAdapter(buildSignAdapter());
		
		// Pre-checking row 0 means that pressing OK without tapping a row stores the first
		// property instead of falling into the default case.
		mListView.setItemChecked(0, true); // Initially there is no checked item
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(getActivity());				
		DialogBuilder.setView(mListView);
		
		// Aspect and sign dialogs use the same title string.
		String title = getString(R.string.pref_aspect_dialog_title);
		DialogBuilder.setTitle(title)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				if (mAspect != null) 
					storeAspectSetting();
				if (mSign != null) 
					storeSignSetting();

				// The boolean returned by the store call is ignored here. The reset goes to the
				// builder chosen by the current dual-chart mode.
				ZodiaCompute.Builder zc = ZodiaCompute.Builder.getInstance(ModeManager.getInstance().isDualChart());
				zc.resetComputedLists();
				dismiss();
			}
		}
				)
		.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dismiss();
			}
		}
				);

		return DialogBuilder.create();
	}
}
