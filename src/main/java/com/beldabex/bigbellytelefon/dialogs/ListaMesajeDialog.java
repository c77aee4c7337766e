/*
 * Shows the shared chat list in a dialog and lets the driver type a message to dispatch, which is
 * posted through the shared Volley queue. The list reads the adapter held statically by
 * SecondaryActivity. The view switches between a type chooser and a text input row: the dispatch
 * button reveals the row and the keyboard, and a successful send hides them again.
 * Comun.isListaMesajeShowing is true from view creation until dismissal.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.httppost.PostVolleySaveDriverMessageRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ListaMesajeDialog extends DialogFragment {

    private final String TAG = "ListaMesajeDialog";
    private EditText introducereMesaj;
    private RelativeLayout layoutIntroducereMesaj;
    private LinearLayout layoutAlegeTipMesaj;
    private Button butonDispecerat;
    private ImageView butonTrimiteMesaj;
    private ListView chatListView;


    public static ListaMesajeDialog newInstance() {

        return new ListaMesajeDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);

            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lista_mesaje_layout, container);
        introducereMesaj = view.findViewById(R.id.chat_edit_text);
        layoutIntroducereMesaj = view.findViewById(R.id.chat_edit_layout);
        layoutAlegeTipMesaj = view.findViewById(R.id.adaugare_mesaje);
        butonDispecerat = view.findViewById(R.id.adauga_mesaj_dispecerat);
        butonTrimiteMesaj = view.findViewById(R.id.trimite_mesaj);
        chatListView = view.findViewById(R.id.chat_list_view);
        chatListView.setAdapter(SecondaryActivity.mesajeDataAdapter);
        // The getCount call requires SecondaryActivity.mesajeDataAdapter to exist before this
        // dialog opens.
        Log.e(TAG, "onCreateView a fost apelat " + SecondaryActivity.mesajeDataAdapter.getCount());

        // The input row starts hidden, and only the dispatch button reveals it.
        layoutIntroducereMesaj.setVisibility(View.GONE);


        // Swaps the type chooser for the input row, sets up the text field for multi-line
        // sentences, and asks for the soft keyboard.
        butonDispecerat.setOnClickListener(v -> {
            layoutAlegeTipMesaj.setVisibility(View.GONE);
            layoutIntroducereMesaj.setVisibility(View.VISIBLE);
            introducereMesaj.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            introducereMesaj.requestFocus();
            // permite focus pe fereastra dialogului ca sa apara tastatura
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(introducereMesaj, InputMethodManager.SHOW_IMPLICIT);
        });


        butonTrimiteMesaj.setOnClickListener(v -> {
            // Single quotes become backticks before trimming, so "  it's ok " is sent as "it`s
            // ok". A blank entry does nothing and leaves the input row open.
            String mesaj = introducereMesaj.getText().toString().replace("'", "`").trim();

            if (!mesaj.isEmpty()) {
                // A JSONException only skips the request. The field is still cleared and the
                // chooser shown again, so the typed text is lost.
                try {
                    performPostSaveDriverMessageRequest(mesaj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                introducereMesaj.setText("");
                layoutIntroducereMesaj.setVisibility(View.GONE);
                layoutAlegeTipMesaj.setVisibility(View.VISIBLE);
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        });

        // requestFeature must run before the dialog's content is set, and DialogFragment sets it
        // after onCreateView returns, so this call cannot move to onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//Disable Title Bar
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//Set Screen Width and Height
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//Made Fullscreen


        getDialog().setCanceledOnTouchOutside(true);
        Comun.isListaMesajeShowing = true;
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Comun.isListaMesajeShowing = false;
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
     * Builds the body from the driver's stored phone and token plus the text and the route. The
     * request is queued with no success listener, and errors are only logged. When
     * Comun.smartQueue is null, the message is dropped without notice.
     */
    private void performPostSaveDriverMessageRequest(String mesaj) throws JSONException
    {
        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("driver_phone", Comun.telefonSofer);
        jsonBody.put("driver_token", Comun.tokenSofer);
        jsonBody.put("message", mesaj);
        jsonBody.put("route", "saveDriverMessage");

        PostVolleySaveDriverMessageRequest postVolleySaveDriverMessageRequest = new PostVolleySaveDriverMessageRequest
                (null, errorListener, jsonBody);
        postVolleySaveDriverMessageRequest.setTag("SmartTaxi");
        if(Comun.smartQueue != null) {
            Comun.smartQueue.add(postVolleySaveDriverMessageRequest);
        }
    }

}
