package com.syvorio.wowsearch.share.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.share.data.OAuth;
import com.syvorio.wowsearch.share.data.WeiboAccessToken;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share window ShareMain opens once a weibo is bound: the bound weibos to post to, the text
 * (prefilled from what the page shares) and the screenshot or picture. Send posts the status with
 * the picture to each picked weibo, signed with its stored access token, and toasts each result.
 */
public class SharePopupWindow extends PopupWindow {
    private final static String TAG = "SharePopupWindow";
    private final static int MSG_SEND_FINISH = 1;
    private final static int PREVIEW_MAX_PIXELS = 320 * 240;

    private Context mContext;
    private Map<String, WeiboAccessToken> mWeiboOAuthDataList;
    private String mSharePicPath;
    private CheckBox mCheckQq;
    private CheckBox mCheckSina;
    private EditText mEditText;
    private Button mBtnSend;
    private Button mBtnCancel;

    public SharePopupWindow(Context context, Activity proxy, int width, int height,
            Map<String, WeiboAccessToken> weiboOAuthDataList, String screenShotPath) {
        super(context);
        mContext = context;
        mWeiboOAuthDataList = weiboOAuthDataList;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_share_popup, null, true);

        this.setHeight(height);
        this.setWidth(width);
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(view);

        ConfigUtil conf = ConfigUtil.getInstance();
        // the gallery shares its picture, the other pages a screenshot
        if (conf.getCurrentSharePage().equals("picbrowse")) {
            mSharePicPath = conf.getCurrentSharePic();
        } else {
            mSharePicPath = screenShotPath;
        }

        mCheckQq = (CheckBox) view.findViewById(R.id.share_check_qq);
        mCheckSina = (CheckBox) view.findViewById(R.id.share_check_sina);
        mCheckQq.setVisibility(mWeiboOAuthDataList.containsKey("qq") ? View.VISIBLE : View.GONE);
        mCheckSina.setVisibility(mWeiboOAuthDataList.containsKey("sina") ? View.VISIBLE : View.GONE);

        mEditText = (EditText) view.findViewById(R.id.share_text);
        mEditText.setText(getShareText());

        ImageView picture = (ImageView) view.findViewById(R.id.share_pic);
        if (new File(mSharePicPath).exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mSharePicPath, opts);
            opts.inSampleSize = ImageUtils.computeSampleSize(opts, -1, PREVIEW_MAX_PIXELS);
            opts.inJustDecodeBounds = false;
            picture.setImageBitmap(BitmapFactory.decodeFile(mSharePicPath, opts));
        } else {
            picture.setVisibility(View.GONE);
        }

        mBtnSend = (Button) view.findViewById(R.id.share_send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        mBtnCancel = (Button) view.findViewById(R.id.share_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_FINISH:
                    String name = mContext.getString(msg.obj.equals("sina")
                            ? R.string.pop_label_sina : R.string.pop_label_qq);
                    Helper.toastMessage(mContext, mContext.getString(msg.arg1 == 1
                            ? R.string.share_toast_success : R.string.share_toast_fail, name));
                    break;

                default:
                    break;
            }
        }
    };

    private String getShareText() {
        ConfigUtil conf = ConfigUtil.getInstance();
        String page = conf.getCurrentSharePage();
        if (page.equals("videodetail")) {
            return mContext.getString(R.string.share_text_video, conf.getCurrentShareVideoAlbumName());
        } else if (page.equals("topicdetail")) {
            return mContext.getString(R.string.share_text_topic, conf.getCurrentTopicDetailName(),
                    conf.getCurrentShareUrl());
        } else if (page.equals("picbrowse")) {
            return mContext.getString(R.string.share_text_picture, conf.getCurrentSharePicName());
        }
        return mContext.getString(R.string.share_text_app, conf.getCurrentShareApkName());
    }

    private void send() {
        final List<WeiboAccessToken> picked = new ArrayList<WeiboAccessToken>();
        if (mCheckQq.getVisibility() == View.VISIBLE && mCheckQq.isChecked()) {
            picked.add(mWeiboOAuthDataList.get("qq"));
        }
        if (mCheckSina.getVisibility() == View.VISIBLE && mCheckSina.isChecked()) {
            picked.add(mWeiboOAuthDataList.get("sina"));
        }
        if (picked.isEmpty()) {
            return;
        }
        final String text = mEditText.getText().toString();
        dismiss();

        new Thread() {
            public void run() {
                for (WeiboAccessToken token : picked) {
                    boolean sent = postStatus(token, text);
                    Message msg = mHandler.obtainMessage(MSG_SEND_FINISH, sent ? 1 : 0, 0,
                            token.getType());
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Posts the status and the picture (multipart/form-data) to the weibo of this token.
     */
    private boolean postStatus(WeiboAccessToken token, String text) {
        ConfigUtil conf = ConfigUtil.getInstance();
        String type = token.getType();
        String url = conf.getUploadUrl(type);
        String boundary = "----wowsearch" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // multipart fields are not part of an OAuth 1.0 signature
            conn.setRequestProperty("Authorization", OAuth.getAuthorizationHeader("POST", url,
                    new HashMap<String, String>(), conf.getAppKey(type), conf.getAppSecret(type),
                    token.getOauthToken(), token.getOauthTokenSecret()));
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = conn.getOutputStream();
            // tencent names the text "content", sina "status"
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + (type.equals("qq") ? "content" : "status")
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            out.write(text.getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
            File pic = new File(mSharePicPath);
            if (pic.exists()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
                        + pic.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(pic);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int state = conn.getResponseCode();
            Log.d(TAG, type + " upload answered " + state);
            return state == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(TAG, "share to " + type + " failed", e);
            return false;
        }
    }
}
