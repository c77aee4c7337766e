package com.beldabex.bigbellytelefon.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.db.IstoricComenziCursorAdapter;
import com.beldabex.bigbellytelefon.db.IstoricComenziDbAdapter;
import com.beldabex.bigbellytelefon.httppost.PostVolleyOrdersRequest;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the finished orders of the working day. It requests them from the server, stores each one
 * in the local database and lists them with day totals.
 */
public class ListaIstoricComenziFragment extends Fragment {
    protected static final String TAG = "IstoricComenziFragment";

    // current background choice for the list
    private static boolean listColor;

    // just for database connection and adapter for listview in comenzi
    private IstoricComenziDbAdapter istoricComenzidbHelper;
    private Cursor istoricComenziCursor;
    private IstoricComenziCursorAdapter istoricComenziDataAdapter;

    // main layout of the fragment, used to change its background
    private static RelativeLayout istoricComenziLayout;

    private TextView nrComenzi;
    private TextView totalCashDePredat;
    private TextView totalCardIncasat;
    private TextView totalOnlineIncasat;
    private TextView totalTipsIncasat;
    private TextView totalCashPredat;

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a new Database connection and keep it open
        istoricComenzidbHelper = new IstoricComenziDbAdapter(getActivity());
        // The connection stays open for the adapter's cursor and for the inserts made when the
        // server response arrives. The table is emptied before the first query, so the initial
        // list starts empty.
        istoricComenzidbHelper.open();

        // delete old orders from DB
        istoricComenzidbHelper.stergeToateComenzile();

        // All that is shown in listView is given by adapter
        // Get all orders from the database and create the cursor
        istoricComenziCursor = istoricComenzidbHelper.incarcaComenzile();

