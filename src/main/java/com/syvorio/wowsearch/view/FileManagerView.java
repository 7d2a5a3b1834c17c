/*
 * Shows the locally stored picture or video directories as a paged grid of tiles, where each tile
 * opens that directory's album or deletes it after confirmation. The full list and the current
 * page number live in mMgrUri, cast to FileLocalResourceManagerUri, while mLocalFileAdapter holds
 * only the slice for the current page. fillAdapter copies that slice using getTotalPage,
 * isLastPage and getNumberOfEachPage. fillContentArea switches between the grid and an empty
 * prompt based on the slice's size. analyseColumns, analyseRows and setGridViewParam size the grid
 * from the screen orientation and the same slice.
 */
package com.syvorio.wowsearch.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMainProxy;
import com.syvorio.wowsearch.data.DirectoryContentData;
import com.syvorio.wowsearch.local.LocalDataManager;
import com.syvorio.wowsearch.uri.impl.AlbumUri;
import com.syvorio.wowsearch.uri.impl.FileLocalResourceManagerUri;
import com.syvorio.wowsearch.uri.impl.LocalResourceManagerUri;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.WoLog;
import com.syvorio.wowsearch.utils.DralaLix;
import com.syvorio.wowsearch.widget.GrapeGridview;

/**
 * Overrides hooks of ManagerPageView, and every override assumes mMgrUri is a
 * FileLocalResourceManagerUri whose list is the source of truth for paging.
 */
public class FileManagerView extends ManagerPageView {
    private static final String TAG = "FileManagerView";

    public FileManagerView(WowSearchMainProxy proxy) {
        super(proxy);
    }
    /**
     * Holds only the current page's items; its concrete type is chosen in initAdapter, and
     * fillContentArea and analyseRows read its count.
     */
    private ArrayAdapter<DirectoryContentData> mLocalFileAdapter; 
     
    @Override
    void initAdapter() {
        
        // The sort string picks the tile layout: "video" builds VideoFileManagerAdapter and
        // "picture" builds PictureFileManagerAdapter.
        if("video".equals(
                ((FileLocalResourceManagerUri) mMgrUri).getSort())){
            
            mLocalFileAdapter = 
                new VideoFileManagerAdapter(mProxy.getContext());
            
        }else if("picture".equals(
                ((FileLocalResourceManagerUri) mMgrUri).getSort())){
            
            mLocalFileAdapter = 
                new PictureFileManagerAdapter(mProxy.getContext());
        }
        
        mManagerGv.setAdapter(mLocalFileAdapter);//manager_grideview
        
        // Leaves the adapter empty so fillAdapter appends a page onto nothing.
        mLocalFileAdapter.clear();
    }
    
    @Override
    protected void fillAdapter() {// 填充数据 ==更新页面
        
        // Switches the side promotion to "home" before the null checks, so it happens even when
        // there is nothing to show.
        mProxy.changeSidePromotion("home");
        
        FileLocalResourceManagerUri fileMgrUri = 
            (FileLocalResourceManagerUri) mMgrUri;
        
        boolean resourceBl = null == fileMgrUri;
        
        // Short-circuits on a null uri, so getFileLocalResource is never called on null; either
        // case returns with the adapter left unfilled.
        boolean localResourceBl = resourceBl || null == fileMgrUri.getFileLocalResource();
        
        if(resourceBl||localResourceBl){
            
            return;
        }
        
        // A page past the end happens when the list shrinks, e.g. 13 items at 12 per page is 2
        // pages, and deleting the 13th while on page 2 leaves 1 page, so this branch calls
        // onLoadPrePage instead of filling.
        if(mMgrUri.getCurrentPage() > getTotalPage()){
            
            onLoadPrePage();
            
        }else{
            
            int curPage = mMgrUri.getCurrentPage();
            
            if(!isLastPage()){
                
                // A non-last page is always full: page 3 at 12 per page copies indices 24 to 35.
                int countFrom = (curPage -1) * getNumberOfEachPage();
                
                for(int i = countFrom; i < curPage * getNumberOfEachPage(); i++){
                    
                    mLocalFileAdapter.add(
                            fileMgrUri.getFileLocalResource().get(i));
                }
                
            }else{
                
                // The last page copies from its start to the list end: 30 items at 12 per page on
                // page 3 copies indices 24 to 29, six items.
                int countFrom = (curPage -1) * getNumberOfEachPage();
                
                for(int i = countFrom; i < fileMgrUri.getFileLocalResource().size(); i++){
                    
                    mLocalFileAdapter.add(
                            fileMgrUri.getFileLocalResource().get(i));
                }
            }
            
            DralaLix.fileManageListView(
                    getContext(), fileMgrUri.getSort(), fileMgrUri, true); 
            
            // Tells the grid to redraw once after the whole slice has been added.
            mLocalFileAdapter.notifyDataSetChanged();
        }
    }//填充数据
     
