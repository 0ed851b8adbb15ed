/*
 * Starts MainActivity through a new Device for each test and checks the exact lines each input
 * yields: the page URL at launch, command answers and events sent to the page as javascript: URLs,
 * window flags, started activities, stored data, and file deletion. Each test's Device comes from
 * launch, which keeps the first report for the page-load check.
 */
package com.ixnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.StatFs;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Device device;
    private List<String> launch;

    @Before
    public void launch() throws Exception {
        device = new Device(new PlayBillingServiceStandIn());
        launch = device.report();
    }

    private String event(String type) {
        // Events are guarded by window.NativeInterface, so the URL does nothing on a page that has
        // not defined it.
        return "javascript:window.NativeInterface && NativeInterface.onEvent(\"" + type + "\");";
    }

    @Test
    public void pageIsLoadedAndCommandsAndLifecycleReachIt() throws Exception {
        // The first line of the launch report is the page the app loaded.
        assertEquals("file:///android_asset/www/index.html", launch.get(0));
        // Answers have the form onCommandFinished(commandId, result, error); the result is a JSON
        // value written as a JavaScript string, and error is null on success.
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, \"\\\"en-US\\\"\", null);"),
                device.run("getLocale {\"commandId\":1}"));
        assertEquals(List.of(event("applicationWillResignActive")), device.run("pause"));
        assertEquals(List.of(event("applicationDidBecomeActive")), device.run("resume"));
        assertEquals(List.of(event("backPressed")), device.run("back"));
    }

    @Test
    public void fullscreenWebVideoSuppressesBack() throws Exception {
        assertEquals(List.of("view fullscreenContainer: visible"), device.run("fullscreen on"));
        // While web video is fullscreen, back yields no line, so no backPressed event reaches the
        // page.
        assertEquals(List.of(), device.run("back"));
        assertEquals(List.of("view fullscreenContainer: invisible"), device.run("fullscreen off"));
        assertEquals(List.of(event("backPressed")), device.run("back"));
    }

    @Test
    public void idleTimerAndStatusBarTurnWindowFlags() throws Exception {
        // Each command changes one window flag, so each report has exactly one line.
        assertEquals(List.of("window keepScreenOn: on"), device.run("disableIdleTimer {\"commandId\":1}"));
        assertEquals(List.of("window keepScreenOn: off"), device.run("enableIdleTimer {\"commandId\":2}"));
        assertEquals(List.of("window fullscreen: on"), device.run("hideStatusBar {\"commandId\":3}"));
        assertEquals(List.of("window fullscreen: off"), device.run("showStatusBar {\"commandId\":4}"));
    }

    @Test
    public void openURLStartsAView() throws Exception {
        assertEquals(List.of("activity started: android.intent.action.VIEW https://example.org/"),
                device.run("openURL {\"commandId\":1,\"url\":\"https://example.org/\"}"));
    }

    @Test
    public void persistentDataIsKeptEscapedAndDeleted() throws Exception {
        device.run("setPersistentData {\"commandId\":1,\"key\":\"k\",\"string\":\"{\\\"a\\\":\\\"x\\\\\\\\y\\\",\\n\\\"b\\\":1}\"}");
        // Quotes, backslashes and newlines reach the page escaped for a JavaScript string.
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(2, \"{\\\"a\\\":\\\"x\\\\\\\\y\\\",\\n\\\"b\\\":1}\", null);"),
                device.run("getPersistentData {\"commandId\":2,\"key\":\"k\"}"));
        device.run("deletePersistentData {\"commandId\":3,\"key\":\"k\"}");
        // After deletion the answer's result is null, not an empty string.
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(4, null, null);"),
                device.run("getPersistentData {\"commandId\":4,\"key\":\"k\"}"));
    }

    @Test
    public void filesAreDeletedOnlyInsideTheDocumentsFolder() throws Exception {
        File documents = new File(PathUtils.getDocumentsFolder());
        File inside = new File(documents, "a.txt");
        File outside = new File(documents.getParentFile(), "a.txt");
        Files.writeString(inside.toPath(), "in");
        Files.writeString(outside.toPath(), "out");
        // ../a.txt would name the file beside the documents folder; the test expects that file to
        // survive.
        device.run("deleteFile {\"commandId\":1,\"filename\":\"../a.txt\"}");
        assertTrue(outside.exists());
        device.run("deleteFile {\"commandId\":2,\"filename\":\"a.txt\"}");
        assertFalse(inside.exists());

        // The expected value uses the same StatFs sizes that Device registered: available blocks
        // times block size.
        StatFs stat = new StatFs(documents.getPath());
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(3, \"{\\\"freeDiskSpace\\\":"
                        + stat.getAvailableBlocksLong() * stat.getBlockSizeLong() + "}\", null);"),
                device.run("getFreeDiskSpace {\"commandId\":3}"));
    }
}
