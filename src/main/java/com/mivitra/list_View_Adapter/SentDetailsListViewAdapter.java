/*
 * Lists the contacts a message went to, each with a sent or not-sent icon, and narrows them by
 * searching the contact text. The first filtering pass copies sentData into sentDataOriginal.
 * Searches then scan that copy, and publishResults swaps sentData, which getCount and getView
 * read, for the result.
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

public class SentDetailsListViewAdapter extends BaseAdapter implements Filterable
{
    public Activity activity;
    public ArrayList<SentDetailsListModel> sentData;
    /**
     * Null until the first filter runs, then the full set that every later search scans.
     */
    public ArrayList<SentDetailsListModel> sentDataOriginal;


    public SentDetailsListViewAdapter(Activity activity, ArrayList<SentDetailsListModel> data)
    {
        this.activity = activity;
        this.sentData = data;
    }
    @Override
    public int getCount()
    {
        return sentData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here, and getItemId returns 0 for every position, so row data comes from
        // sentData inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint,FilterResults results)
            {
                // Only the displayed list changes; sentDataOriginal keeps every entry for later
                // searches.
                sentData = (ArrayList<SentDetailsListModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {

                FilterResults results = new FilterResults();
                ArrayList<SentDetailsListModel> filteredArrayNames = new ArrayList<SentDetailsListModel>();
                if (sentDataOriginal == null) {
                    // Taken before any result is published, so it holds the complete list; later
                    // changes to the list passed in are not reflected.
                    sentDataOriginal = new ArrayList<SentDetailsListModel>(sentData);
                }
                // An empty or null search publishes the full copy, bringing every row back.
                if(constraint == null || constraint.length() == 0)
                {
                    results.count = sentDataOriginal.size();
                    results.values = sentDataOriginal;
                }
                else
                {
                    Locale locale = Locale.getDefault();
                    constraint = constraint.toString().toLowerCase(locale);
                    for (int i = 0; i < sentDataOriginal.size(); i++) {

                        SentDetailsListModel model = sentDataOriginal.get(i);
                        String number = model.getContacts();
                        // Only the contact text is tested, lowercased on both sides with the
                        // default locale, so "AB" matches a contact containing "ab" in any case.
                        if(number.toLowerCase(locale).contains(constraint.toString()))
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
        return filter;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.custom_sent_details_list, null);
            viewHolder = new ViewHolder();
            viewHolder.status = (ImageView) convertView.findViewById(R.id.statusImageView);
            viewHolder.number = (TextView) convertView.findViewById(R.id.numberTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SentDetailsListModel model = sentData.get(position);
        // Both branches set an image, so a recycled row never keeps the previous row's icon: true
        // shows ic_sent and false shows ic_notsent.
        if(model.getStatus())
        {
            viewHolder.status.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_sent));
        }
        else
        {
            viewHolder.status.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_notsent));
        }
        viewHolder.number.setText(model.getContacts());

        return convertView;
    }

    /**
     * Caches the two child views in each row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        public TextView number;
        public ImageView status;
    }
}
