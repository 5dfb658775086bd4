/*
 * Plain data holder for one album: name, numeric ID, grid items, lists of image ids, orientations
 * and paths, and a thumbnail image id.
 */
package com.lorrolin.socialnetwork.utils;

import java.util.ArrayList;
import java.util.List;

public class AlbumItem {

	public String name;
	public List<GridViewItem> gridItems;
	public List<Long> imageIdList=new ArrayList<Long>();
	public List<Integer> orientationList=new ArrayList<Integer>();
	public List<String> imagePathList=new ArrayList<String>();
	public int ID;
	public long imageIdForThumb;

}
