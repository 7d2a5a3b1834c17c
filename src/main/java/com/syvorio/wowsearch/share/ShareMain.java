/*
 * Prepares and opens the weibo share popup for an activity. The constructor reads popup and frame
 * sizes from integer resources and loads stored OAuth tokens for each type in mWeiBoTypeList into
 * mWeiboOAuthDataList. showShareWindow opens a SharePopupWindow with those tokens and, except on
 * the picbrowse page, a freshly cropped screenshot saved as a JPEG; when no type has stored
 * credentials it opens an UnbindPopupWindow instead. The other public methods save a share picture
 * or store page details in the ConfigUtil instance, and haveSDCard picks external storage or the
 * app's files directory.
 */
package com.syvorio.wowsearch.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.share.data.WeiboAccessToken;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.share.utils.TokenStore;
import com.syvorio.wowsearch.share.view.SharePopupWindow;
import com.syvorio.wowsearch.share.view.UnbindPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ShareMain {

    private static final String TAG = "wowsearch:ShareMain";
    private Context mContext = null;
    private Activity mProxy = null;
    /**
     * Keyed by weibo type; only types with stored auth info get an entry, so the map may be empty
     * or partial.
     */
    private Map<String, WeiboAccessToken> mWeiboOAuthDataList = new HashMap<String, WeiboAccessToken>();
    private String[] mWeiBoTypeList = {"qq", "sina"};
    private int mUnbindWindowHeight;
    private int mUnbindWindowWidth;
    private int mShareWindowHeight;
    private int mshareWindowWidth;
    /**
     * Pixel amounts trimmed from the screenshot: mFrameHeight from the top below the status bar,
     * mFrameWidth from the right edge.
     */
    private int mFrameHeight;
    private int mFrameWidth;
    /**
     * Path of the last saved screenshot; set to an empty string when compression fails, left
     * unchanged when the page is picbrowse or writing throws.
     */
    private String mScreenShotPath = "";

    public ShareMain(Context context, Activity proxy) {
        mContext = context;
        mProxy = proxy;

        init(context);
        loadBindAuthorizeWeibo();
    }

    private void init(Context context) {
        mUnbindWindowHeight = context.getResources().getInteger(
                R.integer.pop_weibo_bind_height);
        mUnbindWindowWidth = context.getResources().getInteger(
                R.integer.pop_weibo_bind_width);
        mShareWindowHeight = context.getResources().getInteger(
                R.integer.pop_share_height);
        mshareWindowWidth = context.getResources().getInteger(
                R.integer.pop_share_width);

        mFrameHeight = context.getResources().getInteger(
                R.integer.statusbar_height);
        mFrameWidth = context.getResources().getInteger(
                R.integer.statusbar_width);
    }

    private Map<String, WeiboAccessToken> loadBindAuthorizeWeibo() { // 载入以前验证过的微博
        // Cleared first so a type whose credentials have been removed does not keep a stale entry.
        mWeiboOAuthDataList.clear();

        if (mWeiBoTypeList != null && mWeiBoTypeList.length > 0) {
            int size = mWeiBoTypeList.length;
            for (int i = 0; i < size; i++) {
                loadHasOAuthWeibo(mWeiBoTypeList[i]);
            }
        }
        return mWeiboOAuthDataList;
    }

    /**
     * Returns true as soon as any one type has stored auth info, checking in list order; it
     * returns false only when no type has any.
     */
    public boolean isBindAllWeiBo() {
        boolean isBindWeibo = false;
        if (mWeiBoTypeList != null && mWeiBoTypeList.length > 0) {
            int size = mWeiBoTypeList.length;
            for (int i = 0; i < size; i++) {
                isBindWeibo = TokenStore.isExistAuthInfo(mContext,
                        mWeiBoTypeList[i]);
                if (isBindWeibo) {
                    break;
                }
            }
        }
        return isBindWeibo;
    }

    public void showShareWindow(View v) {
        boolean isBindWeibo = isBindAllWeiBo();
        if (isBindWeibo) {
            // The screenshot is taken before the popup is built because its path goes to the
            // constructor; on the picbrowse page the share URL is cleared and mScreenShotPath
            // keeps whatever an earlier call left.
            if (!ConfigUtil.getInstance().getCurrentSharePage()
                    .equals("picbrowse")) {
                takeScreenShot(mProxy);
            } else {
                ConfigUtil.getInstance().setCurrentShareUrl("");
            }
            SharePopupWindow sWindow = new SharePopupWindow(mContext, mProxy,
                    mshareWindowWidth, mShareWindowHeight, mWeiboOAuthDataList,
                    mScreenShotPath);
            // Both popups are anchored to v, horizontally centred, with a y offset of 10.
            sWindow.showAtLocation(v, Gravity.CENTER_HORIZONTAL, 0, 10);
        } else {
            UnbindPopupWindow unBindWindow = new UnbindPopupWindow(mContext,
                    mProxy, mUnbindWindowWidth, mUnbindWindowHeight);
            unBindWindow.showAtLocation(v, Gravity.CENTER_HORIZONTAL, 0, 10);
        }
    }
    
    private void loadHasOAuthWeibo(String type) {
        boolean isBind = TokenStore.isExistAuthInfo(mContext, type);
        if (isBind) {
            String[] oauth_token_array = TokenStore.fetch(mContext, type);
            // TokenStore.fetch returns the token at index 0 and the token secret at index 1.
            String oauth_token = oauth_token_array[0];
            String oauth_token_secret = oauth_token_array[1];
            mWeiboOAuthDataList.put(type, new WeiboAccessToken(oauth_token, oauth_token_secret, type));
        }
    }
    
    private void takeScreenShot(Activity proxy) {
        //应用界面holder
        View view = proxy.getWindow().getDecorView(); 
        // Enabling and building the drawing cache makes getDrawingCache return a bitmap of the
        // full decor view, which is why the top is cropped below.
        view.setDrawingCacheEnabled(true); 
        view.buildDrawingCache(); 
        //应用界面bitmap
        Bitmap bitmap = view.getDrawingCache(); 
        

        Rect frame = new Rect(); 
        //当前应用显示窗口
        proxy.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
        //应用窗口起始y坐标
        int statusBarHeight = frame.top;

        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        
        // When the cached bitmap's size differs from the display's, the bitmap's own size is used
        // so the crop is measured against the bitmap itself.
        int width = proxy.getWindowManager().getDefaultDisplay().getWidth();
        int height = proxy.getWindowManager().getDefaultDisplay().getHeight();
        
        if(bitmapHeight != height || bitmapWidth != width){
            width = bitmapWidth;
            height = bitmapHeight;
        }
        
        // Crop example: a 1280x800 bitmap with frame.top 25, mFrameHeight 48 and mFrameWidth 0
        // gives a region starting at y 73, 1280 wide and 800 - 25 - 48 = 727 high. The crop runs
        // before destroyDrawingCache because the source bitmap is the view's cache.
        Bitmap b = Bitmap.createBitmap(bitmap, 0, mFrameHeight + statusBarHeight, width - mFrameWidth, height - statusBarHeight - mFrameHeight); 
        
        //销毁应用界面bitmap缓存
        view.destroyDrawingCache(); 
        
        String fileName = "wowsearchscreenshot.jpg";
        //sdcard是否可用
        if(haveSDCard()) {
            // The file name is fixed, so each new screenshot replaces the last one in this folder.
            File ptoDir = new File("sdcard/weibo/");
            if(!ptoDir.exists()) {
                ptoDir.mkdirs();
                Log.i(TAG, "create file folder suc!!!");
            }
            String filePath = ptoDir.getPath()+"/"+fileName;
            Log.i(TAG, "path-----"+filePath);
            
            File file = new File(ptoDir.getPath(), fileName);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                // Quality 70 on external storage; the internal-storage branch below uses 50.
                boolean flag=b.compress(CompressFormat.JPEG, 70, fos);
                // The cropped bitmap is recycled right after compressing, so it must not be used
                // again in this method.
                b.recycle();
                if(!flag){
                    Log.i(TAG, "save screen shot failed!");
                    mScreenShotPath = "";
                }else{
                    mScreenShotPath = file.getPath();
                    Log.i(TAG, "path-----"+mScreenShotPath);
                    
                    fos.flush();
                    fos.close();
                    System.gc();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            //sdcard不可用  
            File ptoDir = new File(proxy.getFilesDir() + "/weibo/");
            ptoDir.mkdirs();
            File file = new File(ptoDir, fileName);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                boolean flag = b.compress(CompressFormat.JPEG, 50, fos);
                b.recycle();
                if(!flag) {
                    Log.i(TAG, "save screen shot failed!");
                    mScreenShotPath = "";
                }else {
                    mScreenShotPath = file.getPath();
                    
                    fos.flush();
                    fos.close();
                    System.gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void makeSharePicture(String sourcePicPath) {
        // Does nothing unless the path is non-empty and names an existing file; a file that
        // BitmapFactory cannot decode is also skipped.
        if(sourcePicPath != null && !sourcePicPath.equals("") && new File(sourcePicPath).exists()) {
            String fileName = "sharepic.jpg";
            Bitmap sbmp = BitmapFactory.decodeFile(sourcePicPath);
            if(sbmp != null) {
                if(haveSDCard()) {
                    File ptoDir = new File("sdcard/weibo/");
                    if(!ptoDir.exists()) {
                        ptoDir.mkdirs();
                        Log.i(TAG, "create file folder suc!!!");
                    }
                    String filePath = ptoDir.getPath() + "/"+fileName;
                    Log.i(TAG, "path-----"+filePath);
                    
                    File file = new File(ptoDir.getPath(), fileName);
                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                        boolean flag = sbmp.compress(CompressFormat.JPEG, 50, fos);
                        sbmp.recycle();
                        if(!flag) {
                            Log.i(TAG, "save share pic failed!");
                            // The saved path, or an empty string on failure, goes to ConfigUtil as
                            // the current share picture; an exception while writing leaves the
                            // previous value there.
                            ConfigUtil.getInstance().setCurrentSharePic("");
                        }else {
                            ConfigUtil.getInstance().setCurrentSharePic(file.getPath());
                            Log.i(TAG, "path-----"+file.getPath());
                            
                            fos.flush();
                            fos.close();
                            System.gc();
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                  
                }else {
                    // Same fixed name sharepic.jpg, placed in the app's files directory when
                    // external storage is not mounted.
                    File ptoDir = new File(mProxy.getFilesDir() + "/weibo/");
                    ptoDir.mkdirs();
                    File file = new File(ptoDir, fileName);
                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                        boolean flag = sbmp.compress(CompressFormat.JPEG, 50, fos);
                        sbmp.recycle();
                        if(!flag) {
                            Log.i(TAG, "save share pic failed!");
                            ConfigUtil.getInstance().setCurrentSharePic("");
                        }else {
                            ConfigUtil.getInstance().setCurrentSharePic(file.getPath());
                            
                            fos.flush();
                            fos.close();
                            System.gc();
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * This and the following setters log the value and store it in the ConfigUtil singleton.
     */
    public void setSharePictureName(String picname) {
        Log.i(TAG, picname);
        ConfigUtil.getInstance().setCurrentSharePicName(picname);
    }
    
    public void setCurrentShareUrl(String url) {
        Log.i(TAG, url);
        ConfigUtil.getInstance().setCurrentShareUrl(url);
    }
    
    public void setCurrentVideoAlbumName(String videoAlbumName) {
        Log.i(TAG, videoAlbumName);
        ConfigUtil.getInstance().setCurrentShareVideoAlbumName(videoAlbumName);
    }
    
    public void setCurrentTopicDetailName(String currentTopicDetailName) {
        Log.i(TAG, currentTopicDetailName);
        ConfigUtil.getInstance().setCurrentTopicDetailName(currentTopicDetailName);
    }
    
    public void setCurrentApkName(String currentShareApkName) {
        Log.i(TAG, currentShareApkName);
        ConfigUtil.getInstance().setCurrentShareApkName(currentShareApkName);
    }
    
    public static boolean haveSDCard() {
        // True only for the MEDIA_MOUNTED state; a read-only mount or an absent card sends callers
        // to the app's files directory.
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }else {
            return false;
        }
    }
}