        // Create the adapter using the cursor pointing to the desired data
        istoricComenziDataAdapter = new IstoricComenziCursorAdapter(getActivity(), istoricComenziCursor, 0);
    }

    @Override
    // initialize layout and text views and set others values
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The request is asynchronous. Its listener fills the TextViews assigned below once the
        // response arrives. Only building the JSON parameters can throw here, and that is just
        // logged.
        try {
            // get a list of completed orders
            performPostOrdersRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View v = inflater.inflate(R.layout.lista_istoric_comenzi_layout, container, false);
        // Kept static so changeIstoricComenziColor can reach it; that method accepts null while no
        // view exists.
        istoricComenziLayout = v.findViewById(R.id.istoricComenziLayout);

        // Find ListView to populate
        ListView listaIstoricComenzi = v.findViewById(R.id.istoricComenziListView);

        // View shown when the list has no items
        View emptyElement = v.findViewById(android.R.id.empty);
        listaIstoricComenzi.setEmptyView(emptyElement);

        listaIstoricComenzi.setAdapter(istoricComenziDataAdapter);

        // summary totals, filled in when the orders response arrives
        nrComenzi = v.findViewById(R.id.istoricComenziNrComenzi);
        totalCashDePredat = v.findViewById(R.id.istoricComenziTotalCashDePredat);
        totalCardIncasat = v.findViewById(R.id.istoricComenziTotalCardIncasat);
        totalOnlineIncasat = v.findViewById(R.id.istoricComenziTotalOnlineIncasat);
        totalTipsIncasat = v.findViewById(R.id.istoricComenziTotalTipsIncasat);
        totalCashPredat = v.findViewById(R.id.istoricComenziTotalCashPredat);

        // Applies the choice stored by any earlier static call made before the view existed.
        changeIstoricComenziColor(listColor);

        return v;
    }


    /**
     * May be called before onCreateView. The choice is then kept in listColor and applied when the
     * view is created.
     */
    public static void changeIstoricComenziColor(boolean listColor){
        if (istoricComenziLayout != null) {
            istoricComenziLayout.setBackgroundColor(listColor ? Color.BLACK : Color.WHITE);
        }

        // update also static boolean listColor
        ListaIstoricComenziFragment.listColor = listColor;
    }


    // Reopens the connection that onPause and onStop close.
    @Override
    public void onResume() {
        super.onResume();
        if (!istoricComenzidbHelper.isDatabaseOpen()) {
            istoricComenzidbHelper.open();
        }
    }

    // Called when the fragment is about to lose focus.
    @Override
    public void onPause() {
        super.onPause();
        // Clean up the Database connection
        if (istoricComenzidbHelper != null) {
            // close is reached from both onPause and onStop.
            istoricComenzidbHelper.close();
        }
    }

    @Override
    // Called when the fragment is no longer visible.
    public void onStop() {
        super.onStop();
        // Clean up the Database connection
        if (istoricComenzidbHelper != null) {
            istoricComenzidbHelper.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        istoricComenziCursor.close();
        istoricComenziLayout = null;
    }


    /**
     * Perform a HTTP Volley POST request to get the finished orders of the working day
     */
    private void performPostOrdersRequest() throws JSONException {
        //If you want to be notified when the request fails. Otherwise pass null
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Eroare volley: " + error.getMessage());
            }
        };

        // verify if order finihed
        JSONArray finished_param = new JSONArray();
        finished_param.put(2);

        long miliseconds = System.currentTimeMillis();
        String start_date;
        String actual_date;
        // the working day runs from 4:00 to 4:00 of the next day
        if (Integer.parseInt((String) DateFormat.format("H",miliseconds)) >= 4) {
            // Hours 0 through 3 belong to the previous working day. For example, at 03:30 the
            // range runs from yesterday 04:00 to today 04:00. At 04:30 or 10:15 it runs from today
            // 04:00 to tomorrow 04:00.
            start_date = (String) DateFormat.format("yyyy-MM-dd",miliseconds);
            actual_date = (String) DateFormat.format("yyyy-MM-dd",miliseconds + DateUtils.DAY_IN_MILLIS);
        } else {
            start_date = (String) DateFormat.format("yyyy-MM-dd",miliseconds - DateUtils.DAY_IN_MILLIS);
            actual_date = (String) DateFormat.format("yyyy-MM-dd",miliseconds);
        }

        // Only the date comes from the device clock; the time part is fixed text.
        start_date = start_date + "T04:00:00z";
        actual_date = actual_date + "T04:00:00z";

        JSONObject params = new JSONObject();
        params.put("dateFrom", start_date);
        params.put("dateTo", actual_date);
        params.put("route", "search");
        params.put("driver_phone", Comun.telefonSofer);
        params.put("driver_token", Comun.tokenSofer);
        params.put("finished", finished_param);

        //Create a new volley HTTP post request, passing the listeners and the parameters (route, driver_phone, driver_token, dates, finished)
        PostVolleyOrdersRequest postVolleyOrdersRequest = new PostVolleyOrdersRequest(new VolleyOrdersRequestListener(), errorListener, params);

        //Tag the request
        postVolleyOrdersRequest.setTag("SmartTaxi");

        //Add the request to the RequestQueue.
        if(Comun.smartQueue != null){
            // Without a queue the request is never sent, and neither the list nor the totals are
            // updated.
            Comun.smartQueue.add(postVolleyOrdersRequest);
        }
    }

    /**
     * Listener that will get the result of a volley HTTP request to get orders
     */
    private final class VolleyOrdersRequestListener implements Response.Listener<JSONObject>{

        @Override
        public void onResponse(JSONObject jsonObject) {
            // Holds the number of orders received, delivered or not, and stays "0" if "data" is
            // missing.
            String text = "0";
            int nr_finish_comenzi = 0;
            double total_cash = 0;
            double total_cash_send = 0;
            double total_card = 0;
            double total_online = 0;
            double total_tips = 0;

            // A JSONException on any order stops the loop. Orders already inserted stay in the
            // database, and the totals gathered so far are still shown.
            try{
                // extract only data
                JSONArray json_comenzi = jsonObject.getJSONArray("data");
                text = String.valueOf(json_comenzi.length());

                for (int i = 0; i < json_comenzi.length(); i++) {
                    JSONObject json_comanda = (JSONObject) json_comenzi.get(i);

                    // find total cash of the day - was sent at first row - independently of the order cancelled or not
                    if (i == 0){
                        // Day totals are read from the first element only, whatever its delivery
                        // state.
                        double total_cash_sosiri = json_comanda.getDouble("amount_driver_cash_collected");
                        total_cash_send = json_comanda.getDouble("amount_dispatcher_cash_collected");
                        total_card = json_comanda.getDouble("amount_driver_card_collected");
                        total_online = json_comanda.getDouble("amount_driver_online_collected");
                        // Cash to hand over is driver cash minus dispatcher cash, e.g. 500 - 120 =
                        // 380.
                        total_cash = total_cash_sosiri - total_cash_send;
                    }

                    String order_start = json_comanda.getString("order_start");
                    // order_start must hold a space, with the time after it; element 1 is the
                    // time.
                    String data[] = order_start.split(" ");
                    order_start = data[1];

                    int order_no = json_comanda.getInt("order_no");

                    // extract and verify if order was finished
                    String text_livrare = "Livrat\u0103";
                    String motiv = json_comanda.getString("reason_nondelivery");
                    // A non-empty reason marks the order undelivered. Only delivered orders raise
                    // the finished count and add tips.
                    if (!motiv.isEmpty()) {
                        text_livrare = "Nelivrat\u0103";
                    } else {
                        // raise number of finished orders
                        nr_finish_comenzi++;
                        // add tips to finished orders only
                        double tips_value = json_comanda.getDouble("order_tip");
                        total_tips = total_tips + tips_value;
                    }

                    // build the address of the order to add to db
                    String adresa = "";

                    String locality = json_comanda.getString("locality_name");
                    // The locality prefix is left out for names starting with "cluj", in any
                    // letter case.
                    if (!locality.toLowerCase().startsWith("cluj")){
                        adresa = adresa + locality + " - ";
                    }
                    String street = json_comanda.getString("street_name");
                    if (!street.isEmpty()){
                        adresa = adresa + street + " ";
                    }
                    String address_no = json_comanda.getString("address_no");
                    if (!address_no.isEmpty()){
                        adresa = adresa + address_no + " ";
                    }

                    String value = json_comanda.getString("address_block");
                    if (!value.isEmpty()){
                        adresa = adresa + "bl. "+ value + " ";
                    }
                    value = json_comanda.getString("address_section");
                    if (!value.isEmpty()){
                        adresa = adresa + "sc. "+value + " ";
                    }
                    value = json_comanda.getString("address_flat");
                    if (!value.isEmpty()){
                        adresa = adresa + "ap. "+value + " ";
                    }
                    value = json_comanda.getString("address_level");
                    if (!value.isEmpty()){
                        adresa = adresa + "et."+ value + " ";
                    }
                    // the mention may be missing, empty or the text "null"
                    if (json_comanda.has("address_mention") && !json_comanda.getString("address_mention").isEmpty() && !json_comanda.getString("address_mention").equals("null")) {
                        // Trailing spaces are trimmed before the "; " separator. Without a
                        // mention, the address keeps the trailing space of its last part.
                        adresa = adresa.trim() + "; " + json_comanda.getString("address_mention") + " " ;
                    }

                    // add the order to database, delivered or not, unless the fragment was left
                    // before the reply and closed it
                    if (istoricComenzidbHelper.isDatabaseOpen()) {
                        istoricComenzidbHelper.addComanda(order_no, adresa, order_start, text_livrare);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also runs after a JSON failure, with partial values. Example: "Com. livrate: 7 din
            // 9" means 7 delivered out of 9 received.
            nrComenzi.setText("Com. livrate: " + nr_finish_comenzi + " din " + text);
            // total cash pentru predat catre dispecerat
            totalCashDePredat.setText("Cash de predat: " + String.format(Locale.ENGLISH, "%.2f", total_cash) + " lei");
            totalCardIncasat.setText("Card: " + String.format(Locale.ENGLISH, "%.2f", total_card) + " lei");
            totalOnlineIncasat.setText("Online: " + String.format(Locale.ENGLISH, "%.2f", total_online) + " lei");
            totalTipsIncasat.setText("Tips: " + String.format(Locale.ENGLISH, "%.2f", total_tips) + " lei");
            totalCashPredat.setText("Cash predat: " + String.format(Locale.ENGLISH, "%.2f", total_cash_send) + " lei");

            // Get a cursor for the listView all orders from the database, what is shown in the listView is given by adapter
            if (istoricComenzidbHelper.isDatabaseOpen()) {
                istoricComenziCursor = istoricComenzidbHelper.incarcaComenzile();

                //update elements of adapter
                istoricComenziDataAdapter.changeCursor(istoricComenziCursor);
                istoricComenziDataAdapter.notifyDataSetChanged();
            }
        }
    }

}
