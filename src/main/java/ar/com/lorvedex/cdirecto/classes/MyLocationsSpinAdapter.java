/*
 * Lets a spinner show an array of saved places by name. The array given to the constructor is kept
 * in its own field, and getCount, getItem and both view methods read from it. The closed view and
 * each dropdown row are built by the same helper. That helper reuses the recycled view when there
 * is one, and inflates the layout only when there is none.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over the saved places; every row, closed or dropped down, shows the place's
 * name in the layout's TextView.
 */
public class MyLocationsSpinAdapter extends ArrayAdapter<Location> {
    private final Location[] values;
    private final int resource;

    public MyLocationsSpinAdapter(Context context, int textViewResourceId, Location[] values) {
        super(context, textViewResourceId, values);
        this.resource = textViewResourceId;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Location getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it means nothing outside this array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return nameView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return nameView(position, convertView, parent);
    }

    private View nameView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The layout's root can itself be a TextView, as in a simple spinner item. Otherwise the
        // label must have the id android.R.id.text1.
        TextView label = (view instanceof TextView) ? (TextView) view
                : (TextView) view.findViewById(android.R.id.text1);
        label.setText(values[position].getName());
        return view;
    }
}
