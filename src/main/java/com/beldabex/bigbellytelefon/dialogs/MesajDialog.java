/*
 * Builds a non-cancelable alert that shows a titled message as centered HTML in a scroll view. It
 * has a close button and, unless turned off, a reply button.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldabex.bigbellytelefon.R;

public class MesajDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are required, or this fails. showRaspunde is a string: only "true", in any
        // letter case, keeps the reply button, so "yes" or "1" hide it. A missing key shows the
        // button.
        Bundle args = getArguments();

        String titlu = args.getString("title", "");
        String continut_mesaj = args.getString("continut_mesaj", "");
        boolean afisareRaspunde = Boolean.parseBoolean(args.getString("showRaspunde", "true"));

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        AlertDialog ad;

        // continut_mesaj is inserted as markup, so any HTML tags it contains are rendered rather
        // than shown as text.
        String msg = "<div style=\"text-align:center\">" + continut_mesaj + "</div>";

        // Both buttons only dismiss the dialog; neither records which one was pressed.
        if(afisareRaspunde) {
            ad = adb.setTitle(titlu)

                    .setPositiveButton("ÎNCHIDE", (dialog, whichButton) -> {
                                getDialog().dismiss();
                            }
                    )

                    .setNegativeButton("RĂSPUNDE", (dialog, whichButton) -> {
                                getDialog().dismiss();
                            }
                    )
                    .setIcon(R.drawable.icon_mesaj_mic)
                    .setCancelable(false)
                    .create();
        } else {
            ad = adb.setTitle(titlu)
                    .setPositiveButton("ÎNCHIDE", (dialog, whichButton) -> {
                                getDialog().dismiss();
                            }
                    )
                    .setIcon(R.drawable.icon_mesaj_mic)
                    .setCancelable(false)
                    .create();
        }

        ScrollView sv = new ScrollView(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
        tv.setTextSize(20);
        sv.addView(tv);
        ad.setView(sv);
        // The window is made not focusable, so it does not take input focus from the activity
        // behind it.
        ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return ad;
    }

}
