/*
 * Bridges a WebView page and native code in both directions. The page calls one of the annotated
 * methods with a JSON string, and processCommand parses it and posts the command name and data to
 * the handler's thread, where every registered listener receives it. Native code answers with
 * finishCommand or failCommand, which read "commandId" from the original data and post a
 * javascript: URL to the WebView that calls NativeInterface.onCommandFinished. triggerEvent pushes
 * unrequested events to NativeInterface.onEvent. Until init has run, replies and events are logged
 * and dropped.
 */
package com.ixnoro;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Outside this package the constructor is unreachable, so other code uses this one instance.
     */
    public static WebAppInterface shared = new WebAppInterface();

    /**
     * Listeners are called in registration order on the handler's thread.
     */
    private List<CommandListener> mListeners = new ArrayList<CommandListener>();
    private Handler mHandler;
    private WebView mWebView;
    /**
     * Set once by init and never cleared; it gates replies and events but not incoming commands.
     */
    private boolean mInitialized;

    WebAppInterface() {
    }

    /**
     * The handler decides which thread runs command listeners, and the WebView receives replies
     * and events.
     */
    public void init(Handler handler, WebView webView) {
        mHandler = handler;
        mWebView = webView;
        mInitialized = true;
    }

    public void addCommandListener(CommandListener handler) {
        mListeners.add(handler);
    }

    public void finishCommand(JSONObject originalCommandData) {
        finishOrFailCommand(originalCommandData, null, null);
    }

    /**
     * The JSON text is escaped and quoted later, so the page gets a string holding the JSON, not
     * an object.
     */
    public void finishCommand(JSONObject originalCommandData, JSONObject callbackData) {
        finishOrFailCommand(originalCommandData, stringify(callbackData), null);
    }

    public void finishCommand(JSONObject originalCommandData, String callbackDataString) {
        finishCommand(originalCommandData, callbackDataString, false);
    }

    /**
     * With stringIsJSON false, "ok" becomes "\"ok\"" after wrapping, escaping and wrapping again,
     * so the page gets the text "ok" with its quotes. With true, "42" reaches the page as the text
     * 42. A null value reaches the page as null.
     */
    public void finishCommand(JSONObject originalCommandData, String callbackDataString, Boolean stringIsJSON) {
        //callbackDataString should be string or number. strings must be wrapped in quotes. numbers should just be loaded directly.
        finishOrFailCommand(originalCommandData, stringIsJSON ? callbackDataString : wrapString(callbackDataString), null);
    }

    public void failCommand(JSONObject originalCommandData, JSONObject callbackError) {
        finishOrFailCommand(originalCommandData, null, stringify(callbackError));
    }

    public void failCommand(JSONObject originalCommandData, String callbackErrorString) {
        // Quoting makes the error arrive as JSON string text, just as finishCommand does with
        // stringIsJSON false.
        String wrappedString = wrapString(callbackErrorString);
        finishOrFailCommand(originalCommandData, null, wrappedString);
    }

    public void triggerEvent(String eventType) {
        // The cast picks the private String overload, so no data argument is emitted.
        triggerEvent(eventType, (String) null);
    }

    public void triggerEvent(String eventType, long eventData) {
        // 5 becomes "5" and is then quoted, so onEvent receives the string "5".
        String eventDataJSON = Long.toString(eventData);
        triggerEvent(eventType, eventDataJSON);
    }

    private void triggerEvent(String eventType, String eventDataJSON) {
        if (!mInitialized) {
            Log.i("WebAppInterface", "Event " + eventType + " safely ignored because interface is not yet initialized.");
            return;
        }
        // The window.NativeInterface && guard turns the call into a no-op if the page has not
        // defined the object yet.
        String js = "javascript:window.NativeInterface && NativeInterface.onEvent(" + wrapString(eventType);
        if (eventDataJSON != null) { js += ", " + wrapString(eventDataJSON); }
        js += ");";
        final String finalJS = js;

        // loadUrl must run on the WebView's UI thread, so the call is posted rather than made
        // here.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(finalJS);
            }
        });
    }

    /**
     * Page scripts call these methods on a WebView background thread. Each one only tags the JSON
     * with its command name, and processCommand moves the work to the handler's thread.
     */
    @JavascriptInterface public void turnOnCamera(String json) {
        processCommand("turnOnCamera", json);
    }

    @JavascriptInterface public void turnOffCamera(String json) {
        processCommand("turnOffCamera", json);
    }

    @JavascriptInterface public void startRecording(String json) {
        processCommand("startRecording", json);
    }

    @JavascriptInterface public void stopRecording(String json) {
        processCommand("stopRecording", json);
    }

    @JavascriptInterface public void enableIdleTimer(String json) {
        processCommand("enableIdleTimer", json);
    }

    @JavascriptInterface public void disableIdleTimer(String json) {
        processCommand("disableIdleTimer", json);
    }

    @JavascriptInterface public void deleteFile(String json) {
        processCommand("deleteFile", json);
    }

    @JavascriptInterface public void getFreeDiskSpace(String json) {
        processCommand("getFreeDiskSpace", json);
    }

    @JavascriptInterface public void abortFileUpload(String json) {
        processCommand("abortFileUpload", json);
    }

    @JavascriptInterface public void uploadFile(String json) {
        processCommand("uploadFile", json);
    }

    @JavascriptInterface public void getLocale(String json) {
        processCommand("getLocale", json);
    }

    @JavascriptInterface public void getLocationAuthorizationStatus(String json) {
        processCommand("getLocationAuthorizationStatus", json);
    }

    @JavascriptInterface public void getLocation(String json) {
        processCommand("getLocation", json);
    }

    @JavascriptInterface public void deletePersistentData(String json) {
        processCommand("deletePersistentData", json);
    }

    @JavascriptInterface public void getPersistentData(String json) {
        processCommand("getPersistentData", json);
    }

    @JavascriptInterface public void setPersistentData(String json) {
        processCommand("setPersistentData", json);
    }

    @JavascriptInterface public void showStatusBar(String json) {
        processCommand("showStatusBar", json);
    }

    @JavascriptInterface public void hideStatusBar(String json) {
        processCommand("hideStatusBar", json);
    }

    @JavascriptInterface public void getReceipt(String json) {
        processCommand("getReceipt", json);
    }

    @JavascriptInterface public void getSubscriptionInfo(String json) {
        processCommand("getSubscriptionInfo", json);
    }

    @JavascriptInterface public void getSubscriptionInfoInteractively(String json) {
        processCommand("getSubscriptionInfoInteractively", json);
    }

    @JavascriptInterface public void manageSubscription(String json) {
        processCommand("manageSubscription", json);
    }

    @JavascriptInterface public void subscribe(String json) {
        processCommand("subscribe", json);
    }

    @JavascriptInterface public void openURL(String json) {
        processCommand("openURL", json);
    }

    @JavascriptInterface public void showVideoPreview(String json) {
        processCommand("showVideoPreview", json);
    }

    @JavascriptInterface public void hideVideoPreview(String json) {
        processCommand("hideVideoPreview", json);
    }

    @JavascriptInterface public void loadVideo(String json) {
        processCommand("loadVideo", json);
    }

    @JavascriptInterface public void playVideo(String json) {
        processCommand("playVideo", json);
    }

    @JavascriptInterface public void getVideoThumb(String json) {
        processCommand("getVideoThumb", json);
    }

    @JavascriptInterface public void saveVideoThumb(String json) {
        processCommand("saveVideoThumb", json);
    }

    /**
     * A null argument gives listeners null data. Malformed JSON throws during parsing, so no
     * listener runs and nothing answers the page; the exception is only logged.
     */
    private void processCommand(final String commandName, String jsonArg) {
        try {
            JSONObject optionalData = null;
            if (jsonArg != null) {
                optionalData = new JSONObject(jsonArg);
            }

            final JSONObject data = optionalData;

            // Every listener receives the same JSONObject instance.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CommandListener listener : mListeners) {
                        listener.onCommand(commandName, data);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("WebAppInterface", "processCommand", ex);
        }
    }

    /**
     * This adds quotes without escaping. Null stays null, which string concatenation turns into
     * the JS literal null.
     */
    private String wrapString(String string) {
        return string != null ? "\"" + string + "\"" : null;
    }

    private String stringify(JSONObject data) {
        return data != null ? data.toString() : null;
    }

    /**
     * originalCommandData must hold an integer "commandId"; otherwise the exception is logged and
     * the page gets no reply. For id 7 and data {"a":1} the URL is
     * javascript:NativeInterface.onCommandFinished(7, "{\"a\":1}", null);
     */
    private void finishOrFailCommand(JSONObject originalCommandData, String callbackDataString, String callbackErrorString) {
        try {
            if (!mInitialized) {
                Log.e("WebAppInterface", "Not initialized but finishing command.");
                return;
            }
            int commandId = originalCommandData.getInt("commandId");
            final String commandIdString = Integer.toString(commandId);
            // Escaping comes before the final quoting so that inner quotes and newlines cannot end
            // the JS string literal early.
            callbackDataString = escapeStringForJS(callbackDataString);
            callbackErrorString = escapeStringForJS(callbackErrorString);
            final String js = "javascript:NativeInterface.onCommandFinished("
                    + commandIdString + ", "
                    + wrapString(callbackDataString) + ", "
                    + wrapString(callbackErrorString) + ");";

            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(js);
                }
            });
        } catch (Exception ex) {
            Log.e("WebAppInterface", "finishOrFailCommand", ex);
        }
    }

    private String escapeStringForJS(String string) {
        if (string == null) { return null; }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. Carriage returns are dropped and newlines become \n; for example, a"b
        // turns into a\"b.
        return string.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "").replace("\"", "\\\"");
    }

}
