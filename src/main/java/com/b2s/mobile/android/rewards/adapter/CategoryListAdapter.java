/*
 * Binds Category objects to rows holding a name, an optional count and an optional remote image.
 * getView inflates and caches the child views once per row, then for each position writes the
 * count either into its own text view or appended to the name. The count gets its own view only if
 * the layout's count view exists and is not GONE. A count of -1 means no count is shown, and the
 * image is shown and loaded only when the category has an image URL.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Category;

import java.text.NumberFormat;
import java.util.List;

/**
 * Category list adapter shows each category allowing customer to browse further into program offering.
 */
public class CategoryListAdapter extends ArrayAdapter<Category>
{
    private List<Category> items;
    private LayoutInflater inflater;

    // formatter for short text values
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();

    public CategoryListAdapter(Context context, int textViewResourceId, List<Category> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_row, null);
            holder = new ViewHolder();
            holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
            holder.image = (RemoteImageView) convertView.findViewById(R.id.category_image);
            holder.categoryNumber = (TextView) convertView.findViewById(R.id.category_number);

            // A count view that the layout leaves GONE is treated as absent, so the count is
            // merged into the name. This is checked only at inflation, so the view's initial
            // visibility decides the format for the life of the row.
            if (holder.categoryNumber != null && holder.categoryNumber.getVisibility() == View.GONE)
        	{
        		holder.categoryNumber = null;
        	}

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = items.get(position);

        if (category != null) {
        	// row has a separate count display
            if (holder.categoryNumber != null) {
                holder.categoryName.setText(category.getName());

                // For example, a count of 1234 shows as "(1,234)" under default-locale grouping;
                // -1 clears the text so a recycled row does not keep an old count.
                if (category.getCount() != -1) {
                    holder.categoryNumber.setText("(" + nf.format(category.getCount()) + ")");
                }
                else
                {
                	holder.categoryNumber.setText("");
                }
            // no separate count display, so the count goes into the name text
            } else {
                if (category.getCount() != -1) {
                    // For example, a category named Books with a count of 12 shows as "Books
                    // (12)".
                    holder.categoryName.setText(category.getName() + " (" + nf.format(category.getCount()) + ")");
                }
                else
                {
                	holder.categoryName.setText(category.getName());
                }
            }
        }

        // There may be no image assigned
        if (holder.image != null) {
        	// A null category also hides the image, as does a missing URL.
        	if (category != null && category.getImageURL()!=null) {
            	holder.image.setVisibility(View.VISIBLE);
                holder.image.setURI(category.getImageURL());
                holder.image.loadImage();
        	}
        	else
        	{
            	holder.image.setVisibility(View.GONE);
        	}
        }

        return convertView;
    }

    private class ViewHolder {

        TextView categoryName;

        RemoteImageView image;

        TextView  categoryNumber;
    }
}
