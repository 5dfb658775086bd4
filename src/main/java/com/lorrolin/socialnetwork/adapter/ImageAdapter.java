/*
 * Shows images found on the device as a three-column grid of square cells. The constructor gathers
 * image paths through ImageFileFilter, makes each cell a third of the screen width wide, and
 * attaches itself and a staggered grid layout manager to the given RecyclerView. Creating the
 * adapter is therefore enough to display the grid. Each cell loads its file with Glide and no
 * caching. A tap on a cell looks up the activity class named in a string resource by reflection
 * and calls its static startFromHome with that image path.
 */
package com.lorrolin.socialnetwork.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.lorrolin.common.Utils;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.utils.ImageFileFilter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be an Activity, since it is cast to one when gathering paths and when opening an image.
     */
    private Context context;
    private RecyclerView rvUserProfile;
    ArrayList<String> imagePaths = new ArrayList<String>();
    File[] listFile;
    private int cellSize;
    public TextView noPhotoYet;


    public ImageAdapter(RecyclerView rvUserProfile, Context mContext, TextView noPhotoYet) {
        super();
        this.rvUserProfile = rvUserProfile;
        context = mContext;
        // Three cells fill the screen width to match the three spans; for example, a
        // 1080-pixel-wide screen gives 360-pixel squares.
        cellSize = Utils.getScreenWidth(mContext) / 3;
        this.noPhotoYet = noPhotoYet;
        getFromSdcard();
        // The layout manager is set before the adapter, so the grid lays out as three vertical
        // columns from its first pass.
        this.rvUserProfile.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        this.rvUserProfile.setAdapter(this);
    }

    public void getFromSdcard(){
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Replaces the path list that getItemCount and bindPhoto both read.
        imagePaths = ImageFileFilter.getAllShownImagesPath((Activity) context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_photo,parent,false);
        StaggeredGridLayoutManager.LayoutParams
        layoutParams = (StaggeredGridLayoutManager.LayoutParams)v.getLayoutParams();
        // Forces every cell to a cellSize square in a single span, whatever size item_photo
        // declares.
        layoutParams.width = layoutParams.height = cellSize;
        layoutParams.setFullSpan(false);
        v.setLayoutParams(layoutParams);
        return new PhotoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    private void bindPhoto(PhotoViewHolder holder, final int position) {
        if (imagePaths != null) {
            if (imagePaths.get(position) != null) {
                File imgFile = new File(imagePaths.get(position));

                // Only existing files are loaded. For a missing file the view's Glide request is
                // cleared so a recycled cell does not finish loading its previous image.
                if (imgFile.exists()) {
                    try {
                        DrawableTypeRequest<File> request = Glide.with(context).load(imgFile);
                        // With both disk and memory caches skipped, every bind decodes the file
                        // again, scaled to the cell size and centre-cropped.
                        request.diskCacheStrategy(DiskCacheStrategy.NONE);
                        request.skipMemoryCache(true);
                        request.override(cellSize, cellSize);
                        request.centerCrop();
                        request.into(holder.ivPhoto);
                    } catch (OutOfMemoryError ex) {

                    }

                } else {
                    Glide.clear(holder.ivPhoto);
                }
                // The target is resolved at tap time: the class named by main_core_activity must
                // have a public static startFromHome(Activity, String), because invoke is called
                // with a null receiver. Any lookup or call failure is only printed.
                holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Class clazz = Class.forName(context.getString(R.string.main_core_activity));
                            Method accessMethod = clazz.getMethod("startFromHome", Activity.class, String.class);
                            accessMethod.invoke(null, (Activity) context, imagePaths.get(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the cell's image view, found once per created cell.
     */
    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
        }
    }
}