    @Override
    protected void fillContentArea() {//填充正文

        // The upgrade-all button never appears on this page.
        mUpgradeAll.setVisibility(View.GONE);
        int count = mLocalFileAdapter.getCount();

        // 填充主标题
        mManagerTitle.setText(mProxy.getContext().getString(R.string.local_manager_list));
        
       
        
        // The count is the current page's slice, so zero means the whole page is empty; the prompt
        // replaces both the grid and its container, and the else branch restores them.
        if(count == 0){//填充提示信息 0
            mPrompt.setText(mProxy.getContext().getString(R.string.no_local_resource));
            
            mPrompt.setVisibility(View.VISIBLE);
            
            mManagerGv.setVisibility(View.GONE);
            
            mManagerContainer.setVisibility(View.GONE);
            
        } else {
            mPrompt.setVisibility(View.GONE);//重置提示信息
            
            mManagerContainer.setVisibility(View.VISIBLE);
            
            mManagerGv.setVisibility(View.VISIBLE);
        }
    }
     
    //测量列数　
    @Override
    protected int analyseColumns() {
        // Stays 0 when the orientation is neither portrait nor landscape.
        int columnCount = 0;
        
        int orientation = 
            mProxy.getContext().getResources().getConfiguration().orientation;
        
        // Column counts come from integer resources, so each orientation can use its own value.
        if (orientation == Configuration.ORIENTATION_PORTRAIT){//支持可切换：最大支持屏幕变化的为两种朝向
            
          //竖屏
            columnCount = mProxy.getContext().getResources().getInteger(R.integer.vertical_cols);
          
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
            
            columnCount = mProxy.getContext().getResources().getInteger(R.integer.horizontal_cols);
            
        }
        return columnCount;
    }
    
    // 测量行数　                                                                      
    @Override
    protected int analyseRows() {
      //　行数＝ 测量总数量／测量列数
        int colCount = analyseColumns();//测量列数
        
        // Ceiling division of item count by columns: 7 items in 3 columns gives 2 + 1 = 3 rows,
        // while 6 items give exactly 2.
        int rowCount = mLocalFileAdapter.getCount() / colCount + (mLocalFileAdapter.getCount() % colCount == 0 ? 0 : 1);
        
        return rowCount;
    }
     
    /** 
     *  获取所有项的总页数 
     * @return 总页数 
     * 
     */
    private int getTotalPage(){
        // Ceiling division over the full list, not the adapter: 25 items at 12 per page gives 2 +
        // 1 = 3 pages.
        int tmpToTalPage = 
            ((FileLocalResourceManagerUri)mMgrUri).getFileLocalResource().size() 
                / getNumberOfEachPage()
                + ((((FileLocalResourceManagerUri)mMgrUri).getFileLocalResource().size() 
                        % getNumberOfEachPage())== 0 ? 0 : 1);
        
        // An empty list yields 0, which is forced to 1 so that page 1 stays valid and counts as
        // the last page.
        tmpToTalPage = tmpToTalPage == 0? 1 : tmpToTalPage;
        
        return tmpToTalPage;
    }
    
