/*
 * Builds a one-button help AlertDialog whose title and message depend on an integer selector
 * stored in the fragment's arguments under "which". The two newInstance factories write that
 * selector, the custom one also storing a title and text, and onCreateDialog reads them back when
 * the dialog is built. A fragment shown without going through a factory has no arguments to read.
 * Predefined topics load HTML string resources through Html.fromHtml.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.ViewConfiguration;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.UIUtils;

public final class HelpDialogFragment extends DialogFragment {

	/**
	 * Selector paired with a caller-supplied title and text; every other value picks a string
	 * resource.
	 */
	public static final int CUSTOM = 0;

	public static final int NAME_LIST = 1;
	public static final int SEARCH_NATAL = 2;

	public static final int MAIN = 3;
	public static final int CHART_VIEW = 4;
	public static final int PAGE_LIST = 5;

	/**
	 * Keeping the selector in the arguments Bundle rather than a field lets it survive the
	 * framework recreating the fragment.
	 */
	public static HelpDialogFragment newInstance(int which) {
		HelpDialogFragment frag = new HelpDialogFragment();
		Bundle args = new Bundle();
		args.putInt("which", which);
		frag.setArguments(args);
		return frag;
	}

	public static HelpDialogFragment newInstance(String title, CharSequence text) {
		HelpDialogFragment frag = new HelpDialogFragment();
		Bundle args = new Bundle();
		args.putInt("which", CUSTOM);
		args.putCharSequence("customText", text);
		args.putString("customTitle", title);
		frag.setArguments(args);
		return frag;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder myDialog = new AlertDialog.Builder(getActivity());

		// Default title, replaced only in the CUSTOM case.
		myDialog.setTitle(R.string.help_title);

		CharSequence text = "";

		// A value that matches no case leaves the message text at its initial value.
		switch (getArguments().getInt("which")) {
		case CUSTOM:
			myDialog.setTitle(getArguments().getString("customTitle"));
			text = getArguments().getCharSequence("customText");
			break;
		case NAME_LIST:
			text = Html.fromHtml(getString(R.string.help_name_list));
			break;
		case MAIN:
			// Uses the same ICS and no-menu-key test as MainActivity's menu setup, so the help
			// text matches the overflow or hardware-key menu the user actually sees.
			if (UIUtils.isICS()
					&& !ViewConfiguration.get(getActivity())
							.hasPermanentMenuKey()) {
				text = Html.fromHtml(getString(R.string.help_main_soft));
			} else
				text = Html.fromHtml(getString(R.string.help_main_hard));
			break;
		case CHART_VIEW:
			text = Html.fromHtml(getString(R.string.help_chart_view));
			break;
		case PAGE_LIST:
			text = Html.fromHtml(getString(R.string.help_page_list));
			break;
		case SEARCH_NATAL:
			break;
		}

		myDialog.setMessage(text);
		myDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing through the fragment lets the fragment manager remove it
						// along with the dialog.
						HelpDialogFragment.this.dismiss();
					}
				});
		return myDialog.create();
	}
}
