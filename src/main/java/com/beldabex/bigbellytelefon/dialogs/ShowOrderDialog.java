/*
 * Shows one delivery order to the driver and offers the actions that can be taken on it.
 * onCreateView reads order_id and slot_id from the arguments and queues the showOrder request. It
 * then inflates the layout and wires each button. The request runs asynchronously, so the views
 * start empty and VolleyShowOrderRequestListener fills them when the response arrives. That
 * response also sets metoda_plata_curenta and decides which payment buttons are visible.
 * Confirming posts a status change; the card, cash and standby buttons hand the order ids to a
 * follow-up dialog and close this one.
 */
package com.beldabex.bigbellytelefon.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.httppost.PostVolleyChangeOrderStatusRequest;
import com.beldabex.bigbellytelefon.httppost.PostVolleyShowOrderRequest;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowOrderDialog extends DialogFragment {
    private final String TAG = "ShowOrderDialog";

    private Button  inchide;
    private Button  apeleaza;
    private Button  confirma;
    private Button  confirma_card;
    private Button  confirma_cash;
    private Button  standby;
    private Button  trimite_sms_plata;

    private TextView produse;
    private TextView nr_comanda;
    private TextView nume_client;
    private TextView telefon_client;
    private TextView adresa_client;
    private TextView mentiuni_adresa;
    private TextView total_plata;
    private TextView de_incasat;

    /**
     * Payment method from the last order response, lowercased; stays empty until a response
     * arrives, which is why the amount line and button visibility are only computed inside the
     * listener.
     */
    private String metoda_plata_curenta = "";
    /**
     * Text sent by the SMS button; it is longer than one SMS segment, hence the multipart send
     * below.
     */
    private final String mesaj_link_plata = "Bună ziua! ☕\n" +
            "\n" +
            "Prin intermediul acestui link puteți efectua plata comenzii plasate la Restaurant Exemplu.\n" +
            "\n" +
            "https://pay.vivawallet.com/exemplu-srl\n" +
            "\n" +
            "Vă mulțumim și vă dorim o zi minunată! 😊";

    /**
     * Returns a bare instance; callers must attach a Bundle carrying order_id and slot_id before
     * showing it, since onCreateView reads both from getArguments().
     */
    public static ShowOrderDialog newInstance() {
        return new ShowOrderDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing keys default to -1, which is then sent to the server as is.
        final int order_id = getArguments().getInt("order_id", -1);
        final int slot_id = getArguments().getInt("slot_id", -1);

        try {
            // Queued before the views exist; the response is delivered later on the main thread,
            // by which time inflation below has assigned the fields the listener writes to.
            performPostShowOrderRequest(order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final View v = inflater.inflate(R.layout.show_order_dialog, container);

        confirma        = v.findViewById(R.id.dialog_SO_confirma);
        standby         = v.findViewById(R.id.dialog_SO_standby);
        confirma_card   = v.findViewById(R.id.dialog_SO_confirma_card);
        confirma_cash   = v.findViewById(R.id.dialog_SO_confirma_cash);
        trimite_sms_plata=v.findViewById(R.id.dialog_SO_sms_plata);
        inchide         = v.findViewById(R.id.dialog_SO_inchide);
        apeleaza        = v.findViewById(R.id.dialog_SO_apeleaza);

        produse         = v.findViewById(R.id.dialog_SO_produse);
        nr_comanda      = v.findViewById(R.id.dialog_SO_nr_comanda);
        nume_client     = v.findViewById(R.id.dialog_SO_nume_client);
        telefon_client  = v.findViewById(R.id.dialog_SO_telefon_client);
        adresa_client   = v.findViewById(R.id.dialog_SO_adresa_client);
        mentiuni_adresa = v.findViewById(R.id.dialog_SO_mentiuni_adresa);
        total_plata     = v.findViewById(R.id.dialog_SO_total_plata);
        de_incasat      = v.findViewById(R.id.dialog_SO_de_incasat);

        produse.setMovementMethod(new ScrollingMovementMethod());
        // requestFeature has to run before the dialog's content is set, which happens after
        // onCreateView returns, so it cannot move to onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Assignment replaces all existing window flags. Not focusable means the dialog takes no
        // key input, and touches outside it pass to the window behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getDialog().getWindow().setAttributes(layoutParams);

 // Hands the order off to the non-delivery dialog. The phone is read from the text view, so it is
 // empty if the order response has not arrived yet, and the client then gets no SMS.
 standby.setOnClickListener(view -> {
            MotivNelivrareDialog dialog = new MotivNelivrareDialog();
            Bundle args = new Bundle();
            args.putInt("order_id", order_id);
            args.putInt("slot_id", slot_id);
            args.putString("tel_client", telefon_client.getText().toString());
            dialog.setArguments(args);
            dialog.show(SecondaryActivity.fm, "DialogMotivNelivrare");
            getDialog().dismiss();
        });

        // Dismisses first, then posts the status change; the request outlives the dialog because
        // it only needs values already captured.
        confirma.setOnClickListener(view -> {
            getDialog().dismiss();
            try {
                performPostChangeOrderStatusRequest(order_id, slot_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Card and cash differ only in the metoda_plata string passed on; SMPDialog receives the
        // same ids either way.
        confirma_card.setOnClickListener(view -> {
            SMPDialog dialog = new SMPDialog();
            Bundle args = new Bundle();
            args.putInt("order_id", order_id);
            args.putInt("slot_id", slot_id);
            args.putString("metoda_plata", "card");
            dialog.setArguments(args);
            dialog.show(SecondaryActivity.fm, "DialogSMP");
            getDialog().dismiss();
        });

        confirma_cash.setOnClickListener(view -> {
            SMPDialog dialog = new SMPDialog();
            Bundle args = new Bundle();
            args.putInt("order_id", order_id);
            args.putInt("slot_id", slot_id);
            args.putString("metoda_plata", "cash");
            dialog.setArguments(args);
            dialog.show(SecondaryActivity.fm, "DialogSMP");
            getDialog().dismiss();
        });

        trimite_sms_plata.setOnClickListener(view -> {
            // Before the order arrives there is no number to send to.
            if (telefon_client.getText().toString().isEmpty()) return;
            // divideMessage splits the text into segments sized for its encoding. No sent or
            // delivery intents are passed, so the toast appears whatever the outcome.
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(mesaj_link_plata);
            smsManager.sendMultipartTextMessage(telefon_client.getText().toString(), null, parts, null, null);
            Toast.makeText(getContext(), "S-a trimis linkul de plată prin SMS către numărul de telefon "+telefon_client.getText().toString()+".", Toast.LENGTH_LONG).show();
        });

        inchide.setOnClickListener(view -> getDialog().dismiss());

        apeleaza.setOnClickListener(view -> {
            getDialog().dismiss();
            // Places the call directly through TelecomManager rather than opening a dialer. This
            // requires the call permission, and the number is whatever the phone view currently
            // shows.
            TelecomManager tm = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
            Uri uri = Uri.fromParts("tel", telefon_client.getText().toString(), null);
            Bundle extra = new Bundle();
            Bundle manualCallerAddress = new Bundle();
            manualCallerAddress.putString("to", telefon_client.getText().toString());
            extra.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, manualCallerAddress);
            // A null account handle leaves the choice of phone account to the system.
            extra.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, null);
            tm.placeCall(uri, extra);
        });

        // Clears any colour filter on the confirm button's background so it shows its plain
        // drawable.
        confirma.getBackground().setColorFilter(null);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if ( dialog != null ) {
            // Full screen width and 90% of the height, e.g. a 2000 px tall display gives an 1800
            // px dialog; the null check covers a fragment shown without a dialog.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
            dialog.getWindow().setLayout(width, height);
        }
    }

    /***************************************************************
     ******************************* SHOW ORDER ********************/

    private void performPostShowOrderRequest(int order_id) throws JSONException {
        Response.ErrorListener errLnr = error -> Log.e(TAG, "Eroare volley: "+error.getMessage());

        JSONObject params = new JSONObject();
        // Driver credentials come from shared static state in Comun and must be set before this
        // runs.
        params.put("driver_phone", Comun.telefonSofer);
        params.put("driver_token", Comun.tokenSofer);
        params.put("order_id", order_id);
        params.put("route", "showOrder");

        PostVolleyShowOrderRequest request = new PostVolleyShowOrderRequest(new VolleyShowOrderRequestListener(), errLnr, params);
        request.setTag("SmartTaxi");
        // If the shared queue is not created yet, the request is dropped silently and the dialog
        // stays empty.
        if (Comun.smartQueue != null) {
            Comun.smartQueue.add(request);
        }
    }

    /**
     * Fills the dialog from one order response, in three guarded stages: payment method and
     * status, then contact, address and totals, then the product list. A missing key in the first
     * two stages returns early and leaves the rest unfilled.
     */
    private final class VolleyShowOrderRequestListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject result) {
            int order_status;
            String address;
            double order_total;
            double order_partial;
            try {
                metoda_plata_curenta = result.getString("payment_method_name").toLowerCase();
                order_status = result.getInt("order_status");
                // Shows the buttons for the methods the client did not pay with: "cash" leaves
                // only card, "card" leaves only cash, "online" shows both, and anything else hides
                // both.
                switch (metoda_plata_curenta) {
                    case "online": confirma_cash.setVisibility(View.VISIBLE); confirma_card.setVisibility(View.VISIBLE); break;
                    case "cash": confirma_card.setVisibility(View.VISIBLE); confirma_cash.setVisibility(View.GONE); break;
                    case "card": confirma_cash.setVisibility(View.VISIBLE); confirma_card.setVisibility(View.GONE); break;
                    default: confirma_cash.setVisibility(View.GONE); confirma_card.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                // Status 7 hides the standby button; every other status shows it.
                if(order_status==7) {
                    standby.setVisibility(View.GONE);
                } else {
                    standby.setVisibility(View.VISIBLE);
                }
                nr_comanda.setText(("Comanda nr. "+result.getString("order_no")));
                nume_client.setText(result.getString("client_name"));

                telefon_client.setText(result.getString("order_phone"));

                address="";
                // Localities starting with "cluj" are omitted. For example, locality "Floresti",
                // street "Principala", number "12" and flat "3" give "Floresti - Principala 12 ap.
                // 3".
                if(!result.getString("locality_name").toLowerCase().startsWith("cluj")) {address += result.getString("locality_name")+" - ";}
                if(!result.getString("street_name").isEmpty()) {address += result.getString("street_name")+" ";}
                if(!result.getString("address_no").isEmpty()) {address += result.getString("address_no")+" ";}
                if(!result.getString("address_block").isEmpty()) {address += "bl. "+result.getString("address_block")+" ";}
                if(!result.getString("address_section").isEmpty()) {address += "sc. "+result.getString("address_section")+" ";}
                if(!result.getString("address_flat").isEmpty()) {address += "ap. "+result.getString("address_flat")+" ";}
                if(!result.getString("address_level").isEmpty()) {address += "et."+result.getString("address_level")+" ";}
                adresa_client.setText(address.trim());

                // Also skips the literal text "null"; when the field is skipped, the view keeps
                // whatever it held before.
                if(result.has("address_mention") && !result.getString("address_mention").isEmpty() && !result.getString("address_mention").equals("null")) mentiuni_adresa.setText(result.getString("address_mention"));

                total_plata.setText(("Total de plată: "+result.getString("order_total")+" lei "));

                order_total=result.getDouble("order_total");
                order_partial=result.getDouble("order_partial");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // A positive partial payment overrides the earlier visibility: only card stays
            // visible. The remainder is shown as cash, e.g. total 85.50 with 50 already paid shows
            // 35.50.
            if(order_partial>0) {
                confirma_card.setVisibility(View.VISIBLE);
                confirma_cash.setVisibility(View.GONE);

                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                String diferenta_calculata = String.format(Locale.ENGLISH, "%.2f", (order_total - order_partial));
                de_incasat.setText(("De încasat       " + diferenta_calculata + " lei  cash"));
            } else if (!metoda_plata_curenta.equals("online")) {
                de_incasat.setText(("De încasat       " + String.format(Locale.ENGLISH,"%.2f", order_total) + " lei  "+ metoda_plata_curenta));
            } else {
                // Online orders with nothing prepaid show zero to collect.
                de_incasat.setText(("De încasat       0.00 lei "));
            }
            try {
                JSONArray foodproducts = result.getJSONArray("food_products");
                // TreeMap sorts the lines by name and merges duplicates. For example, "Pizza 1+1"
                // x1 and "Pizza" x2 both become the key "Pizza", with a quantity of 3.
                Map<String,Integer> map = new TreeMap<>();

                for(int i=0;i<foodproducts.length();i++) {
                    JSONObject jsonobject      = (JSONObject) foodproducts.get(i);
                    String name         = jsonobject.getString("food_product_name").replace("1+1","").trim();
                    int quant           = jsonobject.getInt("food_product_quantity");
                    if(map.containsKey(name)) map.put(name, map.get(name)+quant);
                    else map.put(name, quant);

                    if(jsonobject.has("food_supplements")) {
                        JSONArray suplements = jsonobject.getJSONArray("food_supplements");
                        for(int j=0;j<suplements.length();j++) {
                            JSONObject suplement = (JSONObject) suplements.get(j);
                            String supl_name = suplement.getString("supplement_name").replace("1+1","").trim();
                            // A supplement counts with its parent product's quantity, so a
                            // supplement on a product of quantity 2 adds 2, and the same
                            // supplement on several products is summed.
                            if(map.containsKey(supl_name)) map.put(supl_name, map.get(supl_name)+quant);
                            else map.put(supl_name, quant);
                        }
                    }
                }

                StringBuilder finalproducts = new StringBuilder();
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    // Names longer than 30 characters are cut at the last space within the first
                    // 30, or at 30 when there is none. The rest, starting with that space, is
                    // appended after the quantity.
                    if(entry.getKey().length()>30) {
                        int last_sep = entry.getKey().substring(0, 30).lastIndexOf(" ");
                        if (last_sep < 0) last_sep = 30;
                        finalproducts.append(String.format("%1$-" + 30 + "s", entry.getKey().substring(0, last_sep)));
                        finalproducts.append(" x");
                        // Pads single-digit quantities so the numbers line up, e.g. "x 3" and
                        // "x12".
                        if(entry.getValue()<10) finalproducts.append(" ");
                        finalproducts.append(entry.getValue());
                        finalproducts.append(String.format("%1$-" + 30 + "s", entry.getKey().substring(last_sep)));
                    }
                    else {
                        finalproducts.append(String.format("%1$-" + 30 + "s", entry.getKey()));
                        finalproducts.append(" x");
                        if(entry.getValue()<10) finalproducts.append(" ");
                        finalproducts.append(entry.getValue());
                    }
                    finalproducts.append(System.getProperty("line.separator"));
                }
                // A JSON error in this stage leaves the product list empty while the other fields
                // stay filled.
                produse.setText((finalproducts));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /****************************************************************************
     ****************************** CHIMBARE STARE COMANDA **********************/


    private void performPostChangeOrderStatusRequest(int order_id, int slot_id) throws JSONException {
        Response.ErrorListener errLnr = error -> Log.e(TAG, "Eroare volley: "+error.getMessage());

        JSONObject request_params = new JSONObject();
        request_params.put("driver_phone", Comun.telefonSofer);
        request_params.put("driver_token", Comun.tokenSofer);
        request_params.put("order_id", order_id);
        request_params.put("slot_id", slot_id);
        // Always posts status 5, with the placeholder reason "necompletat", since this path has no
        // reason to report.
        request_params.put("order_status", 5);
        request_params.put("route", "changeStatusOrder");
        request_params.put("reason_nondelivery", "necompletat");

        Log.e(TAG, "++++"+request_params);

        // The null listener means the server reply is ignored; only errors are logged.
        PostVolleyChangeOrderStatusRequest request = new PostVolleyChangeOrderStatusRequest(null, errLnr, request_params);
        request.setTag("SmartTaxi");
        if (Comun.smartQueue != null) {
            Comun.smartQueue.add(request);
        }
    }
}
