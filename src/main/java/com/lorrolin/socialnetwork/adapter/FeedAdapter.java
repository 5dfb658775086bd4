/*
 * Feeds a RecyclerView with a paged list of image posts held in feedItems, which callers fill
 * through addFeedItem. Paging is driven from binding: when a row near the end of the list is
 * bound, the bottom-reached listener set up in the constructor advances the page and calls the
 * OnLoadMoreListener to fetch more. The like button flips the item's liked state and count at
 * once, posts the change with Volley, redraws the row on success and restores the model on error.
 * When showLoadingView is set, position 0 is drawn as a progress row. More and profile clicks go
 * to the OnFeedItemClickListener, and created-by clicks go to Utils.openCreatedByApp.
 */
package com.lorrolin.socialnetwork.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.lorrolin.common.AppController;
import com.lorrolin.common.CircleTransformation;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.common.Utils;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.utils.AppConfig;
import com.lorrolin.socialnetwork.utils.Helper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_DEFAULT = 1;
    public static final int VIEW_TYPE_LOADER = 2;

    /**
     * Static, so it is shared by every adapter instance; it holds the display width minus 16dp and
     * is used to scale each image's height.
     */
    private static int screenWidth;
    private Context context;
    public static final String ACTION_LIKE_BUTTON_CLICKED = "action_like_button_button";
    public static final String ACTION_LIKE_IMAGE_CLICKED = "action_like_image_button";

    /**
     * The single source of rows; getItemCount and every click handler index into it by adapter
     * position.
     */
    private final List<FeedItem> feedItems = new ArrayList<>();

    private OnFeedItemClickListener onFeedItemClickListener;

    private boolean showLoadingView = false;

    OnBottomReachedListener onBottomReachedListener;

    private OnLoadMoreListener mOnLoadMoreListener;

    private boolean isLoading;
    private RecyclerView mRecyclerView;
    /**
     * Read by refresh(); when it is null, refresh() does nothing.
     */
    FeedViewHolder holder1;
    private int lastVisibleItem;
    /**
     * Static, so setting it from one adapter replaces it for all.
     */
    private static TextSwitcher tsLikesCounter1;
    private int visibleThreshold = 5;

    private int totalItemCount = 0;

    /**
     * Raised by one each time the bottom-reached listener fires with a load-more listener set.
     */
    private int page=0;

    public FeedAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.mRecyclerView = recyclerView;

        // Example: on a 1080 px wide display at density 3, 16dp is 48 px, so screenWidth becomes
        // 1032.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x - Utils.dpToPx(16);

        // The RecyclerView must already have a LinearLayoutManager when the adapter is built,
        // because the cast happens here and the listener keeps this reference.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        setOnBottomReachedListener(new OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Counts are read from the layout manager at the moment a near-end row is bound,
                // not from feedItems.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                Log.d("totalItemCount", "totalItemCount="+totalItemCount);
                Log.d("lastVisibleItem", "lastVisibleItem="+lastVisibleItem);

                // End has been reached
                    if ( mOnLoadMoreListener != null ) {
                        // page and totalItemCount move forward before onLoadMore runs, so the
                        // listener sees the new values. totalItemCount grows by one page of
                        // results.
                        page++;
                        totalItemCount =totalItemCount+AppConfig.RESULT_PER_PAGE;
                        Log.d("adapter", "loadddddddddddddddddddddddddddd");
                        mOnLoadMoreListener.onLoadMore();

                    }
                    // Set whether or not a load-more listener exists; only setLoaded() clears it
                    // again.
                    isLoading = true;

            }
        });



    }

    /**
     * Does not notify the RecyclerView; callers must call a notify method after adding items.
     */
    public void addFeedItem(FeedItem item) {
        feedItems.add(item);
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the loader, and only while showLoadingView is true; that position
        // is then drawn as the progress row instead of the first item.
        return showLoadingView && position == 0 ? VIEW_TYPE_LOADER : VIEW_TYPE_DEFAULT;
    }

    /**
     * setOnLoadMoreListener must be called first, otherwise this throws a NullPointerException.
     */
    public void init(){
        // Load the first page
        mOnLoadMoreListener.onLoadMore();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // An OutOfMemoryError while binding is swallowed, so the row keeps whatever it showed
        // before.
        try {
            if (holder instanceof FeedViewHolder) {
                FeedItem feedItem = feedItems.get(position);
                //setup holder here
                ((FeedViewHolder) holder).bindView(feedItem,getItemCount(),position);

            } else {
                if (holder instanceof LoadingFeedViewHolder) {
                    ((LoadingFeedViewHolder) holder).progressBar.setIndeterminate(true);
                }
            }
        }catch (OutOfMemoryError e){

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any view type other than the two constants.
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == VIEW_TYPE_DEFAULT) {
            // inflate your layout and pass it to view holder
            view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
            holder = new FeedViewHolder(view);
            setupClickableViews(view, (FeedViewHolder) holder);

        } else if (viewType == VIEW_TYPE_LOADER) {
            // inflate your layout and pass it to view holder
            view = LayoutInflater.from(context).inflate(R.layout.item_feed_loader, parent, false);
            holder = new LoadingFeedViewHolder(view);
        }

        return holder;
    }

    /**
     * Listeners are attached once per created holder and read the holder's current position or
     * item at click time, so a recycled holder acts on the item it now shows.
     */
    private void setupClickableViews(final View view, final FeedViewHolder cellFeedViewHolder) {
        cellFeedViewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires setOnFeedItemClickListener to have been called before any click.
                onFeedItemClickListener.onMoreClick(v, cellFeedViewHolder.getAdapterPosition());
            }
        });
        cellFeedViewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visitor who is not signed in is sent to the register screen, and nothing is
                // changed or posted.
                if( SessionManager.getCurrentUser(context) == null ){
                    Intent intent = new Intent(context, RegisterActivity.class);
                    // Clear the activities above the target
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return;
                }
                final String inc;
                final int adapterPosition = cellFeedViewHolder.getAdapterPosition();
                final int photoId = getFeedItems().get(adapterPosition).id;
                final int photoUserId = getFeedItems().get(adapterPosition).userId;

                // The model is flipped before the request is sent. Example: 5 likes and not liked
                // become 6 and liked, and "inc" is posted; clicking again gives 5, not liked and
                // "dec".
                if( getFeedItems().get(adapterPosition).isLiked ) {
                    getFeedItems().get(adapterPosition).isLiked = false;
                    getFeedItems().get(adapterPosition).likesCount--;
                    inc = "dec";
                }else{
                    getFeedItems().get(adapterPosition).likesCount++;
                    getFeedItems().get(adapterPosition).isLiked = true;
                    inc = "inc";
                }

                StringRequest strReq = new StringRequest(Request.Method.POST,
                        AppConfig.URL_IMAGE_LIKE, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.d("PublishActivity", "=============================" + response);

                        // Views are redrawn only when the server answers, using the values already
                        // stored in the model at the captured position.
                        cellFeedViewHolder.tsLikesCounter.setText(""+getFeedItems().get(adapterPosition).likesCount);

                        cellFeedViewHolder.btnLike.setImageResource(getFeedItems().get(adapterPosition).isLiked ? R.drawable.ic_heart_red : R.drawable.ic_heart_outline_grey);


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // the server did not take it: the like is undone
                        FeedItem feedItem = getFeedItems().get(adapterPosition);
                        // Flips the state back and moves the count by one the same way. Example:
                        // liked at 6 becomes not liked at 5. Views are not redrawn here.
                        feedItem.isLiked = !feedItem.isLiked;
                        feedItem.likesCount += feedItem.isLiked ? 1 : -1;
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to like url
                        Map<String, String> params = new Hashtable<>();
                        // The current user is read again when Volley builds the body. Hashtable
                        // rejects null keys and values, so every value here is a string.
                        params.put("current_user_id", SessionManager.getCurrentUser(context).id+"");
                        params.put("photo_user_id", photoUserId+"");
                        params.put("photo_id", photoId+"");
                        params.put("inc", inc+"");
                        return params;

                    }

                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, "like_button_click_request_tag");

            }
        });
        cellFeedViewHolder.ivUserProfileLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the item's userId as the int argument of onProfileClick, with the whole
                // row view.
                onFeedItemClickListener.onProfileClick(view, cellFeedViewHolder.getFeedItem().userId);
            }
        });

        cellFeedViewHolder.createdByApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity, or this cast throws.
                Utils.openCreatedByApp( (Activity) context,cellFeedViewHolder.getFeedItem().picCreatedApp );
            }
        });
        cellFeedViewHolder.byAppIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openCreatedByApp( (Activity) context,cellFeedViewHolder.getFeedItem().picCreatedApp );
            }
        });
    }

    public void refresh(){
        // A totalLikeCount of -1 is treated as "no value" and leaves the counter unchanged.
        if (holder1 != null && Utils.totalLikeCount != -1) {

            holder1.getTsLikesCounter().setCurrentText("" + Utils.totalLikeCount);

        }
    }

    /**
     * Like addFeedItem, this does not notify the RecyclerView.
     */
    public void removeFeedItems(int position){
        feedItems.remove(position);
    }

    public void updateItems(boolean animated) {
    }

    /**
     * Redraws only position 0, which getItemViewType now reports as the loader.
     */
    public void showLoadingView() {
        showLoadingView = true;
        notifyItemChanged(0);
    }

    public void setOnFeedItemClickListener(OnFeedItemClickListener onFeedItemClickListener) {
        this.onFeedItemClickListener = onFeedItemClickListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public void setTsLikesCounter(TextSwitcher tsLikesCounter) {
        FeedAdapter.tsLikesCounter1 = tsLikesCounter;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Clears the flag that the bottom-reached listener sets before each load.
     */
    public void	setLoaded() {
        isLoading = false;
    }

    public interface OnFeedItemClickListener {
        public void onMoreClick(View v, int position);

        public void onProfileClick(View v, int position);

        public void onLikeClick(int position);

    }

    public interface OnBottomReachedListener {

        public void onBottomReached(int position);

    }

    /**
     * A post row's data. isLiked is derived once, at construction, from the comma-separated
     * likeIds.
     */
    public static class FeedItem {
        public int id;
        public int userId;
        public String picPath;
        public String type;
        public int height;
        public int width;
        public String userName = "";
        public String userPhoto = "";
        public String picCreatedApp;
        public int likesCount;
        public boolean isLiked=false;
        String likeIds;

        public FeedItem(int id, int userId, String picPath,String type,  int height, int width, String userName, String userPhoto, int likesCount, String likeIds, String picCreatedApp) {
            this.id = id;
            this.userId = userId;
            this.picPath = picPath;
            this.type = type;
            this.height = height;
            this.width = width;
            this.picCreatedApp = picCreatedApp;
            this.userName = userName;
            this.userPhoto = userPhoto;
            this.likesCount = likesCount;
            this.likeIds = likeIds;
            this.picPath = picPath;
            // A null likeIds counts as no likes.
            String ids = likeIds == null ? "" : likeIds;

            User current_user = SessionManager.getCurrentUser(AppController.getInstance());
            if( current_user!=null ) {
                // Each id must be wrapped in commas to match. Example: ",3,42,7," matches user 42
                // but not user 4. A string without leading and trailing commas cannot match its
                // first or last id.
                if (ids.contains(","+ current_user.id +",")) {
                    this.isLiked = true;
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the progress bar of the loader row.
     */
    static class LoadingFeedViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingFeedViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.feedProgressBar);
        }
    }

    /**
     * Not static, so it can reach the adapter's feedItems, context, screenWidth and listeners.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFeedCenter;
        LinearLayout ivFeedBottomLayout;
        ImageButton btnMore;
        ImageButton btnLike;
        TextSwitcher tsLikesCounter;
        ImageView ivUserProfile;

        FrameLayout vImageRoot;
        TextView likeName;
        RecyclerView rvPhotosLikes;
        FrameLayout root_view;
        View overlay;
        RelativeLayout ivTop;

        TextView ivUserName;
        LinearLayout ivUserProfileLink, createdByApp;
        ImageButton byAppIconImage;

        int itemCount=0;

        FeedItem feedItem;

        public FeedViewHolder(View itemView) {
            super(itemView);
            ivFeedCenter = itemView.findViewById(R.id.ivFeedCenter);
            ivFeedBottomLayout = itemView.findViewById(R.id.ivFeedBottom);

            btnMore = itemView.findViewById(R.id.btnMore);
            btnLike = itemView.findViewById(R.id.btnLike);
            tsLikesCounter = itemView.findViewById(R.id.tsLikesCounter);
            ivUserProfile = itemView.findViewById(R.id.ivUserProfile);

            vImageRoot = itemView.findViewById(R.id.vImageRoot);
            likeName = itemView.findViewById(R.id.likeName);
            rvPhotosLikes = itemView.findViewById(R.id.rvPhotosLikes);
            root_view = itemView.findViewById(R.id.root_view);
            overlay = itemView.findViewById(R.id.overlay);
            ivTop = itemView.findViewById(R.id.ivTop);
            ivUserName = itemView.findViewById(R.id.ivUserName);
            ivUserProfileLink = itemView.findViewById(R.id.ivUserProfileLink);
            createdByApp = itemView.findViewById(R.id.createdByApp);
            byAppIconImage = itemView.findViewById(R.id.byAppIconImage);
        }

        public void bindView(final FeedItem feedItem, int count, int position) {
            // Near the end of the list, load more from the server
            if( feedItems.size()-position < 3 ) {
                onBottomReachedListener.onBottomReached(position);
            }
            this.feedItem = feedItem;
            if ( feedItem != null) {
                getAdapterPosition();

                // Only the literal text "null" hides the created-by row; an actual null value
                // leaves it visible.
                if ("null".equals(feedItem.picCreatedApp)) {
                    createdByApp.setVisibility(View.GONE);
                } else {
                    createdByApp.setVisibility(View.VISIBLE);
                }

                try {
                    // Glide loads the image from the path built from picPath and type.
                    // IllegalArgumentException and OutOfMemoryError are swallowed, leaving the
                    // view's previous image.
                    com.bumptech.glide.Glide.with(context)
                            .load(Helper.getPicPath(feedItem.picPath, feedItem.type))
                            .into(ivFeedCenter);
                } catch (IllegalArgumentException e) {

                } catch (OutOfMemoryError e) {

                }

                // The zero checks avoid dividing by zero. Example: an 800 wide by 600 high image
                // with screenWidth 1032 gets a height of 600*1032/800 = 774 px, using integer
                // division.
                if (feedItem.height != 0 && screenWidth != 0 && feedItem.width != 0) {
                    ivFeedCenter.getLayoutParams().height = feedItem.height * screenWidth / feedItem.width;
                    ivFeedCenter.requestLayout();
                }

                final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.publish_photo_user_avatar_size);

                String userAvatarUrl;
                // An empty userPhoto falls back to the default avatar URL; a null one is passed to
                // Picasso as it is.
                if ("".equals(feedItem.userPhoto)) {
                    userAvatarUrl = AppConfig.URL_USER_DEFAULT_PHOTO;
                } else {
                    userAvatarUrl = feedItem.userPhoto;
                }

                // When an ImageActivity shows a single post, the header, avatar and bottom bar are
                // hidden.
                if (count == 1 && context instanceof ImageActivity) {
                    // only one image on page
                    ivTop.setVisibility(View.GONE);
                    ivUserName.setVisibility(View.GONE);
                    ivUserProfile.setVisibility(View.GONE);
                    ivFeedBottomLayout.setVisibility(View.GONE);
                } else {
                    ivTop.setVisibility(View.VISIBLE);
                    ivUserName.setVisibility(View.VISIBLE);
                    ivUserProfile.setVisibility(View.VISIBLE);
                    ivUserName.setText(feedItem.userName);
                    try {
                        // Picasso shows a placeholder, then crops the avatar to a square of the
                        // avatar dimension and draws it as a circle.
                        RequestCreator avatarRequest = Picasso.with(context).load(userAvatarUrl);
                        avatarRequest.placeholder(R.drawable.img_circle_placeholder);
                        avatarRequest.resize(imageSize, imageSize);
                        avatarRequest.centerCrop();
                        avatarRequest.transform(new CircleTransformation());
                        avatarRequest.into(ivUserProfile);
                    } catch (OutOfMemoryError e) {

                    }
                    overlay.setVisibility(View.GONE);
                }

                // setCurrentText updates the counter without the TextSwitcher's animation, so a
                // recycled row does not animate the count.
                btnLike.setImageResource(feedItem.isLiked ? R.drawable.ic_heart_red : R.drawable.ic_heart_outline_grey);
                tsLikesCounter.setCurrentText(feedItem.likesCount + "");
            }
        }



        public FeedItem getFeedItem() {
            return feedItem;
        }

        public TextSwitcher getTsLikesCounter() {
            return tsLikesCounter;
        }

    }

}
