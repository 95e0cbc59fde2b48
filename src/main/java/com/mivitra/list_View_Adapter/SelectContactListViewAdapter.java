/*
 * Shows rows of a number, a date-time and a call type, and narrows them by a search string. The
 * first time a filter runs, the whole list is copied into originalData. From then on every search
 * scans that copy, while publishResults replaces selectData, the list that getCount and getView
 * read. A row matches when its number, call type or date-time contains the search text, ignoring
 * case.
 */
package com.mivitra.list_View_Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.Locale;

public class SelectContactListViewAdapter extends BaseAdapter implements Filterable
{

    public Activity activity;
    public ArrayList<SelectContactListModel> selectData;
    /**
     * Null until the first filtering pass, then a snapshot of the rows at that moment.
     */
    public ArrayList<SelectContactListModel> originalData;


    public SelectContactListViewAdapter(Activity activity, ArrayList<SelectContactListModel> data)
    {
        this.activity = activity;
        // The list passed in is kept as is; originalData is left unset here.
        this.selectData = data;
    }
    @Override
    public int getCount()
    {
        return selectData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here, and getItemId returns 0 for every position, so getView reads rows
        // from selectData itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder
    {
        public TextView contactNumber;
        public TextView dateTime;
        public TextView callType;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint,FilterResults results)
            {
                // The matching list becomes the displayed one, and notifyDataSetChanged makes the
                // list view call getCount and getView again.
                selectData = (ArrayList<SelectContactListModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {

                FilterResults results = new FilterResults();
                ArrayList<SelectContactListModel> filteredArrayNames = new ArrayList<SelectContactListModel>();
                // On the first call no result has been published yet, so selectData still holds
                // every row and the copy captures the full list. Because it is a copy, later
                // changes to the list passed in are not seen by searches.
                if (originalData == null) {
                    originalData = new ArrayList<SelectContactListModel>(selectData);
                }
                if(constraint == null || constraint.length() == 0)
                {
                    // A null or empty constraint publishes originalData itself, restoring every
                    // row.
                    results.count = originalData.size();
                    results.values = originalData;
                }
                else
                {
                    Locale locale = Locale.getDefault();
                    constraint = constraint.toString().toLowerCase(locale);
                    for (int i = 0; i < originalData.size(); i++)
                    {

                        SelectContactListModel model = originalData.get(i);
                        String contactNumber = model.getContactNumber();
                        String callType = model.getCallType();
                        String dateTime = model.getDateTime();

                        // For example, "MIS" becomes "mis" and keeps a row whose call type is
                        // "Missed", even when its number and date-time do not match.
                        if(contactNumber.toLowerCase(locale).contains(constraint.toString()) || callType.toLowerCase(locale).contains(constraint.toString()) || dateTime.toLowerCase(locale).contains(constraint.toString()))
                        {
                            filteredArrayNames.add(model);
                        }
                    }

                    results.count = filteredArrayNames.size();
                    results.values = filteredArrayNames;
                }
                return results;
            }

        };

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.custom_select_contact_list, null);
            viewHolder = new ViewHolder();
            viewHolder.contactNumber = (TextView) convertView.findViewById(R.id.groupNameTextView);
            viewHolder.dateTime = (TextView) convertView.findViewById(R.id.contactsTextView);
            ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            viewHolder.callType = (TextView) convertView.findViewById(R.id.openTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position indexes the list last published, so after a filter it counts only matching
        // rows.
        SelectContactListModel pm = selectData.get(position);

        viewHolder.contactNumber.setText(pm.getContactNumber());
        viewHolder.dateTime.setText(pm.getDateTime());
        viewHolder.callType.setText(pm.getCallType());

        return convertView;
    }
}
