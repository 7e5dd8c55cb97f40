/*
 * Exercises the in-app web screen, which is opened with a "Url" extra after signing in as
 * student01. The tests cover loading and titling the page, routing links, showing the error page,
 * styling the toolbar from query parameters, and the "android" JavaScript bridge. They also cover
 * the file chooser round trip and the signed URL that the plan module's LongYuan entry builds.
 * Instead of rendering pages, the tests call the WebViewClient and WebChromeClient callbacks
 * directly through the Robolectric shadows and inspect what the activity does in response.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
    }

    /**
     * Builds the activity through its full start-up lifecycle, with the given address in the "Url"
     * extra.
     */
    private WebActivity open(String url) {
        return Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("Url", url)).setup().get();
    }

    @Test
    public void loadsThePageAndTakesTheTitleAndRoutesLinksAndErrors() {
        WebActivity activity = open("http://res.example/page.html");
        WebView web = activity.findViewById(R.id.web);
        assertEquals("http://res.example/page.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A WebView whose getTitle returns a fixed title, so that onPageFinished has a title to
        // copy into the toolbar.
        WebView titled = new WebView(activity) {
            @Override
            public String getTitle() {
                return "课程公告";
            }
        };
        client.onPageFinished(titled, "http://res.example/page.html");
        assertEquals("课程公告", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // A plain link, even one whose scheme differs from the current page, is loaded in the same
        // WebView.
        client.shouldOverrideUrlLoading(web, "https://res.example/next.html");
        assertEquals("https://res.example/next.html", shadowOf(web).getLastLoadedUrl());

        // A link carrying target=_blank opens a new WebActivity instead. For the res.example host
        // the login name is appended; because a query already exists, it is joined with "&". A
        // link to another host is passed on unchanged.
        client.shouldOverrideUrlLoading(web, "http://res.example/new.html?target=_blank");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://res.example/new.html?target=_blank&login_name=student01", opened.getStringExtra("Url"));
        client.shouldOverrideUrlLoading(web, "https://other.example/new.html?target=_blank");
        assertEquals("https://other.example/new.html?target=_blank", shadowOf(activity).getNextStartedActivity().getStringExtra("Url"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Any load error, here code -2 for the failing address, replaces the page with the bundled
        // error page.
        client.onReceivedError(web, -2, "host lookup", "http://res.example/next.html");
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void themeAndTitleBarModeStyleTheBar() {
        // The theme parameter is six hex digits without a "#", and they become the toolbar
        // background colour.
        WebActivity dark = open("http://res.example/a.html?theme=202020");
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) dark.findViewById(R.id.tool_bar).getBackground()).getColor());

        // Transparent mode clears the toolbar background and hides the title. Mode "none" hides
        // the whole toolbar, and with no mode the toolbar stays visible.
        WebActivity transparent = open("http://res.example/a.html?title_bar_mode=transparent");
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) transparent.findViewById(R.id.tool_bar).getBackground()).getColor());
        assertEquals(View.GONE, transparent.findViewById(R.id.toolbar_title).getVisibility());

        assertEquals(View.GONE, open("http://res.example/a.html?title_bar_mode=none").findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.VISIBLE, open("http://res.example/a.html").findViewById(R.id.tool_bar).getVisibility());
    }

    @Test
    public void javaScriptBridgeChecksLoginAndClosesForTheAppsOwnPagesOnly() throws Exception {
        WebActivity activity = open("http://res.example/a.html");
        WebView web = activity.findViewById(R.id.web);
        // The bridge is the object registered under the name "android". Its methods are found by
        // reflection on the registered object's class.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method checkLogin = bridge.getClass().getMethod("checkLogin");
        // Which host the page that started last belongs to decides the bridge's answers. On
        // another host, checkLogin gives null and close does nothing.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/a.html", null);
        assertNull(checkLogin.invoke(bridge));
        bridge.getClass().getMethod("close").invoke(bridge);
        assertFalse(activity.isFinishing());

        // On the app's own host, checkLogin returns the login name while a user is stored, and
        // null once the user is cleared. close then finishes the activity.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://res.example/a.html", null);
        assertEquals("student01", checkLogin.invoke(bridge));

        com.ixdalio.rx.utils.UserManager.INSTANCE.clearUser();
        assertNull(checkLogin.invoke(bridge));

        bridge.getClass().getMethod("close").invoke(bridge);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        WebActivity activity = open("http://res.example/a.html");
        // A one-element holder, because a lambda can only capture effectively final locals.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", "video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        shadowOf((WebView) activity.findViewById(R.id.web)).getWebChromeClient()
                .onShowFileChooser(activity.findViewById(R.id.web), callback, params);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri file = Uri.parse("content://files/1");
        // A RESULT_OK result whose data is a single Uri must reach the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }

    @Test
    public void longYuanEntryBuildsItsSignedUrl() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.ixdalio.planmodulekotlin.PlanModuleKotlin.onLongYuanClickListener.invoke(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Skips any started intents that are not for WebActivity until the one from the LongYuan
        // entry is reached.
        while (!WebActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        Uri url = Uri.parse(intent.getStringExtra("Url"));
        // The expected signkey is the MD5 of the login name, the fixed salt and the current UTC
        // hour written as ten digits (yyyyMMddHH).
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        hour.setTimeZone(TimeZone.getTimeZone("UTC+0"));
        assertEquals("student01", url.getQueryParameter("loginname"));
        assertEquals(Util.md5("student01YOUR_SIGN_SALT" + hour.format(new Date())), url.getQueryParameter("signkey"));
        assertEquals("/api/Authentification/UnityAuth", url.getPath());
    }
}
