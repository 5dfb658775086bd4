/*
 * Shows user search results in a list view, one row per User with a circular avatar and a display
 * name. The SearchActivity fills the results with addSearchItem and clearSearchItems. getView
 * recycles rows through a ViewHolder tag and loads each avatar with Picasso at the search avatar
 * size.
 */
package com.lorrolin.socialnetwork.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.lorrolin.common.CircleTransformation;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.activity.SearchActivity;
import com.lorrolin.socialnetwork.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
    private Typeface typeface;
    /**
     * Current results, where each position is also the item id. add, clear and remove do not
     * notify the list view themselves.
     */
    private ArrayList<User> filteredList = new ArrayList<>();
    private SearchActivity activity;

    public SearchListAdapter(SearchActivity activity){
     this.activity = activity;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = (User) getItem(position);
        ViewHolder holder;
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_user_listview_item, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.srchUserProfile);
            holder.name = convertView.findViewById(R.id.srchUserName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Resources res = activity.getResources();
        final int avatarSize = res.getDimensionPixelSize(R.dimen.search_avatar_size);
        // The avatar address comes from AppConfig.getUserPhoto, given the stored photo URL, the
        // Facebook id and the size name "tiny"; a placeholder shows until it loads.
        RequestCreator avatarRequest = Picasso.with(activity).load(AppConfig.getUserPhoto(user.photoUrl, user.facebookID, "tiny"));
        avatarRequest.placeholder(R.drawable.img_circle_placeholder);
        avatarRequest.resize(avatarSize, avatarSize);
        avatarRequest.centerCrop();
        avatarRequest.transform(new CircleTransformation());
        avatarRequest.into(holder.icon);
        // Falls back to the username when name is null or empty, so a user with name "" and
        // username "sam" shows "sam".
        if (user.name != null && !"".equals(user.name)) {
        holder.name.setText(user.name);
        } else {
            holder.name.setText(user.username);
        }
        return convertView;
    }

     static class ViewHolder {
         ImageView icon;
         TextView name;

    }

    /**
     * Empties the results and notifies the list view only when charText is non-empty; a null
     * charText throws NullPointerException.
     */
    public void filter(String charText) {
        filteredList.clear();
        if(charText.length() !=0) {

           notifyDataSetChanged();
        }
    }

    public void addSearchItem(User user) {
        filteredList.add(user);

    }

    public List<User> getSearchItems() {
        return filteredList;
    }

    public void clearSearchItems() {
        filteredList.clear();

    }

    public void removeSearchItems(int position) {
        filteredList.remove(position);
    }
}
