/*
 * Checks uploadFile against a local HTTP server on a free port that saves uploads in a temporary
 * folder, and a loopback socket that accepts connections but never answers. Each test writes
 * 50,000 seeded random bytes as v.mp4 in the documents folder; tearDown stops the server and
 * closes the socket.
 */
package com.ixnoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoro.stubs.PlayBillingServiceStandIn;
import com.ixnoro.stubs.UploadServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private HttpServer server;
    private File uploads;
    private ServerSocket silent; // accepts connections and never answers
    private Device device;
    private final byte[] bytes = new byte[50000];

    @Before
    public void setUp() throws Exception {
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port.
        server = UploadServerStandIn.start(0, uploads);
        // A backlog of 5 on the loopback address; connections wait there unanswered because
        // nothing accepts them.
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        device = new Device(new PlayBillingServiceStandIn());
        device.report();
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(bytes);
        Files.write(new File(PathUtils.getDocumentsFolder(), "v.mp4").toPath(), bytes);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        silent.close();
    }

    private List<String> upload(int id, int port, String path, String filename) throws Exception {
        // Builds an uploadFile command with one form field and one header.
        return device.run("uploadFile {\"commandId\":" + id + ",\"url\":\"http://127.0.0.1:" + port + path
                + "\",\"filename\":\"" + filename + "\",\"fields\":{\"a\":\"b\"},\"headers\":{\"X-T\":\"1\"}}");
    }

    private static String failed(int id, String error) {
        return "javascript:NativeInterface.onCommandFinished(" + id + ", null, \"\\\"" + error + "\\\"\");";
    }

    @Test
    public void uploadSendsProgressAndAnswersTheServersJson() throws Exception {
        List<String> lines = upload(1, server.getAddress().getPort(), "/upload", "v.mp4");
        // Progress events come before the answer.
        assertTrue(lines.get(0).startsWith("javascript:window.NativeInterface && NativeInterface.onEvent(\"uploadProgress\", \""));
        // The last line is the server's JSON, naming the file, its size and the fields it
        // received.
        assertEquals("javascript:NativeInterface.onCommandFinished(1, \"{\\\"filename\\\":\\\"v.mp4\\\",\\\"size\\\":50000,"
                + "\\\"fields\\\":{\\\"a\\\":\\\"b\\\"}}\", null);", lines.get(lines.size() - 1));
        assertArrayEquals(bytes, Files.readAllBytes(new File(uploads, "v.mp4").toPath()));
    }

    @Test
    public void uploadFailuresAreAnswered() throws Exception {
        assertEquals(List.of(failed(1, "fileNotFound")), upload(1, server.getAddress().getPort(), "/upload", "none.mp4"));
        // ../v.mp4 names a file outside the documents folder, so it fails like a missing file.
        assertEquals(List.of(failed(2, "fileNotFound")), upload(2, server.getAddress().getPort(), "/upload", "../v.mp4"));
        // Aborting with no upload running yields no line.
        assertEquals(List.of(), device.run("abortFileUpload {\"commandId\":3}"));
        assertTrue(upload(4, server.getAddress().getPort(), "/other", "v.mp4").contains(failed(4, "404")));

        // Upload 5 hangs on the silent socket, so upload 6 is refused as concurrent and the abort
        // fails upload 5 with abort.
        upload(5, silent.getLocalPort(), "/upload", "v.mp4");
        assertEquals(List.of(failed(6, "concurrentUpload")), upload(6, server.getAddress().getPort(), "/upload", "v.mp4"));
        assertEquals(List.of(failed(5, "abort")), device.run("abortFileUpload {\"commandId\":7}"));

        upload(8, silent.getLocalPort(), "/upload", "v.mp4");
        // Advancing the clock 21 seconds, the test expects upload 8 to have failed with timeout.
        assertEquals(List.of(failed(8, "timeout")), device.run("wait 21"));
    }

    @Test
    public void unreachableServerFailsWithConnection() throws Exception {
        int closedPort = silent.getLocalPort();
        // Closing the socket leaves a port nobody listens on, so the connection is refused.
        silent.close();
        assertEquals(List.of(failed(1, "connection")), upload(1, closedPort, "/upload", "v.mp4"));
    }
}
