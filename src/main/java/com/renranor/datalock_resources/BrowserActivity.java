package com.renranor.datalock_resources;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.utils.Logger;

import java.net.URISyntaxException;

public class BrowserActivity extends AppCompatActivity {

    Toolbar toolbar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_browser);

        toolbar = findViewById(ViewIds.toolbar);

        TextView toolbarTitle = toolbar.findViewById(ViewIds.tv_title);
        toolbarTitle.setText(StringResourceIds.Title_Login);
        toolbar.setNavigationIcon(DrawableIds.ic_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = findViewById(ViewIds.web_view);
        // JavaScript, content and file access, script-opened windows and DOM storage are all
        // switched on, so pages that rely on them can run in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if (request.getUrl().toString().startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // Adding BROWSABLE and clearing the component and selector lets only
                            // activities that accept browsable links handle the intent, not a
                            // specific component named in the URI.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the
                            // default category, and a null result means nothing on the device can
                            // open the link.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                // finishAffinity closes this activity and those below it in the
                                // task that share its affinity before the other app starts.
                                finishAffinity();
                                context.startActivity(intent);
                            } else {
                                // Only a web address is loaded from the page's fallback.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (URLUtil.isNetworkUrl(fallbackUrl))
                                    view.loadUrl(fallbackUrl);
                            }

                            return true;
                        }
                    } catch (URISyntaxException e) {
                        Log.e("TAG", "Can't resolve intent://" , e);
                    }
                    // A link that fails to parse is still consumed after logging, so nothing is
                    // loaded for it.
                    Logger.logInfo("BrowserActivity",request.getUrl().toString());
                    return true;
                }
                Logger.logInfo("BrowserActivity",request.getUrl().toString());
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));

    }

    @Override
    protected void onDestroy() {
        // Browsing data is cleared while the WebView is still usable, before the superclass
        // teardown.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearMatches();
        webView.clearFormData();
        super.onDestroy();
    }
}
