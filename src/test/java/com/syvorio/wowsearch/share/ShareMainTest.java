package com.syvorio.wowsearch.share;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.syvorio.wowsearch.AppTestCase;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.WowSearchMain;
import com.syvorio.wowsearch.share.utils.TokenStore;
import com.syvorio.wowsearch.share.view.AuthorizePopupWindow;
import com.syvorio.wowsearch.share.view.SharePopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stubserver.WeiboStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a weibo and sharing video detail to it, against the weibo stand-in. */
public class ShareMainTest extends AppTestCase {

    @Before
    public void setUpWeibo() {
        // Mount, then reset, so each test starts with no issued tokens and no posted statuses.
        WeiboStandIn.mount();
        WeiboStandIn.reset();
        // ShareMain saves to the relative path sdcard/weibo when a card is mounted: on this host that is the
        // working directory, so the device here has no card and the screenshot goes to the app's files dir
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    }

    @Test
    public void bindingSinaStoresItsTokenAfterTheCallback() throws Exception {
        // Position 1 in the unbound list is sina.
        WebView web = authorizePage(openVideoDetail(), 1); // qq, sina
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://api.t.sina.com.cn/oauth/authorize?oauth_token="));

        // the user signs in: the page's form sends the browser to the callback with a verifier
        shadowOf(web).getWebViewClient().onPageStarted(web, authorizeForm(page), null);
        // The token is stored only after the callback is handled in the background, so poll for
        // it.
        waitFor("the stored token", () -> TokenStore.isExistAuthInfo(context, "sina"));
        String[] token = TokenStore.fetch(context, "sina");
        assertEquals(WeiboStandIn.accessTokens().get(token[0]), token[1]);
        waitFor("the share window", () -> latestPopup() instanceof SharePopupWindow);
    }

    @Test
    public void aRejectedVerifierBindsNothing() throws Exception {
        // Position 0 is qq.
        rejectTheVerifier(0);
        assertFalse(TokenStore.isExistAuthInfo(context, "qq"));
    }

    /** Sina turning down the sign-in closes the authorise window with the failure toast, and binds nothing. */
    @Test
    public void aRejectedSinaVerifierBindsNothing() throws Exception {
        rejectTheVerifier(1);
        // The authorise window must close on failure, not stay on the sign-in page.
        assertFalse(latestPopup().isShowing());
        assertFalse(TokenStore.isExistAuthInfo(context, "sina"));
    }

    /** Opens the authorise page of the weibo at that position, answers with a verifier the stand-in refuses and waits for the failure toast. */
    private void rejectTheVerifier(int weibo) throws Exception {
        WebView web = authorizePage(openVideoDetail(), weibo);
        String callback = authorizeForm(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, callback.replaceFirst("oauth_verifier=\\d+", "oauth_verifier=1"), null);
        waitFor("the failure toast", () -> "Authorization failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharingVideoDetailPostsTheStatusAndScreenshot() throws Exception {
        String[] qq = WeiboStandIn.issueAccessToken("qq-app-key");
        TokenStore.store(context, "qq", qq[0], qq[1]);
        openVideoDetail().findViewById(R.id.iv_share).performClick();
        View window = latestPopup().getContentView();
        // Sina is not bound, so its check box is hidden and the status goes to qq alone.
        assertEquals(View.GONE, window.findViewById(R.id.share_check_sina).getVisibility());
        String text = ((EditText) window.findViewById(R.id.share_text)).getText().toString();
        // The share text is prefilled from the video's title.
        assertTrue(text, text.contains("Harbor Lights"));

        window.findViewById(R.id.share_send).performClick();
        waitFor("the toast", () -> "Shared to Tencent Weibo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, WeiboStandIn.statuses().size());
        WeiboStandIn.Status status = WeiboStandIn.statuses().get(0);
        assertEquals("open.t.qq.com", status.host);
        assertEquals(qq[0], status.oauthToken);
        assertEquals(text, status.text);
        // The files dir because setup unmounted external storage. The posted picture must match
        // the saved file byte for byte.
        File screenshot = new File(context.getFilesDir(), "weibo/wowsearchscreenshot.jpg");
        assertArrayEquals(Files.readAllBytes(screenshot.toPath()), status.pic);
    }

    @Test
    public void aTokenTheWeiboRejectsIsReportedAsFailed() throws Exception {
        TokenStore.store(context, "sina", "revoked", "secret");
        openVideoDetail().findViewById(R.id.iv_share).performClick();
        latestPopup().getContentView().findViewById(R.id.share_send).performClick();
        waitFor("the toast", () -> "Sharing to Sina Weibo failed".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected post leaves no status behind.
        assertTrue(WeiboStandIn.statuses().isEmpty());
    }

    private View openVideoDetail() throws Exception {
        Intent deepLink = detailLink("video_detail", "video", "v301");
        WowSearchMain main = startMain(deepLink).get();
        final View decor = main.getWindow().getDecorView();
        // Present is not enough: the share button must be shown before a click means anything.
        waitFor("video detail", () -> decor.findViewById(R.id.iv_share) != null
                && decor.findViewById(R.id.iv_share).isShown());
        return decor;
    }

    /** Share with no weibo bound, pick one in the list, and wait for its authorise page. */
    private WebView authorizePage(View decor, int position) throws Exception {
        decor.findViewById(R.id.iv_share).performClick();
        final ListView weibos = (ListView) latestPopup().getContentView().findViewById(R.id.listview_share_unbind);
        // The list fills after the window opens; two rows, qq then sina.
        waitFor("the weibo list", () -> weibos.getChildCount() == 2);
        // The position doubles as the item id.
        weibos.performItemClick(weibos.getChildAt(position), position, position);
        PopupWindow authorize = latestPopup();
        assertTrue(authorize instanceof AuthorizePopupWindow);
        final WebView web = (WebView) authorize.getContentView().findViewById(R.id.authorize_webview);
        waitFor("the authorise page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    private static PopupWindow latestPopup() {
        // The most recently shown popup in the whole app, whichever window opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Posts the stand-in's authorise form and returns where it redirects. */
    private static String authorizeForm(String page) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location (the callback URL with its verifier)
        // is returned rather than fetched.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Closing the output stream sends the empty form body before the response is read.
        conn.getOutputStream().close();
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }
}
