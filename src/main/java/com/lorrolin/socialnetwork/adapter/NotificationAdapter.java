/*
 * Binds notification records to rows of a list view and routes taps from those rows. The owning
 * NotificationActivity fills the adapter through addNotificationItem and clearNotificationItems.
 * getView then inflates or reuses a row, loads the sender's avatar as a circle through Picasso,
 * and fills in the name and text. Tapping the avatar or the name opens that user's profile from
 * the tapped point. For any item type other than "follow", a thumbnail is shown that opens
 * ImageActivity.
 */
package com.lorrolin.socialnetwork.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.lorrolin.common.CircleTransformation;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.activity.NotificationActivity;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Extra key under which the tapped notification's photo id is passed to ImageActivity.
     */
    public static final String ARG_PHOTO_ID = "photo_id";
    /**
     * Backing list for all rows, where a row's position is also its item id. The add, remove and
     * clear methods below do not notify the list view, so callers must call notifyDataSetChanged
     * themselves.
     */
    private ArrayList<NotificationItem> list = new ArrayList<>();
    private final NotificationActivity activity;
    public NotificationAdapter (NotificationActivity activity){
        this.activity = activity;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotificationItem notification = (NotificationItem) getItem(position);
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a ViewHolder stored as the tag; reused rows then skip findViewById.
        if(convertView ==null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notificaton_listview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            Resources res = activity.getResources();
            // One pixel size from search_avatar_size serves both the avatar and the thumbnail, so
            // both are resized to the same square.
            final int avatarSize = res.getDimensionPixelSize(R.dimen.search_avatar_size);
            RequestCreator avatarRequest = Picasso.with(activity).load(notification.userPhotoPath);
            avatarRequest.placeholder(R.drawable.img_circle_placeholder);
            avatarRequest.resize(avatarSize, avatarSize);
            avatarRequest.centerCrop();
            avatarRequest.transform(new CircleTransformation());
            avatarRequest.into(holder.notUserProfile);
            holder.notUserName.setText(notification.userName);
            holder.notText.setText(notification.notificationText);
            // Listeners are set on every bind because a recycled row still carries the listener of
            // the notification it showed before; each new listener captures this call's
            // notification.
            holder.notUserProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(v, notification.userId);
                }
            });
            holder.notUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(v, notification.userId);
                }
            });
            // The image view is shown or hidden on every bind because a reused row may come from
            // the other kind of item. A null itemType would throw NullPointerException here.
            if(!notification.itemType.equals("follow")){
                RequestCreator photoRequest = Picasso.with(activity).load(notification.imagePath);
                photoRequest.resize(avatarSize, avatarSize);
                photoRequest.centerCrop();
                photoRequest.into(holder.notImage);
                holder.notImage.setVisibility(View.VISIBLE);
                holder.notImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        User user = SessionManager.getCurrentUser(activity);
                        // With no signed-in user the photo_user_id extra is -1; otherwise it is
                        // the current user's id, not the notification sender's.
                        int current_user_id = -1;
                        if(user !=null) {
                            current_user_id = user.id;
                        }
                        Intent intent = new Intent(activity, ImageActivity.class);
                        intent.putExtra(ARG_PHOTO_ID, notification.iamgeId);
                        intent.putExtra("photo_user_id", current_user_id);
                        intent.putExtra("photo_user_path", notification.imagePath);
                        intent.putExtra("not_from_profile", 1);
                        activity.startActivity(intent);
                    }
                });
            } else {
                holder.notImage.setVisibility(View.GONE);
            }

        return convertView;
    }

    static class ViewHolder {
        ImageView notUserProfile;
        TextView notUserName;
        TextView notText;
        ImageView notImage;
        public ViewHolder(View view) {
            notUserProfile = view.findViewById(R.id.notUserProfile);
            notUserName = view.findViewById(R.id.notUserName);
            notText = view.findViewById(R.id.notText);
            notImage = view.findViewById(R.id.notImage);
        }

    }
    /**
     * Removes by index without notifying the list view; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void removeNotificationItems(int position) {
        // Remove from list (models)
        list.remove(position);
    }

    private void openProfile(View v, int user_id) {
        // Only the x coordinate is moved to the view's horizontal centre, while y stays at its top
        // edge: a view at x=100 that is 40 px wide yields x=120. Passing 0,0 to
        // overridePendingTransition turns off the default window animation for this switch.
        final int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        startingLocation[0] += v.getWidth() / 2;
        UserProfileActivity.startUserProfileFromLocation(startingLocation, activity, user_id);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Plain data record for one row; itemType decides whether imagePath and iamgeId are used.
     */
    public static class NotificationItem {
        public String itemType;
        public int userId;
        public String userPhotoPath;
        public String userName;
        public String notificationText;
        public String imagePath;
        public int iamgeId;
    }

    /**
     * Returns the live backing list, so edits made through it change what the adapter shows once
     * the list view is notified.
     */
    public List<NotificationItem> getNotificationItems(){
        return list;
    }

    public void clearNotificationItems(){
        list.clear();
    }

    public void  addNotificationItem(NotificationItem item){
        list.add(item);
    }

}
