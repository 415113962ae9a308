/*
 * Binds a list of Project items to rows of the project_item layout. getView either inflates a new
 * row and stores its four child views in a ViewHolder kept as the row's tag, or takes the holder
 * from a recycled row. It then fills the name, location, brief and logo image from the Project at
 * that position.
 */
package com.dalrilix.pretz.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.models.Project;

import java.util.List;

public class ProjectAdapter extends ArrayAdapter<Project> {
    public ProjectAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ProjectAdapter(Context context, int resource, List<Project> objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A null convertView means there is no row to recycle. Otherwise the holder saved in the
        // tag spares repeated findViewById lookups.
        if (v == null) {
            holder = new ViewHolder();
            // With a null root, the layout attributes on project_item's root element are not
            // applied when inflating.
            v = LayoutInflater.from(getContext()).inflate(R.layout.project_item, null);
            holder.briefView = (TextView) v.findViewById(R.id.main_item_brief);
            holder.locationView = (TextView) v.findViewById(R.id.main_item_location);
            holder.nameView = (TextView) v.findViewById(R.id.main_item_name);
            holder.draweeView = (SimpleDraweeView) v.findViewById(R.id.main_item_image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Every shown field is set again on each call, so a recycled row never keeps text or an
        // image from the project it showed before.
        Project p = getItem(position);
        holder.nameView.setText(p.getName());
        holder.locationView.setText(p.getLocation());
        holder.briefView.setText(p.getBrief());
        Uri uri = Uri.parse(p.getLogo());
        // The ratio is width over height, about 4:3, so the image height follows its width.
        holder.draweeView.setAspectRatio(1.33f);
        holder.draweeView.setImageURI(uri);

        return v;
    }


    class ViewHolder {
        private TextView nameView;
        private TextView locationView;
        private TextView briefView;
        private SimpleDraweeView draweeView;

    }
}
