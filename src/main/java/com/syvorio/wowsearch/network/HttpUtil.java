/*
 * Static network helpers. One checks whether any network interface is connected, one probes a URL
 * for an HTTP 200 response, and one fires a GET and ignores the result. The last two block on
 * network I/O, so Android requires them to run off the main thread.
 */
package com.syvorio.wowsearch.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil {

    private static final String TAG = "wowSearch:HttpUtil";

    public static boolean getNetWorkStatus(Context context) {
        boolean netstatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stops at the first connected entry. A null array or null entries simply leave the result
        // false.
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo info : infos) {
                if (info != null) {
                    if (info.isConnected()) {
                        netstatus = true;
                        Log.d(TAG, "" + info.getTypeName() + " is connected");
                        break;
                    }
                }
            }
        }

        if (!netstatus)
            Log.d(TAG, "no network connected");
        return netstatus;
    }
    
    public static boolean checkUrlValidity(String networkUrl) {
        boolean isValidity = false;
        try {
            URL url = new URL(networkUrl);
            // A malformed URL or a failed connection throws an IOException and yields false. Only
            // exactly 200 counts, so 204 or 404 both give false.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int state = conn.getResponseCode();
            if(state == HttpURLConnection.HTTP_OK) {
                isValidity = true;
            }
            Log.d(TAG, "networkUrl : "+networkUrl);
            Log.d(TAG, "state : "+state);
        } catch (IOException e) {
            Log.e(TAG, "checkUrlValidity error ", e);
        }
        return isValidity;
    }

    public static void touchUrl(String url) {
        try {
            HttpGet request = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            // The response is never read and every exception is swallowed, so the caller cannot
            // learn whether the request reached the server.
            httpClient.execute(request);
        } catch (Exception e) {
        }
    }

}
