package com.syvorio.wowsearch.share.data;

/**
 * The OAuth 1.0 access token of one bound weibo ("qq" or "sina"), as TokenStore keeps it.
 */
public class WeiboAccessToken {

    private String mOauthToken;
    private String mOauthTokenSecret;
    private String mType;

    public WeiboAccessToken(String oauthToken, String oauthTokenSecret, String type) {
        mOauthToken = oauthToken;
        mOauthTokenSecret = oauthTokenSecret;
        mType = type;
    }

    public String getOauthToken() {
        return mOauthToken;
    }

    public String getOauthTokenSecret() {
        return mOauthTokenSecret;
    }

    public String getType() {
        return mType;
    }
}
