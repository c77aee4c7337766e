package com.beldabex.bigbellytelefon.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;

/**
 * Shows the current orders through the adapter held by SecondaryActivity; touching the root view
 * re-applies the full-screen flags.
 */
public class ListaComenziFragment extends Fragment implements View.OnTouchListener {

    // main layout of the fragment, used to change its background
    private static RelativeLayout comenziLayout;
    // current background choice for the list
    private static boolean listColor;

    @Override
    // initialize layouts, after initializing the main layout call changeComenziColor() to change the color of the list
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lista_comenzi_layout, container, false);
        // Must be assigned before changeComenziColor runs below, since that method uses
        // comenziLayout without a null check.
        comenziLayout = v.findViewById(R.id.comenziLayout);

        // Find ListView to populate
        ListView comenziListView = v.findViewById(R.id.comenziListView);

        // View shown when the list has no items
        View emptyElement = v.findViewById(android.R.id.empty);
        comenziListView.setEmptyView(emptyElement);
        comenziListView.setAdapter(SecondaryActivity.comenziDataAdapter);

        changeComenziColor(listColor);

        // restore full screen mode on touch
        v.setOnTouchListener(this);

        return v;
    }


    // change the background transparency of comenziLayout
    public static void changeComenziColor(boolean listColor) {
        // Call only after onCreateView has run, because comenziLayout is null before then. Alpha
        // runs 0 to 255, so both choices keep the background almost transparent.
        comenziLayout.getBackground().setAlpha(listColor ? 20 : 25);

        // update also static boolean listColor
        ListaComenziFragment.listColor = listColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // hide the system bars again (immersive full screen flags)
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Re-draw the layout
        v.invalidate();
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
