/*
 * Displays one page of topic items in a grid and lets the user open a topic's detail by tapping
 * it. setData receives the page's items and its TopicUri, updates the total-count label, works out
 * row counts for both orientations and refills the adapter. Refilling then applies the current
 * orientation's column and row counts and sizes the grid to exactly that many rows. The first-page
 * and last-page checks come from the uri's page number and from the total count split into pages
 * of a resource-defined size. setData must run before those checks or loadIcon, since they read
 * the uri and the adapter contents it sets.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.TopicThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.TopicViewAdapter;
import com.syvorio.wowsearch.data.TopicItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.SlideView;

import java.util.List;

/*
 * UI: shows a page of topic items on a grid view (topic_page)
 */
public class TopicPageView extends LinearLayout implements SlideView.Flip{
    private static final String TAG = "TopicPageView";
    private WowSearchMainProxy mProxy;
    private Context mContext;
    private List<TopicItem> mTopicList;
    private TopicUri mUri;
    /**
     * Cache for getPages; it is recomputed on every call, so it only holds the last result.
     */
    private int mPages;
    private int mRowNum;
    /**
     * Row counts for portrait and landscape, filled by calcRowNum; checkOrientation copies one of
     * them into mRowNum.
     */
    private int mPortRowNum;
    private int mLandRowNum;
    private int mColumnsNum;
    /**
     * Pixel height of one grid row; the grid's height is this times the row count.
     */
    private int mTopicRowHeight;
    private int mPerPageItems;
    private TextView mTopicNum;
	private GridView mGridView;
    private TopicViewAdapter mAdapter;
    private int mTotalCount;
    private String mCategory;
    private String mSubCategory;
    
