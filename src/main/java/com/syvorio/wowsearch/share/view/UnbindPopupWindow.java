/*
 * Shows the two weibo services, QQ then Sina, in a popup, marks each one that TokenStore already
 * holds authorization for, and starts authorization for the row tapped. The constructor reads the
 * authorize popup size from integer resources and builds the list that UnbindAdapter renders. The
 * item listener records the choice in ConfigUtil, loads that service's config data, closes this
 * popup and opens an AuthorizePopupWindow anchored to the tapped row.
 */
package com.syvorio.wowsearch.share.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.share.utils.TokenStore;

import java.util.ArrayList;
import java.util.List;

public class UnbindPopupWindow extends PopupWindow
{
	private Context mContext;
	private ListView mListView;
	private Button mBtnCancel;
	private List<WeiboInfo> mListInfo;
	private final static String TAG = "UnbindPopupWindow";
	private int mAuthorizeWindowWidth;
	private int mAuthorizeWindowHeight;
	private final int JUMP_TO_AUTHORIZE = 2012;
	private Activity mProxy;

	/**
	 * Leaves the list, views and sizes unset; only the four-argument constructor makes a usable
	 * popup.
	 */
	public UnbindPopupWindow()
	{
		
	}
	
	public UnbindPopupWindow(Context context,Activity proxy,int width,int height)
	{
		super(context);
		mContext = context;
		mProxy = proxy;
		LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.item_share_unbind, null, true);
		
		this.setHeight(height);
	    this.setWidth(width);
	    this.setFocusable(true);
	    this.setBackgroundDrawable(new BitmapDrawable());
	    this.setContentView(mView);
	    mListView = (ListView) mView.findViewById(R.id.listview_share_unbind);
	    mBtnCancel = (Button) mView.findViewById(R.id.share_authorize_cancel);
	    mBtnCancel.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			dismiss();
           		// Cancel also empties mListInfo, after which the adapter reports zero rows.
           		mListInfo.clear();
    		}
    	});
	    // init has to run before any click, since the listener passes on the size it loads;
	    // initWeiboList has to run before the adapter is attached, because getCount reads
	    // mListInfo.
	    init(context);
	    initWeiboList();
		UnbindAdapter adapter = new UnbindAdapter(context);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mListener);
	}
	
	private void init(Context context){
		// These two resource integers are passed unchanged as the authorize popup's width and
		// height.
		mAuthorizeWindowHeight = context.getResources().getInteger(R.integer.authorize_window_height);
		mAuthorizeWindowWidth  = context.getResources().getInteger(R.integer.authorize_window_width);
	}
	
	private void initWeiboList(){
		mListInfo = new ArrayList<UnbindPopupWindow.WeiboInfo>();
		// Insertion order fixes the list positions, QQ at 0 and Sina at 1, which the click
		// listener maps back to a service through getType.
		WeiboInfo wi = new WeiboInfo(R.drawable.pop_list_tencent, R.string.pop_label_qq, "qq");
		// The check mark is set only when stored auth info exists for that type key.
		if(TokenStore.isExistAuthInfo(mContext, "qq")){
		   wi.setShowCheck(true);
		}
		mListInfo.add(wi);
		WeiboInfo wi1 = new WeiboInfo(R.drawable.pop_list_sina, R.string.pop_label_sina, "sina");
		if(TokenStore.isExistAuthInfo(mContext, "sina")){
		   wi1.setShowCheck(true);
		}
		mListInfo.add(wi1);
	}
	
	private android.os.Handler mHandler = new android.os.Handler(){
		public void handleMessage (Message msg){
			switch(msg.what)
			{
			   
			}
		}
	};

	private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener(){

		// Any row starts authorization, including a service that is already checked.
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(mListInfo.get(position) != null){
                
                ConfigUtil conf = ConfigUtil.getInstance();
				String curType = mListInfo.get(position).getType();
			    Log.d(TAG, "clicked which item:" + curType);

                // The current weibo and its config data must be set before AuthorizePopupWindow is
                // built, because its constructor thread reads the app key, secret and current
                // weibo from ConfigUtil.
                conf.setCurWeibo(curType);
                if(curType.equals("sina")){
                    conf.initSinaData();
				}else if(curType.equals("qq")){
                    conf.initQqData();
				}

				UnbindPopupWindow.this.dismiss();
				mListInfo.clear();
				
				AuthorizePopupWindow authorizePopup = new AuthorizePopupWindow(mContext,
                                                                               mProxy,
                                                                               mAuthorizeWindowWidth,
                                                                               mAuthorizeWindowHeight);
		        // Shown horizontally centered and 10 pixels down; setCurrentView follows at once,
		        // before the authorize URL message can reach the handler on this thread.
		        authorizePopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 10);
		        authorizePopup.setCurrentView(view);
			}
			
		}
		
	};
	
	
	class UnbindAdapter extends BaseAdapter{
        
		private Context mCtx;
		
		public UnbindAdapter(Context context){
			this.mCtx = context;
		}

		public int getCount() {
			return mListInfo.size();
		}

		public Object getItem(int position) {
			return mListInfo.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// ViewHolder keeps the child lookups in the view's tag.
			if(convertView == null){
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_share_unbind_list_item, null);
				holder = new ViewHolder();

			    holder.logo = (ImageView)convertView.findViewById(R.id.share_unbind_logo);
				holder.name = (TextView) convertView.findViewById(R.id.share_unbind_name);
				holder.check= (ImageView) convertView.findViewById(R.id.share_unbind_check);

				convertView.setTag(holder);

			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Skips binding once the list is emptied; otherwise an authorized service gets the
			// hook image and any other the empty border.
			if(mListInfo != null && mListInfo.size() > 0){
				holder.logo.setImageResource(mListInfo.get(position).getLogo());
				holder.name.setText(mCtx.getResources().getString(mListInfo.get(position).getName()));
				if(mListInfo.get(position).getShowCheck()){
				    holder.check.setImageResource(R.drawable.pop_unbind_hook);
				}else{
					holder.check.setImageResource(R.drawable.pop_unbind_border);
				}
			}
			return convertView;
		
		}

        class ViewHolder {
            public ImageView logo;
            public TextView name;
            public ImageView check;
       }
		
	}

	/**
	 * Display and selection data for one row: drawable and string resource IDs plus the type key
	 * ("qq" or "sina") shared with ConfigUtil and TokenStore, with mShowCheck starting false.
	 */
	class WeiboInfo {
		private int mLogo;
		private int mName;
		private String mType;
		private boolean mShowCheck;
		
		public WeiboInfo(int logo,int name,String type){
			mLogo = logo;
			mName = name;
			mType = type;
			mShowCheck = false;
		}
		
		public int getLogo() {
			return mLogo;
		}

		public int getName() {
			return mName;
		}

		public String getType() {
			return mType;
		}

		public boolean getShowCheck() {
			return mShowCheck;
		}

		public void setShowCheck(boolean flag) {
			this.mShowCheck = flag;
		}
		
	}
}
