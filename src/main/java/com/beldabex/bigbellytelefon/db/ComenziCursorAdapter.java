/*
 * Shows each row of an order cursor as a ticket from lista_comenzi_row_white, reading columns by
 * name. newView inflates the row and stores a ViewHolder as the view's tag, and bindView reads
 * that tag back, so a view must pass through newView before bindView can fill it. bindView formats
 * the order number, total, payment type, elapsed time since the order date, tips icon and
 * highlight. It also wires two clicks into SecondaryActivity: the navigate button hands the row's
 * location to tab 1, and the ticket opens ShowOrderDialog for the order.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.dialogs.ShowOrderDialog;
import com.vipulasri.ticketview.TicketView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ComenziCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    /**
     * Caches the row's child views so each rebind can skip findViewById; newView fills it once and
     * stores it as the view's tag.
     */
    static class ViewHolder {
        TextView adresa;
        TextView total_plata;
        TextView tip_plata;
        TextView nr_comanda;
        TextView contor;
        TextView numar_pachete;
        ImageView tipsImage;
        Button navigate;
        TicketView ticketView;
    }

    public ComenziCursorAdapter(Context context, Cursor cursor, int flagsParam) {
        super(context, cursor, flagsParam);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // The order number is read as a string so its characters can be split below; it must not
        // be null, because length() is called on it.
        final String nr_comanda_db     = cursor.getString(cursor.getColumnIndexOrThrow("nr_comanda"));
        String adresa_db        = cursor.getString(cursor.getColumnIndexOrThrow("adresa"));
        final String total_plata_db    = cursor.getString(cursor.getColumnIndexOrThrow("total_plata"));
        final int tip_plata_db         = cursor.getInt   (cursor.getColumnIndexOrThrow("tip_plata"));
        final String data_db           = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        final String nr_pachete        = cursor.getString(cursor.getColumnIndexOrThrow("nr_pachete"));
        final String locatie_db        = cursor.getString(cursor.getColumnIndexOrThrow("locatie"));
        final int id_comanda           = cursor.getInt   (cursor.getColumnIndexOrThrow("id_comanda"));
        final int id_slot              = cursor.getInt   (cursor.getColumnIndexOrThrow("id_slot"));
        final int timp_promis           = cursor.getInt   (cursor.getColumnIndexOrThrow("timp_promis"));
        // addComanda stores tips as a double, so it is read as one: a stored 0.5 shows the icon.
        boolean tips                    = cursor.getDouble(cursor.getColumnIndexOrThrow("tips")) > 0 ;
        // Only an order_status of exactly 7 selects the highlighted look applied at the end of
        // this method.
        final boolean highlight                = cursor.getInt   (cursor.getColumnIndexOrThrow("order_status")) == 7;


        // NAVIGATE CLICK LISTENER
        holder.navigate.setOnClickListener(v -> {
            // The location is passed with "client," put in front of it, so a stored value X
            // arrives as "client,X".
            Bundle bundle = new Bundle();
            bundle.putString("locatie","client,"+locatie_db);
            // The cast needs the adapter's context to be a SecondaryActivity; any other context
            // fails here, at click time rather than at bind time.
            SecondaryActivity callingActivity = (SecondaryActivity) context;
            // The bundle is attached to tab 1 before that tab is selected, so it is already in
            // place when the selection takes effect.
            callingActivity.getActionBar().getTabAt(1).setTag(bundle);
            callingActivity.getActionBar().setSelectedNavigationItem(1);

        });

        //SHOW ORDER DIALOG
        holder.ticketView.setOnClickListener(v -> {
            // The dialog gets the order and slot ids captured from this row and is shown through
            // the fragment manager held in SecondaryActivity.fm.
            ShowOrderDialog showNewDialog = new ShowOrderDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("order_id",id_comanda);
            bundle.putInt("slot_id",id_slot);
            showNewDialog.setArguments(bundle);
            showNewDialog.show(SecondaryActivity.fm,"ShowOrderDialog");
        });


        // Populate the data into the template view using the data object
        holder.adresa.setText(adresa_db);

        // Numbers of 2 to 4 characters are stacked one character per line, e.g. "123" becomes 1, 2
        // and 3 on three lines; any other length, such as 1 or 5, is shown unchanged.
        if (nr_comanda_db.length() == 2)
            holder.nr_comanda.setText(nr_comanda_db.charAt(0) + System.getProperty("line.separator") + nr_comanda_db.charAt(1));
        else if (nr_comanda_db.length() == 3) {
            holder.nr_comanda.setText(nr_comanda_db.charAt(0) + System.getProperty("line.separator") +
                    nr_comanda_db.charAt(1) + System.getProperty("line.separator") + nr_comanda_db.charAt(2));
        } else if (nr_comanda_db.length() == 4) {
            holder.nr_comanda.setText(nr_comanda_db.charAt(0) + System.getProperty("line.separator") +
                    nr_comanda_db.charAt(1) + System.getProperty("line.separator") + nr_comanda_db.charAt(2) +
                    System.getProperty("line.separator") + nr_comanda_db.charAt(3));
        }
        else holder.nr_comanda.setText(nr_comanda_db);
        // The stored total is shown as text with " lei" appended and no number formatting.
        holder.total_plata.setText(total_plata_db + " lei");
        // Payment codes 1, 2, 3, 5 and 6 each set a label and an icon. Codes 5 and 6 reuse the
        // cash icon. Any other code clears both, which a recycled row may still show.
        if ( tip_plata_db == 1 ) {
            holder.tip_plata.setText("Cash");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
        }
        else if ( tip_plata_db == 2 ) {
            holder.tip_plata.setText("Card");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.card, 0, 0, 0);
        }else if (tip_plata_db == 3) {
            holder.tip_plata.setText("Online");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
        }else if (tip_plata_db == 5) {
            holder.tip_plata.setText("Bonuri");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
        }else if (tip_plata_db == 6) {
            holder.tip_plata.setText("Transfer bancar");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
        } else {
            holder.tip_plata.setText("");
            holder.tip_plata.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        //convert date to timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date must match yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(data_db);
        } catch (ParseException e) {
            e.printStackTrace();
            // an order date in another form is counted from now
            parsedDate = new Date();
        }

        //convert elapsed time to hh:mm:ss
        long millis = parsedDate.getTime();
        // Elapsed time is split by taking whole hours, then whole minutes, then seconds from what
        // is left. E.g. 3,930,000 ms gives 1 hour, leaving 330,000 ms, which gives 5 minutes,
        // leaving 30,000 ms, so the text is "01:05:30". Hours do not wrap at 24, so 27 hours shows
        // as 27. The text changes only when the row is bound again.
        long diff = System.currentTimeMillis() - millis;

        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        diff -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        diff -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        String hms = String.format("%02d:%02d:%02d", hours , minutes , seconds);
        holder.contor.setText(hms);

        holder.numar_pachete.setText(nr_pachete);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between orders with and without tips.
        if(!tips)
            holder.tipsImage.setVisibility(View.INVISIBLE);
        else
            holder.tipsImage.setVisibility(View.VISIBLE);

        // Rows are recycled, so each bind resets what an earlier binding left: the filter on the
        // navigate background here, and the background and tint mode below, which both branches
        // set.
        holder.navigate.getBackground().setColorFilter(null);
        if(highlight) {
            holder.ticketView.setBackgroundColor(Color.parseColor("#f7fa92"));
            holder.ticketView.setBackgroundTintMode(PorterDuff.Mode.DARKEN);
        } else {
            holder.ticketView.setBackgroundColor(Color.LTGRAY);
            holder.ticketView.setBackgroundTintMode(null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with attachToRoot false because the list adds the row itself; the holder built
        // here is reused by every later bindView on this view.
        View view = mInflater.inflate(R.layout.lista_comenzi_row_white, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.adresa = view.findViewById(R.id.adresa);
        holder.nr_comanda = view.findViewById(R.id.nr_comanda);
        holder.total_plata = view.findViewById(R.id.de_plata);
        holder.tip_plata = view.findViewById(R.id.tip_plata);
        holder.navigate = view.findViewById(R.id.navigate);
        holder.contor = view.findViewById(R.id.contor_comanda);
        holder.numar_pachete = view.findViewById(R.id.numar_pachete);
        holder.ticketView = view.findViewById(R.id.ticketView);
        holder.tipsImage = view.findViewById(R.id.imageTips);

        view.setTag(holder);
        return view;
    }
}
