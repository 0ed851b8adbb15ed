/*
 * Checks the location commands against a Device. The status starts undetermined, getLocation asks
 * for fine location and answers with the next fix or one already known, denial fails the request
 * and the next request asks again, a waiting request survives stop and start, and a second request
 * cancels a waiting one. Fixes come from the location line, latitude then longitude.
 */
package com.ixnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Device device;

    @Before
    public void launch() throws Exception {
        device = new Device(new PlayBillingServiceStandIn());
        device.report();
    }

    @Test
    public void grantedLocationAnswersTheDevicesFix() throws Exception {
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, \"\\\"undetermined\\\"\", null);"),
                device.run("getLocationAuthorizationStatus {\"commandId\":1}"));
        assertEquals(List.of("permissions requested: android.permission.ACCESS_FINE_LOCATION"),
                device.run("getLocation {\"commandId\":2}"));
        // Granting answers the dialog, but the request still waits for a fix.
        device.run("grant android.permission.ACCESS_FINE_LOCATION");
        // The fix arrives after the request.
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(2, \"{\\\"lat\\\":52.5,\\\"lng\\\":13.25}\", null);"),
                device.run("location 52.5 13.25"));
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(3, \"\\\"authorized\\\"\", null);"),
                device.run("getLocationAuthorizationStatus {\"commandId\":3}"));
        // The fix is there before the request.
        device.run("location -33.5 151.25");
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(4, \"{\\\"lat\\\":-33.5,\\\"lng\\\":151.25}\", null);"),
                device.run("getLocation {\"commandId\":4}"));
    }

    @Test
    public void deniedLocationFailsUnauthorizedAndIsAskedAgain() throws Exception {
        device.run("getLocation {\"commandId\":1}");
        assertTrue(device.run("deny android.permission.ACCESS_FINE_LOCATION")
                .contains("javascript:NativeInterface.onCommandFinished(1, null, \"\\\"unauthorized\\\"\");"));
        // After a denial, the next request shows the permission dialog again.
        assertEquals(List.of("permissions requested: android.permission.ACCESS_FINE_LOCATION"),
                device.run("getLocation {\"commandId\":2}"));
        device.run("grant android.permission.ACCESS_FINE_LOCATION");
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(2, \"{\\\"lat\\\":52.52,\\\"lng\\\":13.405}\", null);"),
                device.run("location 52.52 13.405"));
    }

    @Test
    public void requestWaitingWhenTheAppStopsIsAnsweredOnceItStartsAgain() throws Exception {
        device.run("grant android.permission.ACCESS_FINE_LOCATION");
        device.run("getLocation {\"commandId\":1}");
        // The app stops and starts between the request and the fix.
        device.run("stop");
        device.run("start");
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, \"{\\\"lat\\\":48.5,\\\"lng\\\":2.25}\", null);"),
                device.run("location 48.5 2.25"));
    }

    @Test
    public void secondRequestWhileOneWaitsCancelsTheFirst() throws Exception {
        device.run("getLocation {\"commandId\":1}");
        // contains, because the second request's report may hold other lines too.
        assertTrue(device.run("getLocation {\"commandId\":2}")
                .contains("javascript:NativeInterface.onCommandFinished(1, null, \"\\\"cancelled\\\"\");"));
    }
}
