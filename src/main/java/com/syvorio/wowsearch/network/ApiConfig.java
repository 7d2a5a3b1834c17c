/*
 * Turns a server-supplied JSON API configuration into request URLs for a search client. On first
 * use the singleton loads a cached configuration for the current config URL, or else a bundled
 * default chosen by language, and parses it into a CommonApi, one ResourceApi per resource type, a
 * TopicApi, an ExtraApi and a LinksApi holder. A reload runs on a background thread: it fetches
 * the configuration over the network, reparses it, caches it and notifies a one-shot listener.
 * Each URL getter joins a path from those holders onto the first API host, adds a leading key such
 * as type, then the shared device arguments, then paging or id parameters. The getters read the
 * holders directly, so a configuration must have been parsed first.
 */
package com.syvorio.wowsearch.network;

import android.os.Build;
import android.util.Log;

import com.syvorio.android.os.SystemProperties;
import com.syvorio.wowsearch.data.SecondaryCategory;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiConfig {
    private static final String TAG = "wowSearch:ApiConfig";

    /**
     * Callback run on the reload thread after a fetched configuration has been parsed and cached;
     * the field holding it is cleared after the call, so each registration fires at most once.
     */
    public interface IConfigChangeListener {
        void reloadFinish();
    }

    /**
     * Serves two purposes: appendHttp uses it to decide whether a path is already absolute, and
     * ExtraApi uses it to normalise host entries.
     */
    private static final String HTTP_PREFIX = "http://";

    /**
     * The first form opens a query string and the second continues one; callers pick by whether
     * the URL already holds "?", so "/home" becomes "/home?cn=s" and "/home?type=a" becomes
     * "/home?type=a&cn=s".
     */
    private static final String URL_CN_FIRST = "?cn=s";
    private static final String URL_CN = "&cn=s";
    private static final String URL_APPEND_QUESTION_MARK = "?";
    private static final String URL_APPEND_AND_MARK = "&";
    private static final String URL_APPEND_EQUALS_MARK = "=";
    private static final String URL_PAGE_NUM = "&p=";
    private static final String URL_PAGE_SIZE = "&ps=";
    private static final String URL_ITEMS_START = "&start=";
    private static final String URL_ITEMS_LIMIT = "&limit=";
    private static final String URL_LIMIT = "&limit=";
    private static final String URL_KEYWORD_SEARCH = "&q=";
    private static final String URL_PARENT_ID = "&parent_id=";
    private static final String URL_COMMENT = "&comment=";
    private static final String URL_RATING = "&rating=";
    private static final String URL_NAME = "&name=";
    private static final String URL_VERSION_CODE = "&version_code=";
    private static final String URL_CATEGORY_ID = "&nav_id=";
    private static final String URL_TOPIC_ID = "&topic_id=";
    private static final String URL_ID = "&id=";
    /**
     * These two are bare keys with no separators, because keyMatchDetection adds the "?" or "&"
     * and the "=" itself.
     */
    private static final String URL_TYPE_KEY = "type";
    private static final String URL_URL_KEY = "url";
    private static final String URL_SORT = "&asc=";
    private static final String URL_CACHE_SECS = "&cache_secs=";
    private static final String URL_PROMOTION = "&ads=";
    private static final String URL_SRC = "&src=";
    private static final String URL_TAG_FOR_VIDEO = "&tag=";
    private static final String URL_UNID = "&unid=";
    /**
     * Device values shared by every URL. Board, model and hardware are read from system properties
     * on first use and kept URL-encoded; resolution is only ever set from outside, and until
     * setResolutionStr runs, string concatenation writes it into URLs as "null".
     */
    private static int sDensityDpi = 0;
    private static String sBoard = null;
    private static String sModel = null;
    private static String sHardware = null;
    private static String sResolution = null;
    private static final String URL_SDK = "&sdk=";
    private static final String URL_MODEL = "&model=";
    private static final String URL_HARDWARE = "&hardware=";
    private static final String URL_RESOLUTION = "&resolution=";
    private static final String URL_LANG = "&lang=";
    private static final String URL_CH = "&ch=";
    private static final String URL_BOARD = "&board=";

    /**
     * Of these, only soft, game, video and picture are registered in mResourceApis by loadJSONObj;
     * topic is served from TopicApi by getResSecondaryCategoryItems.
     */
    public static final String RESOURCE_TYPE_SOFT = "soft";
    public static final String RESOURCE_TYPE_GAME = "game";
    public static final String RESOURCE_TYPE_VIDEO = "video";
    public static final String RESOURCE_TYPE_PICTURE = "picture";
    public static final String RESOURCE_TYPE_TOPIC = "topic";
    public static final String RESOURCE_TYPE_APP = "app";
    public static final String RESOURCE_TYPE_HOME = "home";


    /**
     * Created lazily by getInstance; reload and the worker thread reach the instance through this
     * field.
     */
    private static ApiConfig sInstance = null;
    /**
     * Stored by the two-argument reload and read then cleared on the worker thread after a
     * successful parse.
     */
    private IConfigChangeListener mConfigChangeListener;

    /**
     * -1 means no parsed configuration has supplied an apiver yet; checkVersion does nothing while
     * it holds -1.
     */
    private int mVersion = -1;
    private String mAllSearchUrl = null;
    /**
     * Set by init before the worker starts and cleared in the worker's finally block, so a reload
     * requested while one is running is dropped rather than queued.
     */
    private volatile boolean mIsIniting;
    /**
     * Taken from errcode on each parse, keeping the previous value when the key is absent.
     */
    private int mErrcode = 0;

    // JSON common tags
    private static final String TAG_APIVER = "apiver";
    private static final String TAG_ERRCODE = "errcode";
    private static final String TAG_CLIENTVER = "clientver";
    private static final String TAG_DATA = "data";
    private static final String TAG_COMMON = "common";
    private static final String TAG_TOPIC = "topic";
    private static final String TAG_EXTRA = "extra";
    private static final String TAG_LINKS = "links";

    private static final String TAG_GAME = "game";
    private static final String TAG_VIDEO = "video";
    private static final String TAG_PICTURE = "picture";
    private static final String TAG_SOFT = "soft";

    private CommonApi mCommonApi = null;
    private ExtraApi mExtraApi = null;
    private LinksApi mLinksApi = null;
    private String mClientver = null;
    /**
     * Keyed by the RESOURCE_TYPE_* constants; each parse replaces the entry for every one of the
     * four resource types.
     */
    private Map<String, ResourceApi> mResourceApis = new HashMap<String, ResourceApi>();
    private TopicApi mTopicApi = null;

    /**
     * Loads synchronously from cache or the bundled default, so a new instance has usable holders
     * without any network access.
     */
    private ApiConfig() {
        loadCacheOrDefaultApi();
    }

    /**
     * Synchronized so concurrent first callers cannot construct two instances.
     */
    public synchronized static ApiConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ApiConfig();
        }
        return sInstance;
    }

    /**
     * With checkup false, a reload happens only when Helper reports a language change; any
     * listener registered earlier stays in place.
     */
    public void reload(boolean checkup) {
        if (checkup || Helper.isLanguageChanged()) {
            sInstance.init();
        }
    }

    /**
     * The listener is stored before init; if a reload is already running, init returns early, yet
     * the running thread still calls this listener if its parse succeeds. When neither condition
     * holds, the listener is not stored and never called.
     */
    public void reload(boolean checkup, IConfigChangeListener listener) {
        if (checkup || Helper.isLanguageChanged()) {
            mConfigChangeListener = listener;
            sInstance.init();
        }
    }

    /**
     * Returns at once; the fetch, parse and cache all happen on a new thread.
     */
    private void init() {

        if (!mIsIniting) {
            mIsIniting = true;
        } else {
            return;
        }

        new Thread() {
            @Override
            public void run() {

                // Built on the worker thread, so the language and device values are those current
                // when the thread runs.
                String json_url = ApiConfig.getApiConfigUrl();
                Log.d(TAG, "load ApiConfig url: " + json_url);

                try {
                    // When the fetch yields null, nothing is parsed or cached and any registered
                    // listener is kept for a later reload.
                    JSONObject apiConfigObj = JsonUtil.apiConfigHttp2Json(json_url);
                    if (apiConfigObj != null) {
                        // Parsing happens before caching, so if loadJSONObj throws its
                        // NetworkErrorException the bad response is neither cached nor reported to
                        // the listener; control lands in the catch below.
                        ApiConfig.sInstance.loadJSONObj(apiConfigObj);
                        // Cached under the request URL, the same key form that
                        // loadCacheOrDefaultApi looks up at construction.
                        JsonUtil.cacheJson(json_url, apiConfigObj);
                        if (mConfigChangeListener != null) {
                            mConfigChangeListener.reloadFinish();
                            mConfigChangeListener = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reload ApiConfig failed " + Log.getStackTraceString(e));
                } finally {
                    // Cleared on success and failure alike, so a later reload can start even after
                    // an exception.
                    mIsIniting = false;
                }
            }
        }.start();
    }

    /**
     * Adds only "?cn=s" and no other shared arguments, and assumes the getid path has no query of
     * its own; for a path "/getid" the result is the first host plus "/getid?cn=s".
     */
    public String getUnidUrl() {
        String prefixUrl = mCommonApi.mGetid + URL_CN_FIRST;
        return appendHttp(prefixUrl);
    }

    public String getVideoPartUrl(String indexurl) {
        return appendCommonArgs(appendHttp(indexurl));
    }

    // --------------------------- common ----------------------------------------
    public static String getApiConfigUrl() {

        // Static, so it works before any instance exists; it adds the same device arguments as
        // appendCommonArgs except unid.
        String apiconfigUrl = Config.getConfigUrl();

        // Chooses "?cn=s" or "&cn=s" depending on whether the configured URL already carries a
        // query.
        if (apiconfigUrl.indexOf(URL_APPEND_QUESTION_MARK) < 0) {
            apiconfigUrl += URL_CN_FIRST;
        } else {
            apiconfigUrl += URL_CN;
        }
        apiconfigUrl += URL_BOARD + getBoardStr();
        apiconfigUrl += URL_SDK + Build.VERSION.SDK_INT;
        apiconfigUrl += URL_MODEL + getModelStr();
        apiconfigUrl += URL_HARDWARE + getHardwareStr();
        // Unlike board, model and hardware, resolution is inserted without URL encoding.
        apiconfigUrl += URL_RESOLUTION + sResolution;
        apiconfigUrl += URL_LANG + Helper.getLanguage();
        apiconfigUrl += URL_CH + getChannelNumber();

        return apiconfigUrl;
    }

    private static String getChannelNumber() {
        return Config.getChannel();
    }

    /**
     * The single-argument URLEncoder.encode uses the platform default charset and turns spaces
     * into "+", so a platform value "a b" is sent as "a+b".
     */
    private static String getBoardStr() {
        if (null == sBoard) {
            sBoard = URLEncoder.encode(SystemProperties.get("ro.board.platform"));
        }
        return sBoard;
    }

    private static String getModelStr() {
        if (null == sModel) {
            sModel = URLEncoder.encode(SystemProperties.get("ro.product.model"));
        }
        return sModel;
    }

    private static String getHardwareStr() {
        if (null == sHardware) {
            // The two properties are joined with no separator before encoding, so "x" and "1" give
            // "x1".
            sHardware = URLEncoder.encode(SystemProperties.get("ro.hardware") + SystemProperties.get("ro.revision"));
        }
        return sHardware;
    }

    /**
     * Must be called before URLs are built for the resolution argument to carry a real value; the
     * string is inserted exactly as given.
     */
    public static void setResolutionStr(String resolutionStr) {
        sResolution = resolutionStr;
    }

    public static String getResolutionStr() {
        return sResolution;
    }

    public static void setDensityDpi(int densityDpi) {
        sDensityDpi = densityDpi;
    }

    private String appendHttp(String origin) {
        if (origin == null || !origin.startsWith(HTTP_PREFIX)) {
            origin = getApiHost() + origin;
        }
        return origin;
    }

    private String keyMatchDetection(String matchUrl, String key, final String value) {
        String url = matchUrl;
        if (url.indexOf(URL_APPEND_QUESTION_MARK) < 0) {
            url += URL_APPEND_QUESTION_MARK;
        } else {
            url += URL_APPEND_AND_MARK;
        }

        url += key + URL_APPEND_EQUALS_MARK + value;
        return url;
    }

    // 注意指定id字段 + appendCommonArgs 不能保证id 一定在首位 （即id 跟url中的？相邻)
    private String appendCommonArgs(String matchUrl) {

        // Appends cn, unid, board, sdk, model, hardware, resolution, lang and ch in that fixed
        // order. Anything a caller adds afterwards, such as id or paging, follows ch, while a key
        // added beforehand through keyMatchDetection sits right after the "?".
        String commonArgsUrl = matchUrl;
        if (commonArgsUrl.indexOf(URL_APPEND_QUESTION_MARK) < 0) {
            commonArgsUrl += URL_CN_FIRST;
        } else {
            commonArgsUrl += URL_CN;
        }
        commonArgsUrl += URL_UNID + Config.getUnid();
        commonArgsUrl += URL_BOARD + getBoardStr();
        commonArgsUrl += URL_SDK + Build.VERSION.SDK_INT;
        commonArgsUrl += URL_MODEL + getModelStr();
        commonArgsUrl += URL_HARDWARE + getHardwareStr();
        commonArgsUrl += URL_RESOLUTION + sResolution;
        commonArgsUrl += URL_LANG + Helper.getLanguage();
        commonArgsUrl += URL_CH + getChannelNumber();
        return commonArgsUrl;
    }

    /**
     * Paging follows the shared arguments; pageNo 2 and pageSize 20 end the URL with "&p=2&ps=20".
     */
    private String appendCommonArgsWithPs(String matchUrl, int pageNo, int pageSize) {
        String commonArgsUrlWithPs = appendCommonArgs(matchUrl);
        commonArgsUrlWithPs += URL_PAGE_NUM + pageNo;
        commonArgsUrlWithPs += URL_PAGE_SIZE + pageSize;
        return commonArgsUrlWithPs;
    }

    /**
     * Same as the paged form but with an offset; start 40 and limit 20 end the URL with
     * "&start=40&limit=20".
     */
    private String appendCommonArgsWithLimit(String matchUrl, int start, int limit) {
        String commonArgsUrlWithLimit = appendCommonArgs(matchUrl);
        commonArgsUrlWithLimit += URL_ITEMS_START + start;
        commonArgsUrlWithLimit += URL_ITEMS_LIMIT + limit;
        return commonArgsUrlWithLimit;
    }

    /**
     * Runs only when a version is known and the caller's version is newer than it. The fetch
     * happens synchronously on the calling thread, writes the cache and updates mVersion without
     * reparsing the holders. It returns true whenever the check was triggered, even when the fetch
     * gave null, and false otherwise or when an exception is raised, for example by a response
     * lacking apiver after it was already cached.
     */
    public boolean checkVersion(int current) {
        try {
            if (mVersion != -1 && current > mVersion) {
                String json_url = getApiConfigUrl();
                JSONObject apiConfigObj = JsonUtil.apiConfigHttp2Json(json_url);
                if (apiConfigObj != null) {
                    JsonUtil.cacheJson(json_url, apiConfigObj);
                    int ver = apiConfigObj.getInt(TAG_APIVER);
                    mVersion = ver;
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "=========checkVersion error==============");
        }
        return false;
    }

    //1. common apis begin
    public String getApiHost() {
        // Every relative path built here goes through this host, so it needs mExtraApi parsed with
        // at least one api_hosts entry.
        return mExtraApi.mApiHosts.get(0);
    }

    public String getWeiBoUrl() {
        return mLinksApi.mWeiBo;
    }

    /**
     * Holds 0 when the extra section has no cache_time.
     */
    public int getCacheTimeMinutes() {
        return mExtraApi.mCacheTime;
    }

    public String getSlideLogoUrl() {
        String slideLogoUrl = mLinksApi.mSlideLogoUrl;
        Log.d(TAG, "Common SlideLogoUrl: [" + mLinksApi.mSlideLogoUrl);
        return slideLogoUrl;
    }

    public String getSideDecorationUrl() {
        String sideDecorationUrl = mLinksApi.mSideDecorationUrl;
        Log.d(TAG, "Common SideDecorationUrl: [" + mLinksApi.mSideDecorationUrl);
        return sideDecorationUrl;
    }

    public String getSnsWowSearch() {
        String snsWowSearch = null;
        if(null != mCommonApi) {
            snsWowSearch = mLinksApi.mSnsWowSearch;
            Log.d(TAG, "Common SnsWowSearch: [" + snsWowSearch);
        } else {
            Log.d(TAG, "Common mCommonApi is null!! getSnsWowSearch failed !!");
        }

        return snsWowSearch;
    }

    public String getFlashPlayerId() {
        return mExtraApi.mFlashPlayerId;
    }
    
    public String getFlashPluginId() {
        return mExtraApi.mFlashPluginId;
    }
    
    public String getVoiceSearchId() {
      return mExtraApi.mVoicesearchId;
  }
    

    public String getPromotionInfoUrl(String type) {
        // The type key is added before the shared arguments, so for a path without a query the URL
        // reads host+path "?type=X&cn=s..."; type X is placed unencoded.
        String url = appendHttp(mCommonApi.mPromotions);

        url = keyMatchDetection(url, URL_TYPE_KEY, type);

        return appendCommonArgs(url);
    }

    public String getHomeUrl() {
        // Only the shared arguments are added; no paging or id.
        return appendCommonArgs(appendHttp(mCommonApi.mHome));
    }

    /**
     * Obtains the search URL for the given resource type and keyword.
     * */
    public String getSearchUrlWithLimit(String mainCategory, String searchInput, int start, int limit) {
        // mainCategory must be one of the four registered resource keys. The keyword goes last and
        // is not encoded here, so "a b" would reach the URL with its space intact.
        String url = appendHttp(mResourceApis.get(mainCategory).mSearch);
        String urlWithLimit = appendCommonArgsWithLimit(url, start, limit);

        return urlWithLimit + URL_KEYWORD_SEARCH + searchInput;
    }

    //2. topic apis begin
    public String getTopicListUrlWithPage(String type, int pageNo, int pageSize) {
        String url;
        // A null or empty type leaves out the type key entirely; otherwise type comes right after
        // the path, before the shared and paging arguments.
        if (type == null || "".equals(type)) {
            url = appendCommonArgsWithPs(appendHttp(mTopicApi.mTopicList), pageNo, pageSize);
        } else {
            url = appendHttp(mTopicApi.mTopicList);
            url = keyMatchDetection(url, URL_TYPE_KEY, type);
            url = appendCommonArgsWithPs(url, pageNo, pageSize);
        }
        return url;
    }

    public String getTopicUrl(String type, String id) {
        // The topic id follows the shared arguments, while type precedes them.
        String url = appendHttp(mTopicApi.mTopic);
        url = keyMatchDetection(url, URL_TYPE_KEY, type);
        url = appendCommonArgs(url);
        url += URL_TOPIC_ID + id;
        return url;
    }

    /**
     * Obtains the URL for updating apps.
     *
     * @return the update url
     * */
    public String getAppUpdUrl() {
        return appendCommonArgs(appendHttp(mCommonApi.mAppUpd));
    }

    /**
     * Obtains the URL for updating videos.
     *
     * @return the update url
     * */
    public String getVideoUpdUrl() {
        return appendCommonArgs(appendHttp(mCommonApi.mVideoUpd));
    }

    /**
     * Obtains the URL for video sources parts, that
     * can load the source of given resource
     *
     * @param type
     * @param id
     *            the ID of resource.
     * @param src
     * @return the parts url
     * */
    public String getSourcesPartsUrl(String type, String id, String src) {
        // The path comes from the common section's "eps" key; the order is type, shared arguments,
        // id, then src. For type video, id 7 and src s the tail reads "&id=7&src=s".
        String commonArgsUrl = appendHttp(mCommonApi.mParts);
        String url = keyMatchDetection(commonArgsUrl, URL_TYPE_KEY, type);
        url = appendCommonArgs(url);
        url += URL_ID + id;
        url += URL_SRC + src;
        return url;
    }

    public String getSourcesPartsUrlBySort(String type, String id, String src, int sort) {
        // The sort value is appended after src as "&asc=" plus the integer.
        String url = getSourcesPartsUrl(type, id, src);
        return url + URL_SORT + sort;
    }

    public String getVideoVsegsUrl(String srcUrl) {
        // The source URL is placed unencoded as the url value, and the result ends with an empty
        // "&cache_secs=" parameter.
        String url = appendHttp(mCommonApi.mVsegs);
        url = keyMatchDetection(url, URL_URL_KEY, srcUrl);
        url = appendCommonArgs(url) + URL_CACHE_SECS;
        return url;
    }

    public String getHotWordsUrl(String source, int limit) {
        // Unlike most getters, no shared device arguments are added; only type and limit, so
        // source s and limit 10 give "?type=s&limit=10" after the path.
        String url = appendHttp(mCommonApi.mHotWords);
        url = keyMatchDetection(url, URL_TYPE_KEY, source);
        url = url + URL_LIMIT + limit;
        return url;
    }

    //resource api
    //获取特定分类的资源列表
    public String getResCategoryUrlWithLimit(String mainType, final int start, final int limit, int promotion) {
        // A promotion of -1 leaves the ads parameter out; any other value, including 0, is
        // appended.
        ResourceApi api = mResourceApis.get(mainType);

        String url = appendHttp(api.mCategory);
        url = appendCommonArgsWithLimit(url, start, limit);

        if (promotion != -1) {
            url += URL_PROMOTION + promotion;
        }

        return url;
    }

    //获取指定二级分类的资源列表
    public String getResCategoryByIdUrlWithPage(String mainType, String id,
            final int pageNo, final int pageSize) {
        ResourceApi api = mResourceApis.get(mainType);
        // The secondary category id is sent as nav_id after the paging arguments.
        String url = appendHttp(api.mCategory);
        url = appendCommonArgsWithPs(url, pageNo, pageSize);
        url += URL_CATEGORY_ID + id;
        return url;
    }

    //获取该资源的详细信息
    public String getResDetailUrl(String mainType, String id) {
        ResourceApi api = mResourceApis.get(mainType);

        // The id is joined to the detail path before the host and shared arguments are added, so
        // it precedes them; appendCommonArgs then picks "?" or "&" by whether that joined string
        // already holds "?".
        String url = appendHttp(api.mDetail + URL_ID + id);
        url = appendCommonArgs(url);
        return url;
    }

    //资源分类
    public List<SecondaryCategory> getResSecondaryCategoryItems(String mainType) {
        List<SecondaryCategory> categories = null;
        // Topic categories come from TopicApi and the rest from the resource map; the list is null
        // when the configuration had no category array for that type.
        if (RESOURCE_TYPE_TOPIC.equals(mainType))
            categories = mTopicApi.mTopicSecondaryCtyItems;
        else
            categories = mResourceApis.get(mainType).mSecondaryCtyItems;
        return categories;
    }
    
    //相关推荐url
    public String getRelatedResourceUrlWithPage(String url, final int pageNo,
            final int pageSize) {
        // The given URL may be absolute or relative; relative ones get the first API host.
        return appendCommonArgsWithPs(appendHttp(url), pageNo, pageSize);
    }

    //评论结果
    public String submitResCommentUrl(String mainType, String appId,
            String parentId, String comment, String name, int versionCode) {

        ResourceApi api = mResourceApis.get(mainType);

        // Comment text, name and ids are appended as given, after the shared arguments, with no
        // encoding here.
        String url = appendHttp(api.mComment);
        url = appendCommonArgs(url);
        url += URL_ID + appId;
        url += URL_PARENT_ID + parentId;
        url += URL_COMMENT + comment;
        url += URL_NAME + name;
        url += URL_VERSION_CODE + versionCode;

        return url;
    }

    //评分结果
    public String submitResRateUrl(String mainType, String appId, int rating,
            String name, int versionCode) {
        ResourceApi api = mResourceApis.get(mainType);

        // Same layout as the comment URL, with the integer rating in place of parent id and
        // comment text.
        String url = appendHttp(api.mRate);
        url = appendCommonArgs(url);
        url += URL_ID + appId;
        url += URL_RATING + rating;
        url += URL_NAME + name;
        url += URL_VERSION_CODE + versionCode;
        return url;
    }

    public String getResCommentListUrl(String mainType, String id,
            int start, int limit) {
        ResourceApi api = mResourceApis.get(mainType);
        // The resource id follows the start and limit arguments.
        String url = appendHttp(api.mCommentList);
        url = appendCommonArgsWithLimit(url, start, limit);
        url += URL_ID + id;
        return url;
    }

    //end //resource api

    // -------load apiconfig----------------------------------------------------------
    private void loadCacheOrDefaultApi() {

        // Looks up the cache by the current config URL, which includes the resolution value as it
        // stands at construction.
        String json_url = getApiConfigUrl();
        Log.d(TAG, "load cache ApiConfig url: " + json_url);

        JSONObject apiConfigObj = JsonUtil.loadApiConfigCachedJObj(json_url, true);

        if (apiConfigObj == null) {
            Log.d(TAG, " there is no cache apiconfig json , load default json");
            // The bundled default is chosen by language; if it too is missing or unparsable, no
            // holder is set.
            apiConfigObj = loadDefaultJObj();
        }

        if (apiConfigObj != null) {
            // Not caught here, so a NetworkErrorException from parsing leaves the constructor,
            // sInstance stays null and the next getInstance call tries again.
            loadJSONObj(apiConfigObj);
            Log.d(TAG, "======Version=========." + mVersion);
        } else {
            Log.e(TAG, "Can't load apiconfig");
        }
    }

    //加载默认的config文件
    private JSONObject loadDefaultJObj() {
        Log.d(TAG, "begin to load default json");

        JSONObject apiConfigObj = null;
        // The language code picks the bundled JSON: "en" and "tw", compared case-insensitively,
        // select their own defaults, and any other value selects the Chinese one.
        Helper.checkLanguage();
        String language = Helper.getLanguage();
        String jsonString = "";
        if ("en".equalsIgnoreCase(language)) {
            jsonString = Config.getDefaultEnJson();
        } else if ("tw".equalsIgnoreCase(language)) {
            jsonString = Config.getDefaultTwJson();
        } else {
            jsonString = Config.getDefaultZhJson();
        }

        if (jsonString != null) {
            try {
                // A parse failure is logged and null is returned, which loadCacheOrDefaultApi
                // treats as having no configuration.
                apiConfigObj = new JSONObject(jsonString);
                Log.d(TAG, "covert default json to JSONObject success");
            } catch (JSONException ex) {
                Log.e(TAG, "can't covert default json to JSONObject");
                ex.printStackTrace();
            }
        } else {
            Log.e(TAG, "there is no default json ? ");
        }
        return apiConfigObj;
    }

    //加载json中的数据
    private void loadJSONObj(JSONObject apiConfigObj) {

        try {
            // Both optInt calls keep the previous value when the key is missing, so a response
            // without apiver leaves mVersion unchanged.
            mVersion = apiConfigObj.optInt(ApiConfig.TAG_APIVER, mVersion);
            mErrcode = apiConfigObj.optInt(TAG_ERRCODE, mErrcode);

            //common
            JSONObject dataObj = apiConfigObj.optJSONObject(ApiConfig.TAG_DATA);
            // A missing data section makes dataObj null and the call below throws, which the outer
            // catch turns into NetworkErrorException. A missing common, soft, game, video or
            // picture section does not abort the load: each holder's own load catches the error
            // and leaves its fields null.
            JSONObject rootObj = dataObj.optJSONObject(ApiConfig.TAG_COMMON);
            mCommonApi = new CommonApi();
            mCommonApi.load(rootObj);

            //software
            JSONObject categoryObj = dataObj.optJSONObject(ApiConfig.TAG_SOFT);
            ResourceApi softApi = new ResourceApi();
            softApi.load(categoryObj);
            // put replaces the earlier holder for the same key, so stale paths from a previous
            // configuration do not survive a successful parse.
            mResourceApis.put(RESOURCE_TYPE_SOFT, softApi);

            //game
            categoryObj = dataObj.optJSONObject(ApiConfig.TAG_GAME);
            ResourceApi gameApi = new ResourceApi();
            gameApi.load(categoryObj);
            mResourceApis.put(RESOURCE_TYPE_GAME, gameApi);

            //video
            categoryObj = dataObj.optJSONObject(ApiConfig.TAG_VIDEO);
            ResourceApi videoApi = new ResourceApi();
            videoApi.load(categoryObj);
            mResourceApis.put(RESOURCE_TYPE_VIDEO, videoApi);

            //picture
            categoryObj = dataObj.optJSONObject(ApiConfig.TAG_PICTURE);
            ResourceApi pictureApi = new ResourceApi();
            pictureApi.load(categoryObj);
            mResourceApis.put(RESOURCE_TYPE_PICTURE, pictureApi);

            //topic
            try {
                // Topic, extra and links each sit in their own try block, so a failure in one
                // keeps what was parsed before it; the holder is assigned before load runs, so
                // after a failure it keeps its default field values.
                categoryObj = dataObj.optJSONObject(ApiConfig.TAG_TOPIC);
                mTopicApi = new TopicApi();
                mTopicApi.load(categoryObj);
            } catch (Exception e2) {
                Log.d(TAG, "Get Topic Mark Exception..." + Log.getStackTraceString(e2));
            }

            //extra
            try {
                // Extra and links are read from the top level of the response, not from the data
                // section.
                JSONObject extraObj = apiConfigObj.optJSONObject(ApiConfig.TAG_EXTRA);
                mExtraApi = new ExtraApi();
                mExtraApi.load(extraObj);
            } catch (Exception e2) {
                Log.d(TAG, "Get Extra Mark Exception" + Log.getStackTraceString(e2));
            }

            //Add Links Api
            try {
                JSONObject linksObj = apiConfigObj.optJSONObject(ApiConfig.TAG_LINKS);
                mLinksApi = new LinksApi();
                mLinksApi.load(linksObj);
            } catch (Exception e2) {
                Log.d(TAG, "Get Links Mark Exception..." + Log.getStackTraceString(e2));
            }

            // load client version
            mClientver = apiConfigObj.optString(ApiConfig.TAG_CLIENTVER, "");
        } catch (Exception e) {
            // The stack trace is logged first because the thrown exception carries none of it.
            Log.d(TAG, "load json error " + Log.getStackTraceString(e));
            throw new NetworkErrorException();
        }
    }

    /**
     * Paths from the common section; a missing key becomes "", so appendHttp then yields just the
     * host. mParts is read from the "eps" key and mPromotions from "ads".
     */
    private class CommonApi {
        private static final String TAG_HOME = "home";
        private static final String TAG_APPUPD = "appupd";
        private static final String TAG_VIDEOUPD = "videoupd";
        private static final String TAG_PKGID = "pkgid";
        private static final String TAG_EPS = "eps";
        private static final String TAG_VSEGS = "vsegs";
        private static final String TAG_PROMOTIONS = "ads";
        private static final String TAG_HOT_WORDS = "hot_words";
        private static final String TAG_RELATED = "related";
        private static final String TAG_GETID = "getid";

        String mHome = null;
        String mAppUpd = null;
        String mVideoUpd = null;
        String mPkgid = null;
        String mParts = null;
        String mVsegs = null;
        String mPromotions = null;
        String mHotWords = null;
        String mRelated = null;
        String mGetid = null;

        /**
         * A null section throws on the first read, is caught here, and leaves every field null.
         */
        void load(JSONObject resourceObj) {
            try {
                mHome = resourceObj.optString(TAG_HOME, "");
                mAppUpd = resourceObj.optString(TAG_APPUPD, "");
                mVideoUpd = resourceObj.optString(TAG_VIDEOUPD, "");
                mPkgid = resourceObj.optString(TAG_PKGID, "");
                mParts = resourceObj.optString(TAG_EPS, "");
                mVsegs = resourceObj.optString(TAG_VSEGS, "");
                mPromotions = resourceObj.optString(TAG_PROMOTIONS, "");
                mHotWords = resourceObj.optString(TAG_HOT_WORDS, "");
                mRelated = resourceObj.optString(TAG_RELATED, "");
                mGetid = resourceObj.optString(TAG_GETID, "");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ApiConfig3 load CommonApi failed!!");
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(",CommonApi, mHome: " + mHome);
            sb.append(",CommonApi, mAppUpd: " + mAppUpd);
            sb.append(",CommonApi, mVideoUpd: " + mVideoUpd);
            sb.append(",CommonApi, mPkgid: " + mPkgid);
            sb.append(",CommonApi, mParts: " + mParts);
            sb.append(",CommonApi, mPromotions: " + mPromotions);
            sb.append(",CommonApi, mHotWords: " + mHotWords);
            return sb.toString();
        }
    }

    /**
     * Per-type paths. The category path uses the "nav" key and the secondary category list uses
     * "navs".
     */
    private class ResourceApi {
        private static final String TAG_SEARCH = "search";
        private static final String TAG_CATEGORY = "nav";
        private static final String TAG_DETAIL = "detail";
        private static final String TAG_DYDETAIL = "dydetail";
        private static final String TAG_SUGGEST = "suggest";
        private static final String TAG_COMMENTLIST = "commentlist";
        private static final String TAG_COMMENT = "comment";
        private static final String TAG_RATE = "rate";
        private static final String TAG_CATS = "navs";
        private static final String TAG_CATS_NAME = "name";
        private static final String TAG_CATS_ID = "id";

        String mSearch = null;
        String mSuggest = null;
        String mTopicList = null;
        String mTopic = null;
        String mCategory = null;
        String mDetail = null;
        String mDyDetail = null;
        String mCommentList = null;
        String mComment = null;
        String mRate = null;
        List<SecondaryCategory> mSecondaryCtyItems = null;

        void load(JSONObject resourceObj) {
            try {
                mSearch = resourceObj.optString(TAG_SEARCH, "");
                mSuggest = resourceObj.optString(TAG_SUGGEST, "");
                mCategory = resourceObj.optString(TAG_CATEGORY, "");
                mDetail = resourceObj.optString(TAG_DETAIL, "");
                mDyDetail = resourceObj.optString(TAG_DYDETAIL, "");
                mCommentList = resourceObj.optString(TAG_COMMENTLIST, "");
                mComment = resourceObj.optString(TAG_COMMENT, "");
                mRate = resourceObj.optString(TAG_RATE, "");
                // Without a navs array the list stays null rather than empty. A non-object element
                // makes getJSONObject throw; the catch below keeps the items added before it.
                JSONArray categoryArray = resourceObj.optJSONArray(TAG_CATS);

                if (categoryArray != null) {
                    mSecondaryCtyItems = new ArrayList<SecondaryCategory>();
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject ctyObj = categoryArray.getJSONObject(i);
                        String ctyId = ctyObj.optString(TAG_CATS_ID, "");
                        String ctyName = ctyObj.optString(TAG_CATS_NAME, "");
                        SecondaryCategory secondaryCategory = new SecondaryCategory(ctyId, ctyName);
                        mSecondaryCtyItems.add(secondaryCategory);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ApiConfig3 load ResourceApi failed!!");
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResourceApi, mSearch: " + mSearch);
            sb.append(",ResourceApi, mSuggest: " + mSuggest);
            sb.append(",ResourceApi, mTopicList: " + mTopicList);
            sb.append(",ResourceApi, mTopic: " + mTopic);
            sb.append(",ResourceApi, mCategory: " + mCategory);
            sb.append(",ResourceApi, mDetail: " + mDetail);
            sb.append(",ResourceApi, mDyDetail: " + mDyDetail);
            sb.append(",ResourceApi, mCommentList: " + mCommentList);
            sb.append(",ResourceApi, mComment: " + mComment);
            sb.append(",ResourceApi, mRate: " + mRate);
            sb.append(",ResourceApi, mSecondaryCtyItems: " + mSecondaryCtyItems);
            return sb.toString();
        }
    }

    /**
     * Topic categories carry a type besides id and name, so they use the three-argument
     * SecondaryCategory constructor.
     */
    private class TopicApi {
        private static final String TAG_TOPIC_LIST = "topic_list";
        private static final String TAG_TOPIC = "topic";
        private static final String TAG_CATS = "cats";
        private static final String TAG_CATS_NAME = "name";
        private static final String TAG_CATS_ID = "id";
        private static final String TAG_CATS_TYPE = "type";

        String mTopic = null;
        String mTopicList = null;
        List<SecondaryCategory> mTopicSecondaryCtyItems = null;

        void load(JSONObject resourceObj) {
            try {
                mTopicList = resourceObj.optString(TAG_TOPIC_LIST, "");
                mTopic = resourceObj.optString(TAG_TOPIC, "");
                JSONArray categoryArray = resourceObj.optJSONArray(TAG_CATS);

                if (categoryArray != null) {
                    mTopicSecondaryCtyItems = new ArrayList<SecondaryCategory>();
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject ctyObj = categoryArray.getJSONObject(i);
                        String ctyId = ctyObj.optString(TAG_CATS_ID, "");
                        String ctyName = ctyObj.optString(TAG_CATS_NAME, "");
                        String ctyType = ctyObj.optString(TAG_CATS_TYPE, "");
                        SecondaryCategory topicSecondaryCty = new SecondaryCategory(ctyId, ctyName, ctyType);
                        mTopicSecondaryCtyItems.add(topicSecondaryCty);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ApiConfig3 load TopicApi failed!!" + Log.getStackTraceString(e));
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResourceApi, mTopicList: " + mTopicList);
            sb.append(",ResourceApi, mTopic: " + mTopic);
            sb.append(",ResourceApi, mSecondaryCtyItems: " + mTopicSecondaryCtyItems);
            return sb.toString();
        }
    }

    /**
     * Host lists and tuning values from the top-level extra section. Thumb cache time and
     * connection count keep their defaults of 720 and 3 when the keys are missing, while cache
     * time falls back to 0.
     */
    private class ExtraApi {
        private static final String TAG_API_HOSTS = "api_hosts";
        private static final String TAG_FILE_HOSTS = "file_hosts";
        private static final String TAG_CACHE_TIME = "cache_time";
        private static final String TAG_THUMB_CONNECTS = "thumb_connections";
        private static final String TAG_THUMB_CACHE_TIME = "thumb_cache_time";
        private static final String TAG_FLASHPLAYER_ID = "flashplayer_id";
        private static final String TAG_FLASHPLUGIN_ID = "flashplugin_id";
        private static final String TAG_VOICESEARCH_ID = "voicesearch_id";

        List<String> mApiHosts = null;
        List<String> mFileHosts = null;
        int mCacheTime = 0;
        int mThumbCacheTime = 720;
        int mThumbConnects = 3;
        String mFlashPlayerId = null;
        String mFlashPluginId = null;
        String mVoicesearchId = null;

        void load(JSONObject extraObj) {
            try {
                JSONArray hostsArray = extraObj.optJSONArray(TAG_API_HOSTS);
                if (hostsArray != null) {
                    mApiHosts = new ArrayList<String>();
                    for (int i = 0; i < hostsArray.length(); i++) {
                        String host = hostsArray.getString(i);
                        if (!host.startsWith(HTTP_PREFIX))
                            host = HTTP_PREFIX + host;
                        mApiHosts.add(host);
                    }
                }
                hostsArray = extraObj.optJSONArray(TAG_FILE_HOSTS);
                if (hostsArray != null) {
                    mFileHosts = new ArrayList<String>();
                    for (int i = 0; i < hostsArray.length(); i++) {
                        String host = hostsArray.getString(i);
                        if (!host.startsWith(HTTP_PREFIX))
                            host = HTTP_PREFIX + host;
                        mFileHosts.add(host);
                    }
                }
                mCacheTime = extraObj.optInt(TAG_CACHE_TIME, 0);
                mThumbCacheTime = extraObj.optInt(TAG_THUMB_CACHE_TIME, mThumbCacheTime);
                mThumbConnects = extraObj.optInt(TAG_THUMB_CONNECTS, mThumbConnects);
                mFlashPlayerId = extraObj.optString(TAG_FLASHPLAYER_ID, "");
                mFlashPluginId = extraObj.optString(TAG_FLASHPLUGIN_ID, "");
                mVoicesearchId = extraObj.optString(TAG_VOICESEARCH_ID, "");
            } catch (JSONException e) {
                Log.d(TAG, "Extra Exception..." + Log.getStackTraceString(e));
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(",mApiHosts: " + mApiHosts);
            sb.append(",mFileHosts: " + mFileHosts);
            sb.append(",mCacheTime: " + mCacheTime);
            sb.append(",mThumbCacheTime: " + mThumbCacheTime);
            sb.append(",mThumbConnects: " + mThumbConnects);
            sb.append(",mFlashPlayerId: " + mFlashPlayerId);
            sb.append(",mFlashPluginId: " + mFlashPluginId);
            sb.append(",mVoicesearchId: " + mVoicesearchId);
            return sb.toString();
        }
    }

    /**
     * Link values from the top-level links section; each missing key becomes "".
     */
    private class LinksApi {
        private static final String TAG_WEIBO = "weibo";
        private static final String TAG_WEB_DETAIL = "web_detail";
        private static final String TAG_SNS_WOWSEARCH = "sns_wowsearch";
        private static final String TAG_SLIDE_LOGO_URL = "slide_logo_url";
        private static final String TAG_SIDE_DECORATION_URL = "side_decoration_url";

        String mWeiBo = null;
        String mWebDetail = null;
        String mSnsWowSearch = null;
        String mSlideLogoUrl = null;
        String mSideDecorationUrl = null;

        void load(JSONObject linksObj) {
            try {
                // A null section throws on the first read and is caught below, leaving every link
                // null.
                mWeiBo = linksObj.optString(TAG_WEIBO, "");
                mWebDetail = linksObj.optString(TAG_WEB_DETAIL, "");
                mSnsWowSearch = linksObj.optString(TAG_SNS_WOWSEARCH, "");
                mSlideLogoUrl = linksObj.optString(TAG_SLIDE_LOGO_URL, "");
                mSideDecorationUrl = linksObj.optString(TAG_SIDE_DECORATION_URL, "");
            } catch (Exception e) {
                Log.d(TAG, "Links Exception..." + Log.getStackTraceString(e));
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("LinksApi, mWeiBo: " + mWeiBo);
            sb.append("LinksApi, mWebDetail: " + mWebDetail);
            sb.append("LinksApi, mSnsWowSearch: " + mSnsWowSearch);
            sb.append("LinksApi, mSlideLogoUrl: " + mSlideLogoUrl);
            sb.append("LinksApi, mSideDecorationUrl" + mSideDecorationUrl);
            return sb.toString();
        }
    }
}
