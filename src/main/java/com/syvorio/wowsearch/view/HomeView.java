/*
 * Builds the home screen as a LinearLayout with three parts: a sliding promotion strip, a grid of
 * attention items, and a container of titled sections whose adapters are chosen by widget category
 * (video, picture, or app/soft/game). handleUri receives a HomeViewUri. When it carries home page
 * data, fillAdapters clears every adapter, then refills the promotions, the dynamic sections and
 * the attention grid, and notifyDataChanged refreshes the promotion and attention adapters. Clicks
 * turn category strings into URIs for the proxy's dispatchUri, along with a category index (soft
 * 0, game 1, video 2, picture 3, topic 4). loadIcon passes the filled adapters to
 * ThumbnailDownloader, and onOrientationChanged recomputes columns and heights from
 * orientation-dependent resources.
 */
package com.syvorio.wowsearch.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.android.widget.SlideFlow;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.adapter.HomeAppGameAdapter;
import com.syvorio.wowsearch.adapter.HomeAttentionAdapter;
import com.syvorio.wowsearch.adapter.HomePromotionsAdapter;
import com.syvorio.wowsearch.adapter.PromotionThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbAdapterListItem;
import com.syvorio.wowsearch.adapter.ThumbUpdateAdapter;
import com.syvorio.wowsearch.adapter.ThumbnailListItem;
import com.syvorio.wowsearch.data.AttentionData;
import com.syvorio.wowsearch.data.ClickAction;
import com.syvorio.wowsearch.data.HomePageData;
import com.syvorio.wowsearch.data.ListItem;
import com.syvorio.wowsearch.data.PromotionInfoItem;
import com.syvorio.wowsearch.data.letou.LtVideoItem;
import com.syvorio.wowsearch.network.ThumbnailDownloader;
import com.syvorio.wowsearch.observer.DownloadStatusObservable;
import com.syvorio.wowsearch.uri.IUri;
import com.syvorio.wowsearch.uri.impl.AppDetailUri;
import com.syvorio.wowsearch.uri.impl.HomeViewUri;
import com.syvorio.wowsearch.uri.impl.PictureDetailUri;
import com.syvorio.wowsearch.uri.impl.PictureUri;
import com.syvorio.wowsearch.uri.impl.SoftOrGameUri;
import com.syvorio.wowsearch.uri.impl.TopicDetailUri;
import com.syvorio.wowsearch.uri.impl.TopicUri;
import com.syvorio.wowsearch.uri.impl.VideoDetailUri;
import com.syvorio.wowsearch.uri.impl.VideoUri;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.CommonView;
import com.syvorio.wowsearch.widget.DynamicView;
import com.syvorio.wowsearch.widget.HdImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page view wrapper that reports itself as both first and last page, so it behaves as a
 * single, unpaged screen.
 */
public class HomeView extends LinearLayout implements ViewWrapper {
  private static final String TAG = "HomeView";

  private WowSearchMainProxy mProxy;

  /**
   * Promotion carousel, bound in initGridView and also reset by initTopicPositon after each
   * refill.
   */
  public SlideFlow mPromotionSlideFlowView;
  /**
   * Holds a HomePromotionsAdapter, whose items the click handler casts back to
   * PromotionThumbAdapterListItem.
   */
  private ThumbUpdateAdapter<ThumbAdapterListItem> mPromotionAdapter;
  private GridView mAttentionGv;
  private HomeAttentionAdapter mAttAdapter = null;
  /**
   * Container of CommonView sections; its dynamic heap is iterated by onOrientationChanged,
   * clearAdapters and loadIcon.
   */
  private DynamicView mDynamicView;
  
  /**
   * The layout is inflated into this view with attachToRoot set to true before initHomeGridView
   * runs, because initGridView looks up its children with findViewById.
   */
  public HomeView(WowSearchMainProxy proxy) {
    super(proxy.getContext());
    mProxy = proxy;
    ((LayoutInflater) proxy.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wowsearch_home, this, true);
    initHomeGridView();
  }

  private void initHomeGridView() {
    // Adapters must exist before initGridView hands them to the slide flow and the grid.
    initAdapters();
    initGridView();
  }

