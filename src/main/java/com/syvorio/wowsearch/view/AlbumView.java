/*
 * Shows one local album of videos or pictures, picked by the AlbumUri passed to handleUri, as a
 * grid of at most 24 entries per page. handleUri registers the view with LocalResourceObservable
 * and calls fillAdapter. fillAdapter builds a fresh adapter for the album type, copies the current
 * page's slice of the album list into it, sizes the grid for the screen orientation and rescans
 * the album folder into mImageDatas. Each cell offers delete and open: deleting updates
 * LocalDataManager and the shared album list, then either redraws or leaves the emptied album,
 * while opening plays a video or starts ImageGalleryActivity. addItem reloads the album on a
 * background thread and hands the redraw back to mHandler.
 */
package com.syvorio.wowsearch.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.data.DirectoryContentData;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.local.DirectoryContents;
import com.syvorio.wowsearch.local.DirectoryScanner;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.local.ResourceOperation;
import com.syvorio.wowsearch.observer.LocalResourceObservable;
import com.syvorio.wowsearch.observer.LocalResourceObserver;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.impl.AlbumUri;
import com.syvorio.wowsearch.uri.impl.FileLocalResourceManagerUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.GrapeGridview;
import com.syvorio.wowsearch.widget.image.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a LocalResourceObserver from each handleUri call on; notifyRemoved undoes that
 * registration.
 */
public class AlbumView extends LinearLayout implements LocalResourceObserver, ViewWrapper{

	/**
	 * The grid inflated from R.layout.local_album; setGridViewsParams casts it to GrapeGridview to
	 * set its height, so the layout must supply that widget type.
	 */
	private GridView mAlbum;

	/**
	 * Holds the album, its type, folder name and page; handleUri replaces it, and the delete
	 * handlers change its album list in place.
	 */
	private AlbumUri mAlbumUri;
	/**
	 * Replaced by a new adapter on every fillAdapter call and still null until the first
	 * handleUri.
	 */
	private ArrayAdapter<DirectoryContentData> mAlbumAdapter;	
	private WowSearchMainProxy mProxy;	
	/**
	 * Pictures of the album folder as last scanned by initImageDatas; the photo click sends the
	 * whole list to the gallery.
	 */
	private ArrayList<ImageData> mImageDatas = new ArrayList<ImageData>();

	private static final String TAG = "AlbumView";
	private static final String ALBUM_TYPE_PHOTO = "picture";
	private static final String ALBUM_TYPE_VIDEO = "video";

	/**
	 * The only message mHandler acts on, sent by addItem once the reloaded album is stored.
	 */
	static final int MSG_LOCAL_RESOURCE_ADD = 0;

