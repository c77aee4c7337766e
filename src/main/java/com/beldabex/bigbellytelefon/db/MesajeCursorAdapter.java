/*
 * Shows chat rows from a cursor with columns tip, ora and continut_mesaj, choosing a layout by
 * tip. "1" and "4" use chat_user1_item with the sender label DISPECERAT or CLIENT, "2" uses a
 * header that shows only the content, and "3" uses chat_user2_item with content and time.
 * getItemViewType and getViewTypeCount sort rows into four types. The list then reuses a view only
 * for a row of the same type, which keeps the holder cast in bindView matching what newView
 * stored.
 */
package com.beldabex.bigbellytelefon.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.beldabex.bigbellytelefon.R;

public class MesajeCursorAdapter extends CursorAdapter {

    /**
     * Holders 1 and 4 have the same fields but are separate classes. bindView casts the tag to the
     * class newView created for the same tip, so the two switches must stay in step.
     */
    private static class ViewHolder1 {
        public TextView senderTextView;
        public TextView messageTextView;
        public TextView timeTextView;
    }
    private static class ViewHolder2 {
        public TextView dataMesajTextView;
    }

    private static class ViewHolder3 {
        public TextView messageTextView;
        public TextView timeTextView;
    }
    private static class ViewHolder4 {
        public TextView senderTextView;
        public TextView messageTextView;
        public TextView timeTextView;
    }

    private final LayoutInflater mInflater;


    public MesajeCursorAdapter(Context context, Cursor cursor, int flagsParam) {
        super(context, cursor, flagsParam);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String tip       = cursor.getString(cursor.getColumnIndexOrThrow("tip"));
        String ora       = cursor.getString(cursor.getColumnIndexOrThrow("ora"));
        String continut_mesaj        = cursor.getString(cursor.getColumnIndexOrThrow("continut_mesaj"));

        // The tip must be non-null, because a switch on a string throws on null. A tip outside "1"
        // to "4" matches no case and leaves the view as it was.
        switch (tip) {
            case ("1"): {
                ViewHolder1 holder1 = (ViewHolder1) view.getTag();
                holder1.senderTextView.setText("DISPECERAT");
                holder1.messageTextView.setText(continut_mesaj);
                holder1.timeTextView.setText(ora);
                break;
            }
            case ("4"): {
                ViewHolder4 holder4 = (ViewHolder4) view.getTag();
                holder4.senderTextView.setText("CLIENT");
                holder4.messageTextView.setText(continut_mesaj);
                holder4.timeTextView.setText(ora);
                break;
            }
            case ("2"): {
                ViewHolder2 holder2 = (ViewHolder2) view.getTag();
                holder2.dataMesajTextView.setText(continut_mesaj);
                break;
            }
            case ("3"): {
                ViewHolder3 holder3 = (ViewHolder3) view.getTag();
                holder3.messageTextView.setText(continut_mesaj);
                holder3.timeTextView.setText(ora);
                break;
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        String tip = cursor.getString(cursor.getColumnIndexOrThrow("tip"));
        switch (tip) {
            // Tips "1" and "4" share this layout; only their holder class and sender label differ.
            case ("1"): {
                View view = mInflater.inflate(R.layout.chat_user1_item, parent, false);
                ViewHolder1 holder1 = new ViewHolder1();
                holder1.senderTextView = view.findViewById(R.id.chat_sender);
                holder1.messageTextView = view.findViewById(R.id.message_text);
                holder1.timeTextView = view.findViewById(R.id.time_text);
                view.setTag(holder1);
                return view;
            }
            case ("2"): {
                View view = mInflater.inflate(R.layout.lista_mesaje_header, parent, false);
                ViewHolder2 holder2 = new ViewHolder2();
                holder2.dataMesajTextView = view.findViewById(R.id.dataMesaj);
                view.setTag(holder2);
                return view;
            }
            case ("3"): {
                View view = mInflater.inflate(R.layout.chat_user2_item, parent, false);
                ViewHolder3 holder3 = new ViewHolder3();
                holder3.messageTextView = view.findViewById(R.id.message_text);
                holder3.timeTextView = view.findViewById(R.id.time_text);
                view.setTag(holder3);
                return view;
            }
            case ("4"): {
                View view = mInflater.inflate(R.layout.chat_user1_item, parent, false);
                ViewHolder4 holder4 = new ViewHolder4();
                holder4.senderTextView = view.findViewById(R.id.chat_sender);
                holder4.messageTextView = view.findViewById(R.id.message_text);
                holder4.timeTextView = view.findViewById(R.id.time_text);
                view.setTag(holder4);
                return view;
            }
        }
        // Reached only for a tip outside "1" to "4".
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to position and returns it, so the tip read next
        // belongs to that row.
        return getItemViewType((Cursor) getItem(position));
    }

    /**
     * Maps tip "1", "2" and "3" to types 0, 1 and 2, and "4" or any other value to 3. Separate
     * types keep the list from reusing, say, a header view for a chat row, whose holder cast in
     * bindView would then fail.
     */
    private int getItemViewType(Cursor cursor) {
        String tip = cursor.getString(cursor.getColumnIndexOrThrow("tip"));
        if (tip.equals("1"))
            return 0;
        if (tip.equals("2"))
            return 1;
        if (tip.equals("3"))
            return 2;
        return 3;
    }

    /**
     * Must be one more than the largest type getItemViewType returns, which is 3.
     */
    @Override
    public int getViewTypeCount() {

        return 4;
    }
}
