/*
 * Shifts a spinner's items up by one and answers position 0 itself. There it gives a null item, id
 * -1, a view with the spinner's prompt while closed, an empty view in the open list, and a
 * disabled row. Every other position is passed to the wrapped adapter one lower, so position 3
 * here is wrapped item 2.
 */
package com.bellavex.smsparking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner's adapter with a first row that shows the spinner's prompt and holds no item,
 * so that nothing is chosen until the user chooses. The wrapped rows follow one position down.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

    private final SpinnerAdapter adapter;
    private final Context context;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter still gives a count of 1, the prompt row alone.
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // SMSActivity treats a null item as the prompt row.
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView promptView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
            // The parent must be a Spinner, since its prompt gives the text; any other parent
            // throws ClassCastException here.
            promptView.setText(((Spinner) parent).getPrompt());
            return promptView;
        }
        // convertView is not passed on, so the wrapped adapter always builds a fresh view; a
        // recycled view could be the prompt row's TextView.
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The prompt row takes no room in the list of cities.
        return position == 0 ? new View(context) : adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled row can't be tapped in the open list, so position 0 is reached only by code.
        return position != 0;
    }
}
