/*
 * Groups the callbacks a feed item's context menu fires, one per action, each passed an int
 * identifying the item.
 */
package com.lorrolin.socialnetwork.view;

public class FeedContextMenu {

    public interface OnFeedContextMenuItemClickListener {
        void onReportClick(int feedItem);

        void onSharePhotoClick(int feedItem);

        void onCopyShareUrlClick(int feedItem);

        void onDeleteClick(int feedItem);

        void onCancelClick(int feedItem);
    }
}
