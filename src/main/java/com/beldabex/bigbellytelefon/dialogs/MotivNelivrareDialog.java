/*
 * Asks the driver why an order could not be delivered, reports that reason to the server as a
 * status change, and texts the customer a fixed notice by SMS. Missing order and slot ids become
 * -1. A missing phone becomes an empty string, which suppresses the SMS. The send button checks
 * the reason, then hides the keyboard, dismisses the dialog, queues the request and sends the SMS,
 * in that order.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.httppost.PostVolleyChangeOrderStatusRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MotivNelivrareDialog extends DialogFragment {

    private final String TAG = "MotivNelivrareDialog";
    private EditText motivNelivrare;
    private Button butonTrimite;


    /**
     * Fixed customer-facing SMS text, the same for every order. It includes emoji written as
     * surrogate pairs.
     */
    private final String mesaj_client_nelivrare = "Salut! Ne pare r\u0103u, dar comanda Big Belly plasat\u0103 de tine nu a putut fi livrat\u0103 de c\u0103tre colegii no\u0219tri," +
            "\uD83C\uDF54" +
            "\uD83E\uDD59" +
            "Am \u00eencercat s\u0103 te contact\u0103m telefonic/la adres\u0103/interfon, \u00eens\u0103 f\u0103r\u0103 success.\uD83D\uDE13\nStai lini\u0219tit, nu renun\u021b\u0103m a\u0219a u\u0219or!\nA\u0219tept\u0103m un apel de la tine pentru a remedia \u00eempreun\u0103 situa\u021bia.\nCu drag Echipa Big Belly\n" +
            "\uD83E\uDD41" +
            "\u00cen cazul \u00een care ai reu\u0219it s\u0103 iei leg\u0103tura cu unul dintre colegii no\u0219tri, ignor\u0103 acest mesaj" +
            "\uD83D\uDC4F" +
            ".";

    public static MotivNelivrareDialog newInstance() {

        return new MotivNelivrareDialog();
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
        String telClient;
        // These values are read once, when the view is built, and captured by the click handler
        // below.
        orderID = getArguments().getInt("order_id", -1);
        slotID = getArguments().getInt("slot_id", -1);
        telClient = getArguments().getString("tel_client", "");
        View view = inflater.inflate(R.layout.motiv_nelivrare_layout, container);

        motivNelivrare = view.findViewById(R.id.dialog_MN_motiv_nelivrare);
        butonTrimite = view.findViewById(R.id.dialog_MN_trimite);
        // The getCount call requires SecondaryActivity.mesajeDataAdapter to exist, even though
        // this dialog does not show it.
        Log.e(TAG, "onCreateView a fost apelat " + SecondaryActivity.mesajeDataAdapter.getCount());

        butonTrimite.setOnClickListener(v -> {
            String mesaj = motivNelivrare.getText().toString();

            // Reasons shorter than two characters are refused with a toast, and the dialog stays
            // open: "x" is rejected and "ok" passes. The text is not trimmed, so two spaces also
            // pass.
            if(mesaj.length() < 2)
            {
                Toast.makeText(getActivity().getApplicationContext(),
                        "Completa\u021bi motivul nelivr\u0103rii !", Toast.LENGTH_LONG).show();
                return;
            }
            ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            // The dialog is dismissed before the network call, so the driver cannot resend from it
            // whatever the outcome.
            getDialog().dismiss();

            try {
                // The request goes first. If building its JSON throws, the SMS below is skipped as
                // well.
                performPostChangeOrderStatusRequest(orderID, slotID, mesaj);
                // anunta clientul prin SMS ca livrarea nu a reusit
                SmsManager sms = SmsManager.getDefault();
                // Splits the text into parts that each fit one SMS, which are then sent as one
                // multipart message. Sending requires the SEND_SMS permission.
                ArrayList<String> list = sms.divideMessage(mesaj_client_nelivrare);

                // No sent or delivery intents are passed, so the outcome of the SMS is never
                // reported here.
                if (!telClient.isEmpty()) sms.sendMultipartTextMessage(telClient, null, list, null, null);
                motivNelivrare.setText("");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        );

        // As in the chat dialog, the title bar must be removed before DialogFragment sets the
        // content, which happens after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//Disable Title Bar
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//Set Screen Width and Height
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//Made Fullscreen

        getDialog().setCanceledOnTouchOutside(true);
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
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends order_status 7 and the reason text for the given order and slot, using the driver's
     * stored phone and token. No success listener is given, and errors are only logged. A null
     * Comun.smartQueue drops the request.
     */
    private void performPostChangeOrderStatusRequest(int orderID, int slotID, String reason_nondelivery) throws JSONException
    {
        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("driver_phone", Comun.telefonSofer);
        jsonBody.put("driver_token", Comun.tokenSofer);
        jsonBody.put("order_id", orderID);
        jsonBody.put("slot_id", slotID);
        jsonBody.put("order_status", 7);
        jsonBody.put("route", "changeStatusOrder");
        jsonBody.put("reason_nondelivery", reason_nondelivery);

        PostVolleyChangeOrderStatusRequest postVolleyChangeOrderStatusRequest = new PostVolleyChangeOrderStatusRequest(null, errorListener, jsonBody);
        postVolleyChangeOrderStatusRequest.setTag("SmartTaxi");
        if(Comun.smartQueue != null) {
            Comun.smartQueue.add(postVolleyChangeOrderStatusRequest);
        }
    }
}
