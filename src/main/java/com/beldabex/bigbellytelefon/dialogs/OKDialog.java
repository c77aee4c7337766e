/*
 * Shows a plain title and message in a scroll view with a single confirm button, using the
 * traditional theme and white text.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

public class OKDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are required, and a missing key shows as empty text.
        Bundle args = getArguments();
        String title = args.getString("title", "");
        String message = args.getString("message", "");

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL);
        AlertDialog ad = adb.setTitle(title)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                }
                )
                .create();
        ScrollView sv = new ScrollView(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(message);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        sv.addView(tv);
        ad.setView(sv);
        // The window is made not focusable, so the activity behind it keeps input focus.
        ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return ad;
    }
}