    /** 
     *  判断是否为最后一页 
     * @return　true:  是 
     *          false: 不是 
     * 
     */
    @Override
    public boolean isLastPage(){//判断是否是最后一页
        // Uses equality, so a current page beyond the total is not "last"; fillAdapter checks for
        // that case before calling this.
        return mMgrUri.getCurrentPage() == getTotalPage() ;
    }
    
    @Override 
    protected void setGridViewParam(int columnCount, int rowCount) {
        // The height is rows times the grape_height integer, and the rows come from the adapter's
        // current count, so it matches the slice loaded at call time.
        mManagerGv.setNumColumns(columnCount);
        //CAUTION : 每次使用GridView前必须设置　HEIGHT 来确保展示
        ((GrapeGridview)mManagerGv).setHeight(analyseRows() * mProxy.getContext().getResources().getInteger(R.integer.grape_height));
    }
    
    /**
     * 类：插图管理页面Adapter　
     *
     */
    class PictureFileManagerAdapter extends ArrayAdapter<DirectoryContentData> {
        public PictureFileManagerAdapter(Context context) {
            // A layout id of 0 is passed because getView below inflates its own layout and never
            // uses the base adapter's view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                final DirectoryContentData item = getItem(position);
                // Inflates only for a new tile and caches its three child views in the tag, so
                // recycled tiles skip findViewById.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).
                            inflate(R.layout.picture_file_manage_item, null);
                    holder = new ViewHolder();
                    holder.del = (Button)convertView.findViewById(R.id.delete);
                    holder.icon = (ImageView) convertView.findViewById(R.id.portrait);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                //FIXME WOWSEARCH : asyncTask
                if (item.getIcon() != null) {
                    holder.icon.setImageDrawable(item.getIcon());
                }
                
                Config.getCategoryDir(
                        ((FileLocalResourceManagerUri)
                        mMgrUri).getSort() + System.getProperty("file.separator")
                        + item.getText());
                //||　侦听
                holder.icon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        WoLog.d(TAG, "Dispatch." + item.getText());
                        
                          // Tapping the icon opens an album for this directory, built from the
                          // page's sort and the item's name.
                          mProxy.dispatchUri(new AlbumUri(
                                  ((LocalResourceManagerUri)mMgrUri).getSort(), 
                                  item.getText()));
                            
                    }
                });
                
                //||　渲染
                holder.name.setText(item.getText());
                
              //||　数据
                holder.del.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The delete button only opens a confirmation; the message is formatted
                        // with the item's name, and nothing is removed until OK is pressed.
                        AlertDialog confirmDlg = new AlertDialog.Builder(
                                mProxy.getContext()).setTitle(
                                        mProxy.getContext().getString(
                                                R.string.confirm_delete_title)).setPositiveButton(
                                mProxy.getContext().getString(
                                        R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal runs in order: stored contents, then the item in the
                                // uri's full list, then handleUri rebuilds the page. The list
                                // removal must come before handleUri, or the rebuilt page would
                                // still show the item and page counts would be stale.
                                LocalDataManager.getInstance().removeDirectoryContents(
                                        ((FileLocalResourceManagerUri)mMgrUri).getSort(), 
                                        item.getText(), 
                                        null);
                                
                                ((FileLocalResourceManagerUri)mMgrUri).getFileLocalResource().remove(item);
                                
                                handleUri(mMgrUri);
                                
                                DralaLix.deleteRes(getContext(), item.getText(), null, "picture", null);
                            }
                        }).setNegativeButton(
                                mProxy.getContext().getString(
                                        R.string.cancel), new DialogInterface.OnClickListener() {
                            // Cancel does nothing beyond the dialog's default dismissal.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMessage(mProxy.getContext().getString(
                                R.string.confirm_delete_msg, item.getText())).create();
                        confirmDlg.show();
                    }
                });
                
            } catch (Exception e) { }
            
            // Runs outside the try, so every returned tile gets the minimum height even if binding
            // throws.
            convertView.setMinimumHeight((int)mProxy.getContext().getResources().getDimension(R.dimen.manage_grape_item_minimum_height));
            return convertView;
        }
        
        /**
         * 类：ViewHolder
         *
         */
        class ViewHolder {
            Button del;
            ImageView icon;
            TextView name;
        }
    }
    
    /**
     * 类：视频管理页面Adapter　
     *
     */
    class VideoFileManagerAdapter extends ArrayAdapter<DirectoryContentData> {
        /**
         * Mirrors PictureFileManagerAdapter, but with the video tile layout and the
         * confirm_delete_video title.
         */
        public VideoFileManagerAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                final DirectoryContentData item = getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).
                            inflate(R.layout.video_file_manage_item, null);
                    holder = new ViewHolder();
                    holder.del = (Button)convertView.findViewById(R.id.delete);
                    holder.icon = (ImageView) convertView.findViewById(R.id.portrait);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                //FIXME WOWSEARCH : asyncTask
                if (item.getIcon() != null) {
                    holder.icon.setImageDrawable(item.getIcon());
                } else {
                    // Clears the drawable so that a recycled tile with no icon does not keep the
                    // previous item's image.
                    holder.icon.setImageDrawable(null);
                }
                
                Config.getCategoryDir(
                        ((FileLocalResourceManagerUri)
                        mMgrUri).getSort() + System.getProperty("file.separator")
                        + item.getText());
                //||　侦听
                holder.icon.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        WoLog.d(TAG, "Dispatch." + item.getText());
                        
                          // Tapping a video tile also dispatches an AlbumUri built from the sort
                          // and item name.
                          mProxy.dispatchUri(new AlbumUri(
                                  ((LocalResourceManagerUri)mMgrUri).getSort(), 
                                  item.getText()));
                            
                    }
                });
                
                //||　渲染
                holder.name.setText(item.getText());
                
              //||　数据
                holder.del.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The same confirm-then-delete flow as the picture adapter, with only the
                        // title resource changed.
                        AlertDialog confirmDlg = new AlertDialog.Builder(
                                mProxy.getContext()).setTitle(
                                        mProxy.getContext().getString(
                                                R.string.confirm_delete_video)).setPositiveButton(
                                mProxy.getContext().getString(
                                        R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same ordering applies: stored contents and the list entry
                                // are removed before handleUri rebuilds the page.
                                LocalDataManager.getInstance().removeDirectoryContents(
                                        ((FileLocalResourceManagerUri)mMgrUri).getSort(), 
                                        item.getText(), 
                                        null);
                                
                                ((FileLocalResourceManagerUri)mMgrUri).getFileLocalResource().remove(item);
                                
                                handleUri(mMgrUri);
                                
                                DralaLix.deleteRes(getContext(), item.getText(), null, "picture", null);
                            }
                        }).setNegativeButton(
                                mProxy.getContext().getString(
                                        R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMessage(mProxy.getContext().getString(
                                R.string.confirm_delete_msg, item.getText())).create();
                        confirmDlg.show();
                    }
                });
                
            } catch (Exception e) { }
            
            // Applied after the try for the same reason as in the picture adapter: every tile
            // keeps the minimum height.
            convertView.setMinimumHeight((int)mProxy.getContext().getResources().getDimension(R.dimen.manage_grape_item_minimum_height));
            return convertView;
        }
        
        /**
         * 类：ViewHolder
         *
         */
        class ViewHolder {
            Button del;
            ImageView icon;
            TextView name;
        }
    }


    /**
     * Nothing happens here; deletions refresh the page through handleUri inside the confirm
     * handlers.
     */
    @Override
    public void notifyRemoved() {

    }
}
