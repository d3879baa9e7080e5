/*
 * Shows a list of note maps as notes_list_row views, inflating a row only when no recycled view is
 * passed in. Each row shows the note's date, formatted with the app-wide date-time pattern, its
 * title and its content cut to a preview length. One Calendar is reused to turn each note's stored
 * milliseconds into a Date.
 */
package com.t2.t2expense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NotesListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private Context context;
    private ArrayList<HashMap<String, Object>> items;
    /**
     * Created once and reset for every row, so no new Calendar is made per row.
     */
    private Calendar c;

    public NotesListAdapter(Context cxt, ArrayList<HashMap<String, Object>> items) {
        super(cxt, R.layout.notes_list_row, items);
        this.context = cxt;
        this.items = items;

        c = Calendar.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.notes_list_row, null);
        }
        HashMap<String, Object> item = items.get(position);
        // A null entry is returned without any binding.
        if (item != null) {
            processView(v, item);
        }
        return v;
    }

    private void processView(View v, HashMap<String, Object> item) {
        TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
        TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);


        // The date is read as epoch milliseconds and formatted with the pattern MyApplication set
        // from preferences.
        c.setTimeInMillis(Utils.toLong(item.get("date")));
        txtDate.setText(Utils.formatDate(c.getTime(), Constant.APPLICATION_DATE_TIME_PATTERN));

        String strContent = Utils.toString(item.get("content"));

        // Content longer than the limit N keeps its first N characters and gets "...", so it ends
        // up N+3 long; content of exactly N characters is left unchanged.
        if (strContent.length() > Constant.MAX_NOTE_CONTENT_PREVIEW) {
            strContent = strContent.substring(0, Constant.MAX_NOTE_CONTENT_PREVIEW) + "...";
        }

        txtContent.setText(strContent);
        txtTitle.setText(Utils.toString(item.get("title")));
    }

}
