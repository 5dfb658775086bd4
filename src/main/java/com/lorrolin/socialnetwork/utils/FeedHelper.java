/*
 * Runs a paged photo feed in a RecyclerView and handles the actions offered on each feed item.
 * setupFeed installs a layout manager and a fresh FeedAdapter, and registers a load-more listener
 * that raises page and calls setFeed. setFeed posts the feed id and page number and appends each
 * returned photo as a FeedItem. The stop and inProgres flags are shared by the listener and the
 * request callbacks: they block further loads once a short page arrives or while a request is
 * pending. A context dialog leads to report, share, copy-URL and delete flows, where report and
 * delete remove the item only after the server answers.
 */
package com.lorrolin.socialnetwork.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.target.SimpleTarget;

import com.lorrolin.common.AppController;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;
import com.lorrolin.socialnetwork.adapter.FeedAdapter;
import com.lorrolin.socialnetwork.view.FeedContextMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's item-click listener and the context-menu listener, so every action finds
 * its item by position in feedAdapter.getFeedItems().
 */
public class FeedHelper implements FeedAdapter.OnFeedItemClickListener, FeedContextMenu.OnFeedContextMenuItemClickListener{
	Activity activity;
	FeedAdapter feedAdapter;
    RecyclerView rvFeed;
    File cachePath;
    /**
     * Name of the file the last shared bitmap was written to: share_image.png or share_image.jpg,
     * overwritten by each getLocalBitmapUri call.
     */
    private String imageSharePath="";
    private static int RESULT_SHARE_IMAGE = 5;

	/**
	 * Set by scrollToFeedId once it finds a matching item; nothing in this class clears it.
	 */
	boolean isScrollTo=false;
	/**
	 * Page last requested. It starts at 0, so the first onLoadMore raises it to 1 and the first
	 * request sends page 1; the error handler lowers it again.
	 */
	private int page=0;
	/**
	 * Once true, onLoadMore does nothing more, and nothing here resets it.
	 */
	private boolean stop=false;
	/**
	 * True from setFeed until one of its callbacks runs, so scrolling cannot start a second
	 * request for the same page.
	 */
	private boolean inProgres=false;
	LinearLayout imgTopLayout=null;


	 /**
	  * Shared by onMoreClick and onReportClick, each of which overwrites it with its own dialog;
	  * dismisDialog closes whichever is stored.
	  */
	 androidx.appcompat.app.AlertDialog alertDialogObject;  //context for open select dialog

	/**
	 * The adapter passed here is replaced by a new one when setupFeed runs.
	 */
	public FeedHelper(Activity activity, FeedAdapter feedAdapter,RecyclerView rvFeed) {
		super();
		this.activity = activity;
		this.feedAdapter = feedAdapter;
		this.rvFeed=rvFeed;
	}

	public FeedAdapter getFeedAdapter(){
    	return feedAdapter;
    }

