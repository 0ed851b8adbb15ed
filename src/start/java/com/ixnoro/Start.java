/*
 * The start: launches MainActivity under Robolectric (its Android host here) and lets a user act as
 * its page and its device, one line of standard input at a time (see README.md). Robolectric runs
 * only inside its JUnit runner, so main hands this class to JUnit, and the session is its one run.
 */
package com.ixnoro;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Device device = new Device(new PlayBillingServiceStandIn());
        print(device.report());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                print(device.run(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static void print(Iterable<String> lines) {
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.flush();
    }
}
