/*
 * Shows each row of an order-history cursor (nr_comanda, adresa, data, status) in
 * lista_istoric_comenzi_row. newView inflates the row and stores a ViewHolder as its tag, and
 * bindView reads that tag to fill the four text views. bindView also styles the status label from
 * the status text.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.beldabex.bigbellytelefon.R;

public class IstoricComenziCursorAdapter extends CursorAdapter {

    static class ViewHolder {
        TextView adresa;
        TextView nr_com;
        TextView data;
        TextView status;
    }

    private final LayoutInflater mInflater;

    public IstoricComenziCursorAdapter(Context context, Cursor cursor, int flagsParam) {
        super(context, cursor, flagsParam);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // nr_comanda is read as an int and turned back into text for display.
        int nr_comanda_db   = cursor.getInt   (cursor.getColumnIndexOrThrow("nr_comanda"));
        String adresa_db        = cursor.getString(cursor.getColumnIndexOrThrow("adresa"));
        String data_db          = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        String status_db        = cursor.getString(cursor.getColumnIndexOrThrow("status"));


        // Populate the data into the template view using the data object
        holder.data.setText(data_db);
        holder.adresa.setText(adresa_db);
        holder.nr_com.setText(String.valueOf(nr_comanda_db));
        holder.status.setText(status_db);
        // The status must be non-null. Only the exact text "Livrată" gets the first color at alpha
        // 100 of 255, and any other status gets the second color at alpha 220. Both branches set
        // color and alpha, so a recycled row never keeps the other look.
        if(status_db.equals("Livrată")) {
            holder.status.setBackgroundColor(Color.parseColor("#003399"));
            holder.status.getBackground().setAlpha(100);
        }else {
            holder.status.setBackgroundColor(Color.parseColor("#5a5757"));
            holder.status.getBackground().setAlpha(220);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.lista_istoric_comenzi_row, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.data = view.findViewById(R.id.istoricData);
        holder.adresa = view.findViewById(R.id.istoricAdresa);
        holder.nr_com = view.findViewById(R.id.istoricNrComanda);
        holder.status = view.findViewById(R.id.istoricStatus);

        view.setTag(holder);
        return view;
    }


}
