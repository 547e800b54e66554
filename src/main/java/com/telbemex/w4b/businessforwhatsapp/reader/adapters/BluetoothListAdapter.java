/*
 * Binds a list of delimited strings to rows that each show a label and a check box. Each item is
 * split on "@a@" into at least three fields: a value, a label and a flag. The row shows the label
 * above the value and checks the box only when the flag is exactly "true". A recycled row reuses
 * the ViewHolder stored as its tag.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;

import java.util.ArrayList;

public class BluetoothListAdapter extends ArrayAdapter<String> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list is passed to the superclass, so both read the same items.
     */
    public ArrayList<String> items;

    public BluetoothListAdapter(Context context, ArrayList<String> objects) {
        super(context, R.layout.bluetooth_layout, objects);
        this.context = context;
        items = objects;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_layout, null);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.TVname);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.CBblock);
            if (items != null && items.size() > position) {
                // Only the first field is kept as the holder's value, and only when the row is
                // first inflated.
                String value = items.get(position).split("@a@")[0];
                holder.value = value;
            }
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        if (items != null && items.size() > position) {
            String[] fields = items.get(position).split("@a@");
            // For "42@a@Phone@a@true" the label reads "Phone", then a line break, then "42", and
            // the box is checked.
            holder.label.setText(fields[1]+"\n"+fields[0]);
            holder.checkBox.setChecked(fields[2].equals("true"));
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView label;
        public String value;
        public CheckBox checkBox;
    }
}
