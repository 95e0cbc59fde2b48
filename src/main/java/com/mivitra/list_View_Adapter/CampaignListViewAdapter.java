/*
 * Binds CampaignListModel rows to list items and narrows them by campaign name. getView reads
 * displayedData, which starts as the list passed in. The Filter from getFilter copies that list
 * into unfilteredData on its first run and searches the copy. publishResults then swaps
 * displayedData for the result and asks the list to redraw, so every filter shares the adapter's
 * two list fields.
 */
package com.mivitra.list_View_Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CampaignListViewAdapter extends BaseAdapter implements Filterable {
    public Activity activity;
    /**
     * Rows currently shown; each published filter result replaces it, so after filtering it is no
     * longer the list given to the constructor.
     */
    public ArrayList<CampaignListModel> displayedData;
    /**
     * Null until the first filter run, then a one-time copy of displayedData that every later
     * search uses; rows added to the constructor's list afterwards are not in it.
     */
    public ArrayList<CampaignListModel> unfilteredData;

    public CampaignListViewAdapter(Activity a, ArrayList<CampaignListModel> d) {
        activity = a;
        displayedData = d;
    }

    @Override
    public int getCount() {
        return displayedData.size();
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
        ViewHolder viewHolder;

        // A row view is inflated and its text views looked up only when there is no recycled view;
        // otherwise the holder kept in the tag gives the same views without another lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_campaign_list, null);

            viewHolder = new ViewHolder();

            viewHolder.idView = (TextView) convertView.findViewById(R.id.idTextView);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.nameTextView);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.statusTextView);

            viewHolder.iconView = (TextView) convertView.findViewById(R.id.icontextView);

            viewHolder.dateTimeView = (TextView) convertView.findViewById(R.id.datetimeTextView);
            viewHolder.groupNameView = (TextView) convertView.findViewById(R.id.groupnameTextView);

            // These three ids receive the sent, pending and failed values, in that order.
            viewHolder.sentView = (TextView) convertView.findViewById(R.id.textView23);
            viewHolder.pendingView = (TextView) convertView.findViewById(R.id.textView24);
            viewHolder.failedView = (TextView) convertView.findViewById(R.id.textView25);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CampaignListModel campaignListModel = displayedData.get(position);

        // The icon is the upper-cased first character of the name, e.g. "summer sale" gives "S";
        // an empty name makes charAt(0) throw.
        viewHolder.iconView.setText(("" + campaignListModel.getCampaignName().charAt(0)).toUpperCase());

        viewHolder.idView.setText(campaignListModel.getCampaignID());
        viewHolder.nameView.setText(campaignListModel.getCampaignName());

        // Green is set on every bind because a recycled row may still be red from an earlier
        // inactive campaign.
        viewHolder.statusView.setTextColor(activity.getResources().getColor(R.color.main_green));
        if (campaignListModel.getCampaignstatus().equals("INACTIVE")) {
            viewHolder.statusView.setTextColor(activity.getResources().getColor(R.color.main_red));
        }
        viewHolder.statusView.setText(campaignListModel.getCampaignstatus());

        viewHolder.dateTimeView.setText(campaignListModel.getCampaigndate_time());

        viewHolder.groupNameView.setText(campaignListModel.getCampaigngroupname());

        viewHolder.sentView.setText(campaignListModel.getCampaignSent());
        viewHolder.pendingView.setText(campaignListModel.getCampaignPending());
        viewHolder.failedView.setText(campaignListModel.getCampaignFailed());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<CampaignListModel> results = new ArrayList<CampaignListModel>();
                // performFiltering runs off the UI thread; the copy is taken on the first call,
                // before any publishResults has replaced displayedData, so it holds the full list.
                if (unfilteredData == null) {
                    unfilteredData = new ArrayList<CampaignListModel>(displayedData);
                }
                if (constraint == null || constraint.length() == 0) {
                    oReturn.count = unfilteredData.size();
                    oReturn.values = unfilteredData;
                } else {
                    Locale loc = Locale.getDefault();
                    // The query and each name are lower-cased with the default locale, so case is
                    // ignored: query "Sale" keeps "Summer SALE" because "summer sale" contains
                    // "sale".
                    constraint = constraint.toString().toLowerCase(loc);

                    for (int i = 0, l = unfilteredData.size(); i < l; i++) {
                        final CampaignListModel g = unfilteredData.get(i);

                        final String title = g.getCampaignName().toLowerCase(loc);
                        if (title.contains(constraint.toString())) {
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
                // The cast holds because both branches store an ArrayList in values;
                // notifyDataSetChanged makes the list call getCount and getView again on the new
                // rows.
                displayedData = (ArrayList<CampaignListModel>) results.values;
                CampaignListViewAdapter.this.notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder {
        public TextView idView;
        public TextView nameView;
        public TextView statusView;

        public TextView iconView;

        public TextView dateTimeView;
        public TextView groupNameView;

        public TextView sentView;
        public TextView pendingView;
        public TextView failedView;
    }
}
