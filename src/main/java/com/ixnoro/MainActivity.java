/*
 * Hosts the web view that runs the bundled web app and connects the native components to it.
 * onCreate starts a background thread and registers each component as a command listener on the
 * shared WebAppInterface. It then adds the camera fragment, loads the web view and places the
 * video view relative to it. Lifecycle callbacks become web events (resume, pause, back press) or
 * calls into the location and subscription components, and permission and activity results go to
 * the component that handles them.
 */
package com.ixnoro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends AppCompatActivity {

    private BackgroundThread mBackgroundThread;
    private WebView mWebView;
    /**
     * The shared instance that the components here answer commands through; it is also the object
     * exposed to the page.
     */
    private WebAppInterface mWebAppInterface = WebAppInterface.shared;
    private Camera2VideoFragment mCamera2VideoFragment;
    private FrameLayout mFullscreenContainer;
    private FileSystem mFileSystem;
    private FileUploader mFileUploader;
    private IdleTimerManager mIdleTimerManager;
    private StatusBarManager mStatusBarManager;
    private LocaleManager mLocaleManager;
    private DHLocationManager mLocationManager;
    private VideoThumbnailer mVideoThumbnailer;
    private SubscriptionManager mSubscriptionManager;
    /**
     * True between onShowCustomView and onHideCustomView; onBackPressed checks it.
     */
    private boolean mIsPlayingFullscreenWebViewVideo;
    private PersistentStore mPersistentStore;
    private URLManager mURLManager;
    private VideoViewController mVideoViewController;

    // Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DHMainActivity", "onCreate");
        // A restored instance is only logged; nothing below reads the saved state.
        if (null != savedInstanceState) {
            Log.e("MainActivity", "Expected saved instance state to be null, but was non-null.");
        }

        setContentView(R.layout.activity_main);

        // Started first because FileUploader, the camera fragment and WebAppInterface all take its
        // handler.
        mBackgroundThread = new BackgroundThread();
        mBackgroundThread.start();

        // Initialized before the components that resolve file paths through it.
        PathUtils.init(this);

        // WebApp Interface Listeners
        mFileSystem = new FileSystem();
        // Listeners are registered before initWebView loads the page, so they are in place before
        // the page can send commands.
        mWebAppInterface.addCommandListener(mFileSystem);

        mFileUploader = new FileUploader(this, mBackgroundThread.handler());
        mWebAppInterface.addCommandListener(mFileUploader);

        mIdleTimerManager = new IdleTimerManager(this);
        mWebAppInterface.addCommandListener(mIdleTimerManager);

        mStatusBarManager = new StatusBarManager(this);
        mWebAppInterface.addCommandListener(mStatusBarManager);

        mLocaleManager = new LocaleManager();
        mWebAppInterface.addCommandListener(mLocaleManager);

        mLocationManager = new DHLocationManager(this);
        mWebAppInterface.addCommandListener(mLocationManager);

        mPersistentStore = new PersistentStore(this);
        mWebAppInterface.addCommandListener(mPersistentStore);

        mSubscriptionManager = new SubscriptionManager(this);
        mWebAppInterface.addCommandListener(mSubscriptionManager);

        mURLManager = new URLManager(this);
        mWebAppInterface.addCommandListener(mURLManager);

        mVideoThumbnailer = new VideoThumbnailer();
        mWebAppInterface.addCommandListener(mVideoThumbnailer);

        // The order matters: initWebView assigns mWebView, which initVideoView then receives.
        initCamera2VideoFragment();
        initWebView();
        initVideoView(mWebView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("DHMainActivity", "onStart");
        // The location client connects while the activity is started and disconnects in onStop, so
        // a getLocation after onStop fails with "disconnected".
        mLocationManager.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("DHMainActivity", "onResume");
        // The page learns of foreground changes through this event and the one in onPause, each
        // sent after the superclass call.
        WebAppInterface.shared.triggerEvent("applicationDidBecomeActive");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("DHMainActivity", "onPause");
        WebAppInterface.shared.triggerEvent("applicationWillResignActive");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("DHMainActivity", "onStop");
        mLocationManager.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("DHMainActivity", "onDestroy");

        // Only the subscription component is torn down here.
        mSubscriptionManager.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("DHMainActivity", "onActivityResult");
        // Every activity result is passed to the subscription component, whatever its request
        // code.
        mSubscriptionManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initCamera2VideoFragment() {
        mCamera2VideoFragment = new Camera2VideoFragment();
        // The camera fragment receives the background handler before it is added to
        // R.id.container.
        mCamera2VideoFragment.init(mBackgroundThread.handler());
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mCamera2VideoFragment)
                .commit();
        mWebAppInterface.addCommandListener(mCamera2VideoFragment);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"}) // for webView.addJavascriptInterface
    private void initWebView() {
        mWebView = findViewById(R.id.webview);
        mWebAppInterface.init(mBackgroundThread.handler(), mWebView);

        mWebView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets the page loaded from a file: URL make requests to any origin.
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setSaveFormData(false); // Do not save form data.
        mWebView.clearFormData();           // Clear any form data saved so far.

        // WebView debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Exposed to the JS code as `window.Android`.
        mWebView.addJavascriptInterface(WebAppInterface.shared, "Android");

        // An element to insert the video view into when video goes fullscreen.
        mFullscreenContainer = findViewById(R.id.fullscreenContainer);

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Shows fullscreen video from the web view.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // The fullscreen video view stays in the container until onHideCustomView removes
                // it.
                mFullscreenContainer.addView(view);
                mFullscreenContainer.setVisibility(View.VISIBLE);
                mIsPlayingFullscreenWebViewVideo = true;
            }

            @Override
            public void onHideCustomView() {
                // Hide the custom view.
                super.onHideCustomView();
                mFullscreenContainer.removeAllViews();
                mFullscreenContainer.setVisibility(View.INVISIBLE);
                mIsPlayingFullscreenWebViewVideo = false;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the web view load every navigation itself instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged, and the page is not reloaded.
                Log.e("WebView", error.getDescription().toString());
            }
        });

        // The web app is loaded from the www folder in the APK's assets.
        mWebView.loadUrl("file:///android_asset/www/index.html");
    }

    private void initVideoView(View aboveView) {
        mVideoViewController = new VideoViewController(this, aboveView);

        mWebAppInterface.addCommandListener(mVideoViewController);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.LOCATION) {
            // Only the location request code is handled, and the grant results are not read here;
            // the location component checks the permission again itself.
            mLocationManager.notifyPermissionsChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity; the page
        // decides what back does. During fullscreen video the press is only logged.
        if (!mIsPlayingFullscreenWebViewVideo) {
            Log.i("DHMainActivity", "onBackPressed");
            // Prevent the app from closing on back press, since our web view already handles this.
            mWebAppInterface.triggerEvent("backPressed");
        } else {
            Log.e("DHMainActivity", "Did not expect onBackPressed to be called during fullscreen video");
        }
    }
}
