/*
 * Runs the OAuth 1.0 exchange with the current weibo and signs later API requests. The order of
 * calls matters: setKeyAndSecret first, then getAuthorizUrl, which stores the request token and
 * its secret in the shared instance. The caller then passes the verifier to setOauthVerifier
 * before calling getAccessToken, which signs with that stored secret. Each request's header is
 * built by buildAuthorizationHeader. The static getAuthorizationHeader reuses it for requests
 * signed with an access token the caller keeps.
 */
package com.syvorio.wowsearch.share.data;

import android.util.Base64;
import android.util.Log;

import com.syvorio.wowsearch.share.utils.ConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 client (HMAC-SHA1) of the weibo being bound: request token, authorise url, access
 * token, on the urls ConfigUtil holds for the current weibo. Blocks on the network, so call it off
 * the main thread; errors are logged, never thrown.
 */
public class OAuth {

    private static final String TAG = "wowsearch:OAuth";

    /**
     * One shared instance carries the request token and verifier from getAuthorizUrl to
     * getAccessToken; only getInstance is synchronized, not the fields.
     */
    private static OAuth instance;

    private String mConsumerKey;
    private String mConsumerSecret;
    /**
     * Set by getAuthorizUrl; its secret is the token half of the signing key in getAccessToken.
     */
    private String mOauthToken;
    private String mOauthTokenSecret;
    private String mOauthVerifier;

    public static synchronized OAuth getInstance() {
        if (instance == null) {
            instance = new OAuth();
        }
        return instance;
    }

    /**
     * Forgets the keys, the request token and the verifier of an earlier authorisation.
     */
    public void clear() {
        mConsumerKey = null;
        mConsumerSecret = null;
        mOauthToken = null;
        mOauthTokenSecret = null;
        mOauthVerifier = null;
    }

