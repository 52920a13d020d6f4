package lv.tele2.manazz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * Spinner adapter over message keys; each item shows the looked-up message.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return translate(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return translate(super.getDropDownView(position, convertView, parent), position);
    }

    private View translate(View view, int position) {
        ((TextView) view).setText(MessageServiceHelper.getMessage(getItem(position)));
        return view;
    }
}
