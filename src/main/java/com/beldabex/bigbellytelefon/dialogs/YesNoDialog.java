/*
 * Asks a yes/no question built from the title and message arguments and reports the answer to the
 * target fragment. It does this through onActivityResult with the target request code and
 * RESULT_OK or RESULT_CANCELED. Callers must call setTargetFragment before showing it.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.WindowManager;

public class YesNoDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title", "");
		final String msg = args.getString("message", "");

		final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, (dialog1, which) -> getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null))
				.setNegativeButton(android.R.string.no, (dialog1, which) -> getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null))
				.create();

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		return dialog;
	}
}
