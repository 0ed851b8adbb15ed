/*
 * Holds the video bitrate cap: 30 MiB per minute is 0.5 × 1048576 = 524288 bytes per second, or
 * 4194304 bits per second.
 */
package com.ixnoro;

public class Limits {
    // ---- Video Bitrates ----

    // In MiB, 1024^2 bytes.
    static public double MAX_VIDEO_BITRATE_IN_MB_PER_MINUTE = 30;
    static public double MAX_VIDEO_BITRATE_IN_BYTES_PER_SECOND = MAX_VIDEO_BITRATE_IN_MB_PER_MINUTE / 60 * 1024 * 1024;
    static public double MAX_VIDEO_BITRATE_IN_BITS_PER_SECOND = MAX_VIDEO_BITRATE_IN_BYTES_PER_SECOND * 8;
}