  private void initAdapters() {
    mPromotionAdapter = new HomePromotionsAdapter(mProxy.getContext());
    mAttAdapter = new HomeAttentionAdapter(mProxy);
  }

  private void initGridView() {
    mPromotionSlideFlowView = (SlideFlow) findViewById(R.id.home_promotion_list);
    mPromotionAdapter.setRowsNum(1);
    mPromotionSlideFlowView.setAdapter(mPromotionAdapter);
    mPromotionSlideFlowView.setDrawingEffect(new SlideFlow.ClassicEffect());
    mPromotionSlideFlowView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Promotion items are read from the adapter by the clicked position; item and its
        // promotion may be absent, which the checks below tolerate.
        PromotionThumbAdapterListItem item = (PromotionThumbAdapterListItem) mPromotionAdapter.getItem(position);
        DralaLix.homePromotionClick(mProxy.getContext(), item, position);
        Intent intent;
        String promotionType = null;
        String actionLink = null;
        String actionId = null;
        String actionType = null;
        // If any link in the item, promotion or click-action chain is null, all four strings stay
        // null and no type branch below matches, so the click is only recorded by
        // homePromotionClick.
        if (item != null && item.getPromotion() != null && item.getPromotion().getClickAction() != null) {
          promotionType = item.getPromotion().getType();
          actionLink = item.getPromotion().getClickAction().getActionLinkUrl();
          actionId = item.getPromotion().getClickAction().getActionId();
          actionType = item.getPromotion().getClickAction().getActionType();
        }

        // A "link" promotion opens its URL in an external viewer; FLAG_ACTIVITY_NEW_TASK is
        // required when the context used to start the activity is not an Activity.
        if ("link".equals(promotionType)) {
          if (actionLink == null||"".equals(actionLink)) {
            Log.d(TAG, "illegal url");
          }else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(actionLink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
          }

          // The ad click is recorded even when the URL was null or empty and nothing was opened.
          DralaLix.adClick(mProxy.getContext(), item, position);

        }else if ("detail".equals(promotionType)) {
          // A "detail" promotion picks the detail URI class from the action type and passes the
          // matching category index; an unknown action type, or a missing id or type, does
          // nothing.
          if (actionId != null && actionType != null) {
            if ("soft".equals(actionType)) {
              AppDetailUri uri = new AppDetailUri(actionType , actionId);
              mProxy.dispatchUri(uri, 1,
                  false, null,0,-1);
            }else if ("game".equals(actionType)) {
              AppDetailUri uri = new AppDetailUri(actionType , actionId);
              mProxy.dispatchUri(uri, 1,
                  false, null,1,-1);
            }else if ("video".equals(actionType)) {
              // VideoDetailUri takes a SubscribeItem, so the promotion's id and type are wrapped
              // in one here.
              PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
              si.setThumbId(actionId);
              si.setThumbCategory(actionType);
              VideoDetailUri uri = new VideoDetailUri(si);
              mProxy.dispatchUri(uri, 1,
                  false, null,2,-1);
            }else if ("picture".equals(actionType)) {
              PictureDetailUri uri = new PictureDetailUri(actionType , actionId);
              mProxy.dispatchUri(uri, 1,
                  false, null,3,-1);
            }

          }
        }else if ("topic".equals(promotionType)) {
          // A "topic" promotion opens the topic detail only when both id and type are present, but
          // the topic click is recorded either way.
          if (actionId != null && actionType != null) {
            TopicDetailUri uri = new TopicDetailUri(actionType, actionId);
            mProxy.dispatchUri(uri, 1,
                false, null, 4, -1);
          }
          String name = item.getPromotion().getName();
          DralaLix.topicClick(mProxy.getContext(), name);
        }
      }

    });

    // The attention grid has both scroll bars hidden; its height and column count are set later by
    // setAttentionGvParams.
    mAttentionGv = (GridView) findViewById(R.id.home_grid_attention);
    mAttentionGv.setAdapter(mAttAdapter);
    mAttentionGv.setVerticalScrollBarEnabled(false);
    mAttentionGv.setHorizontalScrollBarEnabled(false);
    mDynamicView = (DynamicView) this.findViewById(R.id.home_dynamic_container);
  }

  /**
   * 发生横竖屏切换时的反应。
   * 
   */
  public void onOrientationChanged(){
    // One Attributes instance is passed to every section; both keys are rewritten on each
    // iteration before setMajorAttributes.
    CommonView.Attributes attrs = new CommonView.Attributes();

    for (CommonView v: mDynamicView.getDynamicBin().getDynamicHeap().values()) {
      // The tag is the category string stored by onLayoutDynamicView.
      String cate = (String) v.getTag();
      attrs.putInt("columns", getColums(cate));
      // The section height is the row height times the row count, so a 100px row height with 2
      // rows gives 200; an unknown category gives 0.
      attrs.putInt("major_view_height", getGvRowHeight(cate) * getRows(cate));
      v.setMajorAttributes(attrs);
    }

    // Refilling the attention grid reapplies its column count for the new orientation.
    fillAttentionAdapter();
  }

  /**
   * The rows argument reaches only the adapter; the grid height is always the single-app height
   * times the vertical app row count resource.
   */
  private void setAttentionGvParams(int rows, int columns){
    mAttentionGv.setNumColumns(columns);
    ViewGroup.LayoutParams lp1 = mAttentionGv.getLayoutParams();
    lp1.height = (int) getResources().getDimension(R.dimen.home_gv_single_app_height)
        * getAppHomeRowNum();
    mAttAdapter.setRowsNum(rows);
    mAttAdapter.setColumnsNum(columns);
    //通知界面更新
    mAttentionGv.requestLayout();
  }

  private int getAppHomeRowNum() {
    return getResources().getInteger(R.integer.home_app_rows_number_vertical);
  }

  /**
   * Returns the per-row height of a section by category; app-type categories use the
   * single_app_icon_height_replate dimension, and any other category returns 0.
   */
  private int getGvRowHeight(String category) {
    int height = 0;
    if ("video".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_gv_video_height);
    }else if ("picture".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_gv_picture_height);
    }else if ("soft".equals(category)
        || "game".equals(category)
        || "app".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.single_app_icon_height_replate);
    }
    return height;
  }

  /**
   * Returns the thumbnail width given to each item's setThumbSize in onLayoutDynamicView; any
   * other category returns 0.
   */
  private int getIconWidth(String category) {
    int width = 0;
    if ("video".equals(category)) {
      width = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_video_thumb_width);
    }else if ("picture".equals(category)) {
      width = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_picture_thumb_width);
    }else if ("app".equals(category)
        || "game".equals(category)
        || "soft".equals(category)) {
      width = (int) mProxy.getContext().getResources().getDimension(R.dimen.single_app_icon_width);
    }
    return width;
  }

  /**
   * Returns the thumbnail height paired with getIconWidth; any other category returns 0.
   */
  private int getIconHeight(String category) {
    int height = 0;
    if ("video".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_video_thumb_height);
    }else if ("picture".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.home_picture_thumb_height);
    }else if ("app".equals(category)
        || "game".equals(category)
        || "soft".equals(category)) {
      height = (int) mProxy.getContext().getResources().getDimension(R.dimen.single_app_icon_height);
    }
    return height;
  }

  /**
   * Returns the row count multiplied by getGvRowHeight to size a section; any other category
   * returns 0.
   */
  private int getRows(String category) {
    int rows = 0;
    if ("video".equals(category)) {
      rows = mProxy.getContext().getResources().getInteger(R.integer.home_video_rows_number);

    }else if ("picture".equals(category)) {
      rows = mProxy.getContext().getResources().getInteger(R.integer.home_picture_rows_number);
    }else if ("app".equals(category)
        || "game".equals(category)
        || "soft".equals(category)) {
      rows = mProxy.getContext().getResources().getInteger(R.integer.home_app_rows_number);
    }
    return rows;
  }

  /**
   * Returns the orientation-dependent column count for a category, or 0 for any other category.
   */
  private int getColums(String category) {
    if ("video".equals(category)) {
      return getColumnsFromConfig(R.integer.home_video_columns_number_horizontal, R.integer.home_video_columns_number_vertical);

    }else if ("picture".equals(category)) {
      return getColumnsFromConfig(R.integer.home_picture_columns_number_horizontal, R.integer.home_picture_columns_number_vertical);

    }else if ("app".equals(category)
        || "game".equals(category)
        || "soft".equals(category)) {

      return getColumnsFromConfig(R.integer.home_app_columns_number_horizontal, R.integer.home_app_columns_number_vertical);
    }
    return 0;
  }

  /**
   * Reads the portrait resource in portrait and the landscape one in landscape; any other
   * orientation value yields 0 columns.
   */
  private int getColumnsFromConfig(int land, int port) {
    int columns = 0;
    int orientation = mProxy.getContext().getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      columns = mProxy.getContext().getResources().getInteger(port);

    }else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      columns = mProxy.getContext().getResources().getInteger(land);
    }
    return columns;
  }

  /**
   * Maps a widget type to a new adapter; it returns null for other types, which
   * onLayoutDynamicView then skips.
   */
  private ThumbUpdateAdapter< ThumbAdapterListItem> getDynamicAdapter(String category){
    if ("video".equals(category)) {
      return new HomeVideoAdapter(mProxy.getContext());

    }else if ("picture".equals(category)) {
      return new HomePictureAdapter(mProxy.getContext());

    }else if ("app".equals(category)
        || "game".equals(category)
        || "soft".equals(category)) {
      // Only the app adapter receives the category and the proxy as well as the context.
      return new HomeAppGameAdapter(mProxy.getContext(), category, mProxy);
    }
    return null;
  }

  /**
   * Picture section adapter that binds a thumbnail and a name and reuses row views through a
   * ViewHolder kept in the view tag.
   */
  static class HomePictureAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {

    public HomePictureAdapter(Context context){
      super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
      ViewHolder viewHolder;

      // Any exception while binding is printed, and null is returned in place of a row.
      try {
        if(convertView == null){
          viewHolder = new ViewHolder();
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_picture_item, null);
          viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.home_prue_picture_image);
          viewHolder.mName = (TextView) convertView.findViewById(R.id.home_prue_picture_title);
          convertView.setTag(viewHolder);

        }else{
          // A recycled row already carries its ViewHolder from the first inflation.
          viewHolder = (ViewHolder) convertView.getTag();
        }
        ThumbAdapterListItem item = getItem(position);
        WoLog.d(TAG, item.getThumbnailUrl());
        // The drawable is replaced only once the item holds a loaded icon.
        if(item.getIcon() != null){
          viewHolder.mIcon.setImageDrawable(item.getIcon());
        }
        viewHolder.mName.setText(item.getItem().getName());

      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }


      return convertView;
    }

    class ViewHolder{
      ImageView mIcon;
      TextView mName;
    }
  }

  /**
   * Video section adapter; unlike the picture adapter, it shows a default background until an icon
   * exists and can add a "new" flag overlay.
   */
  static class HomeVideoAdapter extends ThumbUpdateAdapter<ThumbAdapterListItem> {

    public HomeVideoAdapter(Context context){
      super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
      ViewHolder viewHolder;

      try {
        if(convertView == null){
          viewHolder = new ViewHolder();
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_video_item, null);
          viewHolder.mIcon = (HdImageView) convertView.findViewById(R.id.home_video_image);
          viewHolder.mName = (TextView) convertView.findViewById(R.id.home_video_title);
          convertView.setTag(viewHolder);

        }else{
          viewHolder = (ViewHolder) convertView.getTag();
        }
        ThumbAdapterListItem item = getItem(position);
        // The cast assumes that video widgets carry LtVideoItem entries; any other type throws and
        // falls into the catch below.
        LtVideoItem videoItem = (LtVideoItem) item.getItem();
        WoLog.d(TAG, item.getThumbnailUrl());
        if (item.getIcon() == null) {
          viewHolder.mIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.thumbnail_default_background));
          // The flag resource is reset to -1 in both branches so a recycled row does not keep the
          // previous item's flag.
          viewHolder.mIcon.setHdResId(-1);

        }else {
          viewHolder.mIcon.setImageDrawable(item.getIcon());
          viewHolder.mIcon.setHdResId(-1);
          // The new flag is shown only for a loaded icon whose video item reports fresh.
          if (videoItem != null && videoItem.getFresh()) {
            viewHolder.mIcon.setHdResId(R.drawable.list_new_flag);
          }
        }
        viewHolder.mName.setText(item.getItem().getName());

      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }


      return convertView;
    }

    class ViewHolder{
      HdImageView mIcon;
      TextView mName;
    }
  }

  /**
   * This refreshes only the promotion and attention adapters; section adapters rely on
   * setNotifyOnChange(true), which is set in onLayoutDynamicView.
   */
  private synchronized void notifyDataChanged() {
    mPromotionAdapter.notifyDataSetChanged();
    mAttAdapter.notifyDataSetChanged();
  }

  /**
   * The order matters: clearing comes first so repeated refreshes do not duplicate items, and
   * initTopicPositon runs after the promotions so it sees the new count.
   */
  private synchronized void fillAdapters(HomeViewUri uri) {
    //adapter fill
    mProxy.changeSidePromotion("home");
    clearAdapters();
    /*1, fill promotion data*/
    List<PromotionInfoItem> adInfoItems = uri.getAdInfoData();
    // A null or empty promotion list leaves the strip empty after the clear above.
    if (adInfoItems != null && adInfoItems.size() > 0) {
      for(PromotionInfoItem ad : adInfoItems){
        PromotionThumbAdapterListItem item =new PromotionThumbAdapterListItem(null , ad);

        /*图片下载按固定比例缩放*/
       int width = mProxy.getContext().getResources().getInteger(R.integer.promotion_picture_with);
       // Every promotion gets the same fixed thumbnail size read from integer resources.
       int height = mProxy.getContext().getResources().getInteger(R.integer.promotion_picture_height);
       item.setThumbSize(width, height);

       mPromotionAdapter.add(item);
      }
      mPromotionAdapter.setNotifyOnChange(true);
    }

    initTopicPositon();

    /*2, fill dynamic data*/
    List<HomePageData.Widget> widgets = uri.getHomePageData().getWidgetList();
    if (widgets != null) {
      onLayoutDynamicView(widgets);
    }else{
      WoLog.d(TAG, "There have nothing data support the layout of the dynamic view.");
    }

    /*3, fill attention data*/
    fillAttentionAdapter();
    DralaLix.homeListView(getContext(), uri, true);
  }


  /*填充关注GridView*/
  private void fillAttentionAdapter() {

    // The attention list is read from the AttentionData singleton each time, both on refresh and
    // on orientation change.
    List<AttentionData.AttentionItem> items = AttentionData.getInstance().getAttentionList(getContext(), 8);
    // When the list is empty the adapter is not cleared here, so on the orientation path any
    // previous items remain.
    if(items.size() > 0){
      mAttAdapter.clear();
      // Items are added in reverse, so a list [a, b, c] appears in the grid as c, b, a.
      for(int i = items.size() - 1; i >= 0; i--){
        mAttAdapter.add(items.get(i));
      }
      mAttAdapter.setNotifyOnChange(true);
    }
    // Rows are fixed at 2, and columns come from getColumnsFromConfig with two resource ids given
    // as raw integers, landscape first.
    setAttentionGvParams(2
        , getColumnsFromConfig(2131165232, 2131165233));
  }

  /**
   * For each widget this reuses or creates the CommonView keyed by its title, sets its title, tag,
   * more button, adapter, items and click listener, then adds it to the container if it is new.
   */
  private void onLayoutDynamicView(List<HomePageData.Widget> widgets){

    CommonView.Attributes attrs = new CommonView.Attributes();

    for (final HomePageData.Widget widget : widgets) {

      ThumbUpdateAdapter< ThumbAdapterListItem> dynamicAdapter = getDynamicAdapter(widget.getType());
      if (dynamicAdapter == null) {
        WoLog.d(TAG, "Unsupported widget type: " + widget.getType());
        continue;
      }

      final String title = widget.getName();
      // Sections are keyed by title, so two widgets with the same name configure one CommonView
      // and the later one wins.
      CommonView cmv = mDynamicView.getCommonView(title);
      cmv.setTitle(title);

      final String category = widget.getType();
      
      // App-type sections are registered with the download status observable.
      if ("app".equals(category) || "soft".equals(category) ||"game".equals(category)) {
    	  DownloadStatusObservable.getInstance().registerObserver(cmv);
      }
      
      // The category tag is read back by onOrientationChanged to recompute the layout.
      cmv.setTag(category);
      /*判断该widget是否有跳转到下级页面按钮信息*/
      final ClickAction moreBtnAction = widget.getMoreBtnAction();
      // The more button is shown only when the widget has an action with a non-null opera type;
      // its click goes through the private dispatchUri below.
      if (moreBtnAction != null && moreBtnAction.getOperaType() != null) {
        /*设置该widget的下级页面按钮的状态为显示*/
        cmv.setMoreBtnVisible(View.VISIBLE);
        cmv.setOnMoreListener(new CommonView.OnMoreListener() {
          @Override
          public void onClick() {
            String actionType = moreBtnAction.getActionType();
            String actionId = moreBtnAction.getActionId();
            dispatchUri(actionType, actionId);

            DralaLix.homeMoreClick(HomeView.this.getContext(), category);
          }
        });
      }else {
        cmv.setMoreBtnVisible(1);
      }

      // Widgets whose category has no adapter were skipped above, so the adapter here is never
      // null.
      cmv.setAdapter(dynamicAdapter);

      // The adapter now held by the section is captured as final so the click listener can read
      // items by position.
      final ThumbUpdateAdapter< ThumbAdapterListItem> adapter = cmv.getAdapter();
      if(widget.getItems() != null){

        for(ListItem i : widget.getItems()){
          ThumbAdapterListItem item = new ThumbAdapterListItem(i);
          // The thumbnail size depends on the section category, using the same helpers as the
          // section layout.
          item.setThumbSize(getIconWidth(category), getIconHeight(category));
          Helper.checkResourceStatus(item, mProxy.getContext());
          cmv.getAdapter().add(item);
        }
      }

      cmv.setOnItemClickListener(new CommonView.OnItemClickListener() {

        @Override
        public void onClick(android.widget.AdapterView<?> parent, View view, int position,
            long id) {
          // Picture items open a picture detail with index 3; app and soft items share index 0 and
          // game items use 1, matching the promotion detail branch.
          if("picture".equals(category)){
            PictureDetailUri uri = new PictureDetailUri(
                adapter.getItem(position).getCategory(),
                adapter.getItem(position).getId());
            mProxy.dispatchUri(uri, 1,
                false, "",3, -1);

          }else if ("video".equals(category)) {
            ThumbAdapterListItem item = adapter.getItem(position) ;
            // For video the thumbnail URL is also passed, which the promotion path does not do.
            PictureDetailPageView.SubscribeItem si = new PictureDetailPageView.SubscribeItem();
            si.setThumbId(item.getId());
            si.setThumbCategory(item.getCategory());
            si.setThumb(item.getThumbnailUrl());
            VideoDetailUri uri = new VideoDetailUri(si);
            mProxy.dispatchUri(uri, 1,
                false, "",2, -1);

          }else if ("app".equals(category) || "soft".equals(category)) {
            AppDetailUri uri = new AppDetailUri(
                adapter.getItem(position).getCategory(),
                adapter.getItem(position).getId());
            mProxy.dispatchUri(uri, 1,
                false, "",0,-1);

          }else if ("game".equals(category)) {

            AppDetailUri uri = new AppDetailUri(
                adapter.getItem(position).getCategory(),
                adapter.getItem(position).getId());
            mProxy.dispatchUri(uri, 1,
                false, "",1, -1);
          }

          // Every item click is recorded with the section title and position after dispatch.
          ThumbAdapterListItem item = adapter.getItem(position);
          DralaLix.homeClick(getContext(), title, item, position);

        }
      });
      cmv.getAdapter().setNotifyOnChange(true);
      // The attrs instance is shared across loop iterations; both keys are set again before each
      // setMajorAttributes.
      attrs.putInt("columns", getColums(category));
      attrs.putInt("major_view_height", getGvRowHeight(category) * getRows(category));
      cmv.setMajorAttributes(attrs);

      // Existing sections were already updated in place above, so only new titles are added to the
      // container.
      if (!mDynamicView.isExist(title)) {
        mDynamicView.addView(widget.getName(), cmv, false);
      }
    }

  }

  /**
   * Maps a more-button action type to its list URI and category index; any other type leaves uri
   * null and the index at 0.
   */
  private void dispatchUri(String actionType, String actionId){
    WoLog.d(TAG, "action more." + actionType);
    int category = 0;
    IUri uri = null;
    if ("soft".equals(actionType)) {
      uri = new SoftOrGameUri("soft");
      category = 0;
    }else if ("game".equals(actionType)) {
      uri = new SoftOrGameUri("game");
      category = 1;
    }else if ("video".equals(actionType)) {
      uri = new VideoUri("video");
      category = 2;
    }else if ("picture".equals(actionType)) {
      uri = new PictureUri("picture");
      category = 3;
    }else if ("topic".equals(actionType)) {
      uri = new TopicUri();
      category = 4;
    }
    // A non-empty id is parsed with Integer.parseInt, so it must be a decimal integer string;
    // otherwise -1 is passed.
    if (actionId != null && !"".equals(actionId)) {
      mProxy.dispatchUri(uri, 1,
          false, null, category, Integer.parseInt(actionId));

    }else {
      mProxy.dispatchUri(uri, 1,
          false, null, category, -1);
    }
  }

  /**
   * Moves the carousel back to the first item and sets its direction to the right after each
   * refill; centerPosition is used only for the log line.
   */
  private void initTopicPositon() {
    int count = mPromotionAdapter.getCount();
    // count / 2 is integer division before Math.floor, so 5 items give 2.
    int centerPosition = (int) Math.floor(count / 2);
    mPromotionSlideFlowView.setSelection(0);
    mPromotionSlideFlowView.setToRight(true);
    Log.d(TAG, "count = " + count + ",centerPosition = " + centerPosition);
  }

  /**
   * Gathers every section adapter plus the promotion adapter for one thumbnail download request;
   * the attention adapter is not included.
   */
  public void loadIcon() {
    List<ThumbUpdateAdapter<? extends ThumbnailListItem>> adapters = 
      new ArrayList<ThumbUpdateAdapter<? extends ThumbnailListItem>>();
    for (CommonView cmv: mDynamicView.getDynamicBin().getDynamicHeap().values()) {
      adapters.add(cmv.getAdapter());
    }
    adapters.add(mPromotionAdapter);
    ThumbnailDownloader.getInstance().loadThumbnail(adapters);
  }

  /**
   * The cast requires a HomeViewUri, and notifyDataChanged runs even when no home data came with
   * it.
   */
  public void handleUri(IUri uri) {
    HomeViewUri homeViewUri = (HomeViewUri) uri;
    /*1, HomePageData refresh*/
    if (homeViewUri.getHomePageData() != null) {
      fillAdapters(homeViewUri);
    }
    notifyDataChanged();
  }

  /**
   * Clears the promotion, attention and every section adapter, while the section views themselves
   * stay in the container.
   */
  private void clearAdapters() {
    mPromotionAdapter.clear();
    mAttAdapter.clear();
    for (CommonView cmv: mDynamicView.getDynamicBin().getDynamicHeap().values()) {
      (cmv).getAdapter().clear();
    }
  }
  /**
   * Both paging checks return true, so this view is treated as a single page.
   */
  @Override
  public boolean isFirstPage() {
    return true;
  }

  @Override
  public boolean isLastPage() {
    return true;
  }

  /**
   * Removal notice is passed straight to the dynamic container.
   */
  public void notifyRemoved() {
    mDynamicView.notifyRemoved();
  }
}
