/*
 * Fetches JSON objects over HTTP and caches each one as a file in the JSON cache directory, named
 * by the md5 of its URL. getJSONObject prefers an unexpired cache file, then the network, then any
 * cache file regardless of age. getObjNetWorkPriority skips the fresh-cache step. Every network
 * fetch through Http2Json also compares the response's "apiver" with ApiConfig, and when the
 * version changes it clears cached files. The api config has its own loader, with a fixed timeout
 * instead of the user-configured minutes. All methods report failure by returning null instead of
 * throwing.
 */
package com.syvorio.wowsearch.network;

import android.util.Log;

import com.syvorio.wowsearch.data.DataManager;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TAG = "wowSearch:JsonUtil";

    /**
     * Form-field keys meant as the valuePair argument of postJsonWithParam.
     */
    public static final String VALUE_PAIR_PACKAGES = "packages";
    public static final String VALUEPAIR_VIDEOS = "videos";

    
    private static final long APICONFIG_JSON_CACHE_TIMEOUT = 0 * 60 * 1000; // 0: the cached api config always counts as expired
    private static final int JsonCacheTimeout = 0 * 60 * 1000;

    
    /**
     * The catch of Exception also covers runtime errors such as a bad URL passed to HttpGet, so
     * any failure returns null. A response without "apiver" passes -1 to checkVersion.
     */
    public static JSONObject Http2Json(String url) {
        JSONObject jsonObj = null;
        try {
            jsonObj = getJson(url);
            if (jsonObj == null) {
                Log.d(TAG, "get json =============== error");
                return null;
            } else {
                boolean isUpdateVersion = ApiConfig.getInstance().checkVersion(jsonObj.optInt("apiver", -1));
                // api version changed: clear the json cache
                if(isUpdateVersion){
                    // The api config's own cache file path is passed to Helper.deleteDir as the
                    // second argument.
                    Helper.deleteDir(Config.getJsonCacheDir(), Config.getJsonCacheDir()+"/"+Helper.md5Encode(ApiConfig.getApiConfigUrl()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        return jsonObj;
    }   
    
    public static JSONObject apiConfigHttp2Json(String url) {
        JSONObject jsonObj = null;
        try {
            jsonObj = getJson(url);
            if (jsonObj == null) {
                Log.d(TAG, "get json =============== error");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        return jsonObj;
    }

    /**
     * Only status 200 is parsed, and any other status returns null. Every caught failure,
     * including running out of memory, also returns null.
     */
    private static JSONObject getJson(String url) {
        JSONObject jsonObjRecv = null;
        try {

            HttpGet request = new HttpGet(url);
            request.setHeader("Accept-Encoding", "gzip, deflate");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String strResult;
                String content_encoding = null;
                if (httpResponse.getEntity().getContentEncoding() != null)
                    content_encoding = httpResponse.getEntity().getContentEncoding().getValue().trim().toLowerCase(); // compare the encoding case-insensitively

                // Only a gzip content encoding is decompressed, and its text is decoded as GB2312.
                // Any other encoding goes through EntityUtils, which uses the charset the entity
                // declares or the library default.
                if (null != content_encoding && content_encoding.equals("gzip")) {
                    InputStream is = httpResponse.getEntity().getContent();
                    GZIPInputStream gzin;
                    gzin = new GZIPInputStream(is);
                    BufferedReader bin = new BufferedReader(new InputStreamReader(gzin, "GB2312"));

                    int count = 0;
                    char[] cb = new char[1024];
                    StringBuffer bf = new StringBuffer();
                    while ((count = bin.read(cb)) != -1) {
                        bf.append(cb, 0, count);
                    }
                    strResult = bf.toString();
                    bin.close();
                } else
                    strResult = EntityUtils.toString(httpResponse.getEntity());
                jsonObjRecv = new JSONObject(strResult);
            }

        } catch (ClientProtocolException e) {
            Log.d(TAG, "getJson ClientProtocolException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (ParseException e) {
            Log.d(TAG, "getJson ParseException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.d(TAG, "getJson IOException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (JSONException e) {
            Log.d(TAG, "getJson JSONException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (OutOfMemoryError e) {
            // In case something horrible happened
            Log.w(TAG, "OOM happened when getJson for: " + e.getMessage());
        }
        return jsonObjRecv;
    }

    /**
     * packageJsonStr must be JSON array text, or a JSONException makes the result null. The array
     * is sent form-encoded in UTF-8 under the key valuePair. The response body is parsed whatever
     * its status code.
     */
    public static JSONObject postJsonWithParam(String url, String valuePair, String packageJsonStr) {
        JSONObject jsonObjRecv = null;
        try {

            HttpPost post = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            JSONArray pkgs = new JSONArray(packageJsonStr);

            params.add(new BasicNameValuePair(valuePair, pkgs.toString()));
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpClient httpClient = new DefaultHttpClient();

            HttpResponse httpResponse = httpClient.execute(post);
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                jsonObjRecv = new JSONObject(strResult);

        } catch (ClientProtocolException e) {
            Log.d(TAG, "getJson ClientProtocolException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (ParseException e) {
            Log.d(TAG, "getJson ParseException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.d(TAG, "getJson IOException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (JSONException e) {
            Log.d(TAG, "getJson JSONException============== " + e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (OutOfMemoryError e) {
            // In case something horrible happened
            Log.w(TAG, "OOM happened when getJson for: " + e.getMessage());
        }
        return jsonObjRecv;
    }
    
    /**
     * Deleting first means a write that fails with an IOException can leave no cache file, or only
     * part of one. FileWriter uses the platform default charset, which matches the FileReader used
     * by the loaders.
     */
    public static void cacheJson(String url, JSONObject jobj) {
        File cacheFile;
        FileWriter writer = null;
        String dir = Config.getJsonCacheDir();
        cacheFile = new File(dir + "/" + Helper.md5Encode(url));
        if (cacheFile.exists()){
            cacheFile.delete();
        }
        try {
            writer = new FileWriter(cacheFile);
            writer.write(jobj.toString());
            writer.flush();
        } catch (IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }
    
    /**
     * The product is computed in int before widening to long, so it stays correct only up to 35791
     * minutes. For example, 30 minutes gives 1,800,000 ms.
     */
    private static long jsonCacheTimeOut() {
        int cacheTime = DataManager.getInstance().getCacheTimeMinutes();
        return cacheTime * 60 * 1000;
    }

    /**
     * Returns null when the file is missing, expired, unreadable or not valid JSON. ignoreExpire
     * true skips the age check.
     */
    public static JSONObject loadCachedJObj(String url, boolean ignoreExpire) {
        File cacheFile;
        String dir = Config.getJsonCacheDir();
        BufferedReader reader;
        cacheFile = new File(dir + "/" + Helper.md5Encode(url));
        int count;
        JSONObject jobj = null;
        char[] cb = new char[8192];
        if (cacheFile.exists()) {
            // Cache exists, check if it's expired
            long now = System.currentTimeMillis();
            long modifiedTime = cacheFile.lastModified();

            // With a 30-minute setting, a file written 10 minutes ago is loaded and one written 40
            // minutes ago is not. A modification time in the future also counts as expired.
            if (ignoreExpire || (now > modifiedTime && (now - modifiedTime) < jsonCacheTimeOut())) {
                // Cache is not expried, load it
                try {
                    reader = new BufferedReader(new FileReader(cacheFile));
                    StringBuffer temp = new StringBuffer();
                    while ((count = reader.read(cb)) != -1) {
                        temp.append(cb, 0, count);
                    }

                    jobj = new JSONObject(temp.toString());
                    reader.close();

                } catch (FileNotFoundException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (JSONException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return jobj;
    }  
    
    /**
     * Unlike cacheJson, the target is any path the caller gives, not one derived from a URL.
     */
    public static void saveJson2File(String file, JSONObject jobj) {
        File jsonCacheFile = new File(file);
        if (jsonCacheFile.exists())
            jsonCacheFile.delete();

        try {
            FileWriter writer = new FileWriter(jsonCacheFile);
            writer.write(jobj.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }
    
    public static JSONObject loadApiConfigCachedJObj(String url, boolean ignoreExpire) {
        File cacheFile;
        String dir = Config.getJsonCacheDir();
        BufferedReader reader;
        cacheFile = new File(dir + "/" + Helper.md5Encode(url));
        int count;
        JSONObject jobj = null;
        char[] cb = new char[1024];
        if (cacheFile.exists()) {
            // Cache exists, check if it's expired
            long now = System.currentTimeMillis();
            long modifiedTime = cacheFile.lastModified();

            // Because the timeout is zero, the age can never be below it. Only calls with
            // ignoreExpire true ever return the cached object.
            if (ignoreExpire || (now > modifiedTime && (now - modifiedTime) < APICONFIG_JSON_CACHE_TIMEOUT)) {
                // Cache is not expried, load it
                try {
                    reader = new BufferedReader(new FileReader(cacheFile));
                    StringBuffer temp = new StringBuffer();
                    while ((count = reader.read(cb)) != -1) {
                        temp.append(cb, 0, count);
                    }

                    jobj = new JSONObject(temp.toString());
                    reader.close();

                } catch (FileNotFoundException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (JSONException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            } else {
                // Cache expired, return null
                Log.d(TAG, "cache for " + url + " expired!");
            }
        }
        return jobj;
    }
    
    /**
     * Example: with a stale cache file and no network, the first load returns null and Http2Json
     * returns null. The second load then ignores age and returns the stale object. Null comes back
     * only when there is neither a network response nor a readable cache file.
     */
    public static JSONObject getJSONObject(String url) {
        JSONObject jsonObj = JsonUtil.loadCachedJObj(url, false);
        if(null == jsonObj) {
            // 1. load from network
            jsonObj = JsonUtil.Http2Json(url);
            // 2. save to cache
            if (jsonObj != null)
                JsonUtil.cacheJson(url, jsonObj);
            else {
                // 3. if failed, load from cache even though expired
                jsonObj = JsonUtil.loadCachedJObj(url, true);
            }
        }
        return jsonObj;
    }
    
    /**
     * Always hits the network first, so a successful fetch refreshes the cache file's timestamp.
     * The cache is read only when the fetch fails.
     */
    public static JSONObject getObjNetWorkPriority(String url){
        // 1. load from network
        JSONObject jsonObj = JsonUtil.Http2Json(url);
        // 2. save to cache
        if (jsonObj != null)
            JsonUtil.cacheJson(url, jsonObj);
        else {
            // 3. if failed, load from cache
            jsonObj = JsonUtil.loadCachedJObj(url, true);
        }
        return jsonObj;
    }
}
