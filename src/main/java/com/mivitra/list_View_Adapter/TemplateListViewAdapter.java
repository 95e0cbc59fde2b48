/*
 * Shows templates as rows with a letter icon, id, name and contacts text, and narrows them by
 * name. On the first filter pass, data is copied into originalData. Each later search scans that
 * copy, and publishResults replaces data, the list that getCount and getView read. An empty search
 * publishes the full copy again.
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
import java.util.Locale;

public class TemplateListViewAdapter extends BaseAdapter implements Filterable
{
    public Activity activity;
    public ArrayList<TemplateListModel> data;
    /**
     * Null until the first filter runs; it then keeps every template for later searches.
     */
    public ArrayList<TemplateListModel> originalData;


    public TemplateListViewAdapter(Activity activity, ArrayList<TemplateListModel> data)
    {
        this.activity = activity;
        this.data = data;
    }
    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here, and getItemId returns 0 for every position, so getView reads
        // templates from data directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder
    {
        public TextView templateId;
        public TextView templateName;
        public TextView contacts;
        /**
         * Shows a single letter rather than an image, which is why it is a TextView.
         */
        public TextView icon;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint,FilterResults results)
            {
                // Swaps in the matching list and tells the list view to redraw from it.
                data = (ArrayList<TemplateListModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {

                FilterResults results = new FilterResults();
                ArrayList<TemplateListModel> filteredArrayNames = new ArrayList<TemplateListModel>();
                if (originalData == null) {
                    // Copied before any result is published, while data still holds every
                    // template, so the snapshot is complete.
                    originalData = new ArrayList<TemplateListModel>(data);
                }
                // A null or empty constraint restores all templates by publishing originalData
                // itself.
                if(constraint == null || constraint.length() == 0)
                {
                    results.count = originalData.size();
                    results.values = originalData;
                }
                else
                {
                    Locale locale = Locale.getDefault();
                    constraint = constraint.toString().toLowerCase(locale);
                    for (int i = 0; i < originalData.size(); i++) {

                        TemplateListModel model = originalData.get(i);
                        String name = model.getName();
                        // Only the name is matched, case-insensitively with the default locale:
                        // "off" keeps a template named "Big Offer" but ignores its contacts text.
                        if(name.toLowerCase(locale).contains(constraint.toString()))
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
            convertView = inflater.inflate(R.layout.custom_template_list, null);
            viewHolder = new ViewHolder();
            viewHolder.templateId = (TextView) convertView.findViewById(R.id.groupIdTextView);
            viewHolder.templateName = (TextView) convertView.findViewById(R.id.groupNameTextView);
            viewHolder.contacts = (TextView) convertView.findViewById(R.id.contactsTextView);
            viewHolder.icon = (TextView) convertView.findViewById(R.id.icontextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position refers to the list last published, so after filtering it indexes matches only.
        TemplateListModel template = data.get(position);

        // For example, the name "offer sale" gives "O". An empty name would make charAt(0) throw
        // StringIndexOutOfBoundsException.
        viewHolder.icon.setText((template.getName().charAt(0)+"").toUpperCase());
        viewHolder.templateId.setText(template.getID());
        viewHolder.templateName.setText(template.getName());
        viewHolder.contacts.setText(template.getContacts());
        return convertView;
    }
}
