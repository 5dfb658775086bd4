/*
 * Feeds a ListView with one row per user, each showing a circular avatar, a name and a follow
 * toggle. The owning activity fills the backing list through clearFollowItems and addFollowItem,
 * and the list view then pulls rows through getCount and getView. Each row's button label comes
 * from the item's isFollow flag. Tapping the button sends a guest to registration, or asks Helper
 * to follow or unfollow and flips the flag so a recycled row redraws in the new state. Tapping the
 * avatar or the name opens that user's profile from the tapped view's position.
 */
package com.lorrolin.socialnetwork.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.lorrolin.socialnetwork.activity.FollowPageActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;
import com.lorrolin.socialnetwork.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class FollowPageAdapter extends BaseAdapter {

    public static final String ARG_USER_ID = "user_id";
    /**
     * Id of the signed-in user, read once at construction, or 0 when there is no session; rows
     * carrying this id hide their follow button.
     */
    int loginedUserId;

    private final FollowPageActivity activity;

    private Helper helper = new Helper();
    /**
     * Rows in display order. Positions given to getItem, getView and removeFollowItems index into
     * this list. Nothing here calls notifyDataSetChanged, so callers do that after changing it.
     */
    private ArrayList<FollowItem> list = new ArrayList<FollowItem>();

   public FollowPageAdapter(FollowPageActivity activity) {
        super();
        this.activity = activity;

        final User currentUser = SessionManager.getCurrentUser(activity);
        loginedUserId = (currentUser != null) ? currentUser.id : 0;
    }

    /**
     * Opens the profile from the horizontal centre of the tapped view's top edge, since
     * getLocationOnScreen gives the top-left corner; for example x=40 with a width of 100 becomes
     * 90. Passing 0, 0 to overridePendingTransition suppresses the default activity animation.
     */
    private void openProfile(View view, int userId) {
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        screenLocation[0] += view.getWidth()/2;

        UserProfileActivity.startUserProfileFromLocation(screenLocation, activity, userId);
        activity.overridePendingTransition(0, 0);
    }

   public void clearFollowItems() {
        list.clear();
    }

   public void addFollowItem(FollowItem followItem) {
        list.add(followItem);
    }

    /**
     * Removes by index, so position must lie in 0..getCount()-1 or the ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void removeFollowItems(int position) {
        list.remove(position);
    }

    /**
     * Returns the live backing list, not a copy, so edits made through it change what the adapter
     * shows.
     */
    public List<FollowItem> getFollowItems() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they shift when rows are removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FollowItem followItem = (FollowItem) getItem(position);
        final ViewHolder holder;
        // Child views are inflated and looked up only for a fresh row; a recycled row reuses the
        // ViewHolder kept in its tag. Every per-row property below is therefore set on each bind,
        // overwriting the previous item's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.follow_listview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int avatarSize = activity.getResources().getDimensionPixelSize(R.dimen.search_avatar_size);
        // Any non-zero isFollow counts as already followed.
        if(followItem.isFollow != 0) {
            holder.btnFollow.setText(R.string.button_following);
        } else {
            holder.btnFollow.setText(R.string.button_follow);
        }

        helper.correctColors(holder.btnFollow, activity);

        // The session is read at bind time and captured by the listener, so a login made after
        // binding is only seen once the row is bound again.
        final User currentU = SessionManager.getCurrentUser(activity);
        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentU == null) {
                    Intent intent = new Intent(activity, RegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                } else {
                    // The branch is chosen from the button's visible label, not from isFollow; the
                    // two stay in step because the label is set from isFollow on every bind.
                    if (holder.btnFollow.getText().equals(activity.getString(R.string.button_follow))) {
                        helper.follow(currentU.id, followItem.userId, holder.btnFollow, activity);
                        // The item's flag is updated right away so a later rebind of this row
                        // shows the new state.
                        followItem.isFollow = 1;
                        holder.btnFollow.setPressed(true);
                        holder.btnFollow.setBackgroundResource(R.color.btn_send_pressed);
                        holder.btnFollow.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        helper.unFollow(currentU.id, followItem.userId, holder.btnFollow, activity);
                        followItem.isFollow = 0;
                        holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
                        holder.btnFollow.setTextColor(Color.parseColor("#4aa5d4"));

                    }
                }
            }
        });

        // INVISIBLE rather than GONE keeps the button's space, so the signed-in user's own row
        // keeps the same layout as the others.
        if (followItem.userId == loginedUserId) {
            holder.btnFollow.setVisibility(View.INVISIBLE);
        } else {
            holder.btnFollow.setVisibility(View.VISIBLE);
        }

        // Set the user's profile photo
        RequestCreator requestCreator = Picasso.with(activity).load(followItem.userPhotoPath);
        // The request gets a placeholder while loading, is resized to the square avatar dimension
        // in pixels, centre-cropped to fill it, and passed through CircleTransformation before
        // going into the avatar view.
        requestCreator.placeholder(R.drawable.img_circle_placeholder);
        requestCreator.resize(avatarSize, avatarSize);
        requestCreator.centerCrop();
        requestCreator.transform(new CircleTransformation());
        requestCreator.into(holder.userProfilePhoto);

        holder.userName.setText(followItem.userName);
        // The avatar and the name both open the same profile, each animated from whichever view
        // was tapped.
        holder.userProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(v, followItem.userId);
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(v, followItem.userId);
            }
        });
        return convertView;
    }

    /**
     * Holds the three child views of one inflated row so findViewById runs once per row instead of
     * on every bind.
     */
    static class ViewHolder {
        ImageView userProfilePhoto;
        TextView userName;
        TextView btnFollow;

        public ViewHolder(View rootView) {
            userProfilePhoto = rootView.findViewById(R.id.userProfilePhoto);
            userName = rootView.findViewById(R.id.userName);
            btnFollow = rootView.findViewById(R.id.btnFollow);
        }
    }
    /**
     * Row model filled in by the caller. isFollow works as a flag: 0 means not followed, and a
     * follow tap writes 1.
     */
    public static class FollowItem {
        public int userId;
        public String userPhotoPath;
        public String userName;
        public int isFollow;
    }
}
