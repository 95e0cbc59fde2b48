/*
 * Binds GroupListModel rows to list items that show an id, a name, a contacts value and an
 * initial, and narrows the rows by name. getView reads displayedData. On its first run the filter
 * copies that list into unfilteredData and searches the copy. publishResults installs the result
 * as displayedData before redrawing.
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

public class GroupListViewAdapter extends BaseAdapter implements Filterable {
    public Activity activity;
    /**
     * Replaced by each published filter result; getCount and getView always read its current
     * value.
     */
    public ArrayList<GroupListModel> displayedData;
    /**
     * Created once, on the first filter run, as a copy of the list shown at that moment; every
     * later query, including the empty one, draws from it.
     */
    public ArrayList<GroupListModel> unfilteredData;

    public GroupListViewAdapter(Activity a, ArrayList<GroupListModel> d) {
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

        // Inflation and view lookup happen only for new rows; recycled rows get their views back
        // from the ViewHolder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_group_list, null);

            viewHolder = new ViewHolder();

            viewHolder.idView = (TextView) convertView.findViewById(R.id.groupIdTextView);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.groupNameTextView);

            viewHolder.contactsView = (TextView) convertView.findViewById(R.id.contactsTextView);

            viewHolder.iconView = (TextView) convertView.findViewById(R.id.icontextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GroupListModel group = displayedData.get(position);

        // The icon is the upper-cased first letter of getName(). An empty name makes
        // charAt(0) throw.
        viewHolder.iconView.setText(("" + group.getName().charAt(0)).toUpperCase());

        viewHolder.idView.setText(group.getID());
        viewHolder.nameView.setText(group.getName());

        viewHolder.contactsView.setText(group.getContacts());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<GroupListModel> results = new ArrayList<GroupListModel>();
                if (unfilteredData == null) {
                    unfilteredData = new ArrayList<GroupListModel>(displayedData);
                }
                // A null or empty query returns the whole snapshot, restoring every group.
                if (constraint == null || constraint.length() == 0) {
                    oReturn.count = unfilteredData.size();
                    oReturn.values = unfilteredData;
                } else {
                    Locale loc = Locale.getDefault();
                    // The query and the names are lower-cased with the default locale, so "Fam"
                    // keeps a group named "Family" because "family" contains "fam".
                    constraint = constraint.toString().toLowerCase(loc);

                    for (int i = 0, l = unfilteredData.size(); i < l; i++) {
                        final GroupListModel g = unfilteredData.get(i);

                        final String title = g.getName().toLowerCase(loc);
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
                // values is an ArrayList in both branches, so the cast holds; notifyDataSetChanged
                // makes the list re-read getCount and getView.
                displayedData = (ArrayList<GroupListModel>) results.values;
                GroupListViewAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the four text views of one row, so findViewById runs once per inflated view.
     */
    private class ViewHolder {
        public TextView idView;
        public TextView nameView;
        public TextView contactsView;

        public TextView iconView;
    }
}
