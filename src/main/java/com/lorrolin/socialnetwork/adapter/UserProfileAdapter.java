/*
 * Feeds a staggered grid of square photo cells for a user profile and pulls more pages as the grid
 * scrolls. A scroll listener added in the constructor asks the OnLoadMoreListener for the current
 * page whenever no load is in flight, then advances the page. The caller adds the returned
 * PhotoItems and must call setLoaded before another page can be requested. init requests the first
 * page without waiting for a scroll. Each bound photo is loaded through Picasso at the cell size
 * and, once loaded, scales in after a delay that grows with its position, until the furthest bound
 * cell has animated.
 */
package com.lorrolin.socialnetwork.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.lorrolin.common.Utils;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class UserProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Base delay in ms before a cell's scale-in; each position adds 30 ms to it.
     */
    private static final int PHOTO_ANIMATION_DELAY = 600;

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout flRoot;
        ImageView ivPhoto;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            flRoot = itemView.findViewById(R.id.flRoot);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
        }
    }

    private final Context context;
    private List<PhotoItem> photos = new ArrayList<>();
    private OnLoadMoreListener mOnLoadMoreListener;
    private int cellSize;
    /**
     * Once true, no further cells animate; it is set when the furthest bound cell finishes
     * loading, or through setLockedAnimations.
     */
    private boolean lockedAnimations = false;
    /**
     * Highest position bound so far, or -1 before any bind.
     */
    private int lastAnimatedItem = -1;
    /**
     * Guards the scroll listener: it stays true from a load request until setLoaded is called.
     */
    private boolean isLoading;
    private RecyclerView rvUserProfile;

    private int totalItemCount=0;

    /**
     * Next page to request, starting at 1 and reset to 1 by resetItemCount.
     */
    private int page = 1;
    int profileUserId = -1;
    int selectedTab;

    public UserProfileAdapter(Context context, RecyclerView recyclerView
            , final int visibleThreshold, int profileUserId, int selectedTab) {
        this.context = context;
        this.rvUserProfile = recyclerView;
        this.selectedTab = selectedTab;
        this.profileUserId = profileUserId;
        // The default cell is a third of the screen width; setCellSize and setCellSizeToThree
        // change it later.
        cellSize = Utils.getScreenWidth(context) / 3;
        // The RecyclerView must already have a StaggeredGridLayoutManager, or this cast throws
        // ClassCastException.
        final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView
                .getLayoutManager();
        rvUserProfile.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("totalItemCount", "totalItemCount=" + totalItemCount);
                Log.d("lastVisibleItem", "lastVisibleItem=" + totalItemCount);
                // Any scroll event triggers a request while no load is pending and a listener is
                // set; the flag stops repeat calls until setLoaded clears it.
                if (!isLoading && mOnLoadMoreListener != null) {
                    isLoading = true;
                    Log.d("adapter", "loadddddddddddddddddddddddddddd");
                    mOnLoadMoreListener.onLoadMore(page);
                    page++;
                    totalItemCount += AppConfig.RESULT_PER_PAGE;
                }

            }});
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.item_photo, parent, false);
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        // Cells are square at the cellSize current when the holder is created; holders made
        // earlier keep their layout size when cellSize changes, though bindPhoto resizes the image
        // to the new value.
        layoutParams.height = layoutParams.width = cellSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindPhoto((PhotoViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    private void bindPhoto(final PhotoViewHolder holder, final int position) {
        RequestCreator photoRequest = Picasso.with(context).load(photos.get(position).photoPath);
        photoRequest.resize(cellSize, cellSize);
        photoRequest.centerCrop();
        // The scale-in runs only after a successful load; on error the cell is left as it is.
        photoRequest.into(holder.ivPhoto, new Callback() {
            @Override
            public void onSuccess() {
                animatePhoto(holder);
            }

            @Override
            public void onError() {

            }
        });
        // The click reads photos at the bound position at the moment of the tap. When the context
        // is an Activity, that activity is finished after ImageActivity starts.
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ImageActivity.class);
                intent.putExtra("photo_id", photos.get(position).photoid);
                intent.putExtra("photo_user_id", photos.get(position).userId);
                intent.putExtra("photo_user_path", photos.get(position).photoPath);
                intent.putExtra("profile_user_id", profileUserId);
                intent.putExtra("profile_user_selected_tab", selectedTab);
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        // Records the furthest position bound so far, so animatePhoto can tell when the last cell
        // in view has animated.
        if (lastAnimatedItem < position) lastAnimatedItem = position;
    }

    private void animatePhoto(PhotoViewHolder viewHolder) {
        if (!lockedAnimations) {
            // When the cell being animated is the furthest one bound so far, later animations are
            // locked out, so cells that come back into view by scrolling do not scale in again.
            if (lastAnimatedItem == viewHolder.getPosition()) {
                setLockedAnimations(true);
            }

            // For example, position 5 starts after 600 + 5 × 30 = 750 ms and then grows from zero
            // to full size over 200 ms.
            long animationDelay = PHOTO_ANIMATION_DELAY + viewHolder.getPosition() * 30;

            viewHolder.flRoot.setScaleY(0);
            viewHolder.flRoot.setScaleX(0);
            viewHolder.flRoot.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(INTERPOLATOR)
                    .setStartDelay(animationDelay)
                    .start();
        }
    }

    public static class PhotoItem {
        public int photoid;
        public int userId;
        public String photoPath;
    }

    public List<PhotoItem> getFeedItems() {
        return photos;
    }

    public void addFeedItem(PhotoItem photo) {
        photos.add(photo);
    }

    public void removeFeedItems(int position) {
        photos.remove(position);
    }

    public void clear() {
        // The size is read before clearing so that notifyItemRangeRemoved covers every removed
        // position.
        int size = this.photos.size();
        this.photos.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Restarts paging at page 1; isLoading is left unchanged.
     */
    public void resetItemCount() {
        totalItemCount = 0;
        page = 1;
    }

    public OnLoadMoreListener getOnLoadMoreListener() {
        return mOnLoadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }

    /**
     * Requests the current page directly and advances it. mOnLoadMoreListener must be set first or
     * this throws NullPointerException, and setLoaded must follow before scrolling can load more.
     */
    public void init() {
        isLoading = true;
        mOnLoadMoreListener.onLoadMore(page);
        page++;
    }

    public void setLoaded() {
        isLoading = false;

    }

    public void setCellSize() {
        // One cell spans the screen width less 13 px, with 7 px margins on every side of the grid;
        // setCellSizeToThree restores a third of the width with 1 px margins. The grid's layout
        // params must be MarginLayoutParams for the cast to succeed.
        this.cellSize = Utils.getScreenWidth(context) -13;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rvUserProfile.getLayoutParams();
        params.setMargins(7, 7, 7, 7);
        rvUserProfile.setLayoutParams(params);
    }

    public void setCellSizeToThree() {
        this.cellSize = Utils.getScreenWidth(context) / 3;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rvUserProfile.getLayoutParams();
        params.setMargins(1, 1, 1, 1);
        rvUserProfile.setLayoutParams(params);
    }
}
