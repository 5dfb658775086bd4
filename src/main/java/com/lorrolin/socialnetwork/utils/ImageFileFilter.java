/*
 * Collects image file locations in two ways. One reads the MediaStore's external image table,
 * newest first and capped in size. The other walks a folder tree on disk and keeps files whose
 * names end in an accepted extension, with getListFiles calling itself for subfolders and
 * isFileImage for plain files.
 */
package com.lorrolin.socialnetwork.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFileFilter {
	/**
	 * Compared against the lowercased file name, so these entries must stay lowercase.
	 */
	private static final String[] okFileExtensions = new String[] { "jpg", "png", "jpeg" };

	File file;
	
	
	public static ArrayList<String> getAllShownImagesPath(Activity activity ) {
	    Uri uri;
	    Cursor cursor;
	    int column_index_data;
	    ArrayList<String> listOfAllImages = new ArrayList<String>();
	    uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	    String[] projection = { MediaStore.MediaColumns.DATA,
	                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	    cursor = activity.getContentResolver().query(uri, projection, null,
	            null, MediaStore.Images.Media.DATE_TAKEN + " DESC"  );

	    // A null cursor yields an empty list.
	    if( cursor == null ) {
	        return listOfAllImages;
	    }

	    column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

	    while (cursor.moveToNext()) {
	        String path = cursor.getString(column_index_data);
	        // The size is checked before adding, so the list stops at 401 paths: once 401 are
	        // held, the next row closes the cursor and returns.
	        if ( listOfAllImages.size() > 400 ) {
	            cursor.close();
	            return listOfAllImages;
	        }
	        listOfAllImages.add(path);
	    }

	    cursor.close();
	    return listOfAllImages;
	}
	
	
	public static List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		if (files == null) { // not a folder, or one that can't be read
			return inFiles;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Recurses into each subfolder, so images at any depth are gathered into one flat
				// list.
				inFiles.addAll(getListFiles(file));
			} else {
				if (isFileImage(file)) {
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}
	
	public static boolean isFileImage(File f) {
		
		for (String extension : okFileExtensions) {
			// Lowercasing makes the match case-insensitive, so "IMG.JPG" passes.
			if (f.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
