/*
 * Shows a user's projects as rows of fragment_user_project_item, each holding a title, a location
 * and a logo image. getCount, getItem and getView read straight from the list passed in, so they
 * reflect that list as it is when called. getView keeps the three child views in a ViewHolder tag
 * so that recycled rows skip the lookups.
 */
package com.dalrilix.pretz.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.models.Project;

import java.util.List;

public class UserProjectAdapter extends BaseAdapter {
    private Context context;
    private List<Project> dataList;

    public UserProjectAdapter(Context context, List<Project> dataList) {
        this.dataList = dataList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Project project = this.dataList.get(position);
        ViewHolder holder;
        // A null v means a new row must be inflated. Otherwise the holder stored in its tag by an
        // earlier call is reused.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.fragment_user_project_item, null);
            holder = new ViewHolder();
            holder.project_img = (SimpleDraweeView) v.findViewById(R.id.project_img);
            holder.project_name = (TextView) v.findViewById(R.id.project_title);
            holder.project_location = (TextView) v.findViewById(R.id.project_location);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.project_name.setText(project.getName());
        holder.project_location.setText(project.getLocation());
        Uri uri = Uri.parse(project.getLogo());
        // The width-to-height ratio of 1.33, about 4:3, is the same one ProjectAdapter uses for
        // its rows.
        holder.project_img.setAspectRatio(1.33f);
        holder.project_img.setImageURI(uri);
        return v;
    }

    class ViewHolder {
        private TextView project_name;
        private TextView project_location;
        private SimpleDraweeView project_img;

    }
}
