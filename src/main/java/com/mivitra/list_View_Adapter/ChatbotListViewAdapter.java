/*
 * Binds ChatbotListModel rows to list items and narrows them by chatbot name. getView reads
 * displayedData. On its first run the filter copies displayedData into unfilteredData, then
 * matches names against the lower-cased query. publishResults replaces displayedData with the
 * matches and triggers a redraw.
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

public class ChatbotListViewAdapter extends BaseAdapter implements Filterable {
    public Activity activity;
    public ArrayList<ChatbotListModel> displayedData;
    /**
     * Stays null until the first filter run, then holds a single copy of the full list that all
     * later searches use.
     */
    public ArrayList<ChatbotListModel> unfilteredData;

    public ChatbotListViewAdapter(Activity a, ArrayList<ChatbotListModel> d) {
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

        // Only a new row is inflated and searched for its views; recycled rows reuse the
        // ViewHolder kept in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_chatbot_list, null);

            viewHolder = new ViewHolder();

            viewHolder.idView = (TextView) convertView.findViewById(R.id.chatbotIdTextView);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.chatbotNameTextView);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.statusTextView);

            viewHolder.iconView = (TextView) convertView.findViewById(R.id.icontextView);

            viewHolder.keywordsView = (TextView) convertView.findViewById(R.id.keywordTextView);
            viewHolder.closedView = (TextView) convertView.findViewById(R.id.closedTextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ChatbotListModel chatbotListModel = displayedData.get(position);

        // The icon letter is the name's first character, upper-cased; getView throws if the name
        // is empty.
        viewHolder.iconView.setText(("" + chatbotListModel.getChatbotName().charAt(0)).toUpperCase());

        viewHolder.idView.setText(chatbotListModel.getChatbotID());
        viewHolder.nameView.setText(chatbotListModel.getChatbotName());

        // Reset to green first because a reused row may still be red; only an exact "INACTIVE"
        // status turns it red.
        viewHolder.statusView.setTextColor(activity.getResources().getColor(R.color.main_green));
        if (chatbotListModel.getChatbotStatus().equals("INACTIVE")) {
            viewHolder.statusView.setTextColor(activity.getResources().getColor(R.color.main_red));
        }
        viewHolder.statusView.setText(chatbotListModel.getChatbotStatus());

        viewHolder.keywordsView.setText(chatbotListModel.getChatbotKeywords());

        viewHolder.closedView.setText(chatbotListModel.getChatbotClosed());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<ChatbotListModel> results = new ArrayList<ChatbotListModel>();
                if (unfilteredData == null) {
                    unfilteredData = new ArrayList<ChatbotListModel>(displayedData);
                }
                // A null or empty query returns the snapshot itself, which brings back every row.
                if (constraint == null || constraint.length() == 0) {
                    oReturn.count = unfilteredData.size();
                    oReturn.values = unfilteredData;
                } else {
                    Locale loc = Locale.getDefault();
                    // Lower-casing both sides with the default locale makes the search ignore
                    // case, e.g. query "Bot" matches "HelpBot" because "helpbot" contains "bot".
                    constraint = constraint.toString().toLowerCase(loc);

                    for (int i = 0, l = unfilteredData.size(); i < l; i++) {
                        final ChatbotListModel g = unfilteredData.get(i);

                        final String title = g.getChatbotName().toLowerCase(loc);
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
                // Both branches put an ArrayList in values, so the cast holds; the redraw then
                // sizes the list from the new displayedData.
                displayedData = (ArrayList<ChatbotListModel>) results.values;
                ChatbotListViewAdapter.this.notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder {
        public TextView idView;
        public TextView nameView;

        public TextView statusView;
        public TextView iconView;

        public TextView keywordsView;
        public TextView closedView;
    }
}
