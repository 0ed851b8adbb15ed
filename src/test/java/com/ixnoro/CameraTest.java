/*
 * Checks the camera commands against a Device. Turning on asks for camera and audio permission and
 * is answered once that is granted, stopping a recording answers with JSON naming a new mp4 file,
 * and turn-off, denial and overlapping requests are each answered. One test pauses the command
 * thread's looper so that two commands queue up before either runs.
 */
package com.ixnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String PERMISSIONS = "android.permission.CAMERA android.permission.RECORD_AUDIO";
    private Device device;

    @Before
    public void launch() throws Exception {
        device = new Device(new PlayBillingServiceStandIn());
        device.report();
    }

    private static String finished(int id) {
        return "javascript:NativeInterface.onCommandFinished(" + id + ", null, null);";
    }

    private static String failed(int id, String error) {
        // The error is a JSON string written inside a JavaScript string, so its quotes appear
        // escaped twice.
        return "javascript:NativeInterface.onCommandFinished(" + id + ", null, \"\\\"" + error + "\\\"\");";
    }

    @Test
    public void cameraTurnsOnOnceGrantedAndRecords() throws Exception {
        assertEquals(List.of("permissions requested: " + PERMISSIONS), device.run("turnOnCamera {\"commandId\":1}"));
        // contains, because the grant's report may also hold other lines.
        assertTrue(device.run("grant " + PERMISSIONS).contains(finished(1)));

        assertEquals(List.of(finished(2)), device.run("startRecording {\"commandId\":2}"));
        List<String> stopped = device.run("stopRecording {\"commandId\":3}");
        // The file name is 36 hex digits and hyphens followed by .mp4, the size is at the given
        // 720 by 1280, and any byte count is accepted.
        assertTrue(stopped.toString(), stopped.get(0).matches(
                "javascript:NativeInterface.onCommandFinished\\(3, \"\\{\\\\\"filename\\\\\":\\\\\"[0-9a-f-]{36}\\.mp4\\\\\",\\\\\"width\\\\\":720,\\\\\"height\\\\\":1280,\\\\\"size\\\\\":\\d+}\", null\\);"));
        // Stopping reopens the camera for the next recording, and the next file has a new name.
        List<String> next = device.run("stopRecording {\"commandId\":4}");
        // The id is swapped so the two lines are comparable; any remaining difference means the
        // name or size changed.
        assertTrue(next.get(0).contains(".mp4") && !next.get(0).equals(stopped.get(0).replace("(3,", "(4,")));

        assertEquals(List.of(finished(5)), device.run("turnOffCamera {\"commandId\":5}"));
        // Permission is already granted, so turning on again is answered at once with no request.
        assertEquals(List.of(finished(6)), device.run("turnOnCamera {\"commandId\":6}"));
    }

    @Test
    public void turnOffQueuedBehindATurnOnIsAnswered() throws Exception {
        device.run("grant " + PERMISSIONS);
        Looper commands = null;
        // The command thread of this test's activity is the newest of that name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("DHBackgroundThread")
                    && (commands == null || looper.getThread().getId() > commands.getThread().getId())) {
                commands = looper;
            }
        }
        // Both commands wait on the command thread, so the turn-off runs before the camera has opened.
        shadowOf(commands).pause();
        // Called directly, not through run, so no report lets the looper run before it is
        // unpaused.
        WebAppInterface.shared.turnOnCamera("{\"commandId\":1}");
        WebAppInterface.shared.turnOffCamera("{\"commandId\":2}");
        shadowOf(commands).unPause();
        // Both answers arrive, in the order the commands were queued.
        assertEquals(List.of(finished(1), finished(2)), device.report());
        assertEquals(List.of(finished(3)), device.run("turnOnCamera {\"commandId\":3}"));
    }

    @Test
    public void deniedCameraFailsUnauthorized() throws Exception {
        device.run("turnOnCamera {\"commandId\":1}");
        assertTrue(device.run("deny " + PERMISSIONS).contains(failed(1, "unauthorized")));
    }

    @Test
    public void secondRequestWhileOneWaitsFailsTheFirst() throws Exception {
        device.run("turnOnCamera {\"commandId\":1}");
        // A second turn-on while the first still waits for permission fails the first with
        // concurrent.
        assertTrue(device.run("turnOnCamera {\"commandId\":2}").contains(failed(1, "concurrent")));
    }
}
