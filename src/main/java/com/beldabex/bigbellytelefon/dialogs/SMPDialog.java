/*
 * Asks the driver to confirm a change of an order's payment method and, on confirmation, sends the
 * server a status change that carries the new method. Order id, slot id and method come from the
 * fragment arguments and default to -1, -1 and an empty string. Confirm dismisses the dialog and
 * then queues the request; close only dismisses.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.httppost.PostVolleyChangeOrderStatusRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SMPDialog extends DialogFragment {

    private final String TAG = "ConfirmaSMPDialog";
    private TextView explicatii;
    private Button confirmaLivrare, inchide;
    public static SMPDialog newInstance() {

        return new SMPDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int orderID;
        int slotID;
        String metodaPlata;
        orderID = getArguments().getInt("order_id", -1);
        slotID = getArguments().getInt("slot_id", -1);
        metodaPlata = getArguments().getString("metoda_plata", "");

        View view = inflater.inflate(R.layout.smp_layout, container);

        explicatii = view.findViewById(R.id.dialog_SMP_text);
        confirmaLivrare = view.findViewById(R.id.dialog_SMP_confirmare);
        inchide = view.findViewById(R.id.dialog_SMP_inchide);

        // The getCount call requires SecondaryActivity.mesajeDataAdapter to exist when this dialog
        // opens.
        Log.e(TAG, "onCreateView a fost apelat " + SecondaryActivity.mesajeDataAdapter.getCount());
        // The method is shown upper-cased in the default locale, while the request sends it
        // unchanged. An empty method leaves a blank before the question mark.
        explicatii.setText("Sunte\u021bi sigur c\u0103 dori\u021bi s\u0103 modifica\u021bi metoda de plat\u0103 \u00een " + metodaPlata.toUpperCase() + "?");
        confirmaLivrare.setOnClickListener(v -> {
                    getDialog().dismiss();
                    try {
                        // Status 5 is fixed here; only the payment field varies between
                        // confirmations.
                        performPostChangeOrderStatusRequest(orderID, slotID, 5, metodaPlata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );

        inchide.setOnClickListener(v -> getDialog().dismiss());

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//Disable Title Bar
        // Unlike the other dialogs here, this one keeps its natural size and is made not
        // focusable, so the activity keeps input focus.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getDialog().setCanceledOnTouchOutside(true);
        // Removes any color filter from the confirm button's background, so the button draws with
        // its plain drawable colors.
        confirmaLivrare.getBackground().setColorFilter(null);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // readuce activitatea in modul imersiv pe tot ecranul
        try {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the body from the driver's stored phone and token plus order, slot, status and
     * payment. The request is queued with no success listener, and errors are only logged. A null
     * Comun.smartQueue drops it silently.
     */
    private void performPostChangeOrderStatusRequest(int orderID, int slotID, int orderStatus,
                                                     String metodaPlata) throws JSONException
    {
        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("driver_phone", Comun.telefonSofer);
        jsonBody.put("driver_token", Comun.tokenSofer);
        jsonBody.put("order_id", orderID);
        jsonBody.put("slot_id", slotID);
        jsonBody.put("order_status", orderStatus);
        jsonBody.put("route", "changeStatusOrder");
        jsonBody.put("payment", metodaPlata);

        PostVolleyChangeOrderStatusRequest postVolleyChangeOrderStatusRequest = new PostVolleyChangeOrderStatusRequest(null, errorListener, jsonBody);
        postVolleyChangeOrderStatusRequest.setTag("SmartTaxi");
        if(Comun.smartQueue != null) {
            Comun.smartQueue.add(postVolleyChangeOrderStatusRequest);
        }
    }
}
