/*
 * Shows an indeterminate progress spinner with the "mesaj" argument as its text, or empty text
 * when absent. The window is made non-focusable so it takes no key input.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.WindowManager;

public class WaitDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String mesaj = args.getString("mesaj", "");
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(mesaj);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		return dialog;
	}
}
