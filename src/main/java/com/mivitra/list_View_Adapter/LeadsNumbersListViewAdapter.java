/*
 * Shows lead contacts as checkbox rows that can be narrowed by a search string, while each
 * contact's checked state lives on the contact object. The filter replaces numbersData with the
 * matching subset. Each row, however, is drawn from numbersDataOriginal by using the contact id as
 * an index into it. The checkbox carries that same index as its view id, so a click toggles the
 * full-list entry and reports the new state to the listener.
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
import java.util.Locale;

public class LeadsNumbersListViewAdapter extends BaseAdapter implements Filterable

{
    public Activity activity;
    public ArrayList<LeadsNumbersListModel> numbersData;
    public ArrayList<LeadsNumbersListModel> numbersDataOriginal;
    /**
     * A single holder shared by the adapter and reassigned on every getView call; the per-row
     * holder is kept in each row view's tag.
     */
    public LeadsNumbersListViewAdapter.ViewHolder viewHolder;
    /**
     * Receives the new checked value after every checkbox click.
     */
    public NumberClassListener listener;

    public LeadsNumbersListViewAdapter(Activity activity, ArrayList<LeadsNumbersListModel> numbersData, NumberClassListener listener)
    {
        this.activity = activity;
        this.numbersData = numbersData;
        // Stores the same list object as numbersData rather than a copy. It still holds every
        // contact after filtering, because publishResults only reassigns numbersData.
        this.numbersDataOriginal = numbersData;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Counts the displayed list, so the count shrinks after a filter and returns to the full
        // size once an empty constraint is published.
        return numbersData.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null here, and getItemId returns 0 for every position, so row data has to be
        // read from the lists directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class ViewHolder
    {
        public TextView contactId;
        public TextView contactName;
        public TextView contactNumber;
        public TextView contactAddress;
        public CheckBox sendSmsCheckBox;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint,FilterResults results)
            {
                // Only the displayed list is swapped; later searches still loop over
                // numbersDataOriginal, so they see every contact.
                numbersData = (ArrayList<LeadsNumbersListModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {

                FilterResults results = new FilterResults();
                ArrayList<LeadsNumbersListModel> filteredArrayNames = new ArrayList<LeadsNumbersListModel>();
                // A null or empty constraint publishes the full list object itself, which brings
                // back every row.
                if(constraint == null || constraint.length() == 0)
                {
                    results.count = numbersDataOriginal.size();
                    results.values = numbersDataOriginal;
                }
                else
                {
                    Locale locale = Locale.getDefault();
                    // The constraint and each field are lowercased with the default locale, so
                    // case is ignored. For example, "RA" becomes "ra" and matches any name
                    // containing "Ra".
                    constraint = constraint.toString().toLowerCase(locale);
                    for (int i = 0; i < numbersDataOriginal.size(); i++) {

                        LeadsNumbersListModel contact = numbersDataOriginal.get(i);
                        String name = contact.getContactName();
                        String number = contact.getContactNumber();
                        // A contact is kept when either its name or its number contains the
                        // constraint, and matches keep the order of numbersDataOriginal.
                        if(name.toLowerCase(locale).contains(constraint.toString()) || number.toLowerCase(locale).contains(constraint.toString()))
                        {
                            filteredArrayNames.add(contact);
                        }
                    }

                    results.count = filteredArrayNames.size();
                    results.values = filteredArrayNames;
                }
                return results;
            }

        };
        return filter;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflates the row and looks up its child views only for a new row; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_leads_contacts_list_checkbox,null);
            viewHolder = new ViewHolder();
            viewHolder.contactId = (TextView) convertView.findViewById(R.id.contactIdTextView);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactNameTextView);
            viewHolder.contactNumber = (TextView) convertView.findViewById(R.id.contactNumberTextView);
            viewHolder.contactAddress = (TextView) convertView.findViewById(R.id.contactAdressTextView);
            viewHolder.sendSmsCheckBox = (CheckBox) convertView.findViewById(R.id.sendSmsCB);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The contact id is the index of the contact in the unfiltered list
        int index = Integer.parseInt(numbersData.get(position).getContactID());
        // Suppose the ids are "0", "1" and "2", and a filter leaves only the third contact:
        // position 0 parses "2" and reads numbersDataOriginal.get(2). An id that is not numeric
        // throws NumberFormatException, and one past the end throws IndexOutOfBoundsException.
        LeadsNumbersListModel model = numbersDataOriginal.get(index);

        viewHolder.contactId.setText(model.getContactID());
        viewHolder.contactName.setText(model.getContactName());
        viewHolder.contactNumber.setText(model.getContactNumber());
        viewHolder.contactAddress.setText(model.getContactAdress());
        // The box is set from the model on every bind so that a recycled row does not keep the
        // previous contact's tick.
        viewHolder.sendSmsCheckBox.setChecked(model.getContactStatus());
        // The original-list index becomes the checkbox's view id, which is how the click handler
        // finds its contact without capturing the position.
        viewHolder.sendSmsCheckBox.setId(Integer.parseInt(model.getContactID()));
        // A new listener is set on each bind, replacing the one left on a recycled checkbox.
        viewHolder.sendSmsCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                Integer i = view.getId();
                // Flips the stored status and passes the new value on: a checked contact becomes
                // false and callback(false) runs.
                if(numbersDataOriginal.get(i).getContactStatus())
                {
                    numbersDataOriginal.get(i).setContactStatus(false);
                    listener.callback(false);
                }
                else
                {
                    numbersDataOriginal.get(i).setContactStatus(true);
                    listener.callback(true);
                }
            }

        });

        return convertView;
    }

}