	/**
	 * Wires the list in this order: layout manager, new adapter with this object as click
	 * listener, the load-more listener, and then init, so both listeners are registered before the
	 * adapter starts.
	 */
	public void setupFeed(final int feedId,final int totalPic,LinearLayout imgTopLayout,TextSwitcher toolbarTitle,final LinearLayout noPhotoYet,final ProgressBar progressBar){
		this.imgTopLayout=imgTopLayout;

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity){
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				// Lays out 300 extra pixels beyond the visible area, so rows just off screen are
				// prepared before the user scrolls to them.
				return 300;
			}
		};
		Log.d("lllllllllllllllll=", mLayoutManager.toString());
		Log.d("nnnnnnnnnnnn=", rvFeed.toString());
		rvFeed.setLayoutManager(mLayoutManager);
		// From here on every action in this class works on this adapter's items.
		feedAdapter=new FeedAdapter(activity, rvFeed);
		feedAdapter.setOnFeedItemClickListener(this);
		rvFeed.setAdapter(feedAdapter);

		feedAdapter.setOnLoadMoreListener(new FeedAdapter.OnLoadMoreListener(){

			@Override
			public void onLoadMore() {
				Log.d("qqqqqqqqqqqq","eeeeeeeeeeeeee");
				// Skips the load when all pages have arrived or a request is still pending.
				if(!stop && !inProgres){
					// On any load after the first (page already above 0) the progress bar is
					// hidden before the request; on the first load it stays as the caller left it.
					if(progressBar!=null && page!=0) progressBar.setVisibility(View.GONE);
					page+=1;
					setFeed(feedId, noPhotoYet, progressBar);
				}


			}
		});
		
		feedAdapter.init();

	}

	/**
	 * Sends one POST for the current page and appends the parsed photos to the adapter on success.
	 */
	private void setFeed(final int feedId, final LinearLayout noPhotoYet, final ProgressBar progressBar){
		Log.e("haint", "Load More");
		// Set before queuing, so repeated onLoadMore calls during the request are ignored.
		inProgres=true;

		StringRequest strReq = new StringRequest(Request.Method.POST,
				AppConfig.URL_IMAGE_GET, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Cleared first, so the next page can still load even if parsing below throws.
				inProgres=false;
				if(progressBar!=null) progressBar.setVisibility(View.GONE);
				try {
					List<FeedAdapter.FeedItem> feedItems = feedAdapter.getFeedItems();
					JSONObject rootObj = new JSONObject(response);
					JSONArray feedArray = rootObj.getJSONArray("photos");
					if (feedArray.length() > 0) {
						if (noPhotoYet != null) {
							noPhotoYet.setVisibility(View.GONE);
						}

					}
					// A short page marks the end. For example, if RESULT_PER_PAGE were 10, a reply
					// with 7 photos sets stop and no further page is requested, while 10 photos
					// leave it false.
					if (feedArray.length() < AppConfig.RESULT_PER_PAGE)
						stop = true;
					for (int i = 0; i < feedArray.length(); i++) {

						JSONObject feedObj = feedArray
								.getJSONObject(i);

						// Each getString or getInt throws when its key is missing. That jumps to
						// the catch below and drops the rest of this page, but items already added
						// stay in the list.
						String photoType=feedObj.getString("type");
						int photoID = feedObj.getInt("id");
						int userID = feedObj.getInt("user_id");
						int photoHeight = feedObj.getInt("height");
						int photoWidth = feedObj.getInt("width");
						// The poster's photo URL is built at the "tiny" size.
						String userPic = AppConfig
								.getUserPhoto(
										feedObj.getString("user_photo"),
										"", "tiny");

						String userName = Utils.getUserName(feedObj
								.getString("user_name"));
						int likeCount=feedObj.getInt("like_count");

						String imageName=feedObj.getString("pic_name");
                        String like_ids=feedObj.getString("like_ids");
                        String package_name=feedObj.getString("package_name");

						FeedAdapter.FeedItem item = new FeedAdapter.FeedItem(photoID,
								userID, imageName,photoType, photoHeight,
								photoWidth,
								userName,  userPic,
								likeCount,like_ids,package_name);


						// One insert notification per item, at the index it was just appended to:
						// after the add, getItemCount() - 1 is its position.
						feedAdapter.addFeedItem(item);
						feedAdapter.notifyItemInserted(feedAdapter
								.getItemCount() - 1);


					}

				} catch (Exception e) {
					// Only a failed first page shows the empty-feed view; a failure on a later
					// page leaves the list as it is.
					if (page == 1 ) {
						noPhotoYet.setVisibility(View.VISIBLE);
					}
				}
				// Runs whether parsing succeeded or not, so the adapter hears that this load has
				// ended either way.
				feedAdapter.setLoaded();

				Log.d("PublishActivity", "=============================" + response);


			}

		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				// the page is not loaded: the next load asks for it again
				inProgres=false;
				page-=1;
				if(progressBar!=null) progressBar.setVisibility(View.GONE);
				// Volley's NoConnectionError extends NetworkError, so the first branch already
				// catches it. ServerError writes the server string straight into the view, and any
				// error type not listed leaves errorMessage null and shows nothing.
				String errorMessage=null;
				if(error instanceof NetworkError){
					errorMessage="Cannot connect to Internet...Please check your connection!";
				}else if(error instanceof ServerError){
					((TextView)noPhotoYet.findViewById(R.id.error_text)).setText(R.string.no_server_error);
					noPhotoYet.setVisibility(View.VISIBLE);
				}else if(error instanceof com.android.volley.AuthFailureError || error instanceof NoConnectionError){
					errorMessage="Cannot connect to Internet...Please check your connection!" ;
				}else if(error instanceof TimeoutError){
					errorMessage="Connection TimeOut! Please check your internet connection.";
				}

				if(errorMessage!=null){
					((TextView)noPhotoYet.findViewById(R.id.error_text)).setText(errorMessage);
					noPhotoYet.setVisibility(View.VISIBLE);

				}

			}}) {

			/**
			 * Post parameters of the feed page request
			 * */
			@Override
			protected Map<String, String> getParams() {
				// Hashtable rejects null values; concatenating with "" turns a null key into the
				// text "null" instead of throwing.
				Map<String, String> params = new Hashtable<String, String>();

				String userKey = SessionManager.getUserKey(activity);
				// Stays 0 for a session that is not registered.
				int userId = 0 ;
				if(SessionManager.isRegestered(activity)){
					userId = SessionManager.getCurrentUser(activity).id;
				}

				Log.d("PublishActivity", "uuuuuuuuuuuuuuuuuuuuu=" + userId);
				params.put("user_id", "" + userId);
				params.put("user_key", "" + userKey);
				params.put("photo_id", "" + feedId);
				// Read when Volley builds the request body, not when setFeed runs; inProgres keeps
				// onLoadMore from changing it in between.
				params.put("page", "" + page);
				params.put("show_png", "1");

				return params;
			}

		};
		// Every feed page request is queued under this one fixed tag.
		AppController.getInstance().addToRequestQueue(strReq, "common_feed_helper_request_tag");


	}


	@Override
	public void onProfileClick(View view,int position) {
		int[] startingLocation = new int[2];
		view.getLocationOnScreen(startingLocation);
		// Shifts x from the view's left edge to its horizontal centre, so a 40-pixel view at x=100
		// starts the profile at x=120; y stays at the view's top edge.
		startingLocation[0] += view.getWidth() / 2;
		UserProfileActivity.startUserProfileFromLocation(startingLocation, activity, position);

		// Turns off the default window transition for the profile launch.
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public void onLikeClick(int position) {
		// Only logs the position; liking sends nothing from here.
		Log.d("position=", "" + position);

	}

	@Override
	public void onSharePhotoClick(int position) {
		shareClick(position);

	}


	@Override
	public void onMoreClick(View view, final int position) {

		// Owner of the tapped photo, compared below with the signed-in user to decide whether
		// delete is offered.
		int userId=feedAdapter.getFeedItems().get(position).userId;


				androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View contextMenuView = inflater.inflate(R.layout.view_context_menu, null);

		// Created before the buttons are wired; each button closes this dialog and then acts on
		// the position captured when the menu opened.
		alertDialogObject = alertDialogBuilder.create();
		alertDialogObject.setView(contextMenuView);


		Button btnReport = contextMenuView.findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogObject.dismiss();
				onReportClick(position);
			}
		});

		Button btnSharePhoto = contextMenuView.findViewById(R.id.btnSharePhoto);
		btnSharePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogObject.hide();
				onSharePhotoClick(position);
			}
		});

		Button btnCopyShareUrl = contextMenuView.findViewById(R.id.btnCopyShareUrl);
		btnCopyShareUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogObject.hide();
				onCopyShareUrlClick(position);
			}
		});

		final Button btnDeletePhoto = contextMenuView.findViewById(R.id.btnDeletePhoto);
		btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogObject.hide();
				onDeleteClick(position);
			}
		});

		User currentUser = SessionManager.getCurrentUser(activity);

		// currentUser is null for a signed-out session, which hides the delete button.
		if(currentUser!=null && currentUser.id==userId){
			btnDeletePhoto.setVisibility(View.VISIBLE);
		}else{
			btnDeletePhoto.setVisibility(View.GONE);
			if(currentUser!=null && currentUser.id==27){
				btnDeletePhoto.setVisibility(View.VISIBLE);
			}
		}


		if (!activity.isFinishing()) {  // isFinishing is used to prevent exception WindowLeak error
			alertDialogObject.show();
		}


	}


    @Override
    public void onReportClick(int position) {
	 	// Index captured when the dialog opens; a successful report removes the item at this
	 	// index.
	 	final int feedItem = position;
		final int photo_id = feedAdapter.getFeedItems().get(position).id;

		// Two reasons: choice 0 sends "spam" and any other choice sends "inappropriate".
		final CharSequence[] reasons = new CharSequence[]{activity.getString(R.string.text_spam_1), activity.getString(R.string.text_spam_2)};

		androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(R.string.text_report_title));
		alertDialogBuilder.setItems(reasons, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String reason = "";
				if (item == 0) reason = "spam";
				else reason = "inappropriate";


				final String finalReason = reason;
				StringRequest str = new StringRequest(Request.Method.POST,
						AppConfig.URL_IMAGE_REPORT, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The whole list is redrawn after the removal, not just the removed row.
						feedAdapter.getFeedItems().remove(feedItem);
						feedAdapter.notifyDataSetChanged();

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(activity, R.string.no_server_error, Toast.LENGTH_LONG).show();
					}
				}) {

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new Hashtable<String, String>();
						User currentUser = SessionManager.getCurrentUser(activity);
						// 0 is sent when no user is signed in.
						int userId = currentUser != null ? currentUser.id : 0;

						Log.d("PublishActivity", "uuuuuuuuuuuuuuuuuuuuu=" + userId);
						params.put("user_id", "" + userId);
						params.put("photo_id", "" + photo_id);
						params.put("reason", "" + finalReason);


						return params;
					}

				};
				AppController.getInstance().addToRequestQueue(str, "report_click_request_tag");
			}

		});

		alertDialogObject = alertDialogBuilder.create();

		// sets the divider color of the reason list
		ListView lv=alertDialogObject.getListView();
		// The reason list gets a 1-pixel divider in the dialog_divider colour, taken from the
		// dialog after create().
		ColorDrawable cd = new ColorDrawable(androidx.core.content.ContextCompat.getColor(activity,R.color.dialog_divider));
		lv.setDivider(cd);
		lv.setDividerHeight(1);


		if (!activity.isFinishing()) {  // isFinishing is used to prevent exception WindowLeak error
			alertDialogObject.show();
		}


	}


	@Override
	public void onCopyShareUrlClick(int position) {
	    // copy to clipboard code hare
		String photoPath=Helper.getPicPath(feedAdapter.getFeedItems().get(position).picPath,feedAdapter.getFeedItems().get(position).type);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("LorroLin_photo_url", photoPath);
		clipboard.setPrimaryClip(clip);
	}

	@Override
	public void onDeleteClick(final int feedItem){
		// Read once before the confirmation dialog, so the request sends the id of the item that
		// was tapped.
		final int photo_id = feedAdapter.getFeedItems().get(feedItem).id;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button sends the delete request; the negative button just
				// closes the dialog.
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:

						StringRequest str = new StringRequest(Request.Method.POST,
								AppConfig.URL_IMAGE_DELETE, new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								// The item leaves the list only after the server answers with
								// success; on error it stays and a toast is shown.
								feedAdapter.getFeedItems().remove(feedItem);
								feedAdapter.notifyDataSetChanged();

							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(activity, R.string.no_server_error, Toast.LENGTH_LONG).show();

							}
						}) {

							@Override
							protected Map<String, String> getParams() {
								Map<String, String> params = new Hashtable<String, String>();

								// The photo id is the only parameter of the delete request.
								params.put("photo_id", "" + photo_id);

								return params;
							}

						};
						AppController.getInstance().addToRequestQueue(str, "delete_click_request_tag");
						break;

					case DialogInterface.BUTTON_NEGATIVE:

						break;
				}
			}
		};


		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_delete_title);
		builder.setMessage(activity.getString(R.string.text_delete_confirm));
		builder.setPositiveButton(activity.getString(R.string.delete_yes), dialogClickListener);
		builder.setNegativeButton(activity.getString(R.string.delete_no), dialogClickListener);
		builder.show();
	}

	@Override
	public void onCancelClick(int feedItem) {

	}
 	/**
 	 * Linear search by id that scrolls to the first match. It returns 0 in every case, and -1
 	 * skips the search. For example, with ids [5, 9, 12] and feedId 9 it scrolls to index 1.
 	 */
 	public int scrollToFeedId(int feedId) {
		if(feedId!=-1){

			List<FeedAdapter.FeedItem> feedItems = feedAdapter.getFeedItems();
			for(int i=0; i<feedItems.size();i++){

				if(feedItems.get(i).id==feedId){
					isScrollTo=true;
                    rvFeed.getLayoutManager().scrollToPosition(i);
					return 0;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * GIFs are handed to Utils.shareGif as a path; other types go through shareItem, which first
	 * loads them as a bitmap, and nothing is shared when the path is null.
	 */
	public void shareClick(int position){
		String photoPath=getPhotoPath(position);

		if(!"gif".equals(feedAdapter.getFeedItems().get(position).type)){
			if(photoPath!=null){
				shareItem(photoPath);
			}
		}else{
			Utils.shareGif(activity, photoPath);
		}
	}

	/**
	 * Kept in a field so the asynchronous Glide callback can read the format chosen from the path.
	 */
	boolean isPng=false;
	public void shareItem(String path) {
		isPng = false;
		// The suffix test is case-sensitive, so any path not ending in lowercase ".png" is saved
		// as JPEG.
		if (path != null && path.endsWith(".png")) {
			isPng = true;
		}
		// The image is fetched asynchronously. Sharing only happens in onResourceReady, and only
		// when a file URI could be produced.
		com.bumptech.glide.Glide.with(activity)
				.load(path)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
						Uri uri = getLocalBitmapUri(resource, isPng);

						if (uri != null) Utils.shareUri(uri,activity);
					}

				});
	}

	/**
	 * Writes the bitmap to the app's private files and returns a content URI for it. PNG is
	 * lossless, so the 100 quality setting has no effect, while JPEG is saved at quality 80. On an
	 * IOException it returns null and the caller shares nothing.
	 */
	public Uri getLocalBitmapUri(Bitmap bmp, boolean isPng) {
		Uri bmpUri = null;
		try {
			imageSharePath = "share_image." + ((isPng)?"png":"jpg") ;

			// openFileOutput writes into getFilesDir(), which is why the File below is built from
			// that directory and the same name.
			FileOutputStream out = activity.openFileOutput(imageSharePath, Context.MODE_PRIVATE);
			if(isPng){
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}else{
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			out.close();
			File sharedFile = new File(activity.getFilesDir() + "/" + imageSharePath);
			// The URI uses the authority packageName + ".provider", which must match a
			// FileProvider declared for this app.
			bmpUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", sharedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmpUri;
	}

	public void deleteFile(Intent data,int result) {

	}
	/**
	 * GIFs resolve through Helper.getGifPath from picPath alone; every other type goes to
	 * Helper.getPicPath with both picPath and type.
	 */
	public String getPhotoPath(int position) {
		if(!"gif".equals(feedAdapter.getFeedItems().get(position).type)){
			return Helper.getPicPath(feedAdapter.getFeedItems().get(position).picPath,feedAdapter.getFeedItems().get(position).type);
		}else{
			return Helper.getGifPath(feedAdapter.getFeedItems().get(position).picPath);
		}
	}


	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	public void dismisDialog(){
		if(alertDialogObject!=null){
			alertDialogObject.dismiss();
			alertDialogObject=null;
		}
	}
}
