/*
 * Runs an OAuth sign-in for the current weibo service ("sina" or "qq") in a popup WebView, then
 * saves the token and opens the share window. The constructor starts a thread that resets the
 * shared OAuth singleton and gets the authorize URL. The result reaches mHandler, which loads it
 * with a WebViewClient chosen per service. When that client sees a redirect carrying
 * oauth_verifier, a second thread trades it for an access token on the same OAuth instance. The
 * token is posted back, parsed, stored with TokenStore, and followed by ShareMain at mCurrentView.
 */
package com.syvorio.wowsearch.share.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.share.ShareMain;
import com.syvorio.wowsearch.share.data.OAuth;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.share.utils.JavascriptInterface;
import com.syvorio.wowsearch.share.utils.TokenStore;
import com.syvorio.wowsearch.utils.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizePopupWindow extends PopupWindow {
    private final static String TAG = "AuthorizePopupWindow";
    private Context mContext;
    private View mCurrentView;
    /**
     * Static reference to the most recently constructed window; only the four-argument constructor
     * assigns it.
     */
    public  static AuthorizePopupWindow mInstance;
    private WebView mWebView;
    private Button mBtnCancel;
    private LinearLayout mLoading;
    private LinearLayout mWebviewContainer;
    /**
     * Activity handed on to ShareMain when the share window opens after a successful
     * authorization.
     */
    private Activity mProxy;

    /**
     * Message codes for mHandler; each background thread tags its result with one of these so the
     * handler knows how to read msg.obj.
     */
    private final static int AUTHORIZ_URL_LOAD_FINISH = 2;
    private final static int QQ_ACCESS_TOKEN_LOAD_FINISH = 3;
    private final static int SINA_ACCESS_TOKEN_LOAD_FINISH = 4;


    /**
     * Leaves every field null; only the four-argument constructor builds the view and starts the
     * flow.
     */
    public AuthorizePopupWindow() {

    }

    public AuthorizePopupWindow(Context context,Activity proxy,int width,int height) {
        super(context);
        mContext = context;
        mProxy = proxy;
        mInstance = this;

        //进行新建一个view：希望新建pop中更改view
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_share_authorize, null, true);

        this.setHeight(height);
        this.setWidth(width);

        //  设置popupwindow 外围可点击，一点击popupwindow就消失
        this.setFocusable(true);
        //设置popupwindow不会点击背景可以消失
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(view);

        // The loading panel and the WebView container are always toggled opposite each other by
        // showLoadingView and showWebView.
        mLoading = (LinearLayout) view.findViewById(R.id.authorize_loading_anim);
        mWebviewContainer = (LinearLayout) view.findViewById(R.id.authorize_webview_container);
        mWebView = (WebView) view.findViewById(R.id.authorize_webview);
        mBtnCancel = (Button) view.findViewById(R.id.share_authorize_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                dismiss();
            }
        });

        // Network work runs off the UI thread, and the result returns through mHandler so the
        // WebView is only touched on the handler's thread.
        new Thread(){
            public void run(){
                String url = null;
                // Clearing first keeps key, secret or verifier from an earlier attempt out of this
                // request; the verifier thread later reuses this same instance, so the authorize
                // URL has to be fetched before the token exchange.
                OAuth.getInstance().clear();
                OAuth oAuth = OAuth.getInstance();
                oAuth.setKeyAndSecret(ConfigUtil.getInstance().getAppKey(),
                                      ConfigUtil.getInstance().getAppSecret());
                // Both services ask for the URL the same way; for any other current weibo value
                // url stays null.
                if(ConfigUtil.getInstance().getCurWeibo().equals("sina")){
                    url = oAuth.getAuthorizUrl();
                }else if(ConfigUtil.getInstance().getCurWeibo().equals("qq")){
                    url = oAuth.getAuthorizUrl();
                }

                Message msg = Message.obtain();
                msg.what = AUTHORIZ_URL_LOAD_FINISH;
                msg.obj = url;
                mHandler.sendMessage(msg);
            }
        }.start();
        setSoftInputMode(288);
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the window, and
     * every UI change coming from the background threads is funneled through it.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage (Message msg)
        {
            switch(msg.what)
            {
                case AUTHORIZ_URL_LOAD_FINISH:
                    initWebView((String) msg.obj,ConfigUtil.getInstance().getCurWeibo());
                    break;

                case QQ_ACCESS_TOKEN_LOAD_FINISH:
                   String accessToken = (String) msg.obj;
                   //qq Token必须以oauth_token= 开头,不能以oauth_token_secret= 开头

                    if( accessToken.startsWith("oauth_token=")
                            && accessToken.contains("oauth_token_secret=")
                            ){
                        // Worked example: for "oauth_token=abc&oauth_token_secret=xyz&user=u" the
                        // token runs from after the first "=" to the first "&", giving "abc"; the
                        // secret starts 19 characters after "oauth_token_secret" (its 18 letters
                        // plus "="), ends at the last "&", and gives "xyz".
                        String oauth_token = accessToken.substring(accessToken.indexOf("=")+1,
                                                                   accessToken.indexOf("&"));
                        String oauth_token_secret = accessToken.substring(accessToken.indexOf("oauth_token_secret")+19,
                                                                          accessToken.lastIndexOf("&"));
                        Log.i(TAG, "qq access token received");

                        // An empty token or secret counts as failure: the window closes and a
                        // toast appears, and nothing is stored.
                        if(!oauth_token.equals("") && !oauth_token_secret.equals("")){
                            // Stored under "qq" so TokenStore.isExistAuthInfo can later report it,
                            // then this popup is replaced by the share window anchored at
                            // mCurrentView.
                            TokenStore.store(mContext,
                                             "qq",
                                             oauth_token,
                                             oauth_token_secret);
                            AuthorizePopupWindow.this.dismiss();
                            ShareMain sm = new ShareMain(mContext,mProxy);
                            sm.showShareWindow(mCurrentView);
                        }else{
                            AuthorizePopupWindow.this.dismiss();
                            Helper.toastMessage(mContext, R.string.pop_toast_authorize_fail);
                        }
                    }else{
                        // A response of the wrong shape also resets the current weibo to
                        // "unknown", which the Sina failure path does not do.
                        ConfigUtil.getInstance().setCurWeibo("unknown");
                        Helper.toastMessage(mContext, R.string.pop_toast_authorize_fail);
                        AuthorizePopupWindow.this.dismiss();
                    }

                    break;
                case SINA_ACCESS_TOKEN_LOAD_FINISH:
                    String token = (String) msg.obj;
                    // Rejects null, a wrong prefix, a missing secret key, or no "&" after the
                    // secret key; because the secret ends at the last "&", another parameter must
                    // follow it, so "oauth_token=a&oauth_token_secret=b" fails here.
                    if(token == null || !token.startsWith("oauth_token=") || !token.contains("oauth_token_secret=")
                            || token.lastIndexOf("&") < token.indexOf("oauth_token_secret=")){
                        AuthorizePopupWindow.this.dismiss();
                        Helper.toastMessage(mContext, R.string.pop_toast_authorize_fail);
                        break;
                    }
                    // Same slicing as the QQ branch: first "=" to first "&" for the token, 19
                    // characters past "oauth_token_secret" up to the last "&" for the secret.
                    String oauth_token = token.substring(token.indexOf("=")+1,
                                                         token.indexOf("&"));
                    String oauth_token_secret = token.substring(token.indexOf("oauth_token_secret")+19,
                                                                token.lastIndexOf("&"));
                    if(!oauth_token.equals("") && !oauth_token_secret.equals("")){
                        // Stored under "sina", then the share window replaces this popup.
                        TokenStore.store(mContext,
                                         "sina",
                                         oauth_token,
                                         oauth_token_secret);
                        AuthorizePopupWindow.this.dismiss();
                        ShareMain sm = new ShareMain(mContext,mProxy);
                        sm.showShareWindow(mCurrentView);
                    }else{
                        AuthorizePopupWindow.this.dismiss();
                        Helper.toastMessage(mContext, R.string.pop_toast_authorize_fail);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Prepares the WebView and loads the authorize URL; type picks the client that watches for the
     * verifier redirect, and a value other than "sina" or "qq" leaves the client unchanged.
     */
    private void initWebView(String url,String type){

        // Clearing the cache, disk files included, keeps a stale authorize page from being shown.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled and a JavascriptInterface object is exposed to the page under the
        // name "Methods".
        mWebView.addJavascriptInterface(new JavascriptInterface(), "Methods");
        mWebView.requestFocus();

        // Zoom follows screen density: low-density screens use CLOSE, medium MEDIUM, high FAR, and
        // any other density keeps the MEDIUM default.
        int screenDensity = mContext.getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }

        mWebView.getSettings().setDefaultZoom(zoomDensity);
        if(type.equals("sina")){
            mWebView.setWebViewClient(new WebviewClientForSina());
        }else if(type.equals("qq")){
            mWebView.setWebViewClient(new WebviewClientForQQ());
        }

        mWebView.loadUrl(url);

    }
    /**
     * Stores the view used as the share window's anchor and as the soft keyboard target; call it
     * right after showing the popup, before the token message is handled.
     */
    public void setCurrentView(View view){
        mCurrentView = view;
    }
    /**
     * Shown while a page loads toward the callback or while the token exchange runs.
     */
    private void showLoadingView(){
        mLoading.setVisibility(View.VISIBLE);
        mWebviewContainer.setVisibility(View.GONE);
    }
    private void showWebView(){
        mLoading.setVisibility(View.GONE);
        mWebviewContainer.setVisibility(View.VISIBLE);
        InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard on mCurrentView once a page is visible.
        mInputMethodManager.showSoftInput(mCurrentView, 1);
    }
    //----------------------------------------SINA ：user login & authorize
    class WebviewClientForSina extends WebViewClient{

       private int index = 0;
        /**
         * Returning true tells the WebView the app handled the navigation; since nothing is loaded
         * here, links followed inside the Sina page are not opened in this WebView.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            //TODO 模拟加载进度条
            return true;
        }
        /**
         * Every page start is checked for the callback host; the pattern captures the digits after
         * oauth_verifier=, so "...&oauth_verifier=482913" gives "482913", and a callback without
         * digits there matches nothing and nothing happens.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if(url.contains("http://www.17k.com")){
                // The loading view covers the callback page while the token exchange runs.
                showLoadingView();
                Pattern p = Pattern.compile("^http://www.17k.com.*oauth_verifier=(\\d+)");
                Matcher m = p.matcher(url);

                if(m.find() ){
                    final String oauth_verifier = m.group(1);
                    if(oauth_verifier != null){
                        // The exchange needs the network, so it runs on its own thread and posts
                        // SINA_ACCESS_TOKEN_LOAD_FINISH back to mHandler.
                        new Thread(){
                            public void run(){
                                OAuth oAuth = OAuth.getInstance();
                                oAuth.setOauthVerifier(oauth_verifier);
                                String accessToken = oAuth.getAccessToken();
                                Message msg = Message.obtain();
                                msg.what = SINA_ACCESS_TOKEN_LOAD_FINISH;
                                msg.obj = accessToken;
                                mHandler.sendMessage(msg);
                            }
                        }.start();
                    }else{
                        Helper.toastMessage(mContext,mContext.getResources().getString(R.string.pop_toast_authorize_again));
                        AuthorizePopupWindow.this.dismiss();
                    }
                }
            }
        }

        /**
         * Each finished page is shown, except that a callback page flips straight back to the
         * loading view while the token is fetched.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showWebView();
            if(url.contains("http://www.17k.com")){
                showLoadingView();
            }

        }
    }
    //------------------------------------------QQ：user login & authorize
    class WebviewClientForQQ extends WebViewClient{

        /**
         * Counts callback URLs already handled; onPageStarted acts only while it is 0, so a
         * repeated callback page start does not launch a second token exchange.
         */
        private int index = 0;

         //qq 授权页证书由系统默认校验
         public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
               super.onReceivedSslError(view, handler, error);
          }
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every navigation itself in the same WebView, so the QQ login redirects stay
            // inside the popup.
            view.loadUrl(url);
            //TODO 模拟加载进度条
            return true;
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Because index is raised before the pattern is tried, only the first callback URL is
            // ever processed, even when it carries no verifier.
            if(url.contains("http://www.17k.com") && index == 0){
                showLoadingView();
                index ++;
                Pattern p = Pattern.compile("^http://www.17k.com.*oauth_verifier=(\\d+)");
                Matcher m = p.matcher(url);
                if(m.find() ){
                    final String oauth_verifier = m.group(1);
                    if(oauth_verifier != null){
                        // Runs the exchange off the UI thread and posts
                        // QQ_ACCESS_TOKEN_LOAD_FINISH with the raw token string.
                        new Thread(){
                            public void run(){
                                OAuth oAuth = OAuth.getInstance();
                                oAuth.setOauthVerifier(oauth_verifier);
                                Log.i(TAG, "qq getOauthVerifier:" + oAuth.getOauthVerifier());
                                String accessToken = oAuth.getAccessToken();
                                Message msg = Message.obtain();
                                msg.what = QQ_ACCESS_TOKEN_LOAD_FINISH;
                                msg.obj = accessToken;
                                mHandler.sendMessage(msg);
                            }
                        }.start();
                    }else{
                        Log.d(TAG,"get oauth_verifier failed! try again!");
                        Helper.toastMessage(mContext, R.string.pop_toast_authorize_again);
                        AuthorizePopupWindow.this.dismiss();
                    }
                }
            }

        }

        /**
         * onPageStarted has already raised index to 1 for the callback URL, so this check is false
         * for that page and the callback page stays shown while the token exchange runs.
         */
        public void onPageFinished(WebView view, String url) {
            showWebView();
            if(url.contains("http://www.17k.com") && index == 0){
                showLoadingView();
            }
            super.onPageFinished(view, url);
        }
    }


}
