/*
 * Shows contacts with a checkbox each, lets the user search them by name or number, and records
 * each tick in the contact's status. groupData is what the list shows and groupDataOriginal is the
 * full list; both start as the same list from the constructor. getView maps each shown row back to
 * the full list through the contact id. A checkbox click flips that contact's status and reports
 * the new value to the listener.
 */
package com.mivitra.list_View_Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsListViewAdapter extends BaseAdapter implements Filterable {
    public Activity activity;
    public ArrayList<ContactsListModel> groupData;
    public ArrayList<ContactsListModel> groupDataOriginal;

    /**
     * Receives the new checked state, true or false, after each checkbox click.
     */
    public NumberClassListener listener;

    public ContactsListViewAdapter(Activity a, ArrayList<ContactsListModel> d, NumberClassListener l) {
        activity = a;
        groupData = d;
        groupDataOriginal = d;

        listener = l;
    }

    @Override
    public int getCount() {
        return groupData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_contacts_list_checkbox, null);

            holder = new ViewHolder();

            holder.contactIdView = (TextView) convertView.findViewById(R.id.contactIdTextView);
            holder.contactNameView = (TextView) convertView.findViewById(R.id.contactNameTextView);
            holder.contactNumberView = (TextView) convertView.findViewById(R.id.contactNumberTextView);
            holder.sendSmsCheckBox = (CheckBox) convertView.findViewById(R.id.sendSmsCB);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // the contact id doubles as the index into the unfiltered list
        int origPos = Integer.parseInt(groupData.get(position).getContactID());

        // Ids must be decimal integers equal to positions in groupDataOriginal: a row whose id is
        // "3" reads groupDataOriginal.get(3) even at position 0 of a filtered list; any other id
        // throws on parse or lookup.
        ContactsListModel contact = groupDataOriginal.get(origPos);

        holder.contactIdView.setText(contact.getContactID());
        holder.contactNameView.setText(contact.getContactName());
        holder.contactNumberView.setText(contact.getContactNumber());
        // The checked state is set from the model on every bind, so a recycled row does not keep
        // an earlier contact's tick.
        holder.sendSmsCheckBox.setChecked(contact.getContactStatus());
        // The checkbox id carries the contact id, so the click handler, which receives only the
        // view, can find the contact in groupDataOriginal.
        holder.sendSmsCheckBox.setId(Integer.parseInt(contact.getContactID()));

        holder.sendSmsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View chkBox) {
                int index = chkBox.getId();

                // Flips the stored status: true becomes false and the listener gets false, and the
                // reverse.
                if (groupDataOriginal.get(index).getContactStatus()) {
                    groupDataOriginal.get(index).setContactStatus(false);
                    listener.callback(false);
                } else {
                    groupDataOriginal.get(index).setContactStatus(true);
                    listener.callback(true);
                }
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<ContactsListModel> results = new ArrayList<ContactsListModel>();
                // No query shows the full list again; this class assigns groupDataOriginal only in
                // the constructor, so no snapshot copy is taken.
                if (constraint == null || constraint.length() == 0) {
                    oReturn.count = groupDataOriginal.size();
                    oReturn.values = groupDataOriginal;
                } else {
                    Locale loc = Locale.getDefault();
                    constraint = constraint.toString().toLowerCase(loc);

                    for (int i = 0, l = groupDataOriginal.size(); i < l; i++) {
                        final ContactsListModel g = groupDataOriginal.get(i);

                        final String title = g.getContactName().toLowerCase(loc);
                        final String number = g.getContactNumber().toLowerCase(loc);
                        // A contact is kept when its lower-cased name or number contains the
                        // lower-cased query, e.g. query "98" keeps a contact whose number contains
                        // "98", whatever its name.
                        if (title.contains(constraint.toString()) || number.contains(constraint.toString())) {
                            results.add(g);
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                }
                return oReturn;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                groupData = (ArrayList<ContactsListModel>) results.values;
                ContactsListViewAdapter.this.notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder {
        public TextView contactIdView;
        public TextView contactNameView;
        public TextView contactNumberView;

        public CheckBox sendSmsCheckBox;
    }

    /**
     * Holds the holder of the row bound most recently; getView reassigns it on each call before
     * using it.
     */
    public ContactsListViewAdapter.ViewHolder holder;
}
