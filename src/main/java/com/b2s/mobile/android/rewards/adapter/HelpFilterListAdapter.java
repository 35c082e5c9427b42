/*
 * Shows each filter name with the description at the same index of a second list. getView reads
 * both lists at the position, so descriptions must be at least as long as items, whose size sets
 * the row count through ArrayAdapter. Rows are inflated once and their text views are cached in a
 * ViewHolder tag. A null name leaves both texts unchanged.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;

import java.util.List;

/**
 * Help list adapter shows each filter name with its description.
 */
public class HelpFilterListAdapter extends ArrayAdapter<String>
{
    private List<String> items;
    private List<String> descriptions;
    private LayoutInflater inflater;

    public HelpFilterListAdapter(Context context, int textViewResourceId, List<String> items, List<String> descriptions) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.descriptions = descriptions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filter_help_row, null);
            holder = new ViewHolder();
            holder.filterName = (TextView) convertView.findViewById(R.id.filter_name);
            holder.filterDescription = (TextView) convertView.findViewById(R.id.filter_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String filterName = items.get(position);
        // Read before the null check on the name, so this lookup happens for every position.
        String description = descriptions.get(position);

        if (filterName != null) {
        	if (holder.filterName != null)
        	{
        		holder.filterName.setText(filterName);
        	}

            if (holder.filterDescription != null)
            {
            	holder.filterDescription.setText(description);
            }
        }

        return convertView;
    }

    private class ViewHolder {

        TextView filterName;

        TextView filterDescription;
    }
}