	public AlbumView(WowSearchMainProxy proxy) {
		super(proxy.getContext());
		mProxy = proxy;
		LayoutInflater inflater = (LayoutInflater) mProxy.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.local_album, this, true);
		initView();
	}

	private void initView()
	{
		mAlbum = (GridView) findViewById(R.id.album);
	}

	/**
	 * Also runs again on the same AlbumUri to redraw after a delete or a reload, registering the
	 * observer each time before refilling the grid.
	 */
	public void handleUri(IUri uri) {
		LocalResourceObservable.getInstance().registerObserver(this);
		mAlbumUri = (AlbumUri)uri;
		fillAdapter();
	}
	
	public void notifyRemoved() {
		LocalResourceObservable.getInstance().removeObserver(this);
	}
	
	/**
	 * Plays a .flv path with an installed activity that handles video/x-flv; with none, it asks
	 * the user and, on OK, fetches a player entry and downloads it. A null or empty path does
	 * nothing.
	 */
	private void localPlayFlv(final String playPath)
	{
		Log.d(TAG, "Player play FLV >>>>> " + playPath);
		if(playPath == null || "".equals(playPath))
		{
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(playPath), "video/x-flv");
		// Querying first means startActivity is only reached when some activity can take the
		// intent, avoiding an ActivityNotFoundException.
		List<ResolveInfo> resolveInfos = mProxy.getContext().getPackageManager().queryIntentActivities(intent, 0);
		if(resolveInfos != null && resolveInfos.size() > 0)
		{
			mProxy.getContext().startActivity(intent);
			return;
		}
		//进入Market下载flash插件时,弹出对话框确认
		AlertDialog confirmDlg = new AlertDialog.Builder(mProxy.getContext())   
		.setTitle(mProxy.getContext().getString(R.string.str_video_player_flv_player_notice))  
		.setPositiveButton(mProxy.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) { 
				// The AsyncTask keeps the plugin lookup and its download off the UI thread; a null
				// result is only logged, and Cancel just closes the dialog.
				new AsyncTask<Integer, Integer, Integer>()
				{
					protected Integer doInBackground(Integer... params) {
						//下载插件，会阻塞
						ListItem plugin = DataManager.getInstance().skipToFlashPlayerApp();
						if(plugin != null)
						{
							ResourceOperation ro = new ResourceOperation(mProxy.getContext(), mProxy);
							ro.resourceDownload(new ThumbAdapterListItem(plugin), AlbumView.this.getContext());
						}
						else
						{
							WoLog.d(TAG, "Download Flash player failed.");
						}
						return 0;
					}
				}.execute(0);  
			}  
		})  
		.setNegativeButton(mProxy.getContext().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
			}  
		}).setMessage(mProxy.getContext().getResources().getString(R.string.str_video_player_flv_player_download))
		.create();  
		confirmDlg.show();
	}
	
	/**
	 * Sets a new adapter on the grid each time, so rows from an earlier page or album are not
	 * carried over; exceptions here are caught and ignored.
	 */
	private void initAdapter() {
		try{
			mAlbumAdapter = getAlbumAdapter();
			mAlbum.setAdapter(mAlbumAdapter);
			mAlbumAdapter.clear();			
		}catch(Exception e)
		{

		}
	}	


	/**
	 * Chooses by album type: "video" gives VideoAlbumAdapter, "picture" gives PhotoAlbumAdapter,
	 * and any other type gives null.
	 */
	public ArrayAdapter<DirectoryContentData> getAlbumAdapter() {
		return ALBUM_TYPE_VIDEO.equals(mAlbumUri.getAlumType()) ? new VideoAlbumAdapter(mProxy.getContext())
				: ALBUM_TYPE_PHOTO.equals(mAlbumUri.getAlumType()) ? new PhotoAlbumAdapter(mProxy.getContext()) 
				: null;
	}

	/**
	 * Shows page p as list indices (p-1)*24 up to 24p-1, cut short at the list end on the last
	 * page. With 50 items there are 3 pages: page 2 holds indices 24 to 47 and page 3 only 48 and
	 * 49. Synchronized on the view, so two refills cannot interleave their adds.
	 */
	private synchronized void fillAdapter() {
		initAdapter();
		mAlbumAdapter.clear();
		mAlbumAdapter.notifyDataSetChanged();
		DirectoryContents album = mAlbumUri.getAlbum();	
		int currentPage = mAlbumUri.getCurrentPage();
		// Returns after the grid was cleared, so a missing or empty album leaves an empty grid and
		// skips the folder rescan.
		if(album == null || album.mListAllResource.size() == 0) return;
		WoLog.d(TAG, "Current." + mAlbumUri.getCurrentPage() + "&TotalPage." + getTotalPage());
		
		// Only pages before the last are known to be full, so they take exactly 24 entries; the
		// last page stops at the list size so it never reads past the end.
		if(!isLastPage())
		{
			for(int idx = (currentPage-1)*getNumberOfEachPage(); idx < getNumberOfEachPage()*currentPage; ++idx)
			{
				mAlbumAdapter.add(album.mListAllResource.get(idx));
			}
		}
		else
		{
			for(int idx = (currentPage-1)*getNumberOfEachPage(); idx < album.mListAllResource.size(); ++idx)
			{
				mAlbumAdapter.add(album.mListAllResource.get(idx));
			}
		}

		// Columns and height are set from the page's actual entry count, so a short last page gets
		// fewer rows.
		int orientation = mProxy.getContext().getResources().getConfiguration().orientation;
		setGridViewsParams(getVideoAlbumSetEachRow(orientation), calcRows(mAlbumAdapter.getCount(), orientation));

		mAlbumAdapter.notifyDataSetChanged();

		DralaLix.localDetailPageView(getContext()
				, mAlbumUri.getSpecifiedAlbum()
				, ""
				, mAlbumUri.getAlumType()
				, null
				, mAlbumUri
				, true);
		// The path is category dir, album name and a trailing separator; initImageDatas puts
		// another separator before each file name.
		String dirpath = Config.getCategoryDir(mAlbumUri.getAlumType())+File.separator+mAlbumUri.getSpecifiedAlbum()+File.separator;
		// mImageDatas is rebuilt from a fresh directory scan, independent of paging. The photo
		// click passes the picture's place in the album as an index into this list, so the two
		// only line up while the scan order and the album's contents match.
		initImageDatas(dirpath,null);
	}

	/**
	 * Scans dirpath on disk and rebuilds mImageDatas in scan order, one ImageData per entry whose
	 * path does not end in ".WOWICON", with its size read from the file. category is stored as
	 * given; fillAdapter passes null.
	 */
	private void initImageDatas(String dirpath,String category) {
		DirectoryScanner ds = new DirectoryScanner();
		DirectoryContents imageContents = ds.getDirectoryContents(new File(dirpath),Config.getRootPath());
		List<DirectoryContentData> images = imageContents.mListAllResource;
		mImageDatas.clear();
		if(images != null && images.size() > 0)
		{
			for(int i = 0; i < images.size(); i++)
			{
				DirectoryContentData imageFile = images.get(i);
				ImageData imageData = new ImageData(true);
				String name = imageFile.getText();
				imageData.setName(name);
				imageData.setTopicName(dirpath);
				imageData.setCategory(category);
				String absolutePath = dirpath+File.separator+name;
				// Entries ending in .WOWICON are left out, so they never reach the gallery list.
				if(absolutePath!=null && !absolutePath.endsWith(".WOWICON"))
				{
					imageData.setNativeFile(absolutePath);
					File file = new File(absolutePath);
					imageData.setSize(file.length());
					mImageDatas.add(imageData);
				}
			}
		}
	}
	
	/**
	 * Sets col columns and a height of rows times the integer resource cols_photos_2_video, so the
	 * height grows linearly with the row count.
	 */
	private void setGridViewsParams(int col, int rows)
	{
		WoLog.d("ALbum", col+"x"+rows);
		mAlbum.setNumColumns(col);
		((GrapeGridview) mAlbum).setHeight(
				mProxy.getContext().getResources().getInteger(
						R.integer.cols_photos_2_video) * rows);
	}

	/**
	 * Ceiling division of entries by columns: 10 entries at 4 columns give 10/4 = 2 with remainder
	 * 2, so 3 rows, while 8 entries give exactly 2. Zero entries return zero rows before any
	 * division.
	 */
	private int calcRows(int total, int orientation)
	{
		int rows = 0;
		if(total == 0)
		{
			rows = 0;
		}
		else
		{
			int numEachRow = getVideoAlbumSetEachRow(orientation);
			if(total%numEachRow == 0)
			{
				rows = total/numEachRow;
			}
			else
			{
				rows = total/numEachRow + 1;
			}
		}

		return rows;
	}
	
	public boolean isFirstPage() {
		return mAlbumUri.getCurrentPage() == 1;
	}
	
	/**
	 * Also a ceiling division, here by 24: 48 items give 2 pages, 49 give 3. An empty album still
	 * counts as one page, so page 1 is then both first and last.
	 */
	private int getTotalPage() {
		int totalPage = 0;
		if(mAlbumUri.getAlbum().mListAllResource.size() % getNumberOfEachPage() == 0)
			totalPage = mAlbumUri.getAlbum().mListAllResource.size() / getNumberOfEachPage();
		else
			totalPage = mAlbumUri.getAlbum().mListAllResource.size() / getNumberOfEachPage() + 1;
		if(totalPage == 0) totalPage = 1;
		return totalPage;
	}
	
	/**
	 * True only when the current page equals the computed page count.
	 */
	public boolean isLastPage() {
		return mAlbumUri.getCurrentPage()==getTotalPage();
	}
	
	/**
	 * Both adapters use these counts: cols_videos_1 in portrait and cols_videos_2 in landscape.
	 * Any other orientation value leaves the result at 0.
	 */
	private int getVideoAlbumSetEachRow(int orientation)
	{
		int columns = 0;
		switch(orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			columns = mProxy.getContext().getResources().getInteger(R.integer.cols_videos_1);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			columns = mProxy.getContext().getResources().getInteger(R.integer.cols_videos_2);
			break;
		default:
		}
		return columns;
	}
	/**
	 * fillAdapter, getTotalPage and the photo click's position offset all use this size, and they
	 * must agree for the gallery index to point at the tapped picture.
	 */
	private int getNumberOfEachPage() {
		return  24;
	}
	
	/**
	 * Re-sizes the grid for the new orientation without rebuilding the adapter; it reads
	 * mAlbumAdapter, so it needs a prior handleUri.
	 */
	public void onOrientationChanged()
	{
		int orientation = mProxy.getContext().getResources().getConfiguration().orientation;
		setGridViewsParams(getVideoAlbumSetEachRow(orientation), calcRows(mAlbumAdapter.getCount(), orientation));
	}

	/**
	 * Binds each video entry to a cell with a delete button and a clickable body; an entry's name
	 * is either a single video file or a folder of segments inside the album folder.
	 */
	class VideoAlbumAdapter extends ArrayAdapter<DirectoryContentData> {

		public VideoAlbumAdapter(Context context) {
			super(context, 0);
		}		
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				ViewHolder holder;
				// Cells are inflated once and reused, with the ViewHolder in the tag sparing the
				// findViewById lookups. Listeners are set again on every bind so a reused cell
				// acts on its new item.
				if(convertView == null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.local_need_del_item, null);
					holder = new ViewHolder();
					holder.del = (Button) convertView.findViewById(R.id.video_del);
					holder.icon = (ImageView) convertView.findViewById(R.id.video_image);
					holder.name = (TextView) convertView.findViewById(R.id.video_title);
					holder.item = (LinearLayout) convertView.findViewById(R.id.item);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				final DirectoryContentData item = getItem(position);
				if(item.getIcon()!=null)
				{
					holder.icon.setImageDrawable(item.getIcon());
				}
				holder.name.setText(item.getText());
				// Rebuilt on each bind from category dir, album and item name; both click handlers
				// capture it.
				final String filepath = Config.getCategoryDir(mAlbumUri.getAlumType())
				+System.getProperty("file.separator")
				+mAlbumUri.getSpecifiedAlbum()
				+System.getProperty("file.separator")
				+item.getText();
				holder.del.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
											   
						AlertDialog confirmDlg = new AlertDialog.Builder(mProxy.getContext())   
						.setTitle(mProxy.getContext().getString(R.string.str_video_player_flv_player_notice))  
						.setPositiveButton(mProxy.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
								
								WoLog.e(TAG, "[debug]VIDEO.DEL"+filepath);	
								// Deletes the entry through LocalDataManager and also drops it
								// from the in-memory album list, so the refill shows the change
								// without a rescan. An album left empty is removed whole by
								// passing a null name, and the view moves to page 1 of the video
								// manager; otherwise handleUri redraws the same album.
								LocalDataManager.getInstance().removeDirectoryContents(
										mAlbumUri.getAlumType()
										,mAlbumUri.getSpecifiedAlbum()
										,item.getText());
								mAlbumUri.getAlbum().mListAllResource.remove(item);
								if(mAlbumUri.getAlbum().mListAllResource.size() == 0)
								{
									LocalDataManager.getInstance().removeDirectoryContents(
											mAlbumUri.getAlumType()
											,mAlbumUri.getSpecifiedAlbum()
											,null);
									mProxy.dispatchUri(new FileLocalResourceManagerUri(1, ALBUM_TYPE_VIDEO));
								}
								else
								{
									AlbumView.this.handleUri(mAlbumUri);
								}
								DralaLix.deleteRes(getContext(), item.getText(), null , ALBUM_TYPE_VIDEO, null);
							}  
						})  
						.setNegativeButton(mProxy.getContext().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {  
							}  
						}).setMessage(mProxy.getContext().getString(R.string.dialog_message_delete_resource_warning,item.getText()))
						.create();  
						confirmDlg.show();	
					}

				});
				holder.item.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Log.e(TAG, "[debug]VIDEO.PLAY"+filepath);	
						File videofile = new File(filepath);
						// A plain file plays on its own; any other path is treated as a folder of
						// segments.
						if(videofile.isFile())
						{
							// .flv files go to localPlayFlv; other files go to the playlist intent
							// as a one-entry playlist.
							if(filepath.endsWith(".flv"))
							{
								localPlayFlv(filepath);
							}
							else
							{
								String[] singleFile = {videofile.getPath()};
								Log.i(TAG, "video path: " + singleFile[0]);
								try
								{
									Intent intent = new Intent("letou.intent.action.VIEW_PLAYLIST");
									intent.putExtra(Intent.EXTRA_TITLE, item.getText());
									intent.putExtra("letou.intent.extra.PLAYLIST", singleFile);
									intent.putExtra("name", item.getText()==null?"":item.getText());
									intent.putExtra("category", "");
									intent.putExtra("id", "");
									intent.putExtra("type", ALBUM_TYPE_VIDEO);
									mProxy.getContext().startActivity(intent);
								}catch(Exception e)
								{
									Log.d(TAG, Log.getStackTraceString(e));
								}
								DralaLix.videoPlay(getContext()
										, ALBUM_TYPE_VIDEO
										, null
										, item.getText()
										, null
										, mAlbumUri.getSpecifiedAlbum());
							}
						}
						else
						{
							// listFiles returns null when the path is not a folder it can read,
							// such as a path that is gone, so that case reaches the toast below.
							File[] files = videofile.listFiles();
							if(files != null && files.length > 0)
							{
								String[] segList = new String[files.length];
								for(int i = 0; i < files.length; i++)
								{
									Log.i(TAG, "video path: " + files[i]);
									segList[i] = files[i].getPath();
								}
								// Segments are sorted with Helper.sort, and the first one picks
								// the player: an .flv first segment sends only that file to
								// localPlayFlv and returns before videoPlay.
								segList = Helper.sort(segList);

								try
								{
									if(segList[0].endsWith(".flv"))
									{
										localPlayFlv(segList[0]);
										return;
									}
									Intent intent = new Intent("letou.intent.action.VIEW_PLAYLIST");
									intent.putExtra(Intent.EXTRA_TITLE, item.getText());
									intent.putExtra("letou.intent.extra.PLAYLIST", segList);
									intent.putExtra("name", item.getText()==null?"":item.getText());
									intent.putExtra("category", "");
									intent.putExtra("id", "");
									intent.putExtra("type", ALBUM_TYPE_VIDEO);
									mProxy.getContext().startActivity(intent);
								}catch(Exception e)
								{
									Log.d(TAG, Log.getStackTraceString(e));
								}
								DralaLix.videoPlay(getContext()
										, ALBUM_TYPE_VIDEO
										, null
										, item.getText()
										, null
										, mAlbumUri.getSpecifiedAlbum());
							}
							else
							{
								Toast.makeText(getContext(),getContext().getResources().getString(R.string.str_video_player_force_skip_to_galley), Toast.LENGTH_LONG).show();
								Log.d(TAG, "files is null !!!");
							}
						}
					}
				});
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}		
			// Every cell, video or picture, gets the same minimum height from
			// photoAlbumItemTextViewHeight.
			convertView.setMinimumHeight((int) mProxy.getContext().getResources().getDimension(R.dimen.photoAlbumItemTextViewHeight));
			return convertView;
		}

		class ViewHolder{
			Button del;
			ImageView icon;
			TextView name;
			LinearLayout item;
		}
	}

	/**
	 * Uses the same cell and delete pattern as VideoAlbumAdapter with a picture layout; tapping
	 * the image opens the gallery instead of a player.
	 */
	class PhotoAlbumAdapter extends ArrayAdapter<DirectoryContentData> {
		
		public PhotoAlbumAdapter(Context context) {
			super(context, 0);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				ViewHolder holder;
				if(convertView == null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.local_photo_item, null);
					holder = new ViewHolder();
					holder.del = (Button) convertView.findViewById(R.id.del);
					holder.icon = (ImageView) convertView.findViewById(R.id.image);
					holder.name = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				final DirectoryContentData item = getItem(position);
				if(item.getIcon()!=null)
				{
					holder.icon.setImageDrawable(item.getIcon());
				}
				holder.name.setText(item.getText());
				final String dirpath = Config.getCategoryDir(mAlbumUri.getAlumType())
									+System.getProperty("file.separator")
									+mAlbumUri.getSpecifiedAlbum()
									+System.getProperty("file.separator");
				final String filepath = dirpath+item.getText();
				holder.del.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						AlertDialog confirmDlg = new AlertDialog.Builder(mProxy.getContext())   
						.setTitle(mProxy.getContext().getString(R.string.delete_resource))  
						.setPositiveButton(mProxy.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
								
								WoLog.e(TAG, "[debug]IMAGE.DEL."+filepath);	
								LocalDataManager.getInstance().removeDirectoryContents(
										mAlbumUri.getAlumType()
										,mAlbumUri.getSpecifiedAlbum()
										,item.getText());
								// Same delete flow as for videos, moving to page 1 of the picture
								// manager once the album is empty.
								mAlbumUri.getAlbum().mListAllResource.remove(item);
								if(mAlbumUri.getAlbum().mListAllResource.size() == 0)
								{
									LocalDataManager.getInstance().removeDirectoryContents(
											mAlbumUri.getAlumType()
											,mAlbumUri.getSpecifiedAlbum()
											,null);//直接删除整个文件夹
									mProxy.dispatchUri(new FileLocalResourceManagerUri(1, ALBUM_TYPE_PHOTO));
								}
								else
								{
									AlbumView.this.handleUri(mAlbumUri);
								}
								DralaLix.deleteRes(getContext(), item.getText(), null , ALBUM_TYPE_PHOTO, null);
							}  
						})  
						.setNegativeButton(mProxy.getContext().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int whichButton) {  
							}  
						}).setMessage(mProxy.getContext().getString(R.string.dialog_message_delete_resource_warning,item.getText()))
						.create();  
						confirmDlg.show();	
					
					}
					
				});
				// Position within the current page only; the click adds the earlier pages'
				// pictures. On page 2, position 3 becomes (2 - 1) * 24 + 3 = 27.
				final int posi = position;
				holder.icon.setOnClickListener(new OnClickListener() {
					
										
					public void onClick(View view) {
																		
						Log.e(TAG, "[debug]IMAGE.PLAY."+filepath);	
						Intent intent = new Intent();
						// The whole scanned image list is passed along with the picture's place in
						// it: this page's position plus the pictures of the pages before it.
						intent.putExtra("image_datas", mImageDatas);
						intent.putExtra("image_position", (mAlbumUri.getCurrentPage() - 1) * getNumberOfEachPage() + posi);
						intent.setClass(mProxy.getContext(), ImageGalleryActivity.class);
						mProxy.getContext().startActivity(intent);
						DralaLix.pictureBrowse(getContext()
								, ALBUM_TYPE_PHOTO
								, null
								, item.getText()
								, null
								, mAlbumUri.getSpecifiedAlbum());
					}
				});
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
			convertView.setMinimumHeight((int) mProxy.getContext().getResources().getDimension(R.dimen.photoAlbumItemTextViewHeight));
			return convertView;
		}


		class ViewHolder{
			Button del;
			ImageView icon;
			TextView name;
		}
	}


	/**
	 * Reloads the album from LocalDataManager on a background thread and keeps the old album when
	 * that returns null. It posts MSG_LOCAL_RESOURCE_ADD in both cases, so the grid is always
	 * refilled on the handler's thread.
	 */
	public void addItem() {
		new AsyncTask<Integer, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Integer... params) {
				DirectoryContents albumMgrData 
				= LocalDataManager.getInstance().getDirectoryContents(
						mAlbumUri.getAlumType()
						,mAlbumUri.getSpecifiedAlbum());

				if(albumMgrData != null)
				{
					mAlbumUri.setAlbum(albumMgrData);
				}
				mHandler.sendEmptyMessage(MSG_LOCAL_RESOURCE_ADD);	
				return 0;
			}
		}.execute(0);	
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the AlbumView; handleUri touches views and has to run there.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_LOCAL_RESOURCE_ADD:
			{
				AlbumView.this.handleUri(mAlbumUri);
				break;	
			}
			default:
				break;
			}
		}
	};

}
