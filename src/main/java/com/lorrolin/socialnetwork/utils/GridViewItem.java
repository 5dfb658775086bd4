package com.lorrolin.socialnetwork.utils;

// an item of an album's grid (AlbumItem.gridItems)
public class GridViewItem {
}
