/*
 * Part of the start: the phone that MainActivity runs on, with Robolectric as its host. It launches
 * the activity with what a phone has (one camera, a camera texture that becomes available, the
 * disk's real free space, the Play Store's billing service), takes one line of input at a time as
 * the page or the device's user would act, and after each one, once the app is quiet, tells what
 * the app loaded into its WebView and what the device shows that the page cannot see.
 */
package com.ixnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Keeps what it has already reported (urlsReported, lastRequest, shown), so each report gives only
 * the changes since the previous one; one instance drives one activity.
 */
public class Device {
    /**
     * settle returns once more than this many milliseconds pass with no sign of activity.
     */
    private static final long QUIET_MILLIS = 200;
    /**
     * settle gives up after this long even if the app never goes quiet, so the report that follows
     * may miss changes that come later.
     */
    private static final long MAX_SETTLE_MILLIS = 15000;
    private static final String[] VIEW_NAMES = {"webview", "videoContainer", "fullscreenContainer", "videoDoneButton"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller;
    private final MainActivity activity;
    private final WebView webView;
    private final LoadedUrlsShadow urls;
    /**
     * Count of loaded URLs already returned; the next report starts its list after this many.
     */
    private int urlsReported;
    /**
     * The last permission request already reported, compared by identity so the same request is
     * never printed twice.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * The intent of Android's permission dialog that is still open, kept until a grant or deny
     * line answers it; null when none is waiting.
     */
    private Intent permissionsDialog;
    /**
     * The last value reported for each state line, in the order first reported; show prints a line
     * only when its value differs from this.
     */
    private final Map<String, Object> shown = new LinkedHashMap<>();

    // Billing is the service bound for Checkout: the Play Store's stand-in, or a test's.
    public Device(IBinder billing) {
        // Binding with this action and package is routed to the given binder, so the app's billing
        // calls reach it.
        Intent bind = new Intent(PlayBillingServiceStandIn.ACTION).setPackage(PlayBillingServiceStandIn.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingServiceStandIn.PACKAGE, "InAppBillingService"), billing);
        // One camera with id "0" whose sensor orientation is 90 degrees.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);

        // Replaced before the activity is built, so anything a previous Device left in the static
        // shared instance does not carry over to this one.
        WebAppInterface.shared = new WebAppInterface();
        // setup() takes the activity through create, start, resume and visible, so it is already
        // resumed when the constructor ends.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The WebView's shadow, whose loadedUrls list report reads.
        urls = Shadow.extract(webView);

        File documents = new File(PathUtils.getDocumentsFolder());
        // StatFs for the documents folder reports the host disk's real total, free and usable
        // sizes, converted to ShadowStatFs blocks.
        ShadowStatFs.registerStats(documents, blocks(documents.getTotalSpace()),
                blocks(documents.getFreeSpace()), blocks(documents.getUsableSpace()));
        // As on a hardware-accelerated window, the camera's texture becomes available once drawn.
        TextureView texture = activity.findViewById(R.id.texture);
        // The view gets a texture first, then its listener is called directly with a 1080 by 1920
        // size, but only if the activity set one.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        if (texture.getSurfaceTextureListener() != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1080, 1920);
        }
    }

    /**
     * Divides bytes into ShadowStatFs blocks and caps the count at Integer.MAX_VALUE before the
     * int cast, so a huge disk reports the largest int instead of a wrapped, negative count.
     */
    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    // Carries out one line of input and answers what the app did.
    public List<String> run(String line) throws Exception {
        // The first word is the command and the rest, unsplit, is its argument, or null for a
        // one-word line; e.g. getLocale {"commandId":1} gives getLocale and the JSON.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : null;
        List<String> problems = new ArrayList<>();
        switch (words[0]) {
            case "grant":
            case "deny":
                // grant or deny with no names changes no permission, but still answers an open
                // dialog with the current permission states.
                answerPermissions(words[0].equals("grant"), rest == null ? new String[0] : rest.split("\\s+"));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                // An activity is paused before it stops; start goes back through restart and then
                // resume.
                controller.pause().stop();
                break;
            case "start":
                controller.restart().resume();
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "tap":
                // Finds the view by its resource id name through viewId and clicks it.
                activity.findViewById(viewId(rest)).performClick();
                break;
            case "fullscreen":
                WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
                if ("on".equals(rest)) {
                    // The custom view's callback hides it again through the same client; any word
                    // other than on hides the view.
                    chrome.onShowCustomView(new View(activity), () -> chrome.onHideCustomView());
                } else {
                    chrome.onHideCustomView();
                }
                break;
            case "location":
                // Expects latitude then longitude in degrees; the fix gets 5 m accuracy, the
                // current time and the elapsed-realtime clock, and is handed to the location
                // manager's shadow as a GPS fix.
                String[] position = rest.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(position[0]));
                fix.setLongitude(Double.parseDouble(position[1]));
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            case "file":
                // file NAME SOURCE copies the host file SOURCE into the documents folder as NAME,
                // replacing any file of that name; only the first space splits, so SOURCE may
                // contain spaces.
                String[] file = rest.split("\\s+", 2);
                Files.copy(Paths.get(file[1]), Paths.get(PathUtils.getDocumentsFolder() + "/" + file[0]),
                        StandardCopyOption.REPLACE_EXISTING);
                break;
            case "frame":
                // Registers a dark grey 320 by 240 bitmap as the frame at time 0 of the named
                // documents file, for media metadata lookups of that file.
                Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.DKGRAY);
                ShadowMediaMetadataRetriever.addFrame(PathUtils.getDocumentsFolder() + "/" + rest, 0, frame);
                break;
            case "wait":
                // Seconds, fractions allowed: wait 21 advances the main looper's clock by 21000 ms
                // and runs whatever falls due in that time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            default:
                // Any other word must name a one-String method of WebAppInterface marked
                // @JavascriptInterface; it is called on the object the app registered on the
                // WebView as Android, with rest as its argument.
                Method command = WebAppInterface.class.getMethod(words[0], String.class);
                if (!command.isAnnotationPresent(JavascriptInterface.class)) {
                    throw new NoSuchMethodException(words[0]);
                }
                command.invoke(shadowOf(webView).getJavascriptInterface("Android"), rest);
        }
        // Every line ends with a report, so its answer includes what the command caused once the
        // app is quiet.
        return report();
    }

    private int viewId(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    // The user answers the open permission dialog, which hands the answer back as Android's does.
    private void answerPermissions(boolean grant, String[] permissions) {
        if (grant) {
            // The permissions change at application level first, so checkSelfPermission below
            // reads the new state.
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        // With no dialog open, only the permission state changes and no result is delivered.
        if (permissionsDialog == null) {
            return;
        }
        String[] names = permissionsDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per name the dialog asked for, taken from the current state, so names not in
        // this line keep their earlier answer.
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(names[i]);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The activity is paused while the result is delivered and resumed after, as when a dialog
        // activity closes in front of it; the dialog is cleared before resuming so it is not
        // answered twice.
        controller.pause();
        shadowOf(activity).receiveResult(permissionsDialog, Activity.RESULT_OK, answer);
        permissionsDialog = null;
        controller.resume();
    }

    // Waits until the app's loopers and threads are quiet, then tells what changed since last time.
    public List<String> report() throws InterruptedException {
        // settle runs first, so the lists below include what the app did after the command
        // returned.
        settle();
        // Copies only the URLs loaded since the last report; e.g. with 3 already reported and 5
        // loaded, the list starts with the 4th and 5th.
        List<String> lines = new ArrayList<>(urls.loadedUrls.subList(urlsReported, urls.loadedUrls.size()));
        urlsReported = urls.loadedUrls.size();
        // Drains every activity started since the last report.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Android's permission dialog is told of below, as the request it answers.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // Kept for answerPermissions instead of printed, so a later grant or deny line can
                // answer it.
                permissionsDialog = started;
            } else {
                lines.add("activity started: " + started.getAction() + " " + started.getDataString());
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Identity comparison reports a new request even when it asks for the same permissions as
        // the one before.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            lines.add("permissions requested: " + String.join(" ", request.requestedPermissions));
        }
        int flags = activity.getWindow().getAttributes().flags;
        show(lines, "window keepScreenOn", (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? "on" : "off");
        show(lines, "window fullscreen", (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ? "on" : "off");
        for (String name : VIEW_NAMES) {
            int visibility = activity.findViewById(viewId(name)).getVisibility();
            show(lines, "view " + name, visibility == View.VISIBLE ? "visible" : visibility == View.GONE ? "gone" : "invisible");
        }
        VideoView video = activity.findViewById(R.id.videoView);
        // The path may be null; show compares with Objects.equals, so null is handled like any
        // other value.
        show(lines, "video path", shadowOf(video).getVideoPath());
        show(lines, "video", video.isPlaying() ? "playing" : "not playing");
        return lines;
    }

    /**
     * On the first report every state appears once; after that a line appears only when its value
     * changed.
     */
    private void show(List<String> lines, String what, Object state) {
        if (shown.containsKey(what) && Objects.equals(shown.get(what), state)) {
            return;
        }
        shown.put(what, state);
        lines.add(what + ": " + state);
    }

    // Quiet: no message due on any looper, nothing new in the WebView, and no other thread using
    // the processor (network answers and class loading included), for QUIET_MILLIS on end.
    private void settle() throws InterruptedException {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long start = System.currentTimeMillis();
        long quietSince = start;
        long cpu = 0;
        // -1 matches no list size, so the first pass always counts as busy.
        int urlCount = -1;
        while (System.currentTimeMillis() - start < MAX_SETTLE_MILLIS) {
            // Read before idling the main looper, so the work just run there counts as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Other loopers are only checked, not run; their own threads handle their
                // messages.
                busy |= looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
            }
            busy |= urls.loadedUrls.size() != urlCount;
            urlCount = urls.loadedUrls.size();
            long cpuNow = 0;
            for (long id : threads.getAllThreadIds()) {
                // Sums the CPU time of every thread but this one; getThreadCpuTime gives -1 for a
                // thread that ended or cannot be measured, and max(0, ...) keeps that out of the
                // sum.
                cpuNow += id == Thread.currentThread().getId() ? 0 : Math.max(0, threads.getThreadCpuTime(id));
            }
            // More than 2,000,000 ns (2 ms) of CPU on other threads since the last pass counts as
            // busy.
            busy |= cpuNow - cpu > 2_000_000;
            cpu = cpuNow;
            // Any sign of activity restarts the quiet period; settle returns at the first quiet
            // pass that comes more than QUIET_MILLIS after the last busy one.
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS) {
                return;
            }
            // With 10 ms between passes, a quiet period spans about 20 passes.
            Thread.sleep(10);
        }
    }
}
