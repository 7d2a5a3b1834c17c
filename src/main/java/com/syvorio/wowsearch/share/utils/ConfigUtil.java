package com.syvorio.wowsearch.share.utils;

/**
 * Singleton holding the weibo being bound (its app key, secret and OAuth urls, set by
 * initSinaData / initQqData), each weibo's settings for posting, and what the user is sharing
 * from the current page.
 */
public class ConfigUtil {

    /**
     * Where the weibo sends the user back after authorising: AuthorizePopupWindow catches this
     * url with its oauth_verifier.
     */
    public static final String CALLBACK_URL = "http://www.17k.com";

    private static final String SINA = "sina";
    private static final String SINA_APP_KEY = "sina-app-key";
    private static final String SINA_APP_SECRET = "sina-app-secret";
    private static final String SINA_REQUEST_TOKEN_URL = "http://api.t.sina.com.cn/oauth/request_token";
    private static final String SINA_AUTHORIZE_URL = "http://api.t.sina.com.cn/oauth/authorize";
    private static final String SINA_ACCESS_TOKEN_URL = "http://api.t.sina.com.cn/oauth/access_token";
    private static final String SINA_UPLOAD_URL = "http://api.t.sina.com.cn/statuses/upload.json";

    private static final String QQ_APP_KEY = "qq-app-key";
    private static final String QQ_APP_SECRET = "qq-app-secret";
    private static final String QQ_REQUEST_TOKEN_URL = "http://open.t.qq.com/cgi-bin/request_token";
    private static final String QQ_AUTHORIZE_URL = "http://open.t.qq.com/cgi-bin/authorize";
    private static final String QQ_ACCESS_TOKEN_URL = "http://open.t.qq.com/cgi-bin/access_token";
    private static final String QQ_UPLOAD_URL = "http://open.t.qq.com/api/t/add_pic";

    private static ConfigUtil instance;

    private String mCurWeibo = "";
    private String mAppKey = "";
    private String mAppSecret = "";
    private String mRequestTokenUrl = "";
    private String mAuthorizeUrl = "";
    private String mAccessTokenUrl = "";

    private String mCurrentSharePage = "";
    private String mCurrentShareUrl = "";
    private String mCurrentSharePic = "";
    private String mCurrentSharePicName = "";
    private String mCurrentShareVideoAlbumName = "";
    private String mCurrentTopicDetailName = "";
    private String mCurrentShareApkName = "";

    public static synchronized ConfigUtil getInstance() {
        if (instance == null) {
            instance = new ConfigUtil();
        }
        return instance;
    }

    public String getCurWeibo() {
        return mCurWeibo;
    }

    public void setCurWeibo(String curWeibo) {
        mCurWeibo = curWeibo;
    }

    public void initSinaData() {
        mAppKey = SINA_APP_KEY;
        mAppSecret = SINA_APP_SECRET;
        mRequestTokenUrl = SINA_REQUEST_TOKEN_URL;
        mAuthorizeUrl = SINA_AUTHORIZE_URL;
        mAccessTokenUrl = SINA_ACCESS_TOKEN_URL;
    }

    public void initQqData() {
        mAppKey = QQ_APP_KEY;
        mAppSecret = QQ_APP_SECRET;
        mRequestTokenUrl = QQ_REQUEST_TOKEN_URL;
        mAuthorizeUrl = QQ_AUTHORIZE_URL;
        mAccessTokenUrl = QQ_ACCESS_TOKEN_URL;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getRequestTokenUrl() {
        return mRequestTokenUrl;
    }

    public String getAuthorizeUrl() {
        return mAuthorizeUrl;
    }

    public String getAccessTokenUrl() {
        return mAccessTokenUrl;
    }

    /**
     * App key of a bound weibo ("qq" or "sina"), for posting to it.
     */
    public String getAppKey(String weibo) {
        return weibo.equals(SINA) ? SINA_APP_KEY : QQ_APP_KEY;
    }

    public String getAppSecret(String weibo) {
        return weibo.equals(SINA) ? SINA_APP_SECRET : QQ_APP_SECRET;
    }

    /**
     * Url that takes a status with a picture (multipart) on this weibo.
     */
    public String getUploadUrl(String weibo) {
        return weibo.equals(SINA) ? SINA_UPLOAD_URL : QQ_UPLOAD_URL;
    }

    /**
     * "videodetail", "topicdetail" or "picbrowse".
     */
    public String getCurrentSharePage() {
        return mCurrentSharePage;
    }

    public void setCurrentSharePage(String currentSharePage) {
        mCurrentSharePage = currentSharePage;
    }

    public String getCurrentShareUrl() {
        return mCurrentShareUrl;
    }

    public void setCurrentShareUrl(String currentShareUrl) {
        mCurrentShareUrl = currentShareUrl;
    }

    /**
     * Path of the picture shared from the gallery.
     */
    public String getCurrentSharePic() {
        return mCurrentSharePic;
    }

    public void setCurrentSharePic(String currentSharePic) {
        mCurrentSharePic = currentSharePic;
    }

    public String getCurrentSharePicName() {
        return mCurrentSharePicName;
    }

    public void setCurrentSharePicName(String currentSharePicName) {
        mCurrentSharePicName = currentSharePicName;
    }

    public String getCurrentShareVideoAlbumName() {
        return mCurrentShareVideoAlbumName;
    }

    public void setCurrentShareVideoAlbumName(String currentShareVideoAlbumName) {
        mCurrentShareVideoAlbumName = currentShareVideoAlbumName;
    }

    public String getCurrentTopicDetailName() {
        return mCurrentTopicDetailName;
    }

    public void setCurrentTopicDetailName(String currentTopicDetailName) {
        mCurrentTopicDetailName = currentTopicDetailName;
    }

    public String getCurrentShareApkName() {
        return mCurrentShareApkName;
    }

    public void setCurrentShareApkName(String currentShareApkName) {
        mCurrentShareApkName = currentShareApkName;
    }
}
