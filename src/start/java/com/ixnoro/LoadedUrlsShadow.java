/*
 * Part of the start: Robolectric's WebView keeps only the last URL loaded into it; this shadow keeps
 * every one, in order, so the start can print each answer and event that the app sends the page.
 */
package com.ixnoro;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadedUrlsShadow extends ShadowWebView {
    final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }
}