    public void setKeyAndSecret(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public String getOauthVerifier() {
        return mOauthVerifier;
    }

    public void setOauthVerifier(String oauthVerifier) {
        mOauthVerifier = oauthVerifier;
    }

    /**
     * Gets a request token (callback ConfigUtil.CALLBACK_URL) and returns the current weibo's
     * authorise url for it; null when the request token could not be had.
     */
    public String getAuthorizUrl() {
        ConfigUtil conf = ConfigUtil.getInstance();
        Map<String, String> oauthParams = new HashMap<String, String>();
        oauthParams.put("oauth_callback", ConfigUtil.CALLBACK_URL);
        // The request-token call has no token yet, so the signing key is just the encoded consumer
        // secret followed by "&", e.g. "abc&".
        String response = post(conf.getRequestTokenUrl(), oauthParams, "");
        if (response == null) {
            return null;
        }
        // The answer is form-encoded, so each value is looked up by name and URL-decoded.
        mOauthToken = getParameter(response, "oauth_token");
        mOauthTokenSecret = getParameter(response, "oauth_token_secret");
        if (mOauthToken == null) {
            Log.e(TAG, "no request token in: " + response);
            return null;
        }
        // The token goes into a query string, so it is percent-encoded there.
        return conf.getAuthorizeUrl() + "?oauth_token=" + percentEncode(mOauthToken);
    }

    /**
     * Trades the request token and the verifier for an access token. Returns the weibo's raw
     * answer, "oauth_token=...&oauth_token_secret=...&...", or "" when it failed.
     */
    public String getAccessToken() {
        Map<String, String> oauthParams = new HashMap<String, String>();
        // If getAuthorizUrl did not succeed, the token is null; encoding it throws inside post's
        // try, which logs it, so this method returns "".
        oauthParams.put("oauth_token", mOauthToken);
        oauthParams.put("oauth_verifier", mOauthVerifier);
        String response = post(ConfigUtil.getInstance().getAccessTokenUrl(), oauthParams,
                mOauthTokenSecret);
        return response == null ? "" : response;
    }

    private String post(String url, Map<String, String> oauthParams, String tokenSecret) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // The header is set before the body is opened; the body carries no parameters, so only
            // the oauth_ parameters are signed.
            conn.setRequestProperty("Authorization", buildAuthorizationHeader("POST", url,
                    oauthParams, new HashMap<String, String>(), mConsumerKey, mConsumerSecret,
                    tokenSecret));
            conn.setDoOutput(true);
            // Opening and closing the output stream sends an empty POST body before the response
            // code is read.
            conn.getOutputStream().close();
            int state = conn.getResponseCode();
            if (state != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " answered " + state);
                return null;
            }
            return readString(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "request to " + url + " failed", e);
            return null;
        }
    }

    /**
     * The Authorization header of a request signed with an access token (HMAC-SHA1). url has no
     * query; params are the query or form-urlencoded parameters the request sends (not the
     * multipart ones, which the signature does not cover).
     */
    public static String getAuthorizationHeader(String method, String url, Map<String, String> params,
            String consumerKey, String consumerSecret, String token, String tokenSecret) {
        Map<String, String> oauthParams = new HashMap<String, String>();
        oauthParams.put("oauth_token", token);
        return buildAuthorizationHeader(method, url, oauthParams, params, consumerKey,
                consumerSecret, tokenSecret);
    }

    private static String buildAuthorizationHeader(String method, String url,
            Map<String, String> oauthParams, Map<String, String> params, String consumerKey,
            String consumerSecret, String tokenSecret) {
        oauthParams.put("oauth_consumer_key", consumerKey);
        // The nonce is a random long in hex and the timestamp is in whole seconds, as OAuth 1.0
        // expects.
        oauthParams.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_version", "1.0");

        // signature base string: method, url and the sorted, encoded parameters (RFC 5849 3.4.1)
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            pairs.add(percentEncode(e.getKey()) + "=" + percentEncode(e.getValue()));
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(percentEncode(e.getKey()) + "=" + percentEncode(e.getValue()));
        }
        // The encoded "key=value" strings are sorted in plain string order before being joined
        // with '&'.
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair);
        }
        // The joined parameters are encoded a second time as a whole, so a '&' between pairs
        // becomes %26 in the base string.
        String baseString = method + "&" + percentEncode(url) + "&"
                + percentEncode(normalized.toString());
        // A null token secret counts as empty, so the key always ends in "&" followed by the token
        // secret, if there is one.
        String key = percentEncode(consumerSecret) + "&"
                + percentEncode(tokenSecret == null ? "" : tokenSecret);
        // The signature is added only after the base string is built, so it does not sign itself,
        // but it does appear in the header.
        oauthParams.put("oauth_signature", sign(baseString, key));

        StringBuilder header = new StringBuilder("OAuth ");
        // Only the oauth_ parameters go into the header; the request's own params, which were
        // signed, travel in the request itself.
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            // "OAuth " is six characters, so a longer builder means a pair was already written and
            // needs a separator.
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(percentEncode(e.getKey())).append("=\"")
                    .append(percentEncode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String sign(String baseString, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature on one line, as a header value needs.
            return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 5849 percent-encoding: everything but ALPHA, DIGIT, '-', '.', '_' and '~'.
     */
    public static String percentEncode(String s) {
        try {
            // URLEncoder does form encoding, so the replacements turn it into RFC 5849 encoding;
            // e.g. "a b*~" becomes "a+b*%7E", then "a%20b%2A~".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getParameter(String response, String name) {
        for (String pair : response.split("&")) {
            int index = pair.indexOf('=');
            // A pair with no name before '=' is skipped, and the first pair with a matching name
            // wins.
            if (index > 0 && pair.substring(0, index).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads until end of stream, so the whole answer is buffered before it is decoded.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The bytes are decoded as UTF-8 only once all of them are read, so a character split
        // across reads stays whole.
        return out.toString("UTF-8");
    }
}