	public TopicPageView(Context context,WowSearchMainProxy proxy) {
		super(context);
		mContext=context;
		mProxy=proxy;
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.topic_page,this,true);
        mTopicNum=(TextView) findViewById(R.id.topic_num);
        mGridView=(GridView) findViewById(R.id.topic_grid_view);  
        // init needs mGridView already looked up; initAdapter then attaches the adapter it reads
        // on click.
        init();
        initAdapter();
	}
	
	
	 /**
	  * Order matters: mUri must be set before setContentWidget reads it, and calcRowNum must run
	  * before fillAdapter, whose checkOrientation call reads the per-orientation row counts.
	  */
	 public void setData(TopicUri.PageContent currentPageContent,TopicUri uri) {
    	 mTopicList=currentPageContent.mTopicList;
    	 mCategory=currentPageContent.mCategory;
    	 mSubCategory=currentPageContent.mSubCategory;
    	 mUri=uri;
    	 mTotalCount=mUri.getTotalCount();

    	 setContentWidget();
    	 calcRowNum(mTopicList.size());
    	 fillAdapter();
     }
	 private void init(){
		 mTopicRowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.topic_thumb_img_bg_height);
		 mPerPageItems=mContext.getResources().getInteger(R.integer.item_per_page);
		 mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position indexes the adapter, whose items wrap the topics; the
					// detail uri is built from that topic's type and id.
					TopicDetailUri uri=new TopicDetailUri(mAdapter.getItem(position).getTopic().getType(),mAdapter.getItem(position).getTopic().getId());
					mProxy.dispatchUri(uri);
				}
			});
		 // A transparent selector hides the grid's default press highlight.
		 mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	 	}
	 
	 private void initAdapter(){
	        try {
				mAdapter =new TopicViewAdapter(mProxy);
				mGridView.setAdapter(mAdapter);
				// With auto-notify off, each add does not refresh the grid; fillAdapter calls
				// notifyDataSetChanged itself once the list is complete.
				mAdapter.setNotifyOnChange(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	 
	    public void setContentWidget(){	
	    	 mTopicNum.setText(getResources().getString(R.string.topic_num, mUri.getTotalCount()));
	    }

	     /**
	      * For any orientation other than landscape or portrait, the previous column and row
	      * values are kept (zero before the first call).
	      */
	     public void checkOrientation(){
     		   int tmp=mContext.getResources().getConfiguration().orientation;
        	    if( tmp== Configuration.ORIENTATION_LANDSCAPE){
        	    	mColumnsNum=getTopicColumnsLand();
        	    	mRowNum=mLandRowNum;
         	    }else if(tmp==Configuration.ORIENTATION_PORTRAIT){
        	    	mColumnsNum=getTopicColumnsPort();
        	    	mRowNum=mPortRowNum;
         	    }
        	    if(null!=mAdapter){
        	    	mAdapter.setColumns(mColumnsNum);
        	    }           
     	   Log.i("TopicPageView","###columns###"+mColumnsNum+"###rows###"+mRowNum);
        	    setGridViewsParams(mColumnsNum,mRowNum);
	     }
	     
	     
	private void setGridViewsParams(int columns, int rows) {
	    	mGridView.setNumColumns(columns);
	        LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) mGridView.getLayoutParams();	       
	        // Example: 3 items in landscape give 2 rows, so the grid is twice the row height; 0
	        // items give height 0.
	        lp.height = mTopicRowHeight * rows;
	        Log.d("TopicPageView", "lp height----------------------" + lp.height);
	        if(null!=mAdapter){
	        	mAdapter.setRowsNum(rows);
	        }    
	        mGridView.setLayoutParams(lp);
		}

     /*
      * fill grid view with list of topics
      */
     private synchronized void fillAdapter() {		
    	 // Clearing and notifying first makes the grid drop the previous page before the new items
    	 // are added.
    	 mAdapter.clear();
    	 mAdapter.notifyDataSetChanged();
 		for (int i = 0; i < mTopicList.size(); i++) {
 			TopicThumbAdapterListItem adapterListItem=new TopicThumbAdapterListItem(null,mTopicList.get(i));
         // Every item gets the same thumbnail width and height, taken from integer resources.
         adapterListItem.setThumbSize(getContext().getResources().getInteger(R.integer.topic_hori_scroll_book_w),getContext().getResources().getInteger(R.integer.topic_hori_scroll_book_h));
 		mAdapter.add(adapterListItem);
 		}
 		mAdapter.notifyDataSetChanged();
 		checkOrientation();
		DralaLix.topicListView(mContext, mCategory, mSubCategory, mUri, true);
     }
     
	 /**
	  * Rounds up the item count divided by the columns. Example: 5 items give 5 portrait rows (1
	  * column) and 5/2=2 landscape rows plus 1 for the remainder, so 3.
	  */
	 private void calcRowNum(int num){
	    	if (num == 0) {				
				mPortRowNum=0;
				mLandRowNum=0;
			}else{
				mPortRowNum=num/getTopicColumnsPort();
				mLandRowNum=num/getTopicColumnsLand();
				if ( num%getTopicColumnsPort() != 0) {
					mPortRowNum++;
				}
				if ( num%getTopicColumnsLand() != 0) {
					mLandRowNum++;
				}
			}
	    }


     
     
 	/*
 	 * retrieve the thumbnails for the topic items
 	 */
 	public void loadIcon() {				
 		// Passes the whole adapter to the shared downloader, so thumbnails are fetched for the
 		// items currently loaded.
 		ThumbnailDownloader.getInstance().loadThumbnail(mAdapter);
 	}


    	@Override
    	public boolean isFirstPage() {
    	    // Page numbers start at 1.
    	    return mUri.getPage()==1;
    	}
    	    
    	@Override
    	public boolean isLastPage() {
    		return mUri.getPage()==getPages();
    	}
	    
    public int getPerPageItems(){
    	return mPerPageItems;
    }

	public int getPages(){
		// Rounds up: 25 topics at 10 per page give 2 full pages plus 1 for the remainder, so 3.
		// item_per_page must be nonzero or the division throws.
		mPages=mTotalCount/mPerPageItems;
		if(mTotalCount%mPerPageItems!=0){
			mPages++;
		}
		return mPages;
	}
    
	/**
	 * Fixed column counts: 2 in landscape, 1 in portrait.
	 */
	private int getTopicColumnsLand(){
	    return 2;
	}
	private int getTopicColumnsPort(){
	    return 1;
	}

	
}
