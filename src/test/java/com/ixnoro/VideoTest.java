package com.ixnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Device device;
    private String path;

    @Before
    public void launch() throws Exception {
        device = new Device(new PlayBillingServiceStandIn());
        device.report();
        path = PathUtils.getDocumentsFolder() + "/v.mp4";
        Files.write(new File(path).toPath(), new byte[100]);
    }

    @Test
    public void previewLoadsPlaysAndUnloadsTheVideo() throws Exception {
        assertEquals(List.of("video path: " + path), device.run("loadVideo {\"commandId\":1,\"filename\":\"v.mp4\"}"));
        assertEquals(List.of("view videoContainer: visible"), device.run("showVideoPreview {\"commandId\":2}"));
        assertEquals(List.of("view webview: gone", "view videoDoneButton: visible", "video: playing"),
                device.run("playVideo {\"commandId\":3}"));
        assertEquals(List.of("view webview: visible", "view videoDoneButton: invisible", "video: not playing"),
                device.run("tap videoDoneButton"));
        assertEquals(List.of("view videoContainer: invisible", "video path: android.resource://com.ixnoro/" + R.raw.black),
                device.run("hideVideoPreview {\"commandId\":4}"));
    }

    @Test
    public void thumbnailsAreMadeFromTheVideosFrame() throws Exception {
        device.run("frame v.mp4");
        String thumb = device.run("getVideoThumb {\"commandId\":1,\"filename\":\"v.mp4\",\"size\":64}").get(0);
        assertTrue(thumb.startsWith("javascript:NativeInterface.onCommandFinished(1, \"\\\"data:image/jpeg;base64,/9j/"));

        String saved = device.run("saveVideoThumb {\"commandId\":2,\"filename\":\"v.mp4\",\"size\":64}").get(0);
        Matcher result = Pattern.compile("filename\\\\\":\\\\\"([0-9a-f-]{36}\\.jpg)\\\\\",\\\\\"width\\\\\":64,\\\\\"height\\\\\":64,\\\\\"size\\\\\":(\\d+)}").matcher(saved);
        assertTrue(saved, result.find());
        assertEquals(new File(PathUtils.getDocumentsFolder(), result.group(1)).length(), Long.parseLong(result.group(2)));
        assertTrue(Long.parseLong(result.group(2)) > 0);
    }

    @Test
    public void thumbnailsOfAVideoWithoutAFrameFail() throws Exception {
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, null, \"\\\"thumbnailFailed\\\"\");"),
                device.run("getVideoThumb {\"commandId\":1,\"filename\":\"v.mp4\",\"size\":64}"));
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(2, null, \"\\\"thumbnailFailed\\\"\");"),
                device.run("saveVideoThumb {\"commandId\":2,\"filename\":\"v.mp4\",\"size\":64}"));
    }
}
