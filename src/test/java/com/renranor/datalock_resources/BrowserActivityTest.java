package com.renranor.datalock_resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Only the loading test depends on this value; it matches the default sign-in address.
     */
    private static final String SIGN_IN = "http://127.0.0.1:8089/Account/Login";

    private BrowserActivity start() {
        Intent intent = new Intent().putExtra("url", SIGN_IN);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * A minimal request, so tests can call shouldOverrideUrlLoading directly. It describes a
     * main-frame GET redirect with no gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loadsTheUrlItIsStartedWith() {
        BrowserActivity activity = start();
        WebView webView = activity.findViewById(ViewIds.web_view);
        assertEquals(SIGN_IN, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentLinkThatResolvesIsHandedOver() {
        BrowserActivity activity = start();
        WebView webView = activity.findViewById(ViewIds.web_view);
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://host/path?dl.access.token=a"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "other.app";
        handler.activityInfo.name = "other.app.Main";
        // The category is added so the registered intent matches the one parsed from the link.
        target.addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(target, handler);

        String link = "intent://host/path?dl.access.token=a#Intent;scheme=myapp;end";
        ShadowWebView shadow = shadowOf(webView);
        // true means the client handled the link and the WebView does not load it itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("myapp://host/path?dl.access.token=a"), started.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentLinkThatDoesNotResolveLoadsAWebFallbackOnly() {
        BrowserActivity activity = start();
        WebView webView = activity.findViewById(ViewIds.web_view);
        String link = "intent://host/path#Intent;scheme=nothere;S.browser_fallback_url=http%3A%2F%2F127.0.0.1%2Fhelp;end";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));
        assertEquals("http://127.0.0.1/help", shadowOf(webView).getLastLoadedUrl());
        // A file: fallback: the link is still consumed (true), but the last loaded URL remains the
        // earlier web fallback.
        String local = "intent://host/path#Intent;scheme=nothere;S.browser_fallback_url=file%3A%2F%2F%2Fdata%2Flocal%2Fpage.html;end";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(local)));
        assertEquals("http://127.0.0.1/help", shadowOf(webView).getLastLoadedUrl());
    }
}
