/*
 * Shows a scrollable message with a title taken from the arguments. Its single button opens the
 * system screen where the user grants this app permission to modify system settings. The caller
 * must supply the arguments Bundle; missing keys fall back to empty text.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

public class WriteSettingsOKDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title", "");
		final String msg = args.getString("message", "");

		final AlertDialog dialog = (new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL))
				.setTitle(title)
				.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open directly on this app's entry
					// instead of the full list.
					intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
					// NEW_TASK lets the settings screen start in its own task, separate from this
					// dialog's activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				})
				.create();

		// The message goes in a ScrollView instead of setMessage so that long text can scroll; the
		// white colour suits the traditional dark theme.
		ScrollView scrollview = new ScrollView(getActivity());
		TextView tv = new TextView(getActivity());
		tv.setText(msg);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		scrollview.addView(tv);
		dialog.setView(scrollview);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		return dialog;
	}
}
